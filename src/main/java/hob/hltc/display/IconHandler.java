/*
 * Declares the calls IconCache implements: initial state, command messages, the session check,
 * hide and refresh.
 */
package hob.hltc.display;

import app.fileio.ReadBuffer;
import hob.rdpsound.JSSEWIC1;

public interface IconHandler {
    void sendInitialState();

    void handleMessage(byte command, int firstByte, ReadBuffer stream);

    boolean accepts(JSSEWIC1 session);

    void onHide();

    void refresh();
}
