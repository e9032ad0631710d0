/*
 * Wraps a native handle obtained from Initialize and passes it to the native call behind each
 * instance method. The static create checks for the native library until one check succeeds. Each
 * instance takes a sequence number from portBase, which serves as a pipe name when flag bit 1 is
 * set. A static field records which instance called setData last, which isReady tests; release and
 * the finalizer free the handle only once.
 */
package hob.rdpsound;

import app.fileio.NativeLoader;
import app.fileio.StringUtil;

public class NativeNotif
{
    private long pollProcId;
    private static int portBase = 0;
    private static boolean idle = false;
    private static long process = 0L;

    public final long getHandle()
    {
        return this.pollProcId;
    }

    /**
     * idle stays false after a failed check, so a later call checks again; after the first
     * success, no call checks.
     */
    public static NativeNotif create(NativeLoader up, int uintFlags) throws UnsatisfiedLinkError, SecurityException
    {
        boolean mustStop = true;

        if (!idle)
        {
            if (!up.hasNativeLibrary(""))
            {
                mustStop = false;
            }
            else
            {
                mustStop = true;
                idle = true;
            }
        }

        if (mustStop)
        {
            return new NativeNotif(uintFlags);
        }
        return null;
    }

    /**
     * Any Throwable, including the constructor's Error or a failed cast of cp, is logged and
     * reported, and null is returned.
     */
    public static NativeNotif create(ConnectionParams cp, int flags)
    {
        try
        {
            return NativeNotif.create((NativeLoader)cp, flags);
        } catch (Throwable thr)
        {
            StringUtil.logThrowable(thr);
            cp.reportError("failed to load NativNotif.dll", thr);
            return null;
        }
    }

    private NativeNotif(int uintFlags)
    {
        String pipeName = null;

        if ((uintFlags & 1) > 0)
        {
            pipeName = "" + portBase;
        }

        // The counter advances for every instance, whether or not bit 1 asked for a name, so flags
        // 1, then 0, then 1 take their names from counts 0 and 2.
        ++portBase;
        this.pollProcId = Initialize(pipeName, uintFlags);

        if (this.pollProcId == 0L)
        {
            throw new Error("Failed to initialize native notif");
        }
    }

    final boolean isReady()
    {
        return process == this.pollProcId;
    }

    public final byte[] waitChange(int[] param)
    {
        // With a released handle it writes 0 into param[0], so param needs at least one element,
        // and it returns null without calling native code.
        if (this.pollProcId == 0L)
        {
            param[0] = 0;
            return null;
        }

        return WaitChange(this.pollProcId, param);
    }

    protected void finalize() throws Throwable
    {
        this.release();
    }

    public final boolean setData(int flag1, int[] formats, String[] names)
    {
        if (this.pollProcId == 0L)
        {
            process = 0L;
        }

        // Records this handle as the last one given data, which keeps isReady true for this
        // instance until another instance calls setData; the last two native arguments are always
        // null.
        process = this.pollProcId;
        SetData(this.pollProcId, flag1, formats, names, null, null);
        return true;
    }

    public final void release()
    {
        // The field is zeroed before Uninitialize, so a second call, for example from finalize
        // after an explicit release, does nothing.
        if (this.pollProcId != 0L)
        {
            long handle = this.pollProcId;
            this.pollProcId = 0L;
            Uninitialize(handle);
        }
    }

    public final boolean renderData(int fmt, byte[] data, int curLeft)
    {
        return RenderData(this.pollProcId, fmt, data, curLeft);
    }

    public final int getFormats(int[] formats, String[] names)
    {
        return GetFormats(this.pollProcId, formats, names);
    }

    public final byte[] getFormatData(int fmt)
    {
        // Allocation failures while building the result come back as null instead of an error.
        try
        {
            return GetFormatData(this.pollProcId, fmt, null);
        } catch (OutOfMemoryError thrufr)
        {
            return null;
        } catch (NegativeArraySizeException thrufr2)
        {
            return null;
        }
    }

    public static int setPrinterSettings(String pDeviceName, byte[] data)
    {
        return SetPrinterSettings(pDeviceName, data);
    }

    public static byte[] getPrinterSettings(String pDeviceName)
    {
        return GetPrinterSettings(pDeviceName);
    }

    public static int countFormats()
    {
        return CountFormats();
    }

    private static native long Initialize(String str, int hash);

    private static native boolean Uninitialize(long stmFlags);

    private static native byte[] WaitChange(long hnd, int[] buffer);

    private static native int SetData(long hnd, int str0, int[] str1, String[] str2, byte[] str3, int[] str4);

    private static native int CountFormats();

    private static native int GetFormats(long p0, int[] p1, String[] p2);

    private static native byte[] GetFormatData(long p0, int p1, String p2);

    private static native boolean RenderData(long p0, int p1, byte[] p2, int p3);

    private static native byte[] GetPrinterSettings(String pDeviceName);

    private static native int SetPrinterSettings(String pDeviceName, byte[] data);
}
