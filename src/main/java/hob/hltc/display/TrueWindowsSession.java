package hob.hltc.display;

import app.fileio.Codec2;
import app.fileio.EventSink;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import hob.rdp.ui.bitmap.PaletteSurface;
import hob.rdp.ui.bitmap.RgbBitmap;
import hob.rdp.ui.pixels.ColorModels;
import hob.rdpsound.ConnectionParams;
import hob.rdpsound.DeviceRedirector;
import hob.rdpsound.JSSEWIC1;
import net.jaldetra.DisplayProvider;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import net.jaldetra.RdpException;

/**
 * Display of a TrueWindows session: the remote windows are painted by the native session
 * into local windows, and the window messages of the server are handed to it. Without the
 * native library the session cannot be opened.
 */
public final class TrueWindowsSession extends DisplayProvider implements IconHandler {

    private final ConnectionParams config;
    private final OrderEncoder encoder;
    private final String title;
    private final EventDispatcher dispatcher;

    public TrueWindowsSession(ConnectionParams config, DeviceRedirector redirector,
                              OrderEncoder encoder, String title, EventSink sink) {
        this.config = config;
        this.encoder = encoder;
        this.title = title;
        dispatcher = new EventDispatcher(config, redirector, encoder, sink);
    }

    public final void open() throws RdpException {
        try {
            if (JSSEWIC1.load(config) == null) {
                throw new RdpException(10, 2050, "Native library not loaded");
            }
        } catch (RdpException e) {
            throw e;
        } catch (Throwable failure) {
            StringUtil.logThrowable(failure);
            throw new RdpException(10, 2049, failure);
        }
    }

    // Colour mode 0 paints palette indices, 1 to 3 B, G, R bytes, 4 ints.
    public final RdpDisplay createDisplay(int width, int height, int mode) {
        ClipPainter painter;
        RdpDisplay display;
        switch (mode) {
            case 0:
                painter = new IndexedSurface(dispatcher, title);
                display = new PaletteSurface(painter, encoder, width, height, mode);
                break;
            case 1:
            case 2:
            case 3:
                painter = new ByteSurface(dispatcher, ColorModels.rgb888Copy, title);
                display = new RgbBitmap(painter, encoder, width, height, mode);
                break;
            case 4:
                painter = new IntSurface(dispatcher, ColorModels.rgb888, title);
                display = new hob.rdp.ui.bitmap.IndexedSurface(painter, encoder, width, height, mode);
                break;
            default:
                return null;
        }
        dispatcher.setHandler(painter);
        if (!dispatcher.isRunning()) {
            dispatcher.startDispatcher();
        }
        return display;
    }

    public final void close() {
        dispatcher.stop();
    }

    // The native session sends its own state through the dispatcher's events.
    public final void sendInitialState() {
    }

    // Hands the message on to the native session as it came: command, length, payload.
    public final void handleMessage(byte command, int firstByte, ReadBuffer stream) {
        int length = stream.readVarint();
        byte[] frame = new byte[1 + Codec2.varint32Size(length) + length];
        frame[0] = command;
        int offset = 1 + Codec2.writeVarint32Forward(frame, 1, length);
        stream.readFully(frame, offset, length);
        dispatcher.m_00_0002(frame, 0, frame.length);
    }

    public final boolean accepts(JSSEWIC1 session) {
        return session == dispatcher;
    }

    public final void onHide() {
    }

    // The session has ended: the native windows go.
    public final void refresh() {
        dispatcher.stop();
    }
}
