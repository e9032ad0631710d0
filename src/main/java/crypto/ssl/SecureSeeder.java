/*
 * Keeps a process-wide AES counter-mode random generator: a 16-byte counter and a 16-byte key held
 * in a shared Block, moved forward after every request and seeded through a derivation step that
 * uses AES under a fixed key. initialize must run first. It runs a known-answer self test, then
 * hashes time, memory figures, security provider details, SecureRandom output and, outside family
 * 1, a random device into a SHA-256 seed, and seeds the state only if the resulting score reaches
 * 50. nextBytes then fills buffers block by block, repeats the self test every 128 blocks and,
 * when a reseed is due, gathers new entropy and retries once. initialize, nextBytes and reseed
 * report success as 0 or a positive score and failure as a negative code.
 */
package crypto.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;

/**
 * Every member is static, so all callers share one generator state and one initialized flag.
 */
public final class SecureSeeder {

    /**
     * Live generator state: left is the 16-byte counter stepped before each block, right is the
     * 16-byte AES key, index counts generate calls since seeding, size counts blocks toward the
     * next self test, and bit 0 of depth marks the state as usable.
     */
    private static Block state;

    /**
     * Set to 1 only after initialize has passed the self test and seeded state; nextBytes refuses
     * to run while it is 0.
     */
    private static int initialized;

    /**
     * Key for the derivation step in deriveKey; its bytes run from 0 to 15.
     */
    private static byte[] fixedKey;

    /**
     * Known-answer input seeded into a throwaway Block by selfTest; it needs at least 32 bytes
     * because deriveKey copies 32.
     */
    private static byte[] testKey;

    /**
     * Only the first 16 of these 32 bytes are compared, since selfTest generates a single block.
     */
    private static byte[] expectedOutput;

    /**
     * Filled through loadClass the first time collectProviderEntropy needs it and reused on later
     * calls.
     */
    private static Class stringClass;

    private static Class secureRandomClass;

    static {
        state = new Block();
        initialized = 0;
        fixedKey = new byte[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15
        };
        testKey = new byte[]{
            97, 98, 99, 100, 98, 99, 100, 101, 99, 100,
            101, 102, 100, 101, 102, 103, 101, 102, 103, 104,
            102, 103, 104, 105, 103, 104, 105, 106, 104, 105,
            106, 107
        };
        expectedOutput = new byte[]{
            -64, 102, 120, -21, 98, 126, -114, 109, 47, 32,
            -110, -117, -119, -16, 15, 66, -94, -116, -10, -92,
            -88, 114, -86, 117, -78, -56, 35, -59, -102, 10,
            103, 115
        };
    }

    /**
     * Clears exactly the first 32 bytes whatever the array length, so the array must hold at least
     * 32; every caller here passes a 32-byte seed buffer.
     */
    private static void wipe(byte[] data) {
        for (int i = 0; i < 32; i++) {
            data[i] = 0;
        }

    }

    /**
     * Whole seconds since the epoch, truncated to an int.
     */
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Feeds the current millisecond clock into the caller's SHA-256 state as 8 little-endian
     * bytes, low byte first; the returned byte count is ignored by every caller here.
     */
    private static int seedFromTime(int[] state) {
        byte tmp[] = new byte[8];
        long msec = System.currentTimeMillis();
        // hi holds the upper 32 bits; the lower four bytes come from truncating msec to int before
        // each shift.
        int hi = (int) (msec >> 32);
        tmp[0] = (byte) (int) msec;
        tmp[1] = (byte) ((int) msec >> 8);
        tmp[2] = (byte) ((int) msec >> 16);
        tmp[3] = (byte) ((int) msec >> 24);
        tmp[4] = (byte) hi;
        tmp[5] = (byte) (hi >> 8);
        tmp[6] = (byte) (hi >> 16);
        tmp[7] = (byte) (hi >> 24);
        Sha256.doUpdate(state, tmp, 8);
        return 8;
    }

