package hob.hltc.display;

import app.fileio.EventSink;
import hob.rdpsound.DeviceRedirector;
import hob.rdpsound.JSSEWIC1;
import hob.rdpsound.RdpSessionConfig;
import net.jaldetra.OrderEncoder;

import java.io.IOException;

final class EventDispatcher extends JSSEWIC1 implements Runnable {
    private final RdpSessionConfig config;
    private final DeviceRedirector redirector;
    private final OrderEncoder encoder;
    private final EventSink sink;
    private ClipPainter handler;
    private boolean running;

    EventDispatcher(RdpSessionConfig config, DeviceRedirector redirector,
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
        int[] msg = new int[256];
        RdpSessionConfig configRef = config;
        OrderEncoder encoderRef = encoder;
        DeviceRedirector redirectorRef = redirector;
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
                        synchronized (painter) {
                            painter.fillRect(msg[1], msg[2], msg[3], msg[4]);
                        }
                        break;
                    case 2: {
                        int ts = (int) System.currentTimeMillis();
                        boolean doSend = true;
                        int vkey = msg[1];
                        switch (vkey) {
                            case 69:
                                if (msg[3] == 0) {
                                    encoderRef.sendKeyDown(ts, 541);
                                } else {
                                    encoderRef.sendKeyUp(ts, 541);
                                }
                                break;
                            case 325:
                                vkey = 69;
                                break;
                            case 347:
                            case 348:
                                doSend = false;
                                break;
                        }
                        if (doSend) {
                            if (msg[3] == 0) {
                                encoderRef.sendKeyDown(ts, vkey);
                            } else {
                                encoderRef.sendKeyUp(ts, vkey);
                            }
                        }
                        break;
                    }
                    case 3:
                        if (painter.clipEnabled && hasPendingMove) {
                            break;
                        }
                        encoderRef.sendMouseMove((int) System.currentTimeMillis(),
                                msg[1], msg[2]);
                        break;
                    case 4: {
                        int ts = (int) System.currentTimeMillis();
                        int flags = msg[3];
                        int rdpButton;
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
                                encoderRef.sendExtendedMouseDown(ts, msg[1], msg[2], button);
                            } else {
                                encoderRef.sendExtendedMouseUp(ts, msg[1], msg[2], button);
                            }
                            break;
                        } else {
                            break;
                        }
                        if (msg[4] == 0) {
                            encoderRef.sendMouseDown(ts, msg[1], msg[2], rdpButton);
                        } else {
                            encoderRef.sendMouseUp(ts, msg[1], msg[2], rdpButton);
                        }
                        break;
                    }
                    case 5: {
                        int ts = (int) System.currentTimeMillis();
                        int delta = msg[3];
                        if (delta < 0) {
                            encoderRef.sendWheelDown(ts, msg[1], msg[2], delta);
                        } else {
                            encoderRef.sendWheelUp(ts, msg[1], msg[2], delta);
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
                        if (msg[1] == 1) {
                            if (es != null) {
                                es.notifyEvent("FocusGained", null);
                            }
                            int flags = msg[2];
                            if ((flags & 1) != 0) encoderRef.sendKeyDown(ts, 42);
                            else encoderRef.sendKeyUp(ts, 42);
                            if ((flags & 2) != 0) encoderRef.sendKeyDown(ts, 54);
                            else encoderRef.sendKeyUp(ts, 54);
                            if ((flags & 4) != 0) encoderRef.sendKeyDown(ts, 29);
                            else encoderRef.sendKeyUp(ts, 29);
                            if ((flags & 8) != 0) encoderRef.sendKeyDown(ts, 285);
                            else encoderRef.sendKeyUp(ts, 285);
                            if ((flags & 16) != 0) encoderRef.sendKeyDown(ts, 56);
                            else encoderRef.sendKeyUp(ts, 56);
                            if ((flags & 32) != 0) encoderRef.sendKeyDown(ts, 312);
                            else encoderRef.sendKeyUp(ts, 312);
                            encoderRef.sendSynchronize(ts, msg[3]);
                        } else if (es != null) {
                            es.notifyEvent("FocusLost", null);
                        }
                        break;
                    }
                    default:
                        configRef.logMessage(new StringBuffer(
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
