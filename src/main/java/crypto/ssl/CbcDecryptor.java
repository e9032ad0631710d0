package crypto.ssl;

/**
 * DES (FIPS 46-3) on 64-bit blocks, with a CBC mode over byte arrays.
 * <p>
 * A key schedule is an int[32]: two words per round, each holding four of the round's
 * eight 6-bit subkey groups. A single block is handled as an int[2] whose words hold the
 * eight block bytes in little-endian order (bytes 0..3 in word 0, bytes 4..7 in word 1).
 * The direction flag is 0 to encrypt and non-zero to decrypt.
 */
public final class CbcDecryptor {

    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final byte[] FP = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };

    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /** S-box outputs already run through the permutation P, by box and 6-bit input. */
    private static final int[][] SP = new int[8][64];

    static {
        for (int box = 0; box < 8; box++) {
            for (int in = 0; in < 64; in++) {
                // row from the outer bits, column from the four inner bits
                int row = (in >> 4 & 2) | (in & 1);
                int col = in >> 1 & 15;
                int out = S[box][row * 16 + col] << (28 - 4 * box);
                int permuted = 0;
                for (int i = 0; i < 32; i++) {
                    if ((out >>> (32 - P[i]) & 1) != 0) {
                        permuted |= 1 << (31 - i);
                    }
                }
                SP[box][in] = permuted;
            }
        }
    }

    private CbcDecryptor() {
    }

    /** Permute a 64-bit value; table entries are 1-based bit positions counted from the top. */
    private static long permute(long in, byte[] table, int inBits) {
        long out = 0;
        for (int i = 0; i < table.length; i++) {
            out = out << 1 | (in >>> (inBits - table[i]) & 1);
        }
        return out;
    }

    /**
     * Build the DES key schedule for the 8-byte key at key[offset] (parity bits ignored).
     *
     * @param key       the key bytes
     * @param offset    index of the first key byte
     * @param schedule  int[32] receiving the schedule
     */
    public static void makeKeySchedule(byte[] key, int offset, int[] schedule) {
        long k = 0;
        for (int i = 0; i < 8; i++) {
            k = k << 8 | (key[offset + i] & 0xff);
        }
        long cd = permute(k, PC1, 64);
        int c = (int) (cd >>> 28) & 0x0fffffff;
        int d = (int) cd & 0x0fffffff;
        for (int round = 0; round < 16; round++) {
            for (int s = SHIFTS[round]; s > 0; s--) {
                c = (c << 1 | c >>> 27) & 0x0fffffff;
                d = (d << 1 | d >>> 27) & 0x0fffffff;
            }
            long sub = permute((long) c << 28 | d, PC2, 56);
            schedule[2 * round] = (int) (sub >>> 24) & 0xffffff;
            schedule[2 * round + 1] = (int) sub & 0xffffff;
        }
    }

    /** Same as {@link #makeKeySchedule}. */
    public static void setKey(byte[] key, int offset, int[] schedule) {
        makeKeySchedule(key, offset, schedule);
    }

    /** Same as {@link #makeKeySchedule}. */
    public static void loadBlock(byte[] key, int offset, int[] schedule) {
        makeKeySchedule(key, offset, schedule);
    }

    /** Same as {@link #makeKeySchedule}. */
    public static void init(byte[] key, int offset, int[] schedule) {
        makeKeySchedule(key, offset, schedule);
    }

    private static int feistel(int r, int[] schedule, int round) {
        int k0 = schedule[2 * round];
        int k1 = schedule[2 * round + 1];
        int f = 0;
        for (int box = 0; box < 8; box++) {
            // 6 expanded bits starting one bit before the box's 4-bit group (E table)
            int e = Integer.rotateLeft(r, 4 * box - 1) >>> 26;
            int k = box < 4 ? k0 >>> (18 - 6 * box) : k1 >>> (18 - 6 * (box - 4));
            f |= SP[box][(e ^ k) & 63];
        }
        return f;
    }

    private static long cryptLong(long block, int[] schedule, int direction) {
        long ip = permute(block, IP, 64);
        int l = (int) (ip >>> 32);
        int r = (int) ip;
        for (int i = 0; i < 16; i++) {
            int round = direction == 0 ? i : 15 - i;
            int t = r;
            r = l ^ feistel(r, schedule, round);
            l = t;
        }
        return permute((long) r << 32 | l & 0xffffffffL, FP, 64);
    }

    /**
     * Encrypt or decrypt one block in place.
     *
     * @param data       int[2], the block bytes in little-endian words
     * @param schedule   the key schedule
     * @param direction  0 to encrypt, otherwise decrypt
     */
    public static void cryptBlock(int[] data, int[] schedule, int direction) {
        long block = (long) Integer.reverseBytes(data[0]) << 32
                | Integer.reverseBytes(data[1]) & 0xffffffffL;
        long out = cryptLong(block, schedule, direction);
        data[0] = Integer.reverseBytes((int) (out >>> 32));
        data[1] = Integer.reverseBytes((int) out);
    }

    /** Same as {@link #cryptBlock}. */
    public static void crypt(int[] data, int[] schedule, int direction) {
        cryptBlock(data, schedule, direction);
    }

    /**
     * CBC over whole 8-byte blocks. Input and output may be the same array.
     *
     * @param in         source bytes
     * @param inOffset   index of the first source byte
     * @param out        destination bytes
     * @param outOffset  index of the first destination byte
     * @param schedule   the key schedule
     * @param blocks     number of 8-byte blocks
     * @param iv         the initialisation vector; receives the last chaining value
     * @param ivOffset   index of the IV in iv
     * @param direction  0 to encrypt, otherwise decrypt
     */
    public static void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, int[] schedule,
            int blocks, byte[] iv, int ivOffset, int direction) {
        cbc(in, inOffset, out, outOffset, new int[][] { schedule }, blocks, iv, ivOffset, direction);
    }

    /**
     * Triple DES (encrypt with the first key, decrypt with the second, encrypt with the third)
     * in CBC mode over whole 8-byte blocks; see {@link #decrypt}. The IV is at iv[0].
     */
    public static void processTriple(byte[] in, int inOffset, byte[] out, int outOffset, int[] schedule1,
            int[] schedule2, int[] schedule3, int blocks, byte[] iv, int direction) {
        cbc(in, inOffset, out, outOffset, new int[][] { schedule1, schedule2, schedule3 }, blocks, iv, 0,
                direction);
    }

    /** One DES pass per schedule, alternating direction (EDE); reversed to decrypt. */
    private static long cryptChain(long block, int[][] schedules, int direction) {
        int n = schedules.length;
        for (int i = 0; i < n; i++) {
            int pass = direction == 0 ? i : n - 1 - i;
            int passDirection = (pass & 1) == 0 ? direction : (direction == 0 ? 1 : 0);
            block = cryptLong(block, schedules[pass], passDirection);
        }
        return block;
    }

    private static void cbc(byte[] in, int inOffset, byte[] out, int outOffset, int[][] schedules,
            int blocks, byte[] iv, int ivOffset, int direction) {
        long chain = readLong(iv, ivOffset);
        for (; blocks > 0; blocks--) {
            long block = readLong(in, inOffset);
            long result;
            if (direction == 0) {
                result = cryptChain(block ^ chain, schedules, 0);
                chain = result;
            } else {
                result = cryptChain(block, schedules, direction) ^ chain;
                chain = block;
            }
            writeLong(out, outOffset, result);
            inOffset += 8;
            outOffset += 8;
        }
        writeLong(iv, ivOffset, chain);
    }

    private static void writeLong(byte[] b, int offset, long v) {
        for (int i = 7; i >= 0; i--) {
            b[offset + i] = (byte) v;
            v >>>= 8;
        }
    }

    private static long readLong(byte[] b, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | (b[offset + i] & 0xff);
        }
        return v;
    }
}
