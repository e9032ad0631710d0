package hob.rdpsound;

/**
 * Receiver of a {@link DispatchEvent} on the event dispatch thread.
 */
interface DispatchTarget {
    void handleEvent(int code);
}
