/*
 * Runs a background thread that waits in m_00_0007 to fill a 256-int message array, then routes
 * the message by the type code in msg[0]. Type 1 repaints through the current painter. Types 2 to
 * 5 and 9 become OrderEncoder calls stamped with the current time truncated to int. Types 6 to 8
 * forward integers to the DeviceRedirector, and focus changes also go to the EventSink. setHandler
 * must supply a painter before startDispatcher, because the loop returns as soon as it reads a
 * null handler; stop clears the handler and calls m_00_0001 only if the thread was started.
 */
package hob.hltc.display;

import app.fileio.EventSink;
import hob.rdpsound.DeviceRedirector;
import hob.rdpsound.JSSEWIC1;
import hob.rdpsound.ConnectionParams;
import net.jaldetra.OrderEncoder;

import java.io.IOException;

final class EventDispatcher extends JSSEWIC1 implements Runnable {
    private final ConnectionParams config;
    private final DeviceRedirector redirector;
    private final OrderEncoder encoder;
    private final EventSink sink;
    /**
     * Re-read after every message, so a null set by stop ends the loop before the next dispatch.
     */
    private ClipPainter handler;
    /**
     * Set by startDispatcher and tells stop whether m_00_0001 must be called.
     */
    private boolean running;

    EventDispatcher(ConnectionParams config, DeviceRedirector redirector,
                    OrderEncoder encoder, EventSink sink) {
        this.config = config;
        this.redirector = redirector;
        this.encoder = encoder;
        this.sink = sink;
    }

    final void setHandler(ClipPainter painter) {
        handler = painter;
    }

    final void startDispatcher() {
        running = true;
        new Thread(this, "TrueWindows event dispatcher").start();
    }

    final void stop() {
        handler = null;
        if (running) {
            m_00_0001();
        }
    }

