/*
 * Contract for a connection step that paints onto a widget, loads and saves its settings in
 * ConnectionParams, writes a UI header, reports flags, and can be reset and closed.
 */
package hob.rdpsound;

import app.awt.NativeWidget;

public interface ConnectionModule {
    void paint(NativeWidget canvas, Object proxy, ConnectionParams params);

    boolean loadSettings(ConnectionParams params,
                         boolean prefixed,
                         int streamId,
                         int index,
                         int count);

    void writeHeader(SessionUi ui, DialogActions actions);

    int saveSettings(ConnectionParams params, int index);

    int getFlags(ConnectionParams params, int index);

    void reset();

    void close();
}
