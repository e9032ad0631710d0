/*
 * Hands out instances for calling a set of native methods only after the loader reports the native
 * library present. load resolves a class once and uses it as the lock around a one-time library
 * check, whose outcome is kept in loadState so that later calls reuse the result.
 */
package hob.rdpsound;

import app.fileio.NativeLoader;

public class JSSEWIC1
{
    // 0 = not tried yet, 1 = library loaded, -1 = loading failed
    private static int loadState;
    private static Class classRef;

    public static JSSEWIC1 load(NativeLoader loader)
    {
        Class lock;
        try {
            // When the class cannot be resolved, the NoClassDefFoundError from findClass ends the
            // load with null; classRef stays null, so the next call tries again.
            lock = (classRef != null ? classRef : (classRef = findClass("")));
        } catch (NoClassDefFoundError e) {
            return null;
        }
        synchronized (lock)
        {
            // Only the first check under the lock asks the loader; a negative answer is kept, so
            // every later call returns null.
            if (loadState == 0) {
                if (!loader.hasNativeLibrary("")) {
                    loadState = -1;
                    return null;
                }
                loadState = 1;
            }
            if (loadState < 0) {
                return null;
            }
        }
        return new JSSEWIC1();
    }

    public native int m_00_0004(int tpz, int bpp, int[] out);

    public native void m_00_0000(int tpz, int[] out);

    public native void m_00_0001();

    public native int m_00_0002(byte[] buffer, int offset, int length);

    public native void m_00_0003(int img, int x, int y, int width, int height, int[] slot);

    public native void m_00_0005(int tpz, int bpp, int w, int h, byte[] buffer, int[] state);

    public native void m_00_0006(int tpz, int srcx, int srcy, int bpp, int[] slot);

    public native boolean m_00_0007(int[] status);

    public native void m_00_0008(int[] input, byte[] output, int[] dims);

    public native void m_00_0009();

    public native void m_00_0010(int src_index, int dst_index, int count, int dst_w, short[] dest);

    public native long m_00_0011(long param);

    public native String m_00_0012(long max, int iter);

    public native int m_00_0013(long handle, int status);

    public native JSSEWIC1 m_00_0014(long handle, int offBits);

    public native void m_00_0015(long handle);

    public native byte[] m_00_0017(long handle, int len);

    /**
     * Rethrows a missing class as NoClassDefFoundError, the only error load catches.
     */
    private static Class findClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
