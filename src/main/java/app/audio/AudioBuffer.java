package app.audio;

import app.awt.AwtUtils;
import app.fileio.DataSource;
import app.fileio.XmlDocument;
import crypto.ssl.CertEntry;
import crypto.ssl.HandlerSet;
import crypto.ssl.HandlerTable;
import crypto.ssl.MultiPrecisionMath;
import crypto.ssl.SecureSeeder;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers shared across the client: digests, RC4, DSA and Diffie-Hellman key
 * objects, and layout placement.
 * <p>
 * Digest states are int arrays of at least 24 words: words 0..15 hold the pending input
 * block (little-endian words), 16..19 the chaining value (16..20 for the RIPEMD-160
 * compression), 20 the algorithm chosen by {@link #reset} or {@link #clearState},
 * 21..22 the message length in bits (low, high) and 23 the number of pending bytes.
 * The whole state lives in the array, so copying the array copies the digest.
 * <p>
 * RC4 states are byte[258]: the permutation in bytes 0..255 and the two indices in 256
 * and 257.
 */
public class AudioBuffer {

    private static final int MD4 = 4;
    private static final int MD5 = 5;

    private static final int[] MD5_K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private static final byte[] MD5_S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    private static final byte[] MD4_X2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
    private static final byte[] MD4_X3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
    private static final byte[] MD4_S = { 3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15 };

    private static final byte[] RMD_R = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
        3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
        1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
        4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13 };
    private static final byte[] RMD_RR = {
        5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
        6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
        15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
        8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
        12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };
    private static final byte[] RMD_S = {
        11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
        7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
        11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
        11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
        9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6 };
    private static final byte[] RMD_SS = {
        8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
        9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
        9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
        15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
        8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };
    private static final int[] RMD_K = { 0, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xa953fd4e };
    private static final int[] RMD_KK = { 0x50a28be6, 0x5c4dd124, 0x6d703ef3, 0x7a6d76e9, 0 };

    // ------------------------------------------------------------------
    // Audio buffer object: the bytes a codec reads or writes
    // ------------------------------------------------------------------

    /** The sample bytes. */
    public byte[] data;

    /** Start of the valid bytes in {@link #data}. */
    public int offset;

    /** Count of valid bytes from {@link #offset}. */
    public int length;

    private boolean endOfStream;

    /** An empty buffer; the user sets {@link #data}. */
    public AudioBuffer() {
    }

    /** True if this buffer carries the last data of the stream. */
    public boolean isEndOfStream() {
        return endOfStream;
    }

    /** Mark (or unmark) this buffer as carrying the last data of the stream. */
    public void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    // ------------------------------------------------------------------
    // MD4 / MD5 engine
    // ------------------------------------------------------------------

    private static void hashInit(int[] state, int algorithm) {
        state[16] = 0x67452301;
        state[17] = 0xefcdab89;
        state[18] = 0x98badcfe;
        state[19] = 0x10325476;
        state[20] = algorithm;
        state[21] = 0;
        state[22] = 0;
        state[23] = 0;
    }

    private static void transform(int[] state, int algorithm) {
        if (algorithm == MD4) {
            md4Block(state);
        } else {
            md5Block(state);
        }
    }

    private static void md5Block(int[] x) {
        int a = x[16], b = x[17], c = x[18], d = x[19];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int t = d;
            d = c;
            c = b;
            b = b + Integer.rotateLeft(a + f + MD5_K[i] + x[g], MD5_S[(i >> 4 << 2) | (i & 3)]);
            a = t;
        }
        x[16] += a;
        x[17] += b;
        x[18] += c;
        x[19] += d;
    }

    private static void md4Block(int[] x) {
        int a = x[16], b = x[17], c = x[18], d = x[19];
        for (int i = 0; i < 48; i++) {
            int f, k;
            if (i < 16) {
                f = ((b & c) | (~b & d)) + x[i];
            } else if (i < 32) {
                f = ((b & c) | (b & d) | (c & d)) + x[MD4_X2[i - 16]] + 0x5a827999;
            } else {
                f = (b ^ c ^ d) + x[MD4_X3[i - 32]] + 0x6ed9eba1;
            }
            k = MD4_S[(i >> 4 << 2) | (i & 3)];
            int t = Integer.rotateLeft(a + f, k);
            a = d;
            d = c;
            c = b;
            b = t;
        }
        x[16] += a;
        x[17] += b;
        x[18] += c;
        x[19] += d;
    }

    /** Put one byte into the pending block, running the compression when it is full. */
    private static void putByte(int[] state, int value, int algorithm) {
        int n = state[23];
        int shift = (n & 3) << 3;
        if (shift == 0) {
            state[n >> 2] = value & 0xff;
        } else {
            state[n >> 2] |= (value & 0xff) << shift;
        }
        if (++n == 64) {
            transform(state, algorithm);
            n = 0;
        }
        state[23] = n;
    }

    private static void hashUpdate(int[] state, byte[] data, int offset, int length, int algorithm) {
        if (length <= 0) {
            return;
        }
        long bits = ((long) state[22] << 32 | (state[21] & 0xffffffffL)) + ((long) length << 3);
        state[21] = (int) bits;
        state[22] = (int) (bits >>> 32);
        int end = offset + length;
        while (offset < end) {
            if (state[23] == 0 && end - offset >= 64) {
                for (int i = 0; i < 16; i++, offset += 4) {
                    state[i] = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                            | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
                }
                transform(state, algorithm);
            } else {
                putByte(state, data[offset++], algorithm);
            }
        }
    }

    /** Pad, write the 16-byte digest and start over with the same algorithm. */
    private static void hashFinal(int[] state, byte[] out, int offset, int algorithm) {
        int low = state[21];
        int high = state[22];
        putByte(state, 0x80, algorithm);
        while (state[23] != 56) {
            putByte(state, 0, algorithm);
        }
        state[14] = low;
        state[15] = high;
        transform(state, algorithm);
        for (int i = 0; i < 4; i++) {
            int w = state[16 + i];
            out[offset++] = (byte) w;
            out[offset++] = (byte) (w >>> 8);
            out[offset++] = (byte) (w >>> 16);
            out[offset++] = (byte) (w >>> 24);
        }
        java.util.Arrays.fill(state, 0, 16, 0);
        hashInit(state, algorithm);
    }

    /** Start an MD5 digest. */
    public static void md5Init(int[] state) {
        hashInit(state, MD5);
    }

    /** Add bytes to an MD5 digest. */
    public static void md5Update(int[] state, byte[] data, int offset, int length) {
        hashUpdate(state, data, offset, length, MD5);
    }

    /** Write the 16-byte MD5 digest and start the state over. */
    public static void md5Final(int[] state, byte[] out, int offset) {
        hashFinal(state, out, offset, MD5);
    }

    /** Start an MD4 digest. */
    public static void resetStateAlt(int[] state) {
        hashInit(state, MD4);
    }

    /** Add bytes to an MD4 digest. */
    public static void updateStateAlt(int[] state, byte[] data, int offset, int length) {
        hashUpdate(state, data, offset, length, MD4);
    }

    /** Write the 16-byte MD4 digest and start the state over. */
    public static void finishStateAlt(int[] state, byte[] out, int offset) {
        hashFinal(state, out, offset, MD4);
    }

    /**
     * Start an MD4 digest for {@link #update} and {@link #digest}. MD4 and MD5 start from the
     * same chaining value, so the MD5 functions may also continue this state.
     */
    public static void reset(int[] state) {
        hashInit(state, MD4);
    }

    /** Start an MD5 digest for {@link #update} and {@link #finish}. */
    public static void clearState(int[] state) {
        hashInit(state, MD5);
    }

    /** Add bytes to the digest that {@link #reset} (MD4) or {@link #clearState} (MD5) started. */
    public static void update(int[] state, byte[] data, int offset, int length) {
        hashUpdate(state, data, offset, length, state[20]);
    }

    /** Write the 16-byte digest that {@link #reset} or {@link #clearState} started. */
    public static void finish(int[] state, byte[] out, int offset) {
        hashFinal(state, out, offset, state[20]);
    }

    private static int rmdF(int j, int x, int y, int z) {
        switch (j >> 4) {
            case 0:
                return x ^ y ^ z;
            case 1:
                return (x & y) | (~x & z);
            case 2:
                return (x | ~y) ^ z;
            case 3:
                return (x & z) | (y & ~z);
            default:
                return x ^ (y | ~z);
        }
    }

    /**
     * RIPEMD-160 compression of the block in state[0..15] (little-endian words) into the
     * chaining value state[16..20].
     */
    public static void compress(int[] state) {
        int al = state[16], bl = state[17], cl = state[18], dl = state[19], el = state[20];
        int ar = al, br = bl, cr = cl, dr = dl, er = el;
        for (int j = 0; j < 80; j++) {
            int t = Integer.rotateLeft(al + rmdF(j, bl, cl, dl) + state[RMD_R[j]] + RMD_K[j >> 4], RMD_S[j]) + el;
            al = el;
            el = dl;
            dl = Integer.rotateLeft(cl, 10);
            cl = bl;
            bl = t;
            t = Integer.rotateLeft(ar + rmdF(79 - j, br, cr, dr) + state[RMD_RR[j]] + RMD_KK[j >> 4], RMD_SS[j]) + er;
            ar = er;
            er = dr;
            dr = Integer.rotateLeft(cr, 10);
            cr = br;
            br = t;
        }
        int t = state[17] + cl + dr;
        state[17] = state[18] + dl + er;
        state[18] = state[19] + el + ar;
        state[19] = state[20] + al + br;
        state[20] = state[16] + bl + cr;
        state[16] = t;
    }

    // ------------------------------------------------------------------
    // RC4
    // ------------------------------------------------------------------

    /** Set up an RC4 state from key[0 .. length). */
    public static void initKey(byte[] state, byte[] key, int length) {
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            byte s = state[i];
            j = (j + s + key[i % length]) & 0xff;
            state[i] = state[j];
            state[j] = s;
        }
        state[256] = 0;
        state[257] = 0;
    }

    /** Same as {@link #initKey}, with the key length given as an unsigned byte. */
    public static void prepareKeyState(byte[] state, byte[] key, byte length) {
        initKey(state, key, length & 0xff);
    }

    /** RC4-encrypt (or decrypt) in[inOffset ..] into out[outOffset ..]; may work in place. */
    public static void crypt(byte[] in, int inOffset, int length, byte[] out, int outOffset, byte[] state) {
        int x = state[256] & 0xff;
        int y = state[257] & 0xff;
        for (int n = 0; n < length; n++) {
            x = (x + 1) & 0xff;
            byte sx = state[x];
            y = (y + sx) & 0xff;
            byte sy = state[y];
            state[x] = sy;
            state[y] = sx;
            out[outOffset + n] = (byte) (in[inOffset + n] ^ state[(sx + sy) & 0xff]);
        }
        state[256] = (byte) x;
        state[257] = (byte) y;
    }

    // ------------------------------------------------------------------
    // DSA keys (HandlerSet: p, q, g, y, x) and Diffie-Hellman keys
    // (HandlerTable: p in readHandler, q in writeHandler, g in connectHandler,
    //  public value in timeoutHandler, private value in flushHandler)
    // ------------------------------------------------------------------

    /** A DSA key with room for p, q, g, y and x of the given numbers of words. */
    public static HandlerSet createHandlerSet(int p, int q, int g, int y, int x) {
        HandlerSet set = new HandlerSet();
        set.handshakeHandler = MultiPrecisionMath.allocate(p);
        set.alertHandler = MultiPrecisionMath.allocate(q);
        set.appDataHandler = MultiPrecisionMath.allocate(g);
        set.changeCipherHandler = MultiPrecisionMath.allocate(y);
        set.closeHandler = MultiPrecisionMath.allocate(x);
        return set;
    }

    /** Wipe and drop the numbers of a DSA key; null is ignored. */
    public static void releaseHandlerSet(HandlerSet set) {
        if (set == null) {
            return;
        }
        MultiPrecisionMath.clear(set.handshakeHandler);
        MultiPrecisionMath.clear(set.alertHandler);
        MultiPrecisionMath.clear(set.appDataHandler);
        MultiPrecisionMath.clear(set.changeCipherHandler);
        MultiPrecisionMath.clear(set.closeHandler);
        set.handshakeHandler = null;
        set.alertHandler = null;
        set.appDataHandler = null;
        set.changeCipherHandler = null;
        set.closeHandler = null;
    }

    /** Same as {@link #releaseHandlerSet}. */
    public static void release(HandlerSet set) {
        releaseHandlerSet(set);
    }

    /** Read a DER length at sig[pos[0]], advancing pos[0]; -1 if malformed. */
    private static int derLength(byte[] sig, int[] pos, int end) {
        if (pos[0] >= end) {
            return -1;
        }
        int len = sig[pos[0]++] & 0xff;
        if (len < 0x80) {
            return len;
        }
        int bytes = len & 0x7f;
        if (bytes == 0 || bytes > 2 || pos[0] + bytes > end) {
            return -1;
        }
        len = 0;
        while (bytes-- > 0) {
            len = len << 8 | (sig[pos[0]++] & 0xff);
        }
        return len;
    }

    private static BigInteger derInteger(byte[] sig, int[] pos, int end) {
        if (pos[0] >= end || sig[pos[0]++] != 0x02) {
            return null;
        }
        int len = derLength(sig, pos, end);
        if (len <= 0 || pos[0] + len > end) {
            return null;
        }
        byte[] mag = new byte[len];
        System.arraycopy(sig, pos[0], mag, 0, len);
        pos[0] += len;
        return new BigInteger(1, mag);
    }

    private static BigInteger big(CertEntry e) {
        int[] len = { MultiPrecisionMath.byteLength(e) };
        byte[] b = new byte[len[0]];
        MultiPrecisionMath.toBytes(b, 0, len, e, 0);
        return new BigInteger(1, b);
    }

    private static boolean present(CertEntry e) {
        return e != null && e.count != 0;
    }

    /**
     * Verify a DSA signature, DER SEQUENCE { r, s } at sig[sigOffset ..], optionally preceded
     * by one zero byte. With mode 0 the data is hashed with SHA-1 first; otherwise the 20 bytes
     * at data[offset] are the SHA-1 value and length is not used.
     *
     * @return 0 if the signature is valid, otherwise a negative code
     */
    public static int verifySignature(byte[] data, int offset, int length, byte[] sig, int sigOffset,
            int sigLength, HandlerSet key, int mode) {
        if (key == null || !present(key.handshakeHandler) || !present(key.alertHandler)
                || !present(key.appDataHandler) || !present(key.changeCipherHandler)) {
            return -820;
        }
        byte[] hash;
        if (mode == 0) {
            int[] sha = new int[24];
            hash = new byte[20];
            AwtUtils.initDigestState(sha);
            AwtUtils.updateDigest(sha, data, offset, length);
            AwtUtils.finishDigest(sha, hash, 0);
        } else {
            hash = new byte[20];
            System.arraycopy(data, offset, hash, 0, 20);
        }
        int end = sigOffset + sigLength;
        int[] pos = { sigOffset };
        if (pos[0] < end && sig[pos[0]] == 0) {
            pos[0]++;
        }
        if (pos[0] >= end || sig[pos[0]++] != 0x30 || derLength(sig, pos, end) < 0) {
            return -821;
        }
        BigInteger r = derInteger(sig, pos, end);
        BigInteger s = derInteger(sig, pos, end);
        if (r == null || s == null) {
            return -821;
        }
        BigInteger p = big(key.handshakeHandler);
        BigInteger q = big(key.alertHandler);
        BigInteger g = big(key.appDataHandler);
        BigInteger y = big(key.changeCipherHandler);
        if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0) {
            return -822;
        }
        BigInteger z = new BigInteger(1, hash);
        int excess = hash.length * 8 - q.bitLength();
        if (excess > 0) {
            z = z.shiftRight(excess);
        }
        BigInteger w = s.modInverse(q);
        BigInteger u1 = z.multiply(w).mod(q);
        BigInteger u2 = r.multiply(w).mod(q);
        BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
        return v.equals(r) ? 0 : -822;
    }

    private static int derIntegerLength(int contentBytes) {
        return 2 + contentBytes;
    }

    private static int derHeaderLength(int contentBytes) {
        return contentBytes < 0x80 ? 2 : contentBytes < 0x100 ? 3 : 4;
    }

    /** Largest DER length of a DSA signature made with the key. */
    public static int encodedLength(HandlerSet key) {
        int q = MultiPrecisionMath.byteLength(key.alertHandler) + 1;
        int content = 2 * derIntegerLength(q);
        return derHeaderLength(content) + content;
    }

    private static int putDerHeader(byte[] out, int pos, int tag, int length) {
        out[pos++] = (byte) tag;
        if (length >= 0x100) {
            out[pos++] = (byte) 0x82;
            out[pos++] = (byte) (length >> 8);
        } else if (length >= 0x80) {
            out[pos++] = (byte) 0x81;
        }
        out[pos++] = (byte) length;
        return pos;
    }

    /**
     * DSA-sign the 20-byte SHA-1 value at hash[offset] with the private key x, writing the
     * DER SEQUENCE { r, s } to out[outOffset]; length[0] gives the room and receives the
     * signature length.
     */
    public static int sealRecord(byte[] hash, int offset, byte[] out, int outOffset, int[] length,
            HandlerSet key) {
        if (key == null || !present(key.handshakeHandler) || !present(key.alertHandler)
                || !present(key.appDataHandler) || !present(key.closeHandler)) {
            return -820;
        }
        BigInteger p = big(key.handshakeHandler);
        BigInteger q = big(key.alertHandler);
        BigInteger g = big(key.appDataHandler);
        BigInteger x = big(key.closeHandler);
        byte[] h = new byte[20];
        System.arraycopy(hash, offset, h, 0, 20);
        BigInteger z = new BigInteger(1, h);
        int excess = 160 - q.bitLength();
        if (excess > 0) {
            z = z.shiftRight(excess);
        }
        byte[] random = new byte[(q.bitLength() + 7) / 8 + 8];
        BigInteger r, s;
        do {
            int rc = SecureSeeder.nextBytes(random, 0, random.length);
            if (rc != 0) {
                return rc;
            }
            BigInteger k = new BigInteger(1, random).mod(q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
            r = g.modPow(k, p).mod(q);
            s = k.modInverse(q).multiply(z.add(x.multiply(r))).mod(q);
        } while (r.signum() == 0 || s.signum() == 0);
        java.util.Arrays.fill(random, (byte) 0);
        byte[] rb = r.toByteArray();
        byte[] sb = s.toByteArray();
        int content = derIntegerLength(rb.length) + derIntegerLength(sb.length);
        int total = derHeaderLength(content) + content;
        if (length[0] < total) {
            return -823;
        }
        int pos = putDerHeader(out, outOffset, 0x30, content);
        pos = putDerHeader(out, pos, 0x02, rb.length);
        System.arraycopy(rb, 0, out, pos, rb.length);
        pos = putDerHeader(out, pos + rb.length, 0x02, sb.length);
        System.arraycopy(sb, 0, out, pos, sb.length);
        length[0] = total;
        return 0;
    }

    /**
     * A Diffie-Hellman key with room for p, q, g, the public and the private value of the
     * given numbers of words.
     */
    public static HandlerTable createHandlerTable(int p, int q, int g, int publicValue, int privateValue) {
        HandlerTable table = new HandlerTable();
        table.readHandler = MultiPrecisionMath.allocate(p);
        table.writeHandler = MultiPrecisionMath.allocate(q);
        table.connectHandler = MultiPrecisionMath.allocate(g);
        table.timeoutHandler = MultiPrecisionMath.allocate(publicValue);
        table.flushHandler = MultiPrecisionMath.allocate(privateValue);
        return table;
    }

    /** Wipe and drop the numbers of a Diffie-Hellman key; null is ignored. */
    public static void releaseHandlerTable(HandlerTable table) {
        if (table == null) {
            return;
        }
        MultiPrecisionMath.clear(table.readHandler);
        MultiPrecisionMath.clear(table.writeHandler);
        MultiPrecisionMath.clear(table.connectHandler);
        MultiPrecisionMath.clear(table.closeHandler);
        MultiPrecisionMath.clear(table.timeoutHandler);
        MultiPrecisionMath.clear(table.errorHandler);
        MultiPrecisionMath.clear(table.flushHandler);
        table.readHandler = null;
        table.writeHandler = null;
        table.connectHandler = null;
        table.closeHandler = null;
        table.timeoutHandler = null;
        table.errorHandler = null;
        table.flushHandler = null;
    }

    /** Same as {@link #releaseHandlerTable}. */
    public static void release(HandlerTable table) {
        releaseHandlerTable(table);
    }

    /**
     * Generate a Diffie-Hellman key pair for the p and g of the table: a random private value
     * x in [2, p - 2] and the public value g^x mod p.
     */
    public static int initTable(HandlerTable table) {
        if (table == null || !present(table.readHandler) || !present(table.connectHandler)) {
            return -830;
        }
        BigInteger p = big(table.readHandler);
        if (p.bitLength() < 3) {
            return -830;
        }
        byte[] random = new byte[(p.bitLength() + 7) / 8 + 8];
        int rc = SecureSeeder.nextBytes(random, 0, random.length);
        if (rc != 0) {
            return rc;
        }
        BigInteger x = new BigInteger(1, random).mod(p.subtract(BigInteger.valueOf(3))).add(BigInteger.valueOf(2));
        java.util.Arrays.fill(random, (byte) 0);
        if (table.flushHandler == null) {
            table.flushHandler = new CertEntry();
        }
        if (table.timeoutHandler == null) {
            table.timeoutHandler = new CertEntry();
        }
        byte[] bytes = x.toByteArray();
        rc = MultiPrecisionMath.fromBytes(table.flushHandler, bytes, 0, bytes.length);
        java.util.Arrays.fill(bytes, (byte) 0);
        if (rc != 0) {
            return rc;
        }
        return MultiPrecisionMath.modPow(table.timeoutHandler, table.connectHandler, table.flushHandler,
                table.readHandler, null, null);
    }

    /**
     * The shared Diffie-Hellman secret: the public value of the table raised to its private
     * value mod p, as big-endian bytes without leading zero bytes, in out[0] and length[0].
     */
    public static int exportTable(byte[][] out, int[] length, HandlerTable table) {
        if (table == null || !present(table.readHandler) || table.timeoutHandler == null
                || table.flushHandler == null) {
            return -831;
        }
        CertEntry shared = MultiPrecisionMath.allocate(table.readHandler.count);
        int rc = MultiPrecisionMath.modPow(shared, table.timeoutHandler, table.flushHandler, table.readHandler,
                null, null);
        if (rc != 0) {
            return rc;
        }
        int[] len = { MultiPrecisionMath.byteLength(shared) };
        byte[] bytes = new byte[len[0]];
        rc = MultiPrecisionMath.toBytes(bytes, 0, len, shared, 0);
        MultiPrecisionMath.clear(shared);
        if (rc != 0) {
            return rc;
        }
        out[0] = bytes;
        length[0] = len[0];
        return 0;
    }

    /**
     * Add a small number to the big-endian counter counter[0 .. length), then mask its first
     * byte (the counter keeps only as many bits as the mask leaves in the top byte).
     */
    public static void addToCounter(byte[] counter, int length, byte add, byte topMask) {
        int carry = add & 0xff;
        for (int i = length - 1; i >= 0 && carry != 0; i--) {
            int sum = (counter[i] & 0xff) + carry;
            counter[i] = (byte) sum;
            carry = sum >>> 8;
        }
        counter[0] &= topMask;
    }

    // ------------------------------------------------------------------
    // Bitmap decoders
    //
    // Uncompressed RDP bitmaps hold bottom-up rows, each padded to 4 bytes (pointer
    // masks: 2 bytes), pixels little-endian: 8 bpp a palette index, 15/16 bpp the 16-bit
    // value, 24 bpp B, G, R and 32 bpp B, G, R, A. Into int[] buffers a pixel goes as that
    // value (24/32 bpp: 0x[AA]RRGGBB), into short[] buffers as the 16-bit value (or index)
    // and into byte[] buffers as the 3 bytes B, G, R.
    //
    // The decodeN / expandN forms taking (w, h, srcW, srcH) turn the rows top-down into a
    // w x h buffer (data shorter than the uncompressed pixels being interleaved RLE); the forms taking (outOffset, count, width) keep the row order and
    // unpack count values. The forms with a byte[] scratch buffer decode the planar codec
    // (RDP 6.0 bitmap compression) and return the scratch buffer for reuse.
    // ------------------------------------------------------------------

    private static int pixelAt(byte[] src, int pos, int bytes) {
        switch (bytes) {
            case 1:
                return src[pos] & 0xff;
            case 2:
                return (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8;
            case 3:
                return (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8 | (src[pos + 2] & 0xff) << 16;
            default:
                return (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8 | (src[pos + 2] & 0xff) << 16
                        | src[pos + 3] << 24;
        }
    }

    /**
     * Bottom-up rows of srcW x srcH pixels of the given byte size, padded to align bytes,
     * into a top-down w x h buffer (one of ints, shorts, or raw for B, G, R bytes).
     */
    private static void unpackFlipped(byte[] src, int off, int end, int bytes, int align, int srcW, int srcH,
            int w, int h, int[] ints, short[] shorts, byte[] raw) {
        int stride = (srcW * bytes + align - 1) / align * align;
        int cols = Math.min(w, srcW);
        int rows = Math.min(h, srcH);
        for (int y = 0; y < rows; y++) {
            int s = off + (srcH - 1 - y) * stride;
            int d = y * w;
            for (int x = 0; x < cols && s + bytes <= end; x++, s += bytes, d++) {
                if (raw != null) {
                    System.arraycopy(src, s, raw, d * 3, 3);
                } else if (ints != null) {
                    ints[d] = pixelAt(src, s, bytes);
                } else {
                    shorts[d] = (short) pixelAt(src, s, bytes);
                }
            }
        }
    }

    /**
     * Interleaved RLE (the RDP bitmap compression for 8 to 24 bpp) into width * height
     * pixel values, rows in stream (bottom-up) order. Orders: background run (the row
     * above, black on the first row; after another background run the first pixel is the
     * foreground mix), foreground run (row above XOR the foreground colour), FG/BG image
     * (bit mask choosing between the two), colour run, colour image, dithered run, their
     * set-foreground forms, and the special FG/BG, white and black orders.
     */
    private static int[] rleDecode(byte[] src, int pos, int end, int width, int height, int bytes) {
        int size = width * height;
        int[] out = new int[size];
        int white = bytes == 1 ? 0xff : bytes == 2 ? 0xffff : 0xffffff;
        int fg = white;
        boolean insertFg = false;
        boolean firstLine = true;
        int p = 0;
        while (pos < end && p < size) {
            if (firstLine && p >= width) {
                firstLine = false;
                insertFg = false;
            }
            int header = src[pos++] & 0xff;
            int code;
            int length;
            if (header >= 0xf0) {
                code = header;
                if (header <= 0xf8) {
                    if (pos + 2 > end) {
                        break;
                    }
                    length = (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8;
                    pos += 2;
                } else {
                    length = header == 0xf9 || header == 0xfa ? 8 : 1;
                }
            } else if (header >= 0xc0) {
                code = header & 0xf0;
                length = header & 0x0f;
                if (length == 0) {
                    length = pos < end ? (src[pos++] & 0xff) + (code == 0xd0 ? 1 : 16) : 0;
                } else if (code == 0xd0) {
                    length <<= 3;
                }
            } else if (header < 0xa0) {
                code = header & 0xe0;
                length = header & 0x1f;
                if (length == 0) {
                    length = pos < end ? (src[pos++] & 0xff) + (code == 0x40 ? 1 : 32) : 0;
                } else if (code == 0x40) {
                    length <<= 3;
                }
            } else {
                break; // no such order
            }
            boolean bgRun = code == 0x00 || code == 0xf0;
            if (code == 0xc0 || code == 0xd0 || code == 0xf6 || code == 0xf7) {
                if (pos + bytes > end) {
                    break;
                }
                fg = pixelAt(src, pos, bytes);
                pos += bytes;
            }
            switch (code) {
                case 0x00:
                case 0xf0:
                    if (insertFg && length > 0 && p < size) {
                        out[p] = firstLine ? fg : out[p - width] ^ fg;
                        p++;
                        length--;
                    }
                    for (; length > 0 && p < size; length--, p++) {
                        out[p] = firstLine ? 0 : out[p - width];
                    }
                    break;
                case 0x20:
                case 0xf1:
                case 0xc0:
                case 0xf6:
                    for (; length > 0 && p < size; length--, p++) {
                        out[p] = firstLine ? fg : out[p - width] ^ fg;
                    }
                    break;
                case 0x40:
                case 0xf2:
                case 0xd0:
                case 0xf7:
                case 0xf9:
                case 0xfa:
                    while (length > 0 && p < size) {
                        int mask;
                        if (code == 0xf9) {
                            mask = 0x03;
                        } else if (code == 0xfa) {
                            mask = 0x05;
                        } else if (pos < end) {
                            mask = src[pos++] & 0xff;
                        } else {
                            break;
                        }
                        for (int bit = 0; bit < 8 && length > 0 && p < size; bit++, length--, p++) {
                            int below = firstLine ? 0 : out[p - width];
                            out[p] = (mask >> bit & 1) != 0 ? below ^ fg : below;
                        }
                    }
                    break;
                case 0x60:
                case 0xf3: {
                    if (pos + bytes > end) {
                        return out;
                    }
                    int color = pixelAt(src, pos, bytes);
                    pos += bytes;
                    for (; length > 0 && p < size; length--, p++) {
                        out[p] = color;
                    }
                    break;
                }
                case 0x80:
                case 0xf4:
                    for (; length > 0 && p < size && pos + bytes <= end; length--, p++, pos += bytes) {
                        out[p] = pixelAt(src, pos, bytes);
                    }
                    break;
                case 0xe0:
                case 0xf8: {
                    if (pos + 2 * bytes > end) {
                        return out;
                    }
                    int first = pixelAt(src, pos, bytes);
                    int second = pixelAt(src, pos + bytes, bytes);
                    pos += 2 * bytes;
                    for (; length > 0 && p < size; length--) {
                        out[p++] = first;
                        if (p < size) {
                            out[p++] = second;
                        }
                    }
                    break;
                }
                case 0xfd:
                    out[p++] = white;
                    break;
                case 0xfe:
                    out[p++] = 0;
                    break;
                default:
                    return out; // no such order
            }
            insertFg = bgRun;
        }
        return out;
    }

    /**
     * A bitmap of srcW x srcH into a top-down w x h buffer: uncompressed bottom-up rows
     * padded to align bytes (or not padded, if the data is that short), or, if the data is
     * shorter than the uncompressed pixels, interleaved RLE.
     */
    private static void decodeFlipped(byte[] src, int off, int end, int bytes, int align, int srcW, int srcH,
            int w, int h, int[] ints, short[] shorts, byte[] raw) {
        long available = end - off;
        if (bytes < 4 && available < (long) srcW * bytes * srcH) {
            int[] pixels = rleDecode(src, off, end, srcW, srcH, bytes);
            int cols = Math.min(w, srcW);
            int rows = Math.min(h, srcH);
            for (int y = 0; y < rows; y++) {
                int s = (srcH - 1 - y) * srcW;
                int d = y * w;
                for (int x = 0; x < cols; x++, s++, d++) {
                    if (raw != null) {
                        raw[3 * d] = (byte) pixels[s];
                        raw[3 * d + 1] = (byte) (pixels[s] >> 8);
                        raw[3 * d + 2] = (byte) (pixels[s] >> 16);
                    } else if (ints != null) {
                        ints[d] = pixels[s];
                    } else {
                        shorts[d] = (short) pixels[s];
                    }
                }
            }
            return;
        }
        if (available < (long) (srcW * bytes + align - 1) / align * align * srcH) {
            align = 1;
        }
        unpackFlipped(src, off, end, bytes, align, srcW, srcH, w, h, ints, shorts, raw);
    }

    /**
     * count values from rows of width pixels (4-byte padded), row order kept, into
     * ints/shorts from outOffset; for raw (B, G, R bytes) count is a byte count.
     */
    private static void unpackRows(byte[] src, int off, int end, int bytes, int width, int[] ints, short[] shorts,
            byte[] raw, int outOffset, int count) {
        if (width <= 0) {
            return;
        }
        int rowBytes = width * bytes;
        int stride = (rowBytes + 3) & ~3;
        if (raw != null) {
            for (int done = 0; done < count; done += rowBytes) {
                int s = off + done / rowBytes * stride;
                int n = Math.min(Math.min(rowBytes, count - done), end - s);
                if (n <= 0) {
                    return;
                }
                System.arraycopy(src, s, raw, outOffset + done, n);
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            int s = off + i / width * stride + i % width * bytes;
            if (s + bytes > end) {
                return;
            }
            if (ints != null) {
                ints[outOffset + i] = pixelAt(src, s, bytes);
            } else {
                shorts[outOffset + i] = (short) pixelAt(src, s, bytes);
            }
        }
    }

    /** 8 bpp bitmap into a top-down buffer of palette indices. */
    public static void decode8(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 1, 4, srcW, srcH, w, h, out, null, null);
    }

    /** Same as {@link #decode8(byte[], int, int, int[], int, int, int, int)}, rows padded to align bytes. */
    public static void decode8(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH, int align) {
        decodeFlipped(src, off, end, 1, align, srcW, srcH, w, h, out, null, null);
    }

    /** 8 bpp bitmap into a top-down buffer of palette indices. */
    public static void decode8(byte[] src, int off, int end, short[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 1, 4, srcW, srcH, w, h, null, out, null);
    }

    /** 15 or 16 bpp bitmap into a top-down buffer of 16-bit values. */
    public static void decode15(byte[] src, int off, int end, short[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 2, 4, srcW, srcH, w, h, null, out, null);
    }

    /** 15 or 16 bpp bitmap into a top-down buffer of 16-bit values. */
    public static void decode16(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 2, 4, srcW, srcH, w, h, out, null, null);
    }

    /** Same as {@link #decode16(byte[], int, int, int[], int, int, int, int)}, rows padded to align bytes. */
    public static void decode16(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH,
            int align) {
        decodeFlipped(src, off, end, 2, align, srcW, srcH, w, h, out, null, null);
    }

    /** 24 bpp bitmap into a top-down buffer of B, G, R bytes. */
    public static void decode24(byte[] src, int off, int end, byte[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 3, 4, srcW, srcH, w, h, null, null, out);
    }

    /** 24 bpp bitmap into a top-down buffer of 0xRRGGBB values. */
    public static void decode24(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 3, 4, srcW, srcH, w, h, out, null, null);
    }

    /** Same as {@link #decode24(byte[], int, int, int[], int, int, int, int)}, rows padded to align bytes. */
    public static void decode24(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH,
            int align) {
        decodeFlipped(src, off, end, 3, align, srcW, srcH, w, h, out, null, null);
    }

    /** Uncompressed 32 bpp bitmap into a top-down buffer of 0xAARRGGBB values. */
    public static void decode32(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH) {
        decodeFlipped(src, off, end, 4, 4, srcW, srcH, w, h, out, null, null);
    }

    /** Same as {@link #decode32(byte[], int, int, int[], int, int, int, int)}, rows padded to align bytes. */
    public static void decode32(byte[] src, int off, int end, int[] out, int w, int h, int srcW, int srcH,
            int align) {
        decodeFlipped(src, off, end, 4, align, srcW, srcH, w, h, out, null, null);
    }

    /** count 8 bpp pixels of rows width pixels wide, row order kept, from out[outOffset]. */
    public static void decodeRaw8(byte[] src, int off, int end, int[] out, int outOffset, int count, int width) {
        unpackRows(src, off, end, 1, width, out, null, null, outOffset, count);
    }

    /** count 24 bpp pixels (0xRRGGBB) of rows width pixels wide, row order kept. */
    public static void decodeRaw24(byte[] src, int off, int end, int[] out, int outOffset, int count, int width) {
        unpackRows(src, off, end, 3, width, out, null, null, outOffset, count);
    }

    /** count 32 bpp pixels (0xAARRGGBB) of rows width pixels wide, row order kept. */
    public static void decodeRaw32(byte[] src, int off, int end, int[] out, int outOffset, int count, int width) {
        unpackRows(src, off, end, 4, width, out, null, null, outOffset, count);
    }

    /** count 15/16 bpp pixels of rows width pixels wide, row order kept. */
    public static void decodeShort(byte[] src, int off, int end, short[] out, int outOffset, int count,
            int width) {
        unpackRows(src, off, end, 2, width, null, out, null, outOffset, count);
    }

    /** count 15/16 bpp pixels (16-bit values) of rows width pixels wide, row order kept. */
    public static void decodeRows16(byte[] src, int off, int end, int[] out, int outOffset, int count, int width) {
        unpackRows(src, off, end, 2, width, out, null, null, outOffset, count);
    }

    /** count bytes of 24 bpp rows width pixels wide (B, G, R), row order kept. */
    public static void decodeRows24(byte[] src, int off, int end, byte[] out, int outOffset, int count,
            int width) {
        unpackRows(src, off, end, 3, width, null, null, out, outOffset, count);
    }

    // --- planar codec ---

    /**
     * One plane of the planar codec, RLE compressed: per scanline segments of a control
     * byte (low nibble run length, high nibble raw byte count; a run length of 1 or 2 makes
     * the run 16 or 32 plus the raw count, with no raw bytes), the raw bytes, then the last
     * value repeated. The first scanline holds values, the others deltas to the scanline
     * above (even 2d, odd -2d - 1).
     *
     * @return the position after the plane, or -1 if the data ends early
     */
    private static int planarRlePlane(byte[] src, int pos, int end, byte[] plane, int base, int w, int h) {
        for (int y = 0; y < h; y++) {
            int row = base + y * w;
            int x = 0;
            int last = 0;
            while (x < w) {
                if (pos >= end) {
                    return -1;
                }
                int control = src[pos++] & 0xff;
                int run = control & 15;
                int rawCount = control >> 4;
                if (run == 1) {
                    run = rawCount + 16;
                    rawCount = 0;
                } else if (run == 2) {
                    run = rawCount + 32;
                    rawCount = 0;
                }
                if (pos + rawCount > end) {
                    return -1;
                }
                for (int n = rawCount + run; n > 0 && x < w; n--, x++) {
                    if (rawCount > 0) {
                        last = src[pos++] & 0xff;
                        rawCount--;
                    }
                    if (y == 0) {
                        plane[row + x] = (byte) last;
                    } else {
                        int delta = (last & 1) != 0 ? -((last >> 1) + 1) : last >> 1;
                        plane[row + x] = (byte) (plane[row + x - w] + delta);
                    }
                }
                pos += rawCount;
            }
        }
        return pos;
    }

    /**
     * Decode a planar bitmap into scratch: planes alpha, red, green, blue of w * h bytes
     * each, rows in stream order. The format header holds the colour loss level (bits
     * 0..2; not 0 for YCoCg planes), chroma subsampling (bit 3), RLE (bit 4) and no alpha
     * plane (bit 5).
     */
    private static byte[] planarPlanes(byte[] src, int off, int end, int w, int h, byte[] scratch) {
        int size = w * h;
        if (scratch == null || scratch.length < 5 * size) {
            scratch = new byte[5 * size];
        }
        if (off >= end || size <= 0) {
            return scratch;
        }
        int header = src[off] & 0xff;
        int lossLevel = header & 7;
        boolean subsampled = lossLevel != 0 && (header & 8) != 0;
        boolean rle = (header & 0x10) != 0;
        boolean noAlpha = (header & 0x20) != 0;
        int chromaW = subsampled ? (w + 1) >> 1 : w;
        int chromaH = subsampled ? (h + 1) >> 1 : h;
        int pos = off + 1;
        int[] widths = { w, w, chromaW, chromaW };
        int[] heights = { h, h, chromaH, chromaH };
        for (int p = noAlpha ? 1 : 0; p < 4 && pos >= 0; p++) {
            int base = (p < 2 ? p : p + 1) * size; // plane 2 at 3 * size: room for the chroma up-sampling
            if (rle) {
                pos = planarRlePlane(src, pos, end, scratch, base, widths[p], heights[p]);
            } else {
                int n = Math.min(widths[p] * heights[p], end - pos);
                if (n > 0) {
                    System.arraycopy(src, pos, scratch, base, n);
                }
                pos += widths[p] * heights[p];
            }
        }
        if (noAlpha) {
            java.util.Arrays.fill(scratch, 0, size, (byte) 0xff);
        }
        // planes now: 0 alpha, 1 red or luma, 3 green or orange chroma, 4 blue or green chroma;
        // the result goes to 0 alpha, 1 red, 2 green, 3 blue
        if (lossLevel != 0) {
            int shift = lossLevel - 1;
            // backwards, so no chroma value is overwritten before its last use
            for (int i = size - 1; i >= 0; i--) {
                int y = i / w;
                int x = i % w;
                int c = subsampled ? (y >> 1) * chromaW + (x >> 1) : i;
                int luma = scratch[size + i] & 0xff;
                int co = (byte) (scratch[3 * size + c] << shift);
                int cg = (byte) (scratch[4 * size + c] << shift);
                int t = luma - cg;
                scratch[size + i] = (byte) clamp(t + co);
                scratch[2 * size + i] = (byte) clamp(luma + cg);
                scratch[3 * size + i] = (byte) clamp(t - co);
            }
        } else {
            System.arraycopy(scratch, 3 * size, scratch, 2 * size, size);
            System.arraycopy(scratch, 4 * size, scratch, 3 * size, size);
        }
        return scratch;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Planar bitmap of srcW x srcH into a w x h buffer of 0xAARRGGBB values (alpha 0xff
     * unless keepAlpha), rows in stream order or, if flip, reversed.
     */
    private static byte[] planarToInts(byte[] src, int off, int end, int srcW, int srcH, boolean flip,
            boolean keepAlpha, byte[] scratch, int[] out, int w, int h) {
        scratch = planarPlanes(src, off, end, srcW, srcH, scratch);
        int size = srcW * srcH;
        int cols = Math.min(w, srcW);
        int rows = Math.min(h, srcH);
        for (int y = 0; y < rows; y++) {
            int s = (flip ? srcH - 1 - y : y) * srcW;
            int d = y * w;
            for (int x = 0; x < cols; x++, s++, d++) {
                int alpha = keepAlpha ? scratch[s] & 0xff : 0xff;
                out[d] = alpha << 24 | (scratch[size + s] & 0xff) << 16 | (scratch[2 * size + s] & 0xff) << 8
                        | (scratch[3 * size + s] & 0xff);
            }
        }
        return scratch;
    }

    /** Planar bitmap into a w x h buffer of B, G, R bytes, rows in stream order or reversed. */
    private static void planarToBytes(byte[] src, int off, int end, byte[] out, int w, int h, boolean flip) {
        byte[] scratch = planarPlanes(src, off, end, w, h, null);
        int size = w * h;
        for (int y = 0; y < h; y++) {
            int s = (flip ? h - 1 - y : y) * w;
            int d = y * w * 3;
            for (int x = 0; x < w; x++, s++) {
                out[d++] = scratch[3 * size + s];
                out[d++] = scratch[2 * size + s];
                out[d++] = scratch[size + s];
            }
        }
    }

    /** Planar bitmap into 0xAARRGGBB values, rows in stream (bottom-up) order. */
    public static byte[] decodeRle(byte[] src, int off, int end, int[] out, int width, int height, byte[] scratch) {
        return planarToInts(src, off, end, width, height, false, true, scratch, out, width, height);
    }

    /** Same as {@link #decodeRle}. */
    public static byte[] decodeIndexed(byte[] src, int off, int end, int[] out, int width, int height,
            byte[] scratch) {
        return decodeRle(src, off, end, out, width, height, scratch);
    }

    /** Planar bitmap into 0xAARRGGBB values, rows top-down. */
    public static byte[] decodePlanar(byte[] src, int off, int end, int[] out, int width, int height,
            byte[] scratch) {
        return planarToInts(src, off, end, width, height, true, true, scratch, out, width, height);
    }

    /** Same as {@link #decodePlanar}. */
    public static byte[] decodeCompressed(byte[] src, int off, int end, int[] out, int width, int height,
            byte[] scratch) {
        return decodePlanar(src, off, end, out, width, height, scratch);
    }

    /**
     * Planar bitmap of srcW x srcH into a top-down w x h buffer of 0xAARRGGBB values; the
     * alpha plane is used if keepAlpha, else the pixels are opaque.
     */
    public static byte[] decodeIndexed(byte[] src, int off, int end, int srcW, int srcH, boolean keepAlpha,
            byte[] scratch, int[] out, int w, int h) {
        return planarToInts(src, off, end, srcW, srcH, true, keepAlpha, scratch, out, w, h);
    }

    /** Planar bitmap of srcW x srcH, alpha kept, into a top-down w x h buffer. */
    public static byte[] decodeIndexed(byte[] src, int off, int end, int srcW, int srcH, byte[] scratch,
            int[] out, int w, int h) {
        return decodeIndexed(src, off, end, srcW, srcH, true, scratch, out, w, h);
    }

    /** Planar bitmap into B, G, R bytes, rows in stream (bottom-up) order. */
    public static void decodeCompressed(byte[] src, int off, int end, byte[] out, int width, int height) {
        planarToBytes(src, off, end, out, width, height, false);
    }

    /** Planar bitmap into B, G, R bytes, rows top-down. */
    public static void decodeBytes32(byte[] src, int off, int end, byte[] out, int width, int height) {
        planarToBytes(src, off, end, out, width, height, true);
    }

    // --- device independent bitmaps ---

    private static int le(byte[] data, int pos, int bytes) {
        int value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = value << 8 | (pos + i < data.length ? data[pos + i] & 0xff : 0);
        }
        return value;
    }

    /** A channel picked by mask, scaled to 8 bits. */
    private static int channel(int pixel, int mask) {
        if (mask == 0) {
            return 0;
        }
        int shift = Integer.numberOfTrailingZeros(mask);
        int max = mask >>> shift;
        return (int) (((pixel & mask) >>> shift) * 255L / max);
    }

    /**
     * Decode a Windows device independent bitmap (BITMAPINFOHEADER or BITMAPCOREHEADER, with
     * or without the "BM" file header; 1, 4, 8, 16, 24 or 32 bpp, BI_RGB or BI_BITFIELDS,
     * bottom-up or top-down) into an image source of ARGB pixels.
     *
     * @param hasAlpha if not null, element 0 is set to whether the bitmap carries its own
     *        alpha channel (32 bpp with any alpha value not 0); without one all pixels are
     *        opaque
     */
    public static java.awt.image.ImageProducer decode(InputStream in, boolean[] hasAlpha) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            collected.write(chunk, 0, n);
        }
        byte[] data = collected.toByteArray();
        int pos = 0;
        int bitsOffset = -1;
        if (data.length >= 14 && data[0] == 'B' && data[1] == 'M') {
            bitsOffset = le(data, 10, 4);
            pos = 14;
        }
        int headerSize = le(data, pos, 4);
        int width, height, bpp, compression = 0, colors = 0, entryBytes = 4;
        if (headerSize == 12) {
            width = (short) le(data, pos + 4, 2);
            height = (short) le(data, pos + 6, 2);
            bpp = le(data, pos + 10, 2);
            entryBytes = 3;
        } else if (headerSize >= 40) {
            width = le(data, pos + 4, 4);
            height = le(data, pos + 8, 4);
            bpp = le(data, pos + 14, 2);
            compression = le(data, pos + 16, 4);
            colors = le(data, pos + 32, 4);
        } else {
            throw new IOException("invalid bitmap header");
        }
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        if (width <= 0 || height == 0 || (long) width * height > Integer.MAX_VALUE / 4
                || (compression != 0 && compression != 3)
                || (bpp != 1 && bpp != 4 && bpp != 8 && bpp != 16 && bpp != 24 && bpp != 32)) {
            throw new IOException("unsupported bitmap");
        }
        int table = pos + headerSize;
        int redMask, greenMask, blueMask;
        if (bpp == 16) {
            redMask = 0x7c00;
            greenMask = 0x03e0;
            blueMask = 0x001f;
        } else {
            redMask = 0xff0000;
            greenMask = 0x00ff00;
            blueMask = 0x0000ff;
        }
        if (compression == 3) {
            int masks = headerSize >= 52 ? pos + 40 : table;
            redMask = le(data, masks, 4);
            greenMask = le(data, masks + 4, 4);
            blueMask = le(data, masks + 8, 4);
            if (headerSize < 52) {
                table += 12;
            }
        }
        int[] palette = new int[bpp <= 8 ? 1 << bpp : 0];
        if (bpp <= 8) {
            int count = colors > 0 && colors < palette.length ? colors : palette.length;
            for (int i = 0; i < count; i++, table += entryBytes) {
                palette[i] = 0xff000000 | le(data, table, 3);
            }
        }
        int bits = bitsOffset >= 0 ? bitsOffset : table;
        int stride = (width * bpp + 31) / 32 * 4;
        int[] pixels = new int[width * height];
        boolean alpha = false;
        for (int y = 0; y < height; y++) {
            int row = bits + (bottomUp ? height - 1 - y : y) * stride;
            int d = y * width;
            for (int x = 0; x < width; x++, d++) {
                int p;
                switch (bpp) {
                    case 1:
                    case 4:
                    case 8: {
                        int bit = x * bpp;
                        int value = le(data, row + (bit >> 3), 1);
                        p = palette[(value >> (8 - bpp - (bit & 7))) & ((1 << bpp) - 1)];
                        break;
                    }
                    case 16: {
                        int value = le(data, row + x * 2, 2);
                        p = 0xff000000 | channel(value, redMask) << 16 | channel(value, greenMask) << 8
                                | channel(value, blueMask);
                        break;
                    }
                    case 24:
                        p = 0xff000000 | le(data, row + x * 3, 3);
                        break;
                    default: {
                        int value = le(data, row + x * 4, 4);
                        p = (value & 0xff000000) | channel(value, redMask) << 16 | channel(value, greenMask) << 8
                                | channel(value, blueMask);
                        alpha |= (value & 0xff000000) != 0 && compression == 0;
                    }
                }
                pixels[d] = p;
            }
        }
        if (!alpha) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] |= 0xff000000;
            }
        }
        if (hasAlpha != null) {
            hasAlpha[0] = alpha;
        }
        return new java.awt.image.MemoryImageSource(width, height, pixels, 0, width);
    }

    /** Same as {@link #decode(InputStream, boolean[])}. */
    public static java.awt.image.ImageProducer decodeBitmap(java.io.ByteArrayInputStream in, boolean[] hasAlpha)
            throws IOException {
        return decode(in, hasAlpha);
    }

    /** Same as {@link #decode(InputStream, boolean[])}, without the alpha report. */
    public static java.awt.image.ImageProducer decodeBitmap(java.io.ByteArrayInputStream in) throws IOException {
        return decode(in, null);
    }

    /** An image source for a clipboard device independent bitmap (CF_DIB). */
    public static java.awt.image.ImageProducer createProducer(java.io.ByteArrayInputStream in) throws IOException {
        return decode(in, null);
    }

    // ------------------------------------------------------------------
    // Raster operations
    //
    // Binary raster operations (ROP2) are given as R2_* - 1: a truth table over pen P and
    // destination D, bit 3 for P=1 D=1, bit 2 for P=1 D=0, bit 1 for P=0 D=1, bit 0 for
    // P=0 D=0 (12 copies the pen, 6 is XOR, 10 keeps the destination). Ternary raster
    // operations (ROP3) are the GDI codes: bit (P << 2 | S << 1 | D) of the code gives the
    // result for pattern P, source S and destination D.
    //
    // Pixel arrays are int[] or short[] with one pixel per element, or byte[] with three
    // bytes (B, G, R) per pixel; positions, widths and pitches count pixels.
    // ------------------------------------------------------------------

    /** A binary raster operation of pen on dst, bit by bit. */
    public static int applyRop(int rop, int dst, int pen) {
        int result = 0;
        if ((rop & 8) != 0) {
            result |= pen & dst;
        }
        if ((rop & 4) != 0) {
            result |= pen & ~dst;
        }
        if ((rop & 2) != 0) {
            result |= ~pen & dst;
        }
        if ((rop & 1) != 0) {
            result |= ~pen & ~dst;
        }
        return result;
    }

    /** A ternary raster operation (GDI ROP3 code) of pattern and source on dst, bit by bit. */
    public static int applyTernaryRop(int rop, int dst, int src, int pattern) {
        int result = 0;
        for (int i = 0; i < 8; i++) {
            if ((rop >> i & 1) != 0) {
                result |= ((i & 4) != 0 ? pattern : ~pattern) & ((i & 2) != 0 ? src : ~src)
                        & ((i & 1) != 0 ? dst : ~dst);
            }
        }
        return result;
    }

    /** Same as {@link #applyTernaryRop}. */
    public static int applyRop(int rop, int dst, int src, int pattern) {
        return applyTernaryRop(rop, dst, src, pattern);
    }

    /**
     * The binary raster operation a ternary one without source performs, the pattern
     * being the pen (PATCOPY 0xF0 gives 12, PATINVERT 0x5A gives 6).
     */
    public static int normalizeRop(int rop3) {
        return (rop3 >> 2 & 0xc) | (rop3 & 3);
    }

    /**
     * True if the binary raster operation sets every bit that is set in both pen and
     * destination, so bits set everywhere (alpha) stay set.
     */
    public static boolean isOpaqueRop(int rop) {
        return (rop & 8) != 0;
    }

    private static int pixel(Object array, int index) {
        if (array instanceof int[]) {
            return ((int[]) array)[index];
        }
        if (array instanceof short[]) {
            return ((short[]) array)[index];
        }
        byte[] b = (byte[]) array;
        index *= 3;
        return (b[index] & 0xff) | (b[index + 1] & 0xff) << 8 | (b[index + 2] & 0xff) << 16;
    }

    private static void setPixel(Object array, int index, int value) {
        if (array instanceof int[]) {
            ((int[]) array)[index] = value;
        } else if (array instanceof short[]) {
            ((short[]) array)[index] = (short) value;
        } else {
            byte[] b = (byte[]) array;
            index *= 3;
            b[index] = (byte) value;
            b[index + 1] = (byte) (value >> 8);
            b[index + 2] = (byte) (value >> 16);
        }
    }

    /**
     * Combine the w x h rectangle at (srcX, srcY) of src into the one at (x, y) of dst by
     * a binary raster operation, the source being the pen. Source and destination may be
     * the same array and overlap.
     */
    private static void blitRect(Object dst, int x, int y, int w, int h, int dstPitch, Object src, int srcX,
            int srcY, int srcPitch, int rop) {
        boolean backward = dst == src && (y > srcY || (y == srcY && x > srcX));
        int unit = dst instanceof byte[] ? 3 : 1;
        for (int r = 0; r < h; r++) {
            int row = backward ? h - 1 - r : r;
            int d = (y + row) * dstPitch + x;
            int s = (srcY + row) * srcPitch + srcX;
            if (rop == 12) {
                System.arraycopy(src, s * unit, dst, d * unit, w * unit);
                continue;
            }
            for (int c = 0; c < w; c++) {
                int col = backward ? w - 1 - c : c;
                setPixel(dst, d + col, applyRop(rop, pixel(dst, d + col), pixel(src, s + col)));
            }
        }
    }

    /**
     * Fill the w x h rectangle at (x, y) of dst with the tileW x tileH tile at (srcX, srcY)
     * of src, the tile starting at (offX, offY), combined by a binary raster operation
     * with the tile as pen.
     */
    private static void blitTile(Object dst, int x, int y, int w, int h, int dstPitch, Object src, int srcX,
            int srcY, int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        for (int r = 0; r < h; r++) {
            int s = (srcY + (offY + r) % tileH) * srcPitch + srcX;
            int d = (y + r) * dstPitch + x;
            for (int c = 0; c < w; c++, d++) {
                int pen = pixel(src, s + (offX + c) % tileW);
                setPixel(dst, d, rop == 12 ? pen : applyRop(rop, pixel(dst, d), pen));
            }
        }
    }

    /** Repeat the pattern (patternW x patternH) over the w x h result. */
    private static void tile(Object result, int w, int h, int pitch, Object pattern, int patternW, int patternH,
            int patternPitch) {
        int unit = result instanceof byte[] ? 3 : 1;
        for (int y = 0; y < h; y++) {
            int s = y % patternH * patternPitch;
            for (int x = 0; x < w; x += patternW) {
                System.arraycopy(pattern, s * unit, result, (y * pitch + x) * unit, Math.min(patternW, w - x) * unit);
            }
        }
    }

    /** Copy a rectangle by a binary raster operation (see {@link #blitRect}). */
    public static void blit(byte[] dst, int x, int y, int w, int h, int dstPitch, byte[] src, int srcX, int srcY,
            int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Copy a rectangle by a binary raster operation (see {@link #blitRect}). */
    public static void blit(short[] dst, int x, int y, int w, int h, int dstPitch, short[] src, int srcX, int srcY,
            int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Copy a rectangle by a binary raster operation (see {@link #blitRect}). */
    public static void blit(int[] dst, int x, int y, int w, int h, int dstPitch, int[] src, int srcX, int srcY,
            int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Same as {@link #blit(byte[], int, int, int, int, int, byte[], int, int, int, int)}. */
    public static void blitPacked(byte[] dst, int x, int y, int w, int h, int dstPitch, byte[] src, int srcX,
            int srcY, int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Same as {@link #blit(short[], int, int, int, int, int, short[], int, int, int, int)}. */
    public static void blitRop(short[] dst, int x, int y, int w, int h, int dstPitch, short[] src, int srcX,
            int srcY, int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Same as {@link #blit(int[], int, int, int, int, int, int[], int, int, int, int)}. */
    public static void blitRop(int[] dst, int x, int y, int w, int h, int dstPitch, int[] src, int srcX, int srcY,
            int srcPitch, int rop) {
        blitRect(dst, x, y, w, h, dstPitch, src, srcX, srcY, srcPitch, rop);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blit(byte[] dst, int x, int y, int w, int h, int dstPitch, byte[] src, int srcX, int srcY,
            int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blit(short[] dst, int x, int y, int w, int h, int dstPitch, short[] src, int srcX, int srcY,
            int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blit(int[] dst, int x, int y, int w, int h, int dstPitch, int[] src, int srcX, int srcY,
            int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blitPacked(byte[] dst, int x, int y, int w, int h, int dstPitch, byte[] src, int srcX,
            int srcY, int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blitPattern(byte[] dst, int x, int y, int w, int h, int dstPitch, byte[] src, int srcX,
            int srcY, int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Fill a rectangle with a tile (see {@link #blitTile}). */
    public static void blitTiled(int[] dst, int x, int y, int w, int h, int dstPitch, int[] src, int srcX,
            int srcY, int tileW, int tileH, int srcPitch, int rop, int offX, int offY) {
        blitTile(dst, x, y, w, h, dstPitch, src, srcX, srcY, tileW, tileH, srcPitch, rop, offX, offY);
    }

    /** Repeat a pattern of B, G, R pixels over a larger tile. */
    public static void tilePattern(byte[] result, int w, int h, int pitch, byte[] pattern, int patternW,
            int patternH, int patternPitch) {
        tile(result, w, h, pitch, pattern, patternW, patternH, patternPitch);
    }

    /** Repeat a pattern over a larger tile. */
    public static void scale(short[] result, int w, int h, int pitch, short[] pattern, int patternW, int patternH,
            int patternPitch) {
        tile(result, w, h, pitch, pattern, patternW, patternH, patternPitch);
    }

    /** Repeat a pattern over a larger tile. */
    public static void scaleImage(int[] result, int w, int h, int pitch, int[] pattern, int patternW, int patternH,
            int patternPitch) {
        tile(result, w, h, pitch, pattern, patternW, patternH, patternPitch);
    }

    /** Set the bits of mask (alpha) in every pixel of the w x h rectangle at (x, y). */
    public static void drawShadow(int[] pixels, int mask, int x, int y, int w, int h, int pitch) {
        for (int r = 0; r < h; r++) {
            int d = (y + r) * pitch + x;
            for (int end = d + w; d < end; d++) {
                pixels[d] |= mask;
            }
        }
    }

    /** Same as System.arraycopy, for short rows. */
    public static void copyRow(byte[] src, int srcPos, byte[] dst, int dstPos, int count) {
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    /** Same as System.arraycopy, for short rows. */
    public static void copyRow(short[] src, int srcPos, short[] dst, int dstPos, int count) {
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    /** Same as System.arraycopy, for short rows. */
    public static void copyRow(int[] src, int srcPos, int[] dst, int dstPos, int count) {
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    /** Same as System.arraycopy. */
    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int count) {
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    /** Set count elements from offset to value. */
    public static void fill(int[] array, int offset, int count, int value) {
        java.util.Arrays.fill(array, offset, offset + count, value);
    }

    /** Set count elements from offset to value. */
    public static void fill(short[] array, int offset, int count, int value) {
        java.util.Arrays.fill(array, offset, offset + count, (short) value);
    }

    /** Fill count bytes from offset (a pixel start) with the colour's B, G, R bytes in turn. */
    public static void fillBytes(byte[] array, int offset, int count, int color) {
        for (int i = 0; i < count; i++) {
            array[offset + i] = (byte) (color >> (i % 3 << 3));
        }
    }

    // ------------------------------------------------------------------
    // Ellipses
    // ------------------------------------------------------------------

    /**
     * The horizontal spans of the ellipse in the box left..right, top..bottom (midpoint
     * algorithm in doubled coordinates, as the patterned ellipse fill of the surfaces):
     * from[i]..to[i] for row top + i, from > to for a row without span.
     */
    private static int[][] ellipseSpans(int left, int top, int right, int bottom) {
        int rows = bottom - top + 1;
        int[] from = new int[rows];
        int[] to = new int[rows];
        java.util.Arrays.fill(from, Integer.MAX_VALUE);
        java.util.Arrays.fill(to, Integer.MIN_VALUE);
        int diamX = right - left;
        int diamY = bottom - top;
        int centerX2 = (left << 1) + diamX;
        int centerY2 = (top << 1) + diamY;
        int sqX = diamX * diamX >> 1;
        if (sqX == 0) {
            sqX = 1;
        }
        int sqY = diamY * diamY >> 1;
        if (sqY == 0) {
            sqY = 1;
        }
        // first part: step along y
        int spanX = diamX;
        int spanY = diamY & 1;
        int stepErr = (sqY >> 1) * (1 - diamX);
        int incY = sqX >> 1;
        int err = 0;
        int limitX = sqY * diamX >> 1;
        int limitY = 0;
        if (spanY != 0) {
            limitY = sqX >> 1;
            err = incY >> 1;
            incY += sqX >> 1;
        }
        while (limitX >= limitY) {
            addSpan(from, to, top, centerY2 - spanY >> 1, centerX2 - spanX >> 1, centerX2 + spanX >> 1);
            addSpan(from, to, top, centerY2 + spanY >> 1, centerX2 - spanX >> 1, centerX2 + spanX >> 1);
            spanY += 2;
            limitY += sqX;
            err += incY;
            incY += sqX;
            if (2 * err + stepErr > 0) {
                spanX -= 2;
                limitX -= sqY;
                err += stepErr;
                stepErr += sqY;
            }
        }
        // second part: step along x
        int spanX2 = diamX & 1;
        int spanY2 = diamY;
        int incX = sqY >> 1;
        int stepErr2 = (sqX >> 1) * (1 - diamY);
        int err2 = 0;
        int limitX2 = 0;
        int limitY2 = sqX * diamY >> 1;
        if (spanX2 != 0) {
            limitX2 = sqY >> 1;
            err2 = incX >> 1;
            incX += sqY >> 1;
        }
        int drawnY = diamY;
        boolean done = limitX2 > limitY2;
        while (!done) {
            limitX2 += sqY;
            err2 += incX;
            incX += sqY;
            if ((err2 << 1) + stepErr2 > 0) {
                spanY2 -= 2;
                limitY2 -= sqX;
                err2 += stepErr2;
                stepErr2 += sqX;
            }
            done = limitX2 > limitY2;
            if (drawnY != spanY2 || done) {
                addSpan(from, to, top, centerY2 - drawnY >> 1, centerX2 - spanX2 >> 1, centerX2 + spanX2 >> 1);
                addSpan(from, to, top, centerY2 + drawnY >> 1, centerX2 - spanX2 >> 1, centerX2 + spanX2 >> 1);
                drawnY = spanY2;
            }
            spanX2 += 2;
        }
        return new int[][] { from, to };
    }

    private static void addSpan(int[] from, int[] to, int top, int row, int x0, int x1) {
        int i = row - top;
        if (i >= 0 && i < from.length) {
            from[i] = Math.min(from[i], x0);
            to[i] = Math.max(to[i], x1);
        }
    }

    /**
     * Draw (fill false: the outline only) or fill the ellipse in the box left..right,
     * top..bottom, clipped to minX..maxX, minY..maxY, with the colour by a binary raster
     * operation; for int pixels the bits of mask (alpha) are set again after any operation
     * but a copy.
     */
    private static void drawEllipse(int left, int top, int right, int bottom, int minX, int minY, int maxX,
            int maxY, Object pixels, int pitch, int color, int rop, boolean fill, int mask) {
        if (left > right || top > bottom) {
            return;
        }
        int[][] spans = ellipseSpans(left, top, right, bottom);
        int[] from = spans[0];
        int[] to = spans[1];
        int rows = from.length;
        for (int i = 0; i < rows; i++) {
            int y = top + i;
            if (y < minY || y > maxY || from[i] > to[i]) {
                continue;
            }
            if (fill) {
                ropSpan(pixels, y * pitch, Math.max(from[i], minX), Math.min(to[i], maxX), color, rop, mask);
                continue;
            }
            // the outline: on each side the pixels up to the span of the row further out
            int outer = i < rows / 2 ? i - 1 : i + 1;
            if (i == rows / 2 && (rows & 1) == 0) {
                outer = i + 1;
            }
            int innerLeft = to[i];
            int innerRight = from[i];
            if (outer >= 0 && outer < rows && from[outer] <= to[outer]) {
                innerLeft = Math.max(from[i], from[outer] - 1);
                innerRight = Math.min(to[i], to[outer] + 1);
            }
            if (innerLeft >= innerRight) {
                ropSpan(pixels, y * pitch, Math.max(from[i], minX), Math.min(to[i], maxX), color, rop, mask);
            } else {
                ropSpan(pixels, y * pitch, Math.max(from[i], minX), Math.min(innerLeft, maxX), color, rop, mask);
                ropSpan(pixels, y * pitch, Math.max(innerRight, minX), Math.min(to[i], maxX), color, rop, mask);
            }
        }
    }

    private static void ropSpan(Object pixels, int rowStart, int x0, int x1, int color, int rop, int mask) {
        for (int x = x0; x <= x1; x++) {
            int d = rowStart + x;
            setPixel(pixels, d, rop == 12 ? color : applyRop(rop, pixel(pixels, d), color) | mask);
        }
    }

    /** Draw or fill an ellipse on B, G, R pixels (see {@link #drawEllipse}). */
    public static void fillRect(int left, int top, int right, int bottom, int minX, int minY, int maxX, int maxY,
            byte[] pixels, int pitch, int color, int rop, boolean fill) {
        drawEllipse(left, top, right, bottom, minX, minY, maxX, maxY, pixels, pitch, color, rop, fill, 0);
    }

    /** Draw or fill an ellipse on short pixels (see {@link #drawEllipse}). */
    public static void ellipse(int left, int top, int right, int bottom, int minX, int minY, int maxX, int maxY,
            short[] pixels, int pitch, int color, int rop, boolean fill) {
        drawEllipse(left, top, right, bottom, minX, minY, maxX, maxY, pixels, pitch, color, rop, fill, 0);
    }

    /** Draw or fill an ellipse on int pixels, keeping the mask bits (see {@link #drawEllipse}). */
    public static void fillTiledPattern(int left, int top, int right, int bottom, int minX, int minY, int maxX,
            int maxY, int[] pixels, int pitch, int color, int rop, boolean fill, int mask) {
        drawEllipse(left, top, right, bottom, minX, minY, maxX, maxY, pixels, pitch, color, rop, fill, mask);
    }

    // ------------------------------------------------------------------
    // Lines and polygon edges
    //
    // A line runs along its major axis one pixel per step; its minor coordinate advances
    // when twice the error exceeds the threshold, |dMajor| or, for a negative dMinor,
    // |dMajor| - 1. The offsets below follow that rule, so a clipped line hits the same
    // pixels as the whole one.
    // ------------------------------------------------------------------

    /** True if a line with these extents runs along y (|dy| > |dx|). */
    public static boolean isSteep(int absDx, int absDy) {
        return absDy > absDx;
    }

    /** True if the line's minor axis runs backwards; its halfway steps then round up. */
    public static boolean isNegative(int dMinor) {
        return dMinor < 0;
    }

    /** Offset along the minor axis of the pixel majorDelta steps from the line's start. */
    public static int minorOffset(int dMajor, int dMinor, int majorDelta) {
        int absMajor = Math.abs(dMajor);
        if (absMajor == 0) {
            return 0;
        }
        int threshold = isNegative(dMinor) ? absMajor - 1 : absMajor;
        long twice = 2L * Math.abs(majorDelta) * Math.abs(dMinor) - threshold;
        int steps = (int) -Math.floorDiv(-twice, 2L * absMajor);
        return dMinor < 0 ? -steps : steps;
    }

    /**
     * Offset along the major axis of the line's last pixel whose minor offset is at most
     * minorDelta (in the line's direction).
     */
    public static int majorOffset(int dMajor, int dMinor, int minorDelta) {
        int absMinor = Math.abs(dMinor);
        if (absMinor == 0) {
            return 0;
        }
        int absMajor = Math.abs(dMajor);
        int threshold = isNegative(dMinor) ? absMajor - 1 : absMajor;
        int steps = (int) ((2L * Math.abs(minorDelta) * absMajor + threshold) / (2L * absMinor));
        return dMajor < 0 ? -steps : steps;
    }

    /**
     * Scan-convert the closed polygon of count points (x, y pairs in coords) for the rows
     * minY..maxY (within clipTop..clipBottom). Per row edges holds count + 1 ints: the
     * number of crossings, then each crossing as x << 16, plus 4 for an edge running
     * down. An edge covers the rows from its upper end up to, not including, its lower
     * end; the crossing is the first pixel at or right of the edge, so a span between
     * two crossings leaves out the right and bottom borders.
     */
    public static void buildEdgeTable(int clipTop, int clipBottom, int[] coords, int count, int[] edges, int minY,
            int maxY) {
        int stride = count + 1;
        for (int row = minY; row <= maxY; row++) {
            edges[(row - minY) * stride] = 0;
        }
        for (int i = 0; i < count; i++) {
            int j = i + 1 < count ? i + 1 : 0;
            int x0 = coords[2 * i];
            int y0 = coords[2 * i + 1];
            int x1 = coords[2 * j];
            int y1 = coords[2 * j + 1];
            if (y0 == y1) {
                continue;
            }
            int down = 4;
            if (y0 > y1) {
                int t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
                down = 0;
            }
            int from = Math.max(Math.max(y0, minY), clipTop);
            int to = Math.min(Math.min(y1 - 1, maxY), clipBottom);
            long dx = x1 - x0;
            long dy = y1 - y0;
            for (int y = from; y <= to; y++) {
                int x = x0 + (int) -Math.floorDiv(-(y - y0) * dx, dy);
                int base = (y - minY) * stride;
                edges[base + 1 + edges[base]++] = x << 16 | down;
            }
        }
    }

    // ------------------------------------------------------------------
    // Other helpers
    // ------------------------------------------------------------------

    /**
     * Top-left point for an item placed inside a container. Bits 0..2 of the anchor select
     * the column (1 left, 2 right, otherwise centred), bits 3..5 the row (8 top, 16 bottom,
     * otherwise centred).
     */
    public static Point getAlignedLocation(int anchor, Insets insets, Dimension size, Dimension item) {
        int left = 0, top = 0, right = 0, bottom = 0;
        if (insets != null) {
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
        }
        int x, y;
        switch (anchor & 7) {
            case 1:
                x = left;
                break;
            case 2:
                x = size.width - right - item.width;
                break;
            default:
                x = left + (size.width - left - right - item.width) / 2;
        }
        switch (anchor & 0x38) {
            case 8:
                y = top;
                break;
            case 16:
                y = size.height - bottom - item.height;
                break;
            default:
                y = top + (size.height - top - bottom - item.height) / 2;
        }
        return new Point(x, y);
    }

    /** A new, empty settings store that loads XML. */
    public static DataSource createStore() {
        return new XmlDocument();
    }

    /**
     * Send an OCSP request by HTTP POST and read the whole response.
     *
     * @return 0 with the response in response[0] and responseLength[0]; -9609 for an unusable
     *         location, -9610 if the request cannot be sent or the response read, -9611 for an
     *         HTTP status other than 200
     */
    public static int postRequest(String location, byte[] body, int offset, int length, byte[][] response,
            int[] responseLength) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
        } catch (MalformedURLException | ClassCastException e) {
            return -9609;
        } catch (IOException e) {
            return -9610;
        }
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            OutputStream os = connection.getOutputStream();
            os.write(body, offset, length);
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -9611;
            }
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            InputStream is = connection.getInputStream();
            int n;
            while ((n = is.read(chunk)) > 0) {
                collected.write(chunk, 0, n);
            }
            is.close();
            response[0] = collected.toByteArray();
            responseLength[0] = response[0].length;
            return 0;
        } catch (IOException e) {
            return -9610;
        } finally {
            connection.disconnect();
        }
    }

    // ---- TLS record compression (method 244) on java.util.zip; the zip state of each Stream is kept here ----
    private static final java.util.Map zipStates = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());

    /** Inflates stream.dataC[countD..countE) into stream.dataF[countG..countH); offsetA 0 starts, 3 ends. */
    public static void processInbound(crypto.ssl.Stream stream) {
        stream.offsetB = 0;
        if (stream.offsetA == 3) {
            java.util.zip.Inflater inf = (java.util.zip.Inflater) zipStates.remove(stream);
            if (inf != null) inf.end();
            return;
        }
        java.util.zip.Inflater inf = (java.util.zip.Inflater) zipStates.get(stream);
        if (inf == null) {
            zipStates.put(stream, new java.util.zip.Inflater());
            return;
        }
        if (stream.dataC == null || stream.dataF == null) {
            stream.offsetB = -2;
            return;
        }
        inf.setInput(stream.dataC, stream.countD, stream.countE - stream.countD);
        try {
            int n;
            while (stream.countG < stream.countH
                    && (n = inf.inflate(stream.dataF, stream.countG, stream.countH - stream.countG)) > 0) {
                stream.countG += n;
            }
        } catch (java.util.zip.DataFormatException e) {
            stream.offsetB = -3;
            return;
        }
        if (inf.getRemaining() != 0) {
            stream.offsetB = -5; // output space exhausted
        }
        stream.countD = stream.countE;
    }

    /** Deflates stream.dataC[countD..countE) into stream.dataF[countG..countH) with a sync flush; offsetA 0 starts, 3 ends. */
    public static void processOutbound(crypto.ssl.Stream stream) {
        stream.offsetB = 0;
        if (stream.offsetA == 3) {
            java.util.zip.Deflater def = (java.util.zip.Deflater) zipStates.remove(stream);
            if (def != null) def.end();
            return;
        }
        java.util.zip.Deflater def = (java.util.zip.Deflater) zipStates.get(stream);
        if (def == null) {
            zipStates.put(stream, new java.util.zip.Deflater());
            return;
        }
        if (stream.dataC == null || stream.dataF == null) {
            stream.offsetB = -2;
            return;
        }
        def.setInput(stream.dataC, stream.countD, stream.countE - stream.countD);
        int n;
        do {
            n = def.deflate(stream.dataF, stream.countG, stream.countH - stream.countG, java.util.zip.Deflater.SYNC_FLUSH);
            stream.countG += n;
        } while (n > 0 && stream.countG < stream.countH);
        if (!def.needsInput() || stream.countG >= stream.countH) {
            stream.offsetB = -5; // output space exhausted
        }
        stream.countD = stream.countE;
    }

    // ---- native security provider (HOBsecJNI); without the native library every call fails with -6101 ----
    private static crypto.ssl.HOBsecJNI nativeOf(Object ref) {
        if (ref instanceof crypto.ssl.SlotRef && ((crypto.ssl.SlotRef) ref).status != 0
                && ((crypto.ssl.SlotRef) ref).value instanceof crypto.ssl.HOBsecJNI) {
            return (crypto.ssl.HOBsecJNI) ((crypto.ssl.SlotRef) ref).value;
        }
        return null;
    }

    /** Loads the native library from the native directory into slot; the directory goes to path/pathLen. */
    public static int open(crypto.ssl.SlotRef slot, byte[][] path, int[] pathLen) {
        int rc;
        if ((rc = crypto.ssl.NativeLoader.getNativePathBytes(path, pathLen)) != 0) {
            return -6101;
        }
        int[] status = new int[1];
        try {
            slot.value = new crypto.ssl.HOBsecJNI(new String(path[0], 0, pathLen[0]), status);
        } catch (Throwable e) {
            status[0] = -1;
        }
        if (status[0] != 0) {
            slot.value = null;
            slot.status = 0;
            return -6101;
        }
        slot.status = 1;
        return 0;
    }

    /** Fetches the provider's server-verification chain: in = the certificate data, out = its key. */
    public static int query(crypto.ssl.SlotRef slot, byte[][] in, int[] inLen, byte[][] out, int[] outLen) {
        crypto.ssl.HOBsecJNI jni;
        if ((jni = nativeOf(slot)) == null) {
            return -6101;
        }
        int rc;
        try {
            if ((rc = jni.GetCChainForSrvrVerify(null, 0, 0, 0, in, inLen, outLen)) < 0) {
                return -(-rc & 0xffff);
            }
        } catch (UnsatisfiedLinkError e) {
            return -6101;
        }
        if (in[0] == null || inLen[0] <= 0) {
            return -6113;
        }
        out[0] = in[0];
        return 0;
    }

    public static void release(crypto.ssl.SlotRef slot) {
        if (slot != null) {
            slot.value = null;
            slot.status = 0;
        }
    }

    /** Asks the provider for a client certificate chain matching the names; the reply goes to reply/replyOffset/replyLength. */
    public static int queryProvider(crypto.ssl.SlotRef provider, byte[] names, int namesCount, byte[] keyTypes,
            int keyTypeCount, byte[] candidates, int candidateCount, int mode, int[] matchFlags, int[] matchCount,
            byte[][] reply, int[] replyOffset, int[] replyLength) {
        crypto.ssl.HOBsecJNI jni;
        if ((jni = nativeOf(provider)) == null) {
            return -6101;
        }
        try {
            int rc = jni.GetClntCChainForAuthent(names, 0, namesCount, keyTypes, keyTypeCount, 0, candidates, 0,
                    candidateCount, mode, matchFlags, matchCount, reply, replyOffset, replyLength);
            return rc < 0 ? -(-rc & 0xffff) : rc;
        } catch (UnsatisfiedLinkError e) {
            return -6101;
        }
    }

    /** Signs hash[offset..offset+length) with the provider's private key of the certificate der; the signature goes to out at 6. */
    public static int wrapRecord(Object keyProvider, byte[] hash, int offset, int length, byte[] out, int[] outLen,
            byte[] der, int derOffset, int derLength, int keyType, int algorithm, int flags) {
        crypto.ssl.HOBsecJNI jni;
        if ((jni = nativeOf(keyProvider)) == null) {
            return -6101;
        }
        byte[][] sig = new byte[1][];
        int[] sigLen = new int[1];
        byte[] data = new byte[length];
        System.arraycopy(hash, offset, data, 0, length);
        int rc;
        try {
            byte[] cert = new byte[derLength];
            System.arraycopy(der, derOffset, cert, 0, derLength);
            rc = jni.SignDataWithCPrivKey(cert, 0, derLength, data, keyType, length, algorithm, sig, sigLen);
        } catch (UnsatisfiedLinkError e) {
            return -6101;
        }
        if (rc < 0) {
            return -(-rc & 0xffff);
        }
        if (sig[0] == null || sigLen[0] + 6 > out.length) {
            return -6103;
        }
        System.arraycopy(sig[0], 0, out, 6, sigLen[0]);
        outLen[0] = sigLen[0];
        return 0;
    }

    // ---- issuer store of the native provider ----
    /** Issuers of the certificate from the native store, as 4-byte big-endian length + DER each; none without the native provider. */
    public static int findIssuers(crypto.ssl.Table store, byte[] cert, int offset, int length, byte[][] out,
            int[] count, int[] size) {
        count[0] = 0;
        size[0] = 0;
        return 0;
    }

    /** DER encoding of a parsed certificate. */
    public static int encode(crypto.ssl.ConnectionState cert, byte[][] out, int[] size) {
        if (cert == null || cert.encoded == null || cert.encoded.items == null || cert.encoded.items[0] == null) {
            return -1;
        }
        crypto.ssl.DataBuffer range = cert.encoded.items[0];
        out[0] = new byte[range.length];
        System.arraycopy(range.data, range.offset, out[0], 0, range.length);
        size[0] = range.length;
        return 0;
    }

    /** The record format of an issuer found in the native store is the provider's own: not available in Java. */
    public static int wrap(byte[] data, int length, int a, int b, int index, byte[][] out, int[] size) {
        return -6101;
    }

    /** Encodes the distinguished names as 2-byte big-endian length + DER each (the certificate_authorities form). */
    public static int encodeNames(crypto.ssl.Bucket[] names, int count, byte[][] out, int[] size) {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            crypto.ssl.Bucket name = names[i];
            crypto.ssl.DataBuffer range;
            if (name == null || name.entries == null || name.entries[0] == null
                    || (range = name.entries[0].items[0]) == null) {
                return -1;
            }
            buf.write(range.length >> 8);
            buf.write(range.length);
            buf.write(range.data, range.offset, range.length);
        }
        out[0] = buf.toByteArray();
        size[0] = out[0].length;
        return 0;
    }
}