    /**
     * Clears len bytes from offset onward; a len of zero or less does nothing.
     */
    private static void zeroFill(byte[] data, int offset, int len) {
        for (; len > 0; len--) {
            data[offset++] = 0;
        }

    }

    /**
     * Adds one to a 16-byte big-endian counter, carrying from index 15 toward index 0. For a
     * counter ending 00 FF, count is 1+255=256, so byte 15 becomes 0 and the carry of 1 turns byte
     * 14 into 01. An all-0xFF counter wraps to all zeros.
     */
    private static void incrementCounter(byte data[]) {
        int count = 1;
        int i = 15;
        do {
            count += (data[i] & 0xFF);
            data[i--] = (byte) count;
            count = count >> 8 & 0xFF;
        } while (i >= 0);
    }

    /**
     * Replaces both halves of ctrblk: the counter is stepped and encrypted to give the new key,
     * then stepped again and encrypted in place to give the new counter. When k is given, its
     * first 16 bytes are XORed into the new key and its last 16 into the new counter, so k needs
     * 32 bytes; with null the step only moves the state forward.
     */
    private static void encryptCounter(Block ctrblk, byte k[]) {
        byte b[] = new byte[16];
        int state[] = new int[240];
        // The schedule is built from the old key before right is overwritten, so both encryptions
        // below use the old key.
        AesCipher.aes_KeySchedule(ctrblk.right, 4, state);
        incrementCounter(ctrblk.left);
        AesCipher.aes_cipher_block(ctrblk.left, 0, ctrblk.right, 0, state, 1, b, 10, 0);
        incrementCounter(ctrblk.left);
        // b starts as zeros; it is cleared again so the second call gets the same buffer contents
        // as the first.
        zeroFill(b, 0, 16);
        AesCipher.aes_cipher_block(ctrblk.left, 0, ctrblk.left, 0, state, 1, b, 10, 0);
        if (k != null) {
            for (int i = 0; i < 16; i++) {
                ctrblk.right[i] ^= k[i];
                ctrblk.left[i] ^= k[i + 16];
            }

        }
    }

    /**
     * Condenses 32 bytes of entropyInput into 32 bytes of seedVisible. A 64-byte buffer is
     * encrypted as four blocks under fixedKey twice, once with its first four bytes at 0 and once
     * at 1, and the buffers data1 and data2 passed to those passes then serve as a key and a
     * starting block. Encrypting that block twice in a row under that key yields the two output
     * halves.
     */
    private static void deriveKey(byte entropyInput[], byte seedVisible[]) {
        byte data1[] = new byte[16];
        byte data2[] = new byte[16];
        byte f[] = new byte[16];
        byte df[] = new byte[64];
        byte out[] = new byte[64];
        int state[] = new int[240];
        // Bytes 16 to 19 hold the input length and bytes 20 to 23 the output length, both 32
        // written big-endian; bytes 0 to 15 stay zero for the first pass.
        df[19] = 32;
        df[18] = 0;
        df[17] = 0;
        df[16] = 0;
        df[23] = 32;
        df[22] = 0;
        df[21] = 0;
        df[20] = 0;
        System.arraycopy(entropyInput, 0, df, 24, 32);
        // A single 0x80 byte follows the 32 input bytes at 24 to 55, and the remaining bytes stay
        // zero to fill the fourth block.
        df[56] = -128;
        AesCipher.aes_KeySchedule(fixedKey, 4, state);
        AesCipher.aes_cipher_block(df, 0, out, 0, state, 4, data1, 10, 0);
        // The second pass differs only in this big-endian block number, which makes data2 differ
        // from data1.
        df[3] = 1;
        df[2] = 0;
        df[1] = 0;
        df[0] = 0;
        AesCipher.aes_cipher_block(df, 0, out, 0, state, 4, data2, 10, 0);
        // From here the key is data1, and data2 is encrypted in place, so the second half is the
        // encryption of the first.
        AesCipher.aes_KeySchedule(data1, 4, state);
        AesCipher.aes_cipher_block(data2, 0, data2, 0, state, 1, f, 10, 0);
        System.arraycopy(data2, 0, seedVisible, 0, 16);
        // f is cleared between the two calls so both encryptions see the same buffer contents.
        zeroFill(f, 0, 16);
        AesCipher.aes_cipher_block(data2, 0, data2, 0, state, 1, f, 10, 0);
        System.arraycopy(data2, 0, seedVisible, 16, 16);
    }

