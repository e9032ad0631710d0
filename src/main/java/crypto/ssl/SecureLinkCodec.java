package crypto.ssl;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Reader of the configuration containers of the TLS module: the configuration file (.cfg, opened
 * with the password), the certificate database (.cdb, opened with the password) and the password
 * file (.pwd).
 * <p>
 * Each container is a body followed by an 80-byte trailer: the SHA-256 digest of the body, the
 * SHA-256 digest of the password followed by the body (zero in a .pwd), and the name of the kind
 * of container ("config", "certificates" or "password"), zero-padded to 16 bytes. A damaged body
 * makes the container unreadable (-1), a wrong password gives -7.
 * <ul>
 * <li>.pwd: the body is the password.
 * <li>.cfg: the body is text, one NAME=VALUE a line, '#' starts a comment. A NAME is a number
 * field of {@link Session}; "suites" lists the cipher suites to offer and "compression" the
 * compression methods (numbers, comma-separated); "record.TAG" gives the bytes (hex) of the
 * extension record TAG; "nativeCertificates=1" takes the certificates from the native provider
 * instead of a .cdb.
 * <li>.cdb: the body is the DER certificate entries one after the other, each a SEQUENCE of the
 * layout of the container schema of {@link BufferPool#parseStructure}.
 * </ul>
 */
public final class SecureLinkCodec {

    /** The container can't be read. */
    private static final int UNREADABLE = -1;

    /** The password does not open the container. */
    private static final int WRONG_PASSWORD = -7;

    private static final int TRAILER = 80;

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

    /** SHA-256 of the given parts, one after the other. */
    private static byte[] digest(byte[] first, int firstLength, byte[] second, int secondLength) {
        int[] state = new int[27];
        Sha256.doInit(state);
        Sha256.doUpdate(state, first, firstLength);
        if (second != null) {
            Sha256.doUpdate(state, second, secondLength);
        }
        byte[] out = new byte[32];
        Sha256.doFinal(state, out);
        return out;
    }

    /**
     * Checks the trailer behind data[0..length) against the kind and, when password is not null,
     * the password: 0, UNREADABLE or WRONG_PASSWORD.
     */
    private static int checkTrailer(byte[] data, int length, String kind, byte[] password, int passwordLength) {
        if (length < 0 || data.length < length + TRAILER) {
            return UNREADABLE;
        }
        byte[] name = Arrays.copyOf(kind.getBytes(), 16);
        if (!Arrays.equals(data, length + 64, length + 80, name, 0, 16)
                || !Arrays.equals(data, length, length + 32, digest(data, length, null, 0), 0, 32)) {
            return UNREADABLE;
        }
        if (password != null && !Arrays.equals(data, length + 32, length + 64, digest(password, passwordLength, data, length), 0, 32)) {
            return WRONG_PASSWORD;
        }
        return 0;
    }

    /** The NAME=VALUE lines of a configuration body, as pairs. */
    private static String[][] settings(byte[] config, int length) {
        String[] lines = new String(config, 0, length).split("\n");
        String[][] out = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                out[i] = new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()};
            }
        }
        return out;
    }

    /** Reads the option flags of a configuration container (bit 0: certificates come from the native provider, no .cdb). */
    public static int parseFlags(byte[] config, int length, int[] flags) {
        flags[0] = 0;
        if (config == null || length <= TRAILER) {
            return -2;
        }
        int rc;
        if ((rc = checkTrailer(config, length - TRAILER, "config", null, 0)) != 0) {
            return rc;
        }
        String[][] pairs = settings(config, length - TRAILER);
        try {
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i] != null && pairs[i][0].equals("nativeCertificates") && Integer.decode(pairs[i][1]).intValue() != 0) {
                    flags[0] |= 1;
                }
            }
        } catch (NumberFormatException e) {
            return UNREADABLE;
        }
        return 0;
    }

    /** Opens a password container (data[0..length) + trailer) with the given mode; the secret goes to out/outLength. */
    public static int extractCertificate(byte[] data, byte[] work, int length, int mode, byte[][] out, int[] outLength) {
        if (data == null || length <= 0) {
            return -2;
        }
        int rc;
        if ((rc = checkTrailer(data, length, "password", null, 0)) != 0) {
            return rc;
        }
        byte[] secret = new byte[length];
        System.arraycopy(data, 0, secret, 0, length);
        out[0] = secret;
        outLength[0] = length;
        return 0;
    }

    /** Numbers separated by commas, each stored in width bytes (big-endian) after a prefix of the same width holding their byte count (width 2) or count (width 1). */
    private static void numberList(String text, byte[] out, int width) {
        String[] items = text.split(",");
        int pos = width;
        for (int i = 0; i < items.length; i++) {
            int value = Integer.decode(items[i].trim()).intValue();
            if (width == 2) {
                out[pos++] = (byte) (value >> 8);
            }
            out[pos++] = (byte) value;
        }
        int count = width == 2 ? pos - 2 : items.length;
        if (width == 2) {
            out[0] = (byte) (count >> 8);
        }
        out[width - 1] = (byte) count;
    }

    /** Opens the configuration container with the password; the session settings go to session[0], the extension records to records/recordsLength. */
    public static int parseHeader(byte[] config, int length, byte[] password, int passwordLength, int mode,
            Session[] session, byte[][] records, int[] recordsLength) {
        if (config == null || length <= TRAILER || password == null) {
            return -2;
        }
        int rc;
        if ((rc = checkTrailer(config, length - TRAILER, "config", password, passwordLength)) != 0) {
            return rc;
        }
        String[][] pairs = settings(config, length - TRAILER);
        Session sess = new Session();
        java.io.ByteArrayOutputStream extensions = new java.io.ByteArrayOutputStream();
        try {
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i] == null) {
                    continue;
                }
                String name = pairs[i][0];
                String value = pairs[i][1];
                if (name.equals("suites")) {
                    numberList(value, sess.macBuffer, 2);
                } else if (name.equals("compression")) {
                    numberList(value, sess.keyBuffer, 1);
                } else if (name.startsWith("record.")) {
                    int tag = Integer.parseInt(name.substring(7));
                    byte[] bytes = new byte[value.length() / 2];
                    for (int j = 0; j < bytes.length; j++) {
                        bytes[j] = (byte) Integer.parseInt(value.substring(2 * j, 2 * j + 2), 16);
                    }
                    extensions.write(tag);
                    extensions.write(bytes.length >> 8);
                    extensions.write(bytes.length);
                    extensions.write(bytes, 0, bytes.length);
                } else if (!name.equals("nativeCertificates")) {
                    Field field = Session.class.getField(name);
                    int number = Integer.decode(value).intValue();
                    if (field.getType() == Integer.TYPE) {
                        field.setInt(sess, number);
                    } else if (field.getType() == Short.TYPE) {
                        field.setShort(sess, (short) number);
                    } else if (field.getType() == Byte.TYPE) {
                        field.setByte(sess, (byte) number);
                    } else {
                        return UNREADABLE;
                    }
                }
            }
        } catch (Exception e) {
            // an unknown name, a number that isn't one, a list longer than its field
            return UNREADABLE;
        }
        session[0] = sess;
        records[0] = extensions.toByteArray();
        recordsLength[0] = records[0].length;
        return 0;
    }

    /** Finds the extension record of the given tag in records[offset..offset+length). */
    public static int findRecord(int tag, byte[] records, int offset, int length, byte[][] out, int[] outLength) {
        out[0] = null;
        outLength[0] = -1;
        if (records == null || length <= 0) {
            return 0;
        }
        int pos = offset;
        int end = offset + length;
        while (pos < end) {
            if (pos + 3 > end) {
                return UNREADABLE;
            }
            int recordLength = (records[pos + 1] & 0xff) << 8 | records[pos + 2] & 0xff;
            if (pos + 3 + recordLength > end) {
                return UNREADABLE;
            }
            if ((records[pos] & 0xff) == tag) {
                out[0] = new byte[recordLength];
                System.arraycopy(records, pos + 3, out[0], 0, recordLength);
                outLength[0] = recordLength;
                return 0;
            }
            pos += 3 + recordLength;
        }
        return 0;
    }

    /** Opens a certificate database container with the password; the certificates go to chain[0], their count to count[0]. */
    public static int decodeSegments(byte[] data, byte[] work, int length, byte[] password, int passwordLength,
            int mode, ChainData[] chain, int[] count) {
        chain[0] = null;
        count[0] = 0;
        if (data == null || length <= 0) {
            return -2;
        }
        int rc;
        if ((rc = checkTrailer(data, length, "certificates", password, passwordLength)) != 0) {
            return rc;
        }
        byte[] body = new byte[length];
        System.arraycopy(data, 0, body, 0, length);
        // the entries are DER elements one after the other
        java.util.List<int[]> ranges = new java.util.ArrayList<int[]>();
        for (int pos = 0, entryLength; pos < length; pos += entryLength) {
            if ((entryLength = elementLength(body, pos, length)) <= 0) {
                return UNREADABLE;
            }
            ranges.add(new int[] {pos, entryLength});
        }
        ChainData[] out = new ChainData[1];
        if ((rc = BufferPool.allocBlock(out, ranges.size())) != 0) {
            return rc;
        }
        for (int i = 0; i < ranges.size(); i++) {
            DataBuffer item = out[0].items[i];
            item.data = body;
            item.offset = ranges.get(i)[0];
            item.length = ranges.get(i)[1];
        }
        chain[0] = out[0];
        count[0] = ranges.size();
        return 0;
    }

    /** Length of the whole DER element at data[pos] (tag, length and contents), or -1 when it doesn't fit before end. */
    private static int elementLength(byte[] data, int pos, int end) {
        if (pos + 2 > end) {
            return -1;
        }
        int first = data[pos + 1] & 0xff;
        int header = 2;
        int contents = first;
        if (first > 0x80) {
            int n = first & 0x7f;
            if (n > 3 || pos + 2 + n > end) {
                return -1;
            }
            contents = 0;
            for (int i = 0; i < n; i++) {
                contents = contents << 8 | data[pos + 2 + i] & 0xff;
            }
            header += n;
        } else if (first == 0x80) {
            return -1;
        }
        return pos + header + contents <= end ? header + contents : -1;
    }
}
