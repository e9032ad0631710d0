package crypto.ssl;

/**
 * Small lookups over the length-prefixed lists of a hello message and a session.
 */
final class SslUtil {

    private SslUtil() {
    }

    /**
     * Compares the session id of a ServerHello body (its length byte at offset 38, as the record
     * handler leaves it) with a stored session id of the same layout (length byte first).
     * Returns 0 when both are equal.
     */
    static int compare(byte[] message, byte[] sessionId) {
        int len = sessionId[0] & 0xff;
        for (int i = 0; i <= len; i++) {
            if (message[38 + i] != sessionId[i]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Looks for a value in a list of the session: with wide != 0 a list of two-byte values that
     * starts with its length in bytes (the cipher suites), else a list of single bytes that starts
     * with its count (the compression methods). Returns 1 when the value is listed, else 0.
     */
    static int contains(byte[] list, int wide, int value) {
        if (list == null) {
            return 0;
        }
        if (wide != 0) {
            int end = 2 + ((list[0] & 0xff) << 8 | list[1] & 0xff);
            for (int pos = 2; pos + 1 < end && pos + 1 < list.length; pos += 2) {
                if (((list[pos] & 0xff) << 8 | list[pos + 1] & 0xff) == value) {
                    return 1;
                }
            }
            return 0;
        }
        int count = list[0] & 0xff;
        for (int pos = 1; pos <= count && pos < list.length; pos++) {
            if ((list[pos] & 0xff) == value) {
                return 1;
            }
        }
        return 0;
    }
}
