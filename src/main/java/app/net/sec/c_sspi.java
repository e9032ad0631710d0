/*
 * Runs a native security-package handshake over a socket, then wraps the socket's streams with
 * per-message encryption. load creates instances only when the native library is present. open
 * allocates the native credential structures, acquires a credentials handle for the package name,
 * and exchanges tokens through initContext until the native call reports completion. initContext
 * fills the credentials and context handle fields, and encrypt and decrypt require them, so open
 * must succeed before either is used. release frees the context, the credentials handle and the
 * native structures, and finalize calls it.
 */
package app.net.sec;

import hob.cuc.ConfigLoader;
import app.fileio.FileIoPlatform;
import app.fileio.NativeLoader;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StreamBuffer;
import app.fileio.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;

public class c_sspi {
    private static String logTag;
    /**
     * Set once the library check succeeds, so later load calls skip the check; nothing clears it.
     */
    private static boolean loaded;

    static  {
        logTag = "c_sspi";
        loaded = false;
    }

    private String packageName;
    /**
     * Two slots copied from the native output of the first successful initContext; null before
     * that and after release.
     */
    private long[] contextHandle;
    /**
     * open sets this from the acquired handle. A non-null value means open already ran, so a
     * second open on the same instance throws.
     */
    private long[] credentialsHandle;
    /**
     * Addresses of native structures. Zero means none is allocated, and the free helpers rely on
     * that.
     */
    private long credsspCred;
    private long schannelCred;
    private long spnegoCred;

    /**
     * Returns a fresh instance on every call once the library is known to be present, or null when
     * it is not.
     */
    public static c_sspi load(final NativeLoader loader) {
        if (!loaded) {
            try {
                if (!loader.hasNativeLibrary("hob.cuc.sec.jnisspi")) {
                    return null;
                }
            } catch (Throwable e) {
                // A missing library, or any Throwable raised by the check, yields null rather than
                // an exception, so callers must test the result for null.
                StringUtil.logThrowable(e);
                if (ConfigLoader.log.isErrorEnabled()) {
                    ConfigLoader.log.logErrorWithTrace(logTag, "load", "could not load SSPI DLL", e);
                }
                return null;
            }
            loaded = true;
        }
        return new c_sspi();
    }

