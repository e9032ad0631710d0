/*
 * Connects keyboard hooking and some window and layout queries to a native library. Static helpers
 * and the constructor load the library on first use through loadLibrary, then call the natives.
 * openKeyHook opens the native hook and starts a listener thread whose run loop polls getNextEvent
 * while hookOpen is true and passes each event to the KeyboardHook callback. closeKeyHook2 clears
 * hookOpen, closes the native hook and waits for that thread. hookOpen is volatile because the
 * listener reads it while another thread clears it.
 */
package hob.rdpsound;

import app.fileio.SystemInfo;

import java.awt.Window;

/**
 * Keyboard hook backed by the jilhinput native library.
 */
public class jilhinput implements Runnable
{
    private static final boolean loadLibrary(ConnectionParams pParams)
    {
        try
        {
            // A false result from loadNative returns without setting loaded, so later calls try
            // again; link and security errors are reported and also leave it unset.
            if (!pParams.loadNative("hob.keyboard.jnihkctrl")) return false;

            System.out.println("jilhinput.dll loaded successfully.");
            loaded = true;
            return true;
        }
        catch (UnsatisfiedLinkError e)
        {
            pParams.reportError("failed to load jilhinput.dll", e);
        }
        catch (SecurityException e)
        {
            pParams.reportError("failed to load jilhinput.dll", e);
        }
        return false;
    }

    static boolean isKeyboardLayoutAvailable(final ConnectionParams pParams, int[] customCode) {

        if (!loaded && !loadLibrary(pParams)) return false;
        // Any nonzero layout id counts as available.
        return (getKeyboardLayoutID(customCode) != 0);
    }

    static String getImeFile(final ConnectionParams pParams, int layoutID) {

        if (!loaded && !loadLibrary(pParams)) return null;
        return getImeFileName(layoutID);
    }

    static long findSunVmWindow(Window pWindow, String pClassName) {
        return getSunVM14Hwnd(pWindow, pClassName);
    }

    static boolean isWindowForeground(final ConnectionParams pParams, long pHwnd) {
        if (!loaded && !loadLibrary(pParams)) return false;
        return isForegroundWindow(pHwnd);
    }

    public jilhinput(final KeyboardHook pCallback)
    {
        // A failed load makes construction throw, so every instance has the library loaded.
        if (!loaded && !loadLibrary(pCallback.getSettings()))
            throw new RuntimeException("Could not create hook");

        callback = pCallback;
    }

    final boolean openKeyHook(int pHookType, int pParameter)
    {
        switch(pHookType)
        {
        case 1:
            hookType = 1;
            break;
        case 2:
            hookType = 2;
            break;
        case 3:
            // Type 3 picks hook type 2 when the parameter is 3 and type 1 otherwise; the parameter
            // is ignored for types 1 and 2.
            if (pParameter == 3)
            {
                hookType = 2;
            }
            else
            {
                hookType = 1;
            }
            break;
        default:
            System.out.println("openKeyHook wrong type: "+pHookType);
            return false;
        }

        // hookFlags becomes 1 unless SystemInfo reports Windows 9x, ME or NT and isJava14OrLater
        // holds; otherwise it keeps its earlier value, 0 at first.
        if (!(SystemInfo.isWin9xOrMe() || SystemInfo.isWinNt()) || !SystemInfo.isJava14OrLater())
        {
            hookFlags = 1;
        }

        boolean result = openHook(hookType, hookFlags);
        if (result)
        {
            hookOpen = true;
            // A thread starts only when none is recorded; run clears listener when its loop ends,
            // so a later open can start a new one.
            if (listener == null)
            {
                listener = new Thread(this, "Keyboard hook listener");
                listener.start();
            }
        }
        return result;
    }

    final void closeKeyHook2()
    {
        if (!hookOpen) return;

        // listener is read first because run sets it to null on exit.
        Thread l = listener;

        hookOpen = false;
        closeHook();

        if (l != null) {
            try {
                // The wait is bounded to 2000 ms, so closing returns even if the listener stays
                // inside a native call.
                l.join(2000);
            } catch (Exception ex) {
                System.out.println("jilhinput closeKeyHook(): " + ex);
            }
        }
    }

    public void run()
    {
        int[] hookMsg = new int[3];

        while (hookOpen)
        {
            // A false result polls again without reading the array; hookOpen is rechecked between
            // calls.
            if (!getNextEvent(hookMsg))
            {
                continue;
            }
            // hookMsg[2] selects the event kind; key down and up pass [1] before [0], and kinds
            // without a branch, such as 2, are ignored.
            if (hookMsg[2] == 0)
            {
                callback.onKeyDown(hookMsg[1], hookMsg[0]);
            }
            else if (hookMsg[2] == 1)
            {
                callback.onKeyUp(hookMsg[1], hookMsg[0]);
            }
            else if (hookMsg[2] == 3)
            {
                callback.sendKeyCode(hookMsg[0]);
            }
            else if (hookMsg[2] == 4)
            {
                callback.sendKeyEvent(1, hookMsg[0], hookMsg[1], false);
            }
            else if (hookMsg[2] == 5)
            {
                callback.sendKeyEvent(1, hookMsg[0], hookMsg[1], true);
            }
            else if (hookMsg[2] == 6)
            {
                callback.sendKeyEvent(2, hookMsg[0], hookMsg[1], false);
            }
            else if (hookMsg[2] == 7)
            {
                callback.sendKeyEvent(2, hookMsg[0], hookMsg[1], true);
            }
        }
        listener = null;
    }

    private native boolean openHook(int pHookType, int pParameter);

    private native boolean closeHook();

    private native boolean getNextEvent(int[] pHookMsg);

    private static native int getKeyboardLayoutID(int[] customCode);

    private static native String getImeFileName(int pLayoutID);

    static native int minimizeWindow(long pHwnd);

    private static native long getSunVM14Hwnd(Window pWindow, String pClassName);

    private static native boolean isForegroundWindow(long pHwnd);

    private static boolean loaded = false;

    private KeyboardHook callback;

    private int hookType, hookFlags;
    private volatile boolean hookOpen;
    private Thread listener;
}