    public final void run() {
        // Reused for every message; the cases read msg[1] to msg[5], and type 8 forwards the whole
        // array.
        int[] msg = new int[256];
        ConnectionParams configRef = config;
        OrderEncoder encoderRef = encoder;
        DeviceRedirector redirectorRef = redirector;
        // Set by a type 4 message with flag bit 1 while the painter's clipEnabled is on: msg[4] of
        // 0 sets it and any other value clears it. While it and clipEnabled are both true, type 3
        // positions are dropped.
        boolean hasPendingMove = false;
        try {
            for (;;) {
                ClipPainter painter;
                int type;
                m_00_0007(msg);
                painter = handler;
                if (painter == null) {
                    return;
                }
                type = msg[0];
                switch (type) {
                    case -1:
                        break;
                    case 1:
                        // Locks the painter so the fill cannot run alongside other code
                        // synchronized on the same painter.
                        synchronized (painter) {
                            painter.fillRect(msg[1], msg[2], msg[3], msg[4]);
                        }
                        break;
                    case 2: {
                        int ts = (int) System.currentTimeMillis();
                        boolean doSend = true;
                        int vkey = msg[1];
                        // msg[3] of 0 selects recordOrder and any other value selects
                        // clearCacheEntry, both here and for the code sent below.
                        switch (vkey) {
                            // Code 69 first sends 541 with the same state, then falls through to
                            // the common send of 69 itself.
                            case 69:
                                if (msg[3] == 0) {
                                    encoderRef.recordOrder(ts, 541);
                                } else {
                                    encoderRef.clearCacheEntry(ts, 541);
                                }
                                break;
                            // 325 is sent as 69, without the extra 541.
                            case 325:
                                vkey = 69;
                                break;
                            // 347 and 348 are dropped entirely.
                            case 347:
                            case 348:
                                doSend = false;
                                break;
                        }
                        if (doSend) {
                            if (msg[3] == 0) {
                                encoderRef.recordOrder(ts, vkey);
                            } else {
                                encoderRef.clearCacheEntry(ts, vkey);
                            }
                        }
                        break;
                    }
                    case 3:
                        if (painter.clipEnabled && hasPendingMove) {
                            break;
                        }
                        encoderRef.sendPoint((int) System.currentTimeMillis(),
                                msg[1], msg[2]);
                        break;
                    case 4: {
                        int ts = (int) System.currentTimeMillis();
                        int flags = msg[3];
                        int rdpButton;
                        // Only the first matching bit counts: bit 1 gives 4096, bit 2 gives 8192,
                        // bit 16 gives 16384. Flags 3, for example, give 4096.
                        if ((flags & 1) != 0) {
                            rdpButton = 4096;
                            if (painter.clipEnabled) {
                                hasPendingMove = msg[4] == 0;
                            }
                        } else if ((flags & 2) != 0) {
                            rdpButton = 8192;
                        } else if ((flags & 16) != 0) {
                            rdpButton = 16384;
                        } else if ((flags & 32) != 0 || (flags & 64) != 0) {
                            // Extra buttons are sent as extended mouse
                            // events with button index 1 or 2.
                            int button = ((flags & 32) != 0) ? 1 : 2;
                            if (msg[4] == 0) {
                                encoderRef.sendMemBlt(ts, msg[1], msg[2], button);
                            } else {
                                encoderRef.sendScrBlt(ts, msg[1], msg[2], button);
                            }
                            break;
                        } else {
                            // Flags with none of the known bits send nothing.
                            break;
                        }
                        // msg[4] of 0 picks sendOpaqueRect, otherwise sendPatternBlt, with x, y
                        // and the button value.
                        if (msg[4] == 0) {
                            encoderRef.sendOpaqueRect(ts, msg[1], msg[2], rdpButton);
                        } else {
                            encoderRef.sendPatternBlt(ts, msg[1], msg[2], rdpButton);
                        }
                        break;
                    }
                    case 5: {
                        int ts = (int) System.currentTimeMillis();
                        int delta = msg[3];
                        // Negative values go to sendLineTo, zero and positive ones to sendGlyph,
                        // passed on unchanged.
                        if (delta < 0) {
                            encoderRef.sendLineTo(ts, msg[1], msg[2], delta);
                        } else {
                            encoderRef.sendGlyph(ts, msg[1], msg[2], delta);
                        }
                        break;
                    }
                    case 6:
                        redirectorRef.sendIntTriple(msg[1], msg[2], msg[3]);
                        break;
                    case 7:
                        redirectorRef.sendIntQuint(msg[1], msg[2],
                                msg[3], msg[4], msg[5]);
                        break;
                    case 8:
                        redirectorRef.sendIntArray(msg);
                        break;
                    case 9: {
                        int ts = (int) System.currentTimeMillis();
                        EventSink es = sink;
                        // msg[1] of 1 means focus gained; any other value is handled as focus
                        // lost, which only notifies the sink.
                        if (msg[1] == 1) {
                            if (es != null) {
                                es.accept("FocusGained", null);
                            }
                            // Each bit of msg[2] decides recordOrder or clearCacheEntry for one
                            // code, so all six codes are resent on every gain. Bit 1 is 42, 2 is
                            // 54, 4 is 29, 8 is 285, 16 is 56 and 32 is 312; flags 5 record 42 and
                            // 29 and clear the other four.
                            int flags = msg[2];
                            if ((flags & 1) != 0) encoderRef.recordOrder(ts, 42);
                            else encoderRef.clearCacheEntry(ts, 42);
                            if ((flags & 2) != 0) encoderRef.recordOrder(ts, 54);
                            else encoderRef.clearCacheEntry(ts, 54);
                            if ((flags & 4) != 0) encoderRef.recordOrder(ts, 29);
                            else encoderRef.clearCacheEntry(ts, 29);
                            if ((flags & 8) != 0) encoderRef.recordOrder(ts, 285);
                            else encoderRef.clearCacheEntry(ts, 285);
                            if ((flags & 16) != 0) encoderRef.recordOrder(ts, 56);
                            else encoderRef.clearCacheEntry(ts, 56);
                            if ((flags & 32) != 0) encoderRef.recordOrder(ts, 312);
                            else encoderRef.clearCacheEntry(ts, 312);
                            // Sent after the six code updates.
                            encoderRef.sendCodeOrder(ts, msg[3]);
                        } else if (es != null) {
                            es.accept("FocusLost", null);
                        }
                        break;
                    }
                    default:
                        // Unknown types are traced and the loop keeps running.
                        configRef.traceLine(new StringBuffer(
                                "TrueWindows - unknown event message ")
                                .append(type).toString());
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public final boolean isRunning() {
        return running;
    }
}