    /**
     * Returns the final handshake status. A negative value is a failure code from acquisition or
     * initContext. On success, array[0] and array[1] receive the wrapped input and output streams,
     * so array needs at least two slots.
     */
    public static int open(final c_sspi sspi, final Socket socket, final Object[] array,
                           final String target, final String user, final String password, final String other) throws Exception {
        final String[] userTrusted = { user, other };
        final String trustUser = user;
        FileIoPlatform.splitOnBackslash(trustUser, userTrusted);
        // The array starts as {user, other}, so if the split leaves a slot unchanged, s and s2
        // fall back to those arguments.
        final String s = userTrusted[0];
        final String s2 = userTrusted[1];
        final InputStream getInputStream = socket.getInputStream();
        final OutputStream getOutputStream = socket.getOutputStream();
        final ReadBuffer actualBuffer = new ReadBuffer(new StreamBuffer(getInputStream, 1024));
        int string = 0;
        // Freeing before each allocation releases any structure left by an earlier call on this
        // instance.
        sspi.freeSchannelCred();
        sspi.schannelCred = n_alloc_schannel_cred(null, 0L, null, 128, 0, 0, 0, 0);
        if (sspi.schannelCred == 0L) {
            throw new Error("failed to allocate SCHANNEL_CRED structure");
        }
        // With no user part, no SPNEGO structure is made, and the current spnegoCred goes into the
        // CredSSP structure (zero on a fresh instance).
        if (s != null) {
            sspi.freeSpnegoCred();
            sspi.spnegoCred = n_alloc_spnego_cred(s, s2, password);
            if (sspi.spnegoCred == 0L) {
                throw new Error("failed to allocate SPNEGO_CRED structure");
            }
        }
        final int initCredsspCred = 51;
        sspi.freeCredsspCred();
        sspi.credsspCred = n_alloc_credssp_cred(initCredsspCred, sspi.schannelCred, sspi.spnegoCred);
        if (sspi.credsspCred == 0L) {
            throw new Error("failed to allocate CREDSSP_CRED structure");
        }
        // This check runs after the three structures are rebuilt, so a second open still replaces
        // them before it throws.
        if (sspi.credentialsHandle != null) {
            throw new IllegalStateException("already initialized");
        }
        final long[] handle = new long[3];
        final int n_acquire_credentials_handle = n_acquire_credentials_handle((String) null, sspi.packageName, 2, 0L, sspi.credsspCred, handle);
        int EMPTY_ARRAY;
        if (n_acquire_credentials_handle < 0) {
            EMPTY_ARRAY = 1;
        } else {
            EMPTY_ARRAY = 0;
        }
        int token_BUFFER_LENGTH = n_acquire_credentials_handle;
        long n_alloc_credssp_cred;
        // Both branches set n_alloc_credssp_cred to the acquire status, so the test below checks
        // that status alone.
        if (EMPTY_ARRAY != 0) {
            n_alloc_credssp_cred = n_acquire_credentials_handle;
        } else {
            sspi.credentialsHandle = new long[2];
            sspi.credentialsHandle[0] = handle[0];
            sspi.credentialsHandle[1] = handle[1];
            // Clearing the context makes the first initContext start a new context rather than
            // continue an old one.
            sspi.contextHandle = null;
            n_alloc_credssp_cred = token_BUFFER_LENGTH;
        }
        if (n_alloc_credssp_cred < 0L) {
            string = (int)n_alloc_credssp_cred;
        }
        else {
            final ProtoBuffer buffer = new ProtoBuffer(0);
            final String string2 = new StringBuffer().append("TERMSRV/").append(target).toString();
            final int initContext = sspi.initContext(string2, null, 0, buffer);
            if (initContext < 0) {
                string = initContext;
            }
            else {
                int n2 = 1;
                // The first token, produced with no input, is sent before any server data is read.
                getOutputStream.write(buffer.buf, buffer.start, buffer.length());
                do {
                    // Reads the record header: one type byte, a two-byte version that must equal
                    // 769, and a two-byte body length. The buffer is then rewound, so initContext
                    // sees the whole record, header included.
                    final int n3 = actualBuffer.position();
                    actualBuffer.readUnsignedByte();
                    final int uShortBE = actualBuffer.readUShortBE();
                    if (uShortBE != 769) {
                        throw new IOException("invalid SSL version");
                    }
                    final int n5 = actualBuffer.readUShortBE();
                    actualBuffer.resetTo(n3);
                    // The record is passed as body length plus the 5-byte header. For example, a
                    // length field of 42 hands 47 bytes to initContext.
                    n2 = sspi.initContext(string2, actualBuffer, n5 + 5, buffer);
                    if (n2 < 0) {
                        return n2;
                    }
                    // The output token is written after every round, and the loop ends only when
                    // the status is exactly zero.
                    getOutputStream.write(buffer.buf, buffer.start, buffer.length());
                } while (n2 != 0);
                // Bytes already buffered past the last handshake record are replayed ahead of the
                // socket stream, so data that was read early is not lost.
                array[0] = new UnwrappingInputStream(sspi, new SequenceInputStream(new ByteArrayInputStream(actualBuffer.data, actualBuffer.pos, actualBuffer.limit - actualBuffer.pos), getInputStream));
                array[1] = new WrappingOutputStream(sspi, getOutputStream);
                string = n2;
            }
        }
        return string;
    }

    private c_sspi() {
        this.packageName = "CREDSSP";
    }

    /**
     * True for exactly four native status codes, which lets callers tell them apart from other
     * negative results.
     */
    public static boolean isIgnorableStatus(final int n) {
        return n == -2146893044 || n == -2146893042 || n == -2146892961 || n == -2146892962;
    }

    protected void finalize() {
        this.release();
    }

    /**
     * The context goes first, then the credentials handle. The CredSSP structure is freed before
     * the SPNEGO and SCHANNEL structures it was built from. Each step nulls or zeroes its field,
     * so repeated calls do nothing more.
     */
    public final void release() {
        if (this.contextHandle != null) {
            n_delete_security_context(this.contextHandle);
            this.contextHandle = null;
        }
        if (this.credentialsHandle != null) {
            n_free_credentials_handle(this.credentialsHandle);
            this.credentialsHandle = null;
        }
        this.freeCredsspCred();
        this.freeSpnegoCred();
        this.freeSchannelCred();
    }

    private void freeSchannelCred() {
        if (this.schannelCred != 0L) {
            n_free_schannel_cred(this.schannelCred);
            this.schannelCred = 0L;
        }
    }

    private void freeCredsspCred() {
        if (this.credsspCred != 0L) {
            n_free_credssp_cred(this.credsspCred);
            this.credsspCred = 0L;
        }
    }

    private static native long n_alloc_schannel_cred(final long[] p0, final long p1, final int[] p2, final int p3, final int p4, final int p5, final int p6, final int p7);

    private static native void n_free_schannel_cred(final long p0);

    private void freeSpnegoCred() {
        if (this.spnegoCred != 0L) {
            n_free_spnego_cred(this.spnegoCred);
            this.spnegoCred = 0L;
        }
    }

