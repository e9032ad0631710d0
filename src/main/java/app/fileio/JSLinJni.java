/*
 * Java side of a native library. create checks once whether the loader reports the named library
 * and caches the result in loadState. Only after a successful check does it build an instance,
 * whose constructor reads support flags from native code. The static methods are thin
 * pass-throughs to private native methods named after Xlib calls, and they take a display handle
 * as a long. getModifierMasks chains two of those natives. getEnvironmentValue serves EnvSource
 * through the native getenv.
 */
package app.fileio;

public class JSLinJni implements EnvSource {

    /**
     * 0 means not yet checked, 1 means the library is available and -1 means it is unavailable.
     * Once the value is nonzero, create never asks the loader again.
     */
    private static int loadState;

    private int supportFlags;
    private static Class selfClass;

    public static JSLinJni create(NativeLoader loader) {
        // The Class object serves as the lock and is resolved by name on the first call.
        Object lock = (selfClass == null) ? (selfClass = loadClass("app.fileio.JSLinJni")) : selfClass;
        synchronized (lock) {
            if (loadState == 0) {
                try {
                    if (!loader.hasNativeLibrary("hob.comm.jnisyslin")) {
                        loadState = -1;
                        return null;
                    }
                    loadState = 1;
                } catch (Throwable t) {
                    StringUtil.logThrowable(t);
                    loadState = -1;
                    System.err.println(new StringBuffer("Unable to load class hob.cuc.JSLinJni. Reason: ").append(t).toString());
                    return null;
                }
            }
            if (loadState < 0) {
                return null;
            }
        }
        // Built only after a positive check, because the constructor calls native code.
        return new JSLinJni();
    }

    private JSLinJni() {
        this.supportFlags = get_support_flags();
    }

    /**
     * Tests only bit 0 of the flags read at construction.
     */
    public final boolean hasBaseFlag() {
        return (this.supportFlags & 1) != 0;
    }

    @Override
    public String getEnvironmentValue(String key) {
        return getenv(key);
    }

    public static long openDisplay() {
        // The 0L argument is passed as is. The returned long is the handle that the other static
        // methods take.
        return XOpenDisplay(0L);
    }

    public static void closeDisplay(long display) {
        XCloseDisplay(display);
    }

    public static int xKeycodeToKeysym(long display, int keycode, int group) {
        return XKeycodeToKeysym(display, keycode, group);
    }

    public static int xKeysymToKeycode(long display, int keysym) {
        return XKeysymToKeycode(display, keysym);
    }

    public static int xkbKeycodeToKeysym(long display, int keycode, int index) {
        return XKeycodeToKeysymV2(display, keycode, index);
    }

    public static int defaultScreen(long display) {
        return XDefaultScreen(display);
    }

    public static long rootWindow(long display, int screenNumber) {
        return XRootWindow(display, screenNumber);
    }

    public static int getKeyState(long display, long window) {
        return extXGetKeyState(display, window);
    }

    public static boolean lockModifiers(long display, int lockMask, int unlockMask) {
        return XkbLockModifiers(display, 0x100, lockMask, unlockMask);
    }

    public static int xGetPointerMapping(long display, byte[] mapOut) {
        return XGetPointerMapping(display, mapOut);
    }

    // Resolves the keycodes of the modifier keysyms and combines the masks of left/right pairs.
    public static int[] getModifierMasks(long display) {
        // The array is filled with keycodes for fixed keysyms and handed to the native call
        // together with its length. Afterwards the entries are read as masks, and a negative
        // return gives null.
        int[] keys = new int[14];
        keys[0] = XKeysymToKeycode(display, 65505);
        keys[1] = XKeysymToKeycode(display, 65506);
        keys[2] = XKeysymToKeycode(display, 65507);
        keys[3] = XKeysymToKeycode(display, 65508);
        keys[4] = XKeysymToKeycode(display, 65513);
        keys[5] = XKeysymToKeycode(display, 65514);
        keys[6] = XKeysymToKeycode(display, 65406);
        keys[7] = XKeysymToKeycode(display, 65027);
        keys[8] = XKeysymToKeycode(display, 65511);
        keys[9] = XKeysymToKeycode(display, 65512);
        keys[10] = XKeysymToKeycode(display, 65509);
        keys[11] = XKeysymToKeycode(display, 65510);
        keys[12] = XKeysymToKeycode(display, 65407);
        keys[13] = XKeysymToKeycode(display, 65300);
        if (extXGetModifiers(display, keys, keys.length) < 0) {
            return null;
        }
        // Entries 0 to 4 each OR one adjacent pair of slots, and entries 5 to 8 copy a single slot
        // each.
        int[] out = new int[9];
        out[0] = keys[0] | keys[1];
        out[1] = keys[2] | keys[3];
        out[2] = keys[4] | keys[5];
        out[3] = keys[6] | keys[7];
        out[4] = keys[8] | keys[9];
        out[5] = keys[10];
        out[6] = keys[11];
        out[7] = keys[12];
        out[8] = keys[13];
        return out;
    }

    private static native int get_support_flags();

    private static native String getenv(String name);

    private static native long XOpenDisplay(long p1);

    private static native void XCloseDisplay(long p1);

    private static native int XKeycodeToKeysym(long p1, int p2, int p3);

    private static native int XKeysymToKeycode(long p1, int p2);

    private static native int XKeycodeToKeysymV2(long p1, int p2, int p3);

    private static native int XDefaultScreen(long p1);

    private static native long XRootWindow(long p1, int p2);

    private static native int extXGetKeyState(long p1, long p2);

    private static native int extXGetModifiers(long p1, int[] p2, int p3);

    private static native boolean XkbLockModifiers(long p1, int p2, int p3, int p4);

    private static native int XGetPointerMapping(long p1, byte[] p2);

    /**
     * A missing class becomes NoClassDefFoundError, so callers need no checked-exception handling.
     */
    private static Class loadClass(String name) {
        Class ret;
        try {
            ret = Class.forName(name);
            return ret;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