    /**
     * Starts a Block from nothing: key and counter are zeroed, index, size and depth are set to 1,
     * and the derived seed is mixed in through encryptCounter and then cleared. entropyInput needs
     * 32 bytes.
     */
    private static void reseedState(Block ctrblk, byte entropyInput[]) {
        byte seedInvisible[] = new byte[32];
        zeroFill(ctrblk.left, 0, 16);
        zeroFill(ctrblk.right, 0, 16);
        ctrblk.index = 1;
        ctrblk.size = 1;
        ctrblk.depth = 1;
        deriveKey(entropyInput, seedInvisible);
        encryptCounter(ctrblk, seedInvisible);
        wipe(seedInvisible);
    }

    /**
     * Writes up to 16 bytes of one encrypted counter block into requestedBytes at start, then
     * advances key and counter with encryptCounter(null) so the key that produced this output is
     * replaced. Returns -1 for a null argument, -2 for len outside 0 to 16, 1 when bit 0 of depth
     * is clear after a failed self test, 2 when index is 0 and a reseed is due, and 0 on success.
     */
    private static int generateBytes(Block ctrblk, byte requestedBytes[], int start, int len) {
        byte b1[] = new byte[16];
        byte b2[] = new byte[16];
        int state[] = new int[240];
        if (ctrblk == null || requestedBytes == null) {
            return -1;
        }
        if (len < 0 || len > 16) {
            return -2;
        }
        if ((ctrblk.depth & 1) == 0) {
            return 1;
        }
        if (ctrblk.index == 0) {
            return 2;
        }
        AesCipher.aes_KeySchedule(ctrblk.right, 4, state);
        // As len is at most 16, the body runs once, or not at all for len 0; even then the state
        // is still advanced and index still counted.
        while (len != 0) {
            int i = len;
            if (i > 16) {
                i = 16;
            }
            incrementCounter(ctrblk.left);
            zeroFill(b2, 0, 16);
            AesCipher.aes_cipher_block(ctrblk.left, 0, b1, 0, state, 1, b2, 10, 0);
            // Only the first i bytes are copied, so a 5-byte request takes bytes 0 to 4 of the
            // block and drops the rest.
            System.arraycopy(b1, 0, requestedBytes, start, i);
            len -= i;
            start += 16;
        }

        encryptCounter(ctrblk, null);
        // Should index come round to 0, the next call returns 2 and nextBytes reseeds.
        ctrblk.index++;
        return 0;
    }

    // Known-answer test: the output for testKey must start with expectedOutput
    private static int selfTest() {
        // Uses a fresh Block so the live state is untouched. It is also where AesCipher.initTables
        // is called, and initialize runs it before any other AES work here. Returns -9995 when
        // generation fails and -9996 on a mismatch.
        byte b[] = new byte[16];
        Block ctrblk = new Block();
        AesCipher.initTables();
        reseedState(ctrblk, testKey);
        if (generateBytes(ctrblk, b, 0, 16) != 0) {
            return -9995;
        }
        for (int i = 0; i < 16; i++) {
            if (b[i] != expectedOutput[i]) {
                return -9996;
            }
        }

        return 0;
    }