    private static native long n_alloc_spnego_cred(final String p0, final String p1, final String p2);

    private static native void n_free_spnego_cred(final long p0);

    private static native long n_alloc_credssp_cred(final int p0, final long p1, final long p2);

    private static native void n_free_credssp_cred(final long p0);

    private static native int n_acquire_credentials_handle(final String p0, final String p1, final int p2, final long p3, final long p4, final long[] p5);

    private static native int n_free_credentials_handle(final long[] p0);

    /**
     * Consumes n bytes of server input (none when n is 0) and leaves the next output token in
     * buffer. A negative status is returned with the handles untouched.
     */
    private int initContext(final String s, final ReadBuffer actualBuffer, final int n, final ProtoBuffer buffer) throws Exception {
        if (this.credentialsHandle == null) {
            throw new IllegalStateException("no credentials handle");
        }
        byte[] array = null;
        // Native output slots: [0] token start offset, [1] token length, [2] and [3] the context
        // handle.
        final long[] array2 = new long[6];
        if (n > 0) {
            array = new byte[n];
            actualBuffer.readFully(array, 0, n);
        }
        // Passed as an array of arrays so the native call can hand back a different output array
        // in bufs[0].
        final byte[][] bufs = { buffer.buf };
        final int n_initialize_security_context = n_initialize_security_context(this.credentialsHandle, this.contextHandle, s, 49437, 0, array, 0, n, bufs, 0, array2);
        int n2 = n_initialize_security_context;
        if (n_initialize_security_context < 0) {
            n2 = n_initialize_security_context;
        }
        else {
            if (this.contextHandle == null) {
                this.contextHandle = new long[2];
            }
            this.contextHandle[0] = array2[2];
            this.contextHandle[1] = array2[3];
            final int n4 = (int)array2[0];
            final int n5 = (int)array2[1];
            // A positive length wraps the token range, for example start 5 and length 20 gives 5
            // to 25. Otherwise only the start is moved and the limit marked.
            if (n5 > 0) {
                buffer.wrap(bufs[0], n4, n4 + n5);
            }
            else {
                buffer.setStart(n4);
                buffer.markLimit();
            }
        }
        return n2;
    }

    private static native int n_initialize_security_context(final long[] p0, final long[] p1, final String p2, final int p3, final int p4, final byte[] p5, final int p6, final int p7, final byte[][] p8, final int p9, final long[] p10);

    private static native int n_delete_security_context(final long[] p0);

    /**
     * Encrypts n2 bytes of array starting at n into buffer, which is rewrapped from index 0 over
     * the output length reported in array2[0]. A negative status throws an IOException carrying
     * the code in hex.
     */
    public final int encrypt(final byte[] array, final int n, final int n2, final ProtoBuffer buffer) throws IOException {
        if (this.contextHandle == null) {
            throw new IllegalStateException("no context handle");
        }
        final byte[][] bufs = { buffer.buf };
        final int[] array2 = new int[1];
        final int n_encrypt_message = n_encrypt_message(this.contextHandle, 0, array, n, n2, 0, bufs, array2);
        if (n_encrypt_message < 0) {
            throw new IOException(new StringBuffer().append("EncryptMessage failed with error 0x").append(Integer.toHexString(n_encrypt_message)).toString());
        }
        buffer.wrap(bufs[0], 0, array2[0]);
        return n_encrypt_message;
    }

    private static native int n_encrypt_message(final long[] p0, final int p1, final byte[] p2, final int p3, final int p4, final int p5, final byte[][] p6, final int[] p7);

    private static native int n_decrypt_message(final long[] p0, final byte[] p1, final int p2, final int p3, final int p4, final byte[][] p5, final int[] p6);

    /**
     * Decrypts the first n bytes of array into buffer, which is wrapped from 0 over the length in
     * array2[0]. A negative status throws an IOException carrying the code in hex.
     */
    public final int decrypt(final byte[] array, final int n, final ProtoBuffer buffer) throws IOException {
        if (this.contextHandle == null) {
            throw new IllegalStateException("no context handle");
        }
        final byte[][] bufs = { buffer.buf };
        final int[] array2 = new int[2];
        final int n_decrypt_message = n_decrypt_message(this.contextHandle, array, 0, n, 0, bufs, array2);
        if (n_decrypt_message < 0) {
            throw new IOException(new StringBuffer().append("DecryptMessage failed with error 0x").append(Integer.toHexString(n_decrypt_message)).toString());
        }
        buffer.wrap(bufs[0], 0, array2[0]);
        return n_decrypt_message;
    }
}
