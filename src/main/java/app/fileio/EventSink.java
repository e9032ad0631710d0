/*
 * Callback taking a sender and an arbitrary payload.
 */
package app.fileio;

public interface EventSink {

    void accept(Object sender, Object payload);

}
