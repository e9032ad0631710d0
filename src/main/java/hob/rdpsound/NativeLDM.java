/*
 * Guards a class of static native entry points behind a one-time library load. load attempts the
 * load only on its first call, marking the attempt before trying so that a failure is never
 * retried. It then returns an instance only while fltTolerance is set, which a successful attempt
 * does. The native methods are static and are called on the class itself.
 */
package hob.rdpsound;

import app.fileio.StringUtil;

public class NativeLDM
{
    private static boolean strBufSize = false;
    public static boolean fltTolerance = false;

    public static NativeLDM load(ConnectionParams parms)
    {
        // strBufSize records that the attempt happened, not whether it worked.
        if (!strBufSize)
        {
            strBufSize = true;

            try
            {
                // A false result returns null and leaves fltTolerance false, so later calls also
                // return null.
                if (!parms.loadLibrary(""))
                {
                    return null;
                }

                fltTolerance = true;
            } catch (Throwable t)
            {
                // A Throwable from loading is logged and reported, and the call then falls through
                // to return null, since fltTolerance was never set.
                StringUtil.logThrowable(t);
                parms.reportError("", t);
            }
        }

        if (fltTolerance)
        {
            // Each call after success returns a new instance with no state of its own.
            return new NativeLDM();
        }

        return null;
    }

    private NativeLDM()
    {
    }

    public static native boolean NativeGetFileAttrib(String fileName, int[] fileAttributes, long[] lastWriteTime, long[] fileSizeHigh, long[] fileSizeLow, char[] locks);

    public static native boolean NativeSetFileAttr(String fileName, byte fileAttributes, long lastWriteTime, long writeTimeHigh, long fileSizeHigh, long fileSizeLow, int locks);

    public static native boolean NativeMoveFile(String existingFileName, String newFileName);

    public static native boolean NativeGetDiskFreeSpace(String rootPathName, int[] sectorsPerCluster, int[] bytesPerSector, long[] numberOfFreeClusters, long[] totalNumberOfClusters);

    public static native boolean NativeSetEndOfFile(String fileName, long offset);

    public static native String[] NativeListFiles(String filePath);

    public static native boolean NativeCheckVersion(String fileName);

    public static native long FSInit(long uniqueId, int watchAllDrives);

    public static native long FSAddWatch(long uniqueId, String fullPath, int maxEvents, int fileNotifyFlags, int countEntries, long pidl);

    public static native boolean FSRemoveWatch(long uniqueId, int watchAllDrives, long unusedParam, boolean isClosed);

    public static native int FSReadChanges(long uniqueId, int[] arrayForResult);

    public static native long NativeWinOpen(String portName, int fIsTS);

    public static native void NativeWinClose(long winHandle);

    public static native boolean NativeWinDevice(long winHandle, short acqRate, short numChans, byte[] chanGain, int gainLength, byte[] chanSel, int selLength);

    public static native int NativeWinRead(long winHandle, byte[] databuf, int maxEvents);

    public static native int NativeWinWrite(long winHandle, byte[] databuf, int maxEvents);

    public static native int NativeGetSmartCardID(int[] ids);

    public static native byte[] NativeSmart(int id, short ins, short instrMode, byte[] inputbuf, int ok);

    public static native void NativeSmartCancelPending(int id);
}
