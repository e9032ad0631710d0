/*
 * Java side of a native Windows helper library. create checks the library once through the given
 * NativeLoader and keeps the outcome for all later calls. Each new instance hands the exception
 * class to native init before its other native methods are used. The non-native members either fix
 * the access argument or reorder arguments before calling a native method.
 */
package app.fileio;

import hob.tools.HOBException;

// Native Windows system functions (registry, printers, keyboard, environment)
public class c_winjni implements EnvSource {
    /**
     * 0 means not yet checked, 1 means the library is present, and -1 means it is absent or the
     * check failed. It is shared by all callers and guarded by cachedClass's lock.
     */
    private static int loadState;
    /**
     * Resolved by name on first use and used as the lock in create. Class.forName returns the same
     * Class object for this loader, so racing first calls lock one object.
     */
    private static Class cachedClass;
    private static Class hobExceptionClass;
    
    /**
     * Returns null when the library is missing or the check throws. The check runs only while
     * loadState is 0, so a failure is never retried; a thrown error is logged and printed to
     * standard error.
     */
    public static c_winjni create(NativeLoader loader) {
        Class token = cachedClass;
        if (token == null) {
            token = loadClass("app.fileio.c_winjni");
            cachedClass = token;
        }
    
        synchronized (token) {
            if (loadState == 0) {
                try {
                    if (!loader.hasNativeLibrary("hob.cuc.jnisyswin")) {
                        loadState = -1;
                        return null;
                    }
                    loadState = 1;
                } catch (Throwable e) {
                    StringUtil.logThrowable(e);
                    loadState = -1;
                    System.err.println(new StringBuffer("Unable to load class hob.cuc.c_winjni. Reason: ").append(e).toString());
                    return null;
                }
            }
            // After a successful first check, later calls come straight here and only read
            // loadState.
            if (loadState < 0) return null;
        }
        // Construction happens outside the lock, and each instance runs native init again.
        return new c_winjni();
    }
    
    private c_winjni() {
        // The exception class is resolved once and cached like cachedClass, then handed to native
        // init.
        Class exc = hobExceptionClass;
        if (exc == null) {
            exc = loadClass("hob.tools.HOBException");
            hobExceptionClass = exc;
        }
        init(exc);
    }
    
    private native void init(Class exceptionClass);
    
    public native byte[] getTimeZoneInfo() throws HOBException;
    public native String[] getPrtList() throws HOBException;
    public native String[] getDefaultPrt() throws HOBException;
    public native String getComputerName();
    public native int getSystemMetrics(int nIndex);
    public native String getUsernameEx(int nameFormat) throws HOBException;
    public native String[] getSSO() throws HOBException;
    
    public native int getKeyState(int vKey);
    public native int getAsyncKeyState(int vKey);
    public native void keybdEvent(int vKey, int op);
    
    public final String[] listRegistrySubkeys(long hkey, String subkeyName) throws HOBException {
        // Each wrapper fixes the access value: 8 here, 1 for the two count methods and for value
        // reads, 9 for tree delete, and 2 for value delete and value write. Their meaning is left
        // to the native side.
        return getRegistrySubkeys(hkey, subkeyName, 8);
    }
    
    public native String[] getRegistrySubkeys(long hkey, String subkeyName, int access) throws HOBException;
    public native long createRegistryKey(long hkey, String subkeyName, int access) throws HOBException;
    public native long openRegistryKey(long hkey, String subkeyName, int access) throws HOBException;
    public native void closeRegistryKey(long hkey) throws HOBException;
    public native boolean existRegistrySubKey(long hkey, String subkeyName, int access);
    
    public final int getRegistrySubkeysCount2(long hkey, String subkeyName) throws HOBException {
        return getRegistrySubkeysCount(hkey, subkeyName, 1);
    }
    
    public native int getRegistrySubkeysCount(long hkey, String subkeyName, int access) throws HOBException;
    
    public final int getRegistryValuesCount2(long hkey, String subkeyName) throws HOBException {
        return getRegistryValuesCount(hkey, subkeyName, 1);
    }
    
    public native int getRegistryValuesCount(long hkey, String subkeyName, int access) throws HOBException;
    
    public final int deleteRegistryKeyTree2(long hkey, String subkeyName) throws HOBException {
        return deleteRegistryKeyTree(hkey, subkeyName, 9);
    }
    
    public native int deleteRegistryKeyTree(long hkey, String subkeyName, int access) throws HOBException;
    
    public final int deleteRegistryValue2(long hkey, String valueName, String subkeyName) throws HOBException {
        return deleteRegistryValue(hkey, valueName, subkeyName, 2);
    }
    
    public native int deleteRegistryValue(long hkey, String valueName, String subkeyName, int access) throws HOBException;
    public native long getRegistryRootkeyHandle(int rootKeyType) throws HOBException;
    public native int getRegistryKeyAccessRight(long hkey) throws HOBException;
    
    public final Object[] getRegistryValueEx2(long hkey, String valueName, String subkeyName) throws HOBException {
        // In the native call, access sits between valueName and subkeyName, unlike the other
        // registry methods.
        return getRegistryValueEx(hkey, valueName, 1, subkeyName);
    }
    
    public native Object[] getRegistryValueEx(long hkey, String valueName, int access, String subkeyName) throws HOBException;
    
    public final void setRegistryValueEx2(long hkey, String valueName, String subkeyName, long type, Object data) throws HOBException {
        setRegistryValueEx(hkey, valueName, 2, subkeyName, type, data);
    }
    
    public native void setRegistryValueEx(long hkey, String valueName, int access, String subkeyName, long type, Object data) throws HOBException;
    public native boolean isWindows32() throws HOBException;
    
    /**
     * The static printer wrappers forward to private natives; printEsc moves the handle from the
     * first argument to the last.
     */
    public static long openPrinterEsc(String printerName, String docName, String docType) throws HOBException {
        return hOpenPrinterEsc(printerName, docName, docType);
    }
    
    private static native long hOpenPrinterEsc(String printerName, String docName, String docType) throws HOBException;
    
    public static void printEsc(long handle, byte[] data, int size, int pageType) throws HOBException {
        hPrintEsc(data, size, pageType, handle);
    }
    
    private static native void hPrintEsc(byte[] data, int size, int pageType, long handle) throws HOBException;
    
    public static void closePrinterEsc(long handle) throws HOBException {
        hClosePrinterEsc(handle);
    }
    
    private static native void hClosePrinterEsc(long handle) throws HOBException;
    
    public native boolean setCursorPos(int x, int y);
    public native String getEnvironmentValue(String name);
    public native boolean setEnvironmentValue(String name, String value);
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the static fields can be filled
     * without a checked handler.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
