/*
 * Extends CursorToolkit with monitor bounds, reading and setting lock keys, mouse moves through
 * Robot, a reflective Windows window-handle lookup and Swing key and action bindings. Screen lists
 * are rebuilt from the local graphics environment on each call, with the default screen first.
 * Lock keys share one bit layout for requests and results: 1 num, 2 caps, 4 scroll, 8 kana, and
 * the same bit shifted left by 16 marks a key whose state was actually read or set. Keys the
 * toolkit rejects are remembered per instance and are not asked for again.
 */
package app.awt;

import app.fileio.StringUtil;
import app.fileio.SystemInfo;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Method;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class c_tools13 extends CursorToolkit {
    private static String logTag = "c_tools13";

    static GraphicsConfiguration[] getScreenConfigurations() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] dev = env.getScreenDevices();
        // Shifting each index by primary keeps the device order but starts at the default screen:
        // with three devices and the default at 1, slots 0, 1 and 2 receive devices 1, 2 and 0.
        int primary = StringUtil.indexOf(dev, env.getDefaultScreenDevice(), 0), last = dev.length;
        GraphicsConfiguration[] cfg = new GraphicsConfiguration[last];
        for(int m=0; m<last; m++) {
            // sort so primary = index0
            int n = m - primary;
            if(n < 0) n += last;
            cfg[n] = dev[m].getDefaultConfiguration();
        }
        return cfg;
    }

    public c_tools13() {
        super(0x60000);
        initLockKeyMasks();
    }

    protected c_tools13(int toolFlags) {
        super(toolFlags | 0x60000);
        initLockKeyMasks();
    }

    // lock key bits that are no longer read / set
    private int lockBitsToSkipGet;
    /**
     * Lock-key bits masked out of later requests, one mask for reading and one for setting; each
     * grows as keys turn out to be unsupported.
     */
    private int lockBitsToSkipSet;

    /**
     * Both constructors call this; when the default toolkit is sun.awt.motif.MToolkit, both masks
     * become -1, which strips every request bit, so the lock-key calls return 0.
     */
    private void initLockKeyMasks() {
        // skip all lock keys on the Motif toolkit
        if(Toolkit.getDefaultToolkit().getClass().getName().equals("sun.awt.motif.MToolkit")) {
            this.lockBitsToSkipGet = -1;
            this.lockBitsToSkipSet = -1;
        }
    }

    public final Rectangle[] getScreenBounds() {
        GraphicsConfiguration[] cfg = getScreenConfigurations();
        Rectangle[] result = new Rectangle[cfg.length];
        for(int m=0; m<result.length; m++) result[m] = cfg[m].getBounds();
        return result;
    }

    /**
     * Index 0 is the default screen; an index outside the screen count throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Rectangle getMonitorBounds(int index) {
        GraphicsConfiguration cfg[] = getScreenConfigurations();
        return cfg[index].getBounds();
    }

    // === keyboard state

    // low bits: lock key is on; bits shifted by 16: state of that key is known
    private int readLockKeyStates(int request) {
        // Example: request 3 with num lock on and caps lock unsupported returns 0x10001 and adds 2
        // to lockBitsToSkipGet, so caps lock is not read again.
        if((request &= ~this.lockBitsToSkipGet) == 0) return 0;
        Toolkit tk = Toolkit.getDefaultToolkit();
        int result = 0, bad = 0;

        if((request & 1)!= 0) try {
            if(tk.getLockingKeyState(KeyEvent.VK_NUM_LOCK)) result |= 1;
            result |= 0x10000;
        } catch(UnsupportedOperationException ue) {
            bad |= 1;
        }
        if((request & 2)!= 0) try {
            if(tk.getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) result |= 2;
            result |= 0x20000;
        } catch(UnsupportedOperationException ue) {
            bad |= 2;
        }
        if((request & 4)!= 0) try {
            if(tk.getLockingKeyState(KeyEvent.VK_SCROLL_LOCK)) result |= 4;
            result |= 0x40000;
        } catch(UnsupportedOperationException ue) {
            bad |= 4;
        }
        if((request & 8)!= 0) try {
            if(tk.getLockingKeyState(KeyEvent.VK_KANA_LOCK)) result |= 8;
            result |= 0x80000;
        } catch(UnsupportedOperationException ue) {
            bad |= 8;
        }
        this.lockBitsToSkipGet |= bad;
        return result;
    }

    /**
     * A nonzero result from CursorToolkit wins; only a zero result falls back to the toolkit's
     * lock-key states.
     */
    public final int getKeyModifiers(int mask) {
        int result = super.getKeyModifiers(mask);
        if(result != 0) return result;
        return readLockKeyStates(mask);
    }

    /**
     * Always writes the new state, then reports whether it differs from the state read just
     * before.
     */
    private static boolean setNumLock(Toolkit tk, boolean on) {
        boolean state = tk.getLockingKeyState(KeyEvent.VK_NUM_LOCK);
        tk.setLockingKeyState(KeyEvent.VK_NUM_LOCK, on);
        if(state != on) return true;
        return false;
    }

    /**
     * Low result bits mark keys whose state actually changed and high bits mark keys that were
     * handled: turning caps lock on when it is already on gives 0x20000.
     */
    private int applyLockKeys(int request, int value) {
        if((request &= ~this.lockBitsToSkipSet) == 0) return 0;
        boolean b;
        int result = 0, bad = 0;
        Toolkit tk = Toolkit.getDefaultToolkit();

        if((request & 1)!= 0) try {
            b = ((value & 1) != 0);
            if(setNumLock(tk, b)) result |= 1;
            result |= 0x10000;
        } catch(UnsupportedOperationException ue) {
            bad |= 1;
        }
        if((request & 2)!= 0) try {
            b = ((value & 2) != 0);
            if(b != tk.getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                tk.setLockingKeyState(KeyEvent.VK_CAPS_LOCK, b);
                result |= 2;
            }
            result |= 0x20000;
        } catch(UnsupportedOperationException ue) {
            bad |= 2;
        }
        if((request & 4)!= 0) try {
            b = ((value & 4) != 0);
            if(b != tk.getLockingKeyState(KeyEvent.VK_SCROLL_LOCK)) {
                tk.setLockingKeyState(KeyEvent.VK_SCROLL_LOCK, b);
                result |= 4;
            }
            result |= 0x40000;
        } catch(UnsupportedOperationException ue) {
            bad |= 4;
        }
        if((request & 8)!= 0) try {
            b = ((value & 8) != 0);
            if(b != tk.getLockingKeyState(KeyEvent.VK_KANA_LOCK)) {
                tk.setLockingKeyState(KeyEvent.VK_KANA_LOCK, b);
                result |= 8;
            }
            result |= 0x80000;
        } catch(UnsupportedOperationException ue) {
            bad |= 8;
        }
        this.lockBitsToSkipSet |= bad;
        return result;
    }

    /**
     * Same precedence as getKeyModifiers: the lock keys are touched only when CursorToolkit
     * returns 0.
     */
    public final int setKeyState(int request, int value) {
        int result = super.setKeyState(request, value);
        if(result != 0) return result;
        return applyLockKeys(request, value);
    }

    // === cursor

    public final boolean setCursorPos(int x, int y) {
        // Creates a Robot on every call; an AWTException from creating it gives false instead of
        // moving.
        try {
            Robot rob = new Robot();
            rob.mouseMove(x, y);
        } catch(AWTException ae) {
            return false;
        }
        return true;
    }

    private static Object invokeNoArg(Object obj, String methodNm) throws Throwable {
        Class cls = obj.getClass();
        // getMethod finds only public methods; lookup failures and exceptions from the invoked
        // method propagate to the caller.
        Method method = cls.getMethod(methodNm, null);
        return method.invoke(obj, null);
    }

    /**
     * Reads the native window handle by reflection on internal AWT peer classes, only when
     * SystemInfo reports Windows and isSunJvm is true. Each missing step gives 0, and any
     * Throwable is logged and gives 0.
     */
    public long getComponentHandle(Component comp) {
        // platform-specific
        if(!SystemInfo.isWindows() || !SystemInfo.isSunJvm()) return 0L;
        try {
            ComponentPeer peer = (ComponentPeer) invokeNoArg(comp, "getPeer");
            if(peer == null) return 0L;
            Class cls = Class.forName("sun.awt.DrawingSurface");
            if(!cls.isAssignableFrom(peer.getClass())) return 0L;
            Method method = peer.getClass().getMethod("getDrawingSurfaceInfo", null);
            method.setAccessible(true);
            Object dctx = method.invoke(peer, null);
            if(dctx == null) return 0L;
            // The drawing surface is locked while the handle is read and unlocked in finally,
            // including on the early return for a null surface.
            invokeNoArg(dctx, "lock");
            try {
                Object winfo = invokeNoArg(dctx, "getSurface");
                if(winfo == null) return 0L;
                Object val = invokeNoArg(winfo, "getHWnd");

                // An Integer handle is widened as unsigned, so -1 becomes 0xFFFFFFFF instead of a
                // negative long.
                if(val instanceof Integer) return ((Integer) val).intValue() & 0x00000000FFFFFFFFL;
                else if(!(val instanceof Long)) return 0L;
                return ((Long) val).longValue();
            } finally {
                invokeNoArg(dctx, "unlock");
            }
        } catch(Throwable tw) {
            StringUtil.logThrowable(tw);
            if(logger.isErrorEnabled()) logger.logErrorWithTrace(logTag, "get_win32_hwnd", "failed", tw);
        }
        return 0L;
    }

    public final boolean handleKeyBinding(JComponent comp, int cond, KeyStroke stroke, Object id) {
        InputMap m = comp.getInputMap(cond);
        if(m == null) return false;
        m.put(stroke, id);
        return true;
    }

    public final boolean registerAction(JComponent comp, Object id, ActionListener listener, String cmd) {
        ActionMap m = comp.getActionMap();
        if(m == null) return false;
        // A null listener stores null, which ActionMap treats as removing the id.
        m.put(id, listener != null ? new ListenerAction(cmd, listener) : null);
        return true;
    }

}
