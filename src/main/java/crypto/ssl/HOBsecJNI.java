/*
 * Loads the native library HOBsecJNI.dll from a caller-given directory and declares its functions
 * as native methods. The constructor does not throw on load failure; it writes 0, -1 (link
 * failure) or -2 (security refusal) into the caller's status array. The int[] and byte[][]
 * parameters let the native side hand back values beyond the int return code. Calling any native
 * method before a successful load throws UnsatisfiedLinkError.
 */
package crypto.ssl;

import java.io.File;

/**
 * Bridge to the native security library.
 */
public class HOBsecJNI {

    /**
     * Set only after System.load succeeds, and starts false for every new instance.
     */
    private boolean loaded = false;

    /**
     * Loads the native library from the given path.
     *   - If already loaded: sets status[0] = 0
     *   - SecurityException: sets status[0] = -2
     *   - UnsatisfiedLinkError: sets status[0] = -1
     *   - Success: sets status[0] = 0
     */
    public HOBsecJNI(String libPath, int[] status) {
        if (!loaded) {
            // Ensure path ends with File.separator
            if (!libPath.endsWith(File.separator)) {
                // Appending the separator lets the file name join cleanly: directory "lib" becomes
                // "lib" + separator + "HOBsecJNI.dll".
                libPath = libPath + File.separator;
            }
            String fullPath = libPath + "HOBsecJNI.dll";
            try {
                // System.load needs an absolute path, so a relative libPath ends in
                // UnsatisfiedLinkError, which is reported below as -1.
                System.load(fullPath);
                loaded = true;
                status[0] = 0;
            } catch (SecurityException e) {
                // Thrown when a security manager denies the load; the object is still built, so
                // callers must check status.
                status[0] = -2;
            } catch (UnsatisfiedLinkError e) {
                status[0] = -1;
            }
        } else {
            status[0] = 0;
        }
    }

    // ========================================================================
    // Native methods
    // ========================================================================

    public native int InitCryptoApiDll(int openMode, byte[] providerName,
                                        int nameOffset, int nameLen, byte[] authData,
                                        int authDataLen, int options, int[] out);

    public native int GetCChainForSrvrVerify(byte[] providerName, int some_offset,
                                              int store_handle, int flags,
                                              byte[][] out1, int[] out2, int[] out3);

    public native int GetClntCChainForAuthent(byte[] resourceDataMap, int dataOffset,
                                               int dataLen, byte[] authData, int isCaFlag,
                                               int some_offset, byte[] resourceDesc,
                                               int some_offset2, int id, int accessType,
                                               int[] out1, int[] out2,
                                               byte[][] out3, int[] out4,
                                               int[] out5);

    public native int SignDataWithCPrivKey(byte[] providerName, int some_offset,
                                             int store_handle, byte[] authData,
                                             int isCaFlag, int some_offset2,
                                             int resourceDataMap, byte[][] out1,
                                             int[] out2);

    public native int ForgetCertIniEntry(int resourceHandle);
}
