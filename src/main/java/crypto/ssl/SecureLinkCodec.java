package crypto.ssl;

/**
 * Reader of the protected configuration containers of the TLS module: the configuration file
 * (.cfg, opened with the password), the certificate database (.cdb) and the password file (.pwd).
 * Each container ends in an 80-byte trailer (the callers pass the length without it).
 * The layout and protection of the containers is the module's own and is not fixed by anything
 * in this program, so no container can be opened here: every reader answers "invalid container",
 * and SslSession / c_initssl_v2 take their existing refusal paths. Only the version text, which
 * the callers fix (the protocols the ClientHello can name, comma-separated), is served.
 */
public final class SecureLinkCodec {

    /** The container can't be read. */
    private static final int UNREADABLE = -1;

    /** The protocols that the ClientHello of SslSession can name. */
    private static final String VERSION_TEXT = "SSL 3.0,TLS 1.0,TLS 1.1";

    private SecureLinkCodec() {
    }

    /**
     * Copies the version text to out (when out is not null) and its length to length[0];
     * version[0] gets the highest protocol version (major << 8 | minor) when version is not null.
     */
    public static int getVersion(int[] version, byte[] out, int[] length) {
        if (length == null) {
            return -2;
        }
        byte[] text = VERSION_TEXT.getBytes();
        if (version != null) {
            version[0] = 0x0302;
        }
        if (out != null) {
            if (out.length < text.length) {
                return -3;
            }
            System.arraycopy(text, 0, out, 0, text.length);
        }
        length[0] = text.length;
        return 0;
    }

    /** Reads the option flags of a configuration container (bit 0: certificates come from the native provider, no .cdb). */
    public static int parseFlags(byte[] config, int length, int[] flags) {
        flags[0] = 0;
        if (config == null || length <= 80) {
            return -2;
        }
        return UNREADABLE;
    }

    /** Opens a password container (data[0..length) + trailer) with the given mode; the secret goes to out/outLength. */
    public static int extractCertificate(byte[] data, byte[] work, int length, int mode, byte[][] out, int[] outLength) {
        if (data == null || length <= 0) {
            return -2;
        }
        return UNREADABLE;
    }

    /** Opens the configuration container with the password; the session settings go to session[0], the extension records to records/recordsLength. */
    public static int parseHeader(byte[] config, int length, byte[] password, int passwordLength, int mode,
            Session[] session, byte[][] records, int[] recordsLength) {
        if (config == null || length <= 80 || password == null) {
            return -2;
        }
        return UNREADABLE;
    }

    /** Finds the extension record of the given tag in records[offset..offset+length). */
    public static int findRecord(int tag, byte[] records, int offset, int length, byte[][] out, int[] outLength) {
        out[0] = null;
        outLength[0] = -1;
        if (records == null || length <= 0) {
            return 0;
        }
        return UNREADABLE;
    }

    /** Opens a certificate database container with the password; the certificates go to chain[0], their count to count[0]. */
    public static int decodeSegments(byte[] data, byte[] work, int length, byte[] password, int passwordLength,
            int mode, ChainData[] chain, int[] count) {
        chain[0] = null;
        count[0] = 0;
        if (data == null || length <= 0) {
            return -2;
        }
        return UNREADABLE;
    }
}