    // Generates in 16-byte blocks, repeating the self test every 128 blocks
    private static int generateWithReseed(Block ctrblk, byte requestedBytes[], int start, int len) {
        // Splits len into whole blocks and a remainder: for len 40, chunks is 2 and counter is 8,
        // so two 16-byte calls are followed by one 8-byte call.
        int chunks = len / 16;
        int counter = len - (chunks << 4);
        int i;
        for (; chunks != 0; chunks--) {
            // Any non-zero code is passed through, including 2, which nextBytes treats as a reseed
            // request; blocks already written stay in the buffer.
            if ((i = generateBytes(ctrblk, requestedBytes, start, 16)) != 0) {
                return i;
            }
            start += 16;
            // When size passes 128 it returns to 1 and the known-answer test runs again on its own
            // Block.
            ctrblk.size++;
            if (ctrblk.size > 128) {
                ctrblk.size = 1;
                if ((i = selfTest()) != 0) {
                    // Clearing bit 0 of depth makes every later generateBytes call on this Block
                    // return 1, so nextBytes fails with -674 until initialize reseeds the state.
                    ctrblk.depth &= -2;
                    return i;
                }
            }
        }

        // The remainder block counts toward the self-test interval like a full block.
        if (counter != 0) {
            if ((i = generateBytes(ctrblk, requestedBytes, start, counter)) != 0) {
                return i;
            }
            ctrblk.size++;
            if (ctrblk.size > 128) {
                ctrblk.size = 1;
                if ((i = selfTest()) != 0) {
                    ctrblk.depth &= -2;
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Mixes 32 bytes from a random device into the hash state; major 128 selects /dev/urandom and
     * any other value /dev/random. Returns -1 if the file cannot be opened, -2 if the read throws,
     * 0 when the single read returns fewer than 32 bytes (nothing is hashed then), and 32 after
     * hashing a full read.
     */
    private static int readDeviceEntropy(int major, int[] state) {
        byte b[] = new byte[32];
        String s;
        switch (major) {
            default:
                s = "/dev/random";
                break;

            case 128:
                s = "/dev/urandom";
                break;
        }
        FileInputStream f;
        try {
            f = new FileInputStream(s);
        } catch (FileNotFoundException e) {
            // unable to open device special file
            return -1;
        }
        int i;
        try {
            // One read call only; a short read is not retried.
            i = f.read(b, 0, 32);
        } catch (IOException e) {
            try {
                f.close();
            } catch (IOException ee) {
            }
            return -2;
        }
        try {
            f.close();
        } catch (IOException ex) {
        }
        if (i != 32) {
            return 0;
        }

        Sha256.doUpdate(state, b, 32);

        return 32;
    }

    /**
     * Builds a 32-byte seed in seedInput by hashing, in order, the clock, memory figures and
     * Runtime hash code, the clock, provider and SecureRandom data, the clock, and a device read
     * unless the family is 1. Writes 44, or 76 after a full device read, into state[0], and
     * returns a score: the provider estimate, plus 50 if any SecureRandom source gave bytes, plus
     * 20 for a device read.
     */
    private static int collectSystemEntropy(byte[] seedInput, int[] state) {
        byte[] tmp = new byte[32];

        // A separate 27-int SHA-256 state; the caller's state array only receives the estimate.
        int[] state1 = new int[27];
        Sha256.doInit(state1);

        Runtime r = Runtime.getRuntime();
        seedFromTime(state1);
        long l2 = r.totalMemory();
        // Each long is written as 8 little-endian bytes: the low int's four bytes, then the high
        // int's.
        tmp[0] = (byte) (int) l2;
        tmp[1] = (byte) ((int) l2 >> 8);
        tmp[2] = (byte) ((int) l2 >> 16);
        tmp[3] = (byte) ((int) l2 >> 24);
        tmp[4] = (byte) (int) (l2 >> 32);
        tmp[5] = (byte) ((int) (l2 >> 32) >> 8);
        tmp[6] = (byte) ((int) (l2 >> 32) >> 16);
        tmp[7] = (byte) ((int) (l2 >> 32) >> 24);
        l2 = r.freeMemory();
        tmp[8] = (byte) (int) l2;
        tmp[9] = (byte) ((int) l2 >> 8);
        tmp[10] = (byte) ((int) l2 >> 16);
        tmp[11] = (byte) ((int) l2 >> 24);
        tmp[12] = (byte) (int) (l2 >> 32);
        tmp[13] = (byte) ((int) (l2 >> 32) >> 8);
        tmp[14] = (byte) ((int) (l2 >> 32) >> 16);
        tmp[15] = (byte) ((int) (l2 >> 32) >> 24);
        int k = r.hashCode();
        tmp[16] = (byte) k;
        tmp[17] = (byte) (k >> 8);
        tmp[18] = (byte) (k >> 16);
        tmp[19] = (byte) (k >> 24);
        // 20 bytes are hashed: 8 for total memory, 8 for free memory and 4 for the hash code.
        Sha256.doUpdate(state1, tmp, 20);
        seedFromTime(state1);
        int j[] = new int[1];
        // j[0] starts at 4 and gains 15 for each source of SecureRandom bytes; the returned i is 0
        // when some source worked and -1 when none did.
        j[0] = 4;
        int i = collectProviderEntropy(state1, j);
        k = j[0];
        seedFromTime(state1);
        // Example: one provider gives bytes and the device read succeeds, so k goes 4+15=19, then
        // 69, then 89, and state[0] becomes 76. With no SecureRandom source k stays at 4 or 24,
        // below the 50 that initialize and nextBytes require.
        int estimate = 44;
        if (i < 0) {
            System.out.println((new StringBuffer("SR erroneous return from method A = ")).append(String.valueOf(i)).append(".").toString());
        } else {
            k += 50;
        }
        // vendor flags in the top byte, OS family in bits 16-23, OS version in bits 8-15
        int os = 0;
        String s = System.getProperty("java.vendor");
        if (s != null) {
            if (s.indexOf("Microsoft", 0) >= 0) {
                os |= 0x1000000;
            } else if (s.indexOf("Netscape", 0) >= 0) {
                os |= 0x2000000;
            }
        }
        s = System.getProperty("os.name");
        if (s != null) {
            // Upper-casing makes the matches case-insensitive; tests run in order, so a name
            // containing 2000 is settled before the NT branch reads os.version.
            s = s.toUpperCase();
            if (s.indexOf("WINDOWS") >= 0) {
                os |= 0x10000;
                if (s.indexOf("95") >= 0) {
                    os |= 0x100;
                } else if (s.indexOf("98") >= 0) {
                    os |= 0x200;
                } else if (s.indexOf("2000") >= 0) {
                    os |= 0x500;
                } else if (s.indexOf("NT") >= 0) {
                    s = System.getProperty("os.version");
                    if (s != null) {
                        if (s.indexOf("5.1") >= 0) {
                            os |= 0x600;
                        } else if (s.indexOf("5.0") >= 0) {
                            os |= 0x500;
                        } else if (s.indexOf("6.0") >= 0) {
                            os |= 0xa00;
                        } else {
                            os |= 0x300;
                        }
                    } else {
                        os |= 0x300;
                    }
                } else if (s.indexOf("2003") >= 0) {
                    os |= 0x900;
                } else if (s.indexOf("XP") >= 0) {
                    os |= 0x600;
                } else if (s.indexOf("VISTA") >= 0) {
                    os |= 0xa00;
                }
            } else if (s.indexOf("LINUX") >= 0) {
                os |= 0x20000;
            } else if (s.indexOf("OS/2") >= 0) {
                os |= 0x30000;
            } else if (s.indexOf("MAC OS") >= 0) {
                os |= 0x40000;
                if (s.indexOf("9") >= 0) {
                    os |= 0x100;
                } else if (s.indexOf("X") >= 0) {
                    os |= 0x200;
                }
            } else if (s.indexOf("SUNOS") >= 0 || s.indexOf("SUN") >= 0) {
                os |= 0x50000;
            } else if (s.indexOf("SOLARIS") >= 0) {
                os |= 0x60000;
            } else if (s.indexOf("AIX") >= 0) {
                os |= 0x70000;
            } else if (s.indexOf("HP-UX") >= 0) {
                os |= 0x80000;
            } else if (s.indexOf("FREEBSD") >= 0) {
                os |= 0xa0000;
            }
        }
        // m is 1 shifted by the family code in bits 16 to 23, with the vendor bits masked off:
        // family 1 gives 2 and skips the device, family 7 gives 128 and selects /dev/urandom, and
        // any other family, including 0 for an unrecognised name, selects /dev/random.
        int m;
        // Windows has no random device to read
        if ((m = 1 << (os >> 16 & 0xff)) == 2) {
            // The digest is still finished on this path, so seedInput is filled with the default
            // estimate of 44.
            Sha256.doFinal(state1, seedInput);
            state[0] = 44;
            return k;
        }
        // Only a full 32-byte read adds to the score; a failed or short read leaves k and the
        // estimate unchanged.
        if ((i = readDeviceEntropy(m, state1)) > 0) {
            k += 20;
            estimate = i + 44;
        }
        Sha256.doFinal(state1, seedInput);
        state[0] = estimate;
        return k;
    }

    /**
     * Returns -670 if the self test fails, -671 for a score of 0 or less and -672 for a score
     * under 50; otherwise it seeds the shared state, clears the seed, marks the generator ready
     * and returns the score. The score is printed on each call, and a failure leaves initialized
     * as it was.
     */
    public static int initialize() {
        int[] si = new int[1];
        int ok = 0;
        byte[] seedInput = new byte[32];
        ok = selfTest();
        if (ok != 0) {
            return -670;
        }
        ok = collectSystemEntropy(seedInput, si);
        System.out.println((new StringBuffer("Confirmation coefficient in method A = ")).append(String.valueOf(ok)).append(".").toString());
        if (ok <= 0) {
            return -671;
        }
        if (ok < 50) {
            return -672;
        }
        reseedState(state, seedInput);
        wipe(seedInput);
        initialized = 1;
        return ok;
    }

    /**
     * Hashes provider names, versions and info plus 32 bytes from each provider's SecureRandom
     * into state, adding 15 to estimate[0] per source that produced bytes. If no provider yields
     * bytes, a default SecureRandom is tried. Returns 0 when some source produced bytes and -1
     * otherwise. A null estimate gets a local array, so the additions are then lost to the caller.
     */
    private static int collectProviderEntropy(int[] state, int[] estimate) {
        int i = 0;
        int k = 0;
        boolean ok = false;
        Object set = null;
        Method method1 = null;
        Method method2 = null;
        Method method3 = null;
        Method method4 = null;
        Provider[] providers = null;
        if (estimate == null) {
            estimate = new int[1];
        }
        // Leaving this labelled block early keeps ok false and providers null, so control skips
        // the provider loop and goes to the default SecureRandom fallback.
        collect: {
            try {
                Class collections = Class.forName("java.util.Collections");
                Class objects = Class.forName("java.util.Collection");
                method1 = collections.getMethod("enumeration", new Class[]{objects});
            } catch (Throwable t) {
                String s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                break collect;
            }
            try {
                Class service = Class.forName("java.security.Provider$Service");
                method2 = service.getMethod("getType", new Class[0]);
                method3 = service.getMethod("getAlgorithm", new Class[0]);
            } catch (Throwable t) {
                String s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                break collect;
            }
            try {
                // Looks up SecureRandom.getInstance taking an algorithm and a provider name;
                // loadClass turns a missing class into an Error, which the Throwable handler still
                // catches.
                method4 = (secureRandomClass != null ? secureRandomClass : (secureRandomClass = loadClass("java.security.SecureRandom"))).getMethod("getInstance", new Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            } catch (Throwable t) {
                String s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                break collect;
            }
            try {
                providers = Security.getProviders();
                ok = true;
            } catch (Throwable t) {
                String s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
            }
        }
        if (providers != null) {
            i = providers.length;
        }
        // An empty provider list also sends control to the fallback.
        if (i <= 0) {
            ok = false;
        }
        byte[] data = new byte[32];
        if (ok == true) {
            // ok is reset here and set again only if some provider actually returns bytes.
            ok = false;
            for (int a = 0; a < i; a++) {
                SecureRandom random = null;
                Provider provider = providers[a];
                String txt = provider.getName();
                String txt2 = String.valueOf(provider.getVersion());
                Sha256.doUpdate(state, txt.getBytes(), txt.getBytes().length);
                Sha256.doUpdate(state, txt2.getBytes(), txt2.getBytes().length);
                String info = provider.getInfo();
                Sha256.doUpdate(state, info.getBytes(), info.getBytes().length);
                String algorithm = findSecureRandomAlgorithm(provider, method1, method2, method3, state);
                if (algorithm != null) {
                    try {
                        // Naming the provider makes the instance come from that provider rather
                        // than from the default lookup.
                        random = (SecureRandom) method4.invoke(null, new Object[]{algorithm, txt});
                    } catch (Throwable t) {
                        String s = t.toString();
                        Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                        random = null;
                    }
                }
                if (random != null) {
                    for (int b = 0; b < data.length; b++) {
                        data[b] = 0;
                    }

                    random.nextBytes(data);
                    Sha256.doUpdate(state, data, data.length);
                    // Three providers that produce bytes raise the starting estimate of 4 to 49.
                    estimate[0] += 15;
                    ok = true;
                }
            }

        }
        // Runs when no provider produced bytes, including after any reflection failure above.
        if (ok == false) {
            String s;
            SecureRandom random;
            try {
                random = new SecureRandom();
            } catch (Throwable t) {
                s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                random = null;
            }
            if (random != null) {
                for (int b = 0; b < data.length; b++) {
                    data[b] = 0;
                }

                random.nextBytes(data);
                Sha256.doUpdate(state, data, data.length);
                estimate[0] += 15;
                ok = true;
            }
        }
        if (ok == false) {
            // k drops to -1 only when neither a provider nor the default instance produced bytes;
            // otherwise it stays 0.
            k--;
        }
        return k;
    }

    /**
     * Returns the algorithm name of the first service of type SecureRandom listed by the provider,
     * or null. The services are fetched by reflection and walked only when the result's class name
     * starts with java.util.Collections, using the Collections.enumeration method passed as
     * method1, while method2 and method3 read each service's type and algorithm. Hash codes seen
     * along the way and the text of any exception are fed into state, and any exception ends the
     * search with null.
     */
    private static String findSecureRandomAlgorithm(Provider provider, Method method1, Method method2, Method method3, int[] state) {
        Object set = null;
        Class set_class;
        try {
            set_class = provider.getClass();
            String txt = String.valueOf(set_class.hashCode());
            Sha256.doUpdate(state, txt.getBytes(), txt.getBytes().length);
        } catch (Throwable t) {
            String s = t.toString();
            Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
            return null;
        }
        Method method;
        try {
            method = set_class.getMethod("getServices", new Class[0]);
        } catch (Throwable t) {
            String s = t.toString();
            Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
            return null;
        }
        try {
            set = method.invoke(provider, new Object[0]);
            String txt = String.valueOf(set.hashCode());
            Sha256.doUpdate(state, txt.getBytes(), txt.getBytes().length);
        } catch (Throwable t) {
            String s = t.toString();
            Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
            return null;
        }
        // Collections of other classes are not enumerated, so such a provider yields no algorithm.
        String name = set.getClass().getName();
        if (name.startsWith("java.util.Collections")) {
            try {
                Object e = method1.invoke(null, new Object[]{set});
                String txt = String.valueOf(e.hashCode());
                Sha256.doUpdate(state, txt.getBytes(), txt.getBytes().length);
                for (; ((Enumeration) e).hasMoreElements();) {
                    Object service = ((Enumeration) e).nextElement();
                    Object type = method2.invoke(service, new Object[0]);
                    txt = String.valueOf(type.hashCode());
                    Sha256.doUpdate(state, txt.getBytes(), txt.getBytes().length);
                    txt = type.toString();
                    // The type is compared by its string form; the first match wins and later
                    // SecureRandom services of the same provider are ignored.
                    if (txt.equals("SecureRandom")) {
                        return method3.invoke(service, new Object[0]).toString();
                    }
                }

            } catch (Throwable t) {
                String s = t.toString();
                Sha256.doUpdate(state, s.getBytes(), s.getBytes().length);
                return null;
            }
        }
        return null;
    }

    /**
     * Fills number_of_bytes bytes of result from start using the shared state. Returns -674 if
     * initialize has not succeeded or generation fails for any reason other than a due reseed. On
     * code 2 the self test reruns (-670 on failure), fresh entropy is gathered (-673 for a score
     * under 50), the seed is mixed into the state, and the whole request is generated again from
     * start, overwriting blocks the first attempt wrote.
     */
    public static int nextBytes(byte[] result, int start, int number_of_bytes) {
        int[] entropy_estimate = new int[1];
        int ok = 0;
        byte[] seedInput = new byte[32];
        if (initialized == 0) {
            return -674;
        }
        if ((ok = generateWithReseed(state, result, start, number_of_bytes)) == 0) {
            return 0;
        }
        if (ok != 2) {
            return -674;
        }
        if ((ok = selfTest()) != 0) {
            return -670;
        }
        // The self test has just passed, so the 128-block interval restarts.
        state.size = 1;
        if (collectSystemEntropy(seedInput, entropy_estimate) < 50) {
            return -673;
        }
        // reseed keeps the current key and counter
        byte[] seedMaterial = new byte[32];
        deriveKey(seedInput, seedMaterial);
        encryptCounter(state, seedMaterial);
        wipe(seedMaterial);
        // Resetting index clears the condition that returned 2, and depth 1 marks the state usable
        // again.
        state.index = 1;
        state.depth = 1;
        wipe(seedInput);
        if (generateWithReseed(state, result, start, number_of_bytes) != 0) {
            return -674;
        } else {
            return 0;
        }
    }

    /**
     * Mixes caller material into the shared key and counter without resetting index, size or
     * depth, and without checking initialized. Returns -1 for null and -2 for fewer than 16 bytes.
     * Exactly 32 bytes are used as given and then zeroed in the caller's array; any other length
     * is first hashed with SHA-256 to 32 bytes, leaving the caller's array untouched.
     */
    public static int reseed(byte[] seedInput) {
        byte[] seed1 = new byte[32];
        byte[] seed2 = new byte[32];
        // This local hash state shadows the static field, so the shared generator is reached as
        // SecureSeeder.state below.
        int[] state = new int[27];
        if (seedInput == null) {
            return -1;
        }
        int i1 = seedInput.length;
        if (i1 < 16) {
            return -2;
        }
        if (i1 != 32) {
            Sha256.doInit(state);
            Sha256.doUpdate(state, seedInput, i1);
            Sha256.doFinal(state, seed1);
            seedInput = seed1;
        }
        deriveKey(seedInput, seed2);
        wipe(seedInput);
        encryptCounter(SecureSeeder.state, seed2);
        wipe(seed2);
        return 0;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error rather than a checked exception,
     * which the Throwable handlers in collectProviderEntropy catch.
     */
    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
