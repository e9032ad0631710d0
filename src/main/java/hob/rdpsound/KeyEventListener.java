/*
 * Defines a start/stop lifecycle and per-packet dispatch for key event listeners.
 */
package hob.rdpsound;

import app.fileio.ReadBuffer;

public abstract class KeyEventListener {
    public abstract void start();

    public abstract void stop();

    public abstract void dispatch(ReadBuffer pkt);
}
