/*
 * Session UI contract extending EventSink: an integer status, refresh, hide and waiting display, a
 * shared sync object, session callbacks and failure reporting.
 */
package hob.rdpsound;

import app.fileio.EventSink;

interface SessionUi extends EventSink {
    int getStatus();

    void setStatus(int status);

    void refresh();

    void hide();

    void showWaiting();

    Object getSyncObject();

    SessionCallback getCallbacks();

    void onFailure(String label,
                   String message,
                   String line3,
                   String line4,
                   String line5,
                   Throwable cause);
}
