/*
 * Handles one typed message with an untyped payload and length, returning an int.
 */
package hob.rdpsound;

interface MessageProcessor {
    int process(int type, Object payload, int length);
}
