package crypto.ssl;

import java.math.BigInteger;

/**
 * Arithmetic on non-negative multi-precision integers held in {@link CertEntry} objects:
 * {@code values} holds 32-bit words, least significant first, and {@code count} is the
 * number of significant words (0 for the value zero). Results are stored into the first
 * argument, which may be the same object as an operand; its word array grows as needed.
 * Methods returning int give 0 on success or a negative error code.
 */
public final class MultiPrecisionMath {

    /** A required number is missing. */
    private static final int ERR_ARGUMENT = -600;
    /** The output buffer is too small. */
    private static final int ERR_SPACE = -602;
    /** Division by zero. */
    private static final int ERR_ZERO_DIVISOR = -603;
    /** The value has no inverse for the modulus. */
    private static final int ERR_NO_INVERSE = -604;
    /** The result would be negative. */
    private static final int ERR_NEGATIVE = -605;
    /** The quotient of an exact division leaves a remainder. */
    private static final int ERR_NOT_EXACT = -606;

    private MultiPrecisionMath() {
    }

    private static BigInteger toBig(CertEntry a) {
        int n = a.count;
        byte[] mag = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            int w = a.values[i];
            int p = (n - 1 - i) * 4;
            mag[p] = (byte) (w >>> 24);
            mag[p + 1] = (byte) (w >>> 16);
            mag[p + 2] = (byte) (w >>> 8);
            mag[p + 3] = (byte) w;
        }
        return new BigInteger(1, mag);
    }

    private static int store(CertEntry dest, BigInteger v) {
        if (v.signum() < 0) {
            return ERR_NEGATIVE;
        }
        int n = (v.bitLength() + 31) >>> 5;
        if (dest.values == null || dest.values.length < n) {
            dest.values = new int[n];
        }
        int[] words = dest.values;
        java.util.Arrays.fill(words, 0);
        byte[] mag = v.toByteArray();
        for (int i = 0; i < mag.length; i++) {
            int bit = (mag.length - 1 - i) * 8;
            if (bit < n * 32) {
                words[bit >>> 5] |= (mag[i] & 0xff) << (bit & 31);
            }
        }
        dest.count = n;
        return 0;
    }

    /** A number with room for the given number of words, value zero. */
    public static CertEntry allocate(int words) {
        CertEntry e = new CertEntry();
        e.values = new int[words < 0 ? 0 : words];
        e.count = 0;
        return e;
    }

    /** Wipe the words and set the value to zero; a null number is ignored. */
    public static void clear(CertEntry a) {
        if (a == null) {
            return;
        }
        if (a.values != null) {
            java.util.Arrays.fill(a.values, 0);
        }
        a.count = 0;
    }

    /** dest = src. */
    public static int copy(CertEntry dest, CertEntry src) {
        if (dest == null || src == null) {
            return ERR_ARGUMENT;
        }
        return store(dest, toBig(src));
    }

    /** Same as {@link #copy}. */
    public static int assign(CertEntry dest, CertEntry src) {
        return copy(dest, src);
    }

    /** dest = value * 2^(32 * index), held in at least {@code words} words. */
    public static int setInt(CertEntry dest, int value, int words, int index) {
        if (dest == null || index < 0 || index >= words) {
            return ERR_ARGUMENT;
        }
        int rc = store(dest, BigInteger.valueOf(value & 0xffffffffL).shiftLeft(32 * index));
        if (rc == 0 && dest.values.length < words) {
            dest.values = java.util.Arrays.copyOf(dest.values, words);
        }
        return rc;
    }

    /** Load the unsigned big-endian bytes data[offset .. offset + length). */
    public static int fromBytes(CertEntry dest, byte[] data, int offset, int length) {
        if (dest == null || data == null || length < 0) {
            return ERR_ARGUMENT;
        }
        byte[] mag = new byte[length];
        System.arraycopy(data, offset, mag, 0, length);
        return store(dest, new BigInteger(1, mag));
    }

    /** Number of bytes of the value without leading zero bytes (0 for zero). */
    public static int byteLength(CertEntry a) {
        return (toBig(a).bitLength() + 7) >>> 3;
    }

    /**
     * Number of bytes of the value without leading zero bytes (0 for zero); the callers
     * size byte buffers with it.
     */
    public static int bitLength(CertEntry a) {
        return byteLength(a);
    }

    /** Number of significant words of the value (0 for zero). */
    public static int wordCount(CertEntry a) {
        return (toBig(a).bitLength() + 31) >>> 5;
    }

    /** Number of significant bits of an unsigned word. */
    public static int intBitLength(int word) {
        return 32 - Integer.numberOfLeadingZeros(word);
    }

    /** Same as {@link #intBitLength}. */
    public static int bitLength(int word) {
        return intBitLength(word);
    }

    /**
     * Write the value as big-endian bytes without leading zero bytes; with {@code signByte}
     * non-zero a zero byte goes in front when the top bit of the first byte is set.
     * length[0] gives the room at out[offset] and receives the number of bytes written.
     */
    public static int toBytes(byte[] out, int offset, int[] length, CertEntry a, int signByte) {
        if (out == null || length == null || a == null) {
            return ERR_ARGUMENT;
        }
        BigInteger v = toBig(a);
        int n = (v.bitLength() + 7) >>> 3;
        int lead = signByte != 0 && (v.bitLength() & 7) == 0 && n > 0 ? 1 : 0;
        return writePadded(out, offset, length, v, n + lead);
    }

    /**
     * Write the value as big-endian bytes, zero-padded on the left to {@code size} bytes.
     * length[0] gives the room at out[offset] and receives the number of bytes written.
     */
    public static int toBytesPadded(byte[] out, int offset, int[] length, CertEntry a, int size) {
        if (out == null || length == null || a == null) {
            return ERR_ARGUMENT;
        }
        BigInteger v = toBig(a);
        if (size < (v.bitLength() + 7) >>> 3) {
            return ERR_SPACE;
        }
        return writePadded(out, offset, length, v, size);
    }

    private static int writePadded(byte[] out, int offset, int[] length, BigInteger v, int size) {
        if (length[0] < size) {
            return ERR_SPACE;
        }
        byte[] mag = v.toByteArray();
        int start = mag.length > 1 && mag[0] == 0 ? 1 : 0;
        int n = v.signum() == 0 ? 0 : mag.length - start;
        int pad = size - n;
        for (int i = 0; i < pad; i++) {
            out[offset + i] = 0;
        }
        System.arraycopy(mag, start, out, offset + pad, n);
        length[0] = size;
        return 0;
    }

    /** -1, 0 or 1 as a is less than, equal to or greater than b. */
    public static int compare(CertEntry a, CertEntry b) {
        return toBig(a).compareTo(toBig(b));
    }

    /** Non-zero if the value is one. */
    public static int isOne(CertEntry a) {
        return a.count == 1 && a.values[0] == 1 ? 1 : 0;
    }

    /** dest = a + b. */
    public static int add(CertEntry dest, CertEntry a, CertEntry b) {
        if (dest == null || a == null || b == null) {
            return ERR_ARGUMENT;
        }
        return store(dest, toBig(a).add(toBig(b)));
    }

    /** dest = a - b; an error if b is greater than a. */
    public static int subtract(CertEntry dest, CertEntry a, CertEntry b) {
        if (dest == null || a == null || b == null) {
            return ERR_ARGUMENT;
        }
        return store(dest, toBig(a).subtract(toBig(b)));
    }

    /** a = a + 1. */
    public static int increment(CertEntry a) {
        return a == null ? ERR_ARGUMENT : store(a, toBig(a).add(BigInteger.ONE));
    }

    /** a = a - 1; an error if a is zero. */
    public static int decrement(CertEntry a) {
        return a == null ? ERR_ARGUMENT : store(a, toBig(a).subtract(BigInteger.ONE));
    }

    /** dest = a * b. */
    public static int multiply(CertEntry dest, CertEntry a, CertEntry b) {
        if (dest == null || a == null || b == null) {
            return ERR_ARGUMENT;
        }
        return store(dest, toBig(a).multiply(toBig(b)));
    }

    /**
     * quotient = a / b and remainder = a mod b; either result may be null.
     * The last argument is a work number the callers do not supply; it is not needed.
     */
    public static int divide(CertEntry quotient, CertEntry remainder, CertEntry a, CertEntry b,
            CertEntry work) {
        if (a == null || b == null) {
            return ERR_ARGUMENT;
        }
        BigInteger divisor = toBig(b);
        if (divisor.signum() == 0) {
            return ERR_ZERO_DIVISOR;
        }
        BigInteger[] qr = toBig(a).divideAndRemainder(divisor);
        int rc = 0;
        if (quotient != null) {
            rc = store(quotient, qr[0]);
        }
        if (rc == 0 && remainder != null) {
            rc = store(remainder, qr[1]);
        }
        return rc;
    }

    /** quotient = a / b where b divides a; an error if a remainder is left. */
    public static int divideExact(CertEntry quotient, CertEntry a, CertEntry b) {
        if (quotient == null || a == null || b == null) {
            return ERR_ARGUMENT;
        }
        BigInteger divisor = toBig(b);
        if (divisor.signum() == 0) {
            return ERR_ZERO_DIVISOR;
        }
        BigInteger[] qr = toBig(a).divideAndRemainder(divisor);
        if (qr[1].signum() != 0) {
            return ERR_NOT_EXACT;
        }
        return store(quotient, qr[0]);
    }

    /** dest = a mod m; the last argument is an unneeded work number. */
    public static int modulo(CertEntry dest, CertEntry a, CertEntry m, CertEntry work) {
        return divide(null, dest, a, m, work);
    }

    /** Same as {@link #modulo}. */
    public static int mod(CertEntry dest, CertEntry a, CertEntry m, CertEntry work) {
        return modulo(dest, a, m, work);
    }

    /** a mod p for a small positive p. */
    public static int modSmall(CertEntry a, short p) {
        return toBig(a).mod(BigInteger.valueOf(p)).intValue();
    }

    /** dest = a * b mod m; the last argument is an unneeded work number. */
    public static int modMultiply(CertEntry dest, CertEntry a, CertEntry b, CertEntry m,
            CertEntry work) {
        if (dest == null || a == null || b == null || m == null) {
            return ERR_ARGUMENT;
        }
        BigInteger modulus = toBig(m);
        if (modulus.signum() == 0) {
            return ERR_ZERO_DIVISOR;
        }
        return store(dest, toBig(a).multiply(toBig(b)).mod(modulus));
    }

    /** dest = base ^ exp mod m; the last two arguments are unneeded work numbers. */
    public static int modPow(CertEntry dest, CertEntry base, CertEntry exp, CertEntry m,
            CertEntry work1, CertEntry work2) {
        if (dest == null || base == null || exp == null || m == null) {
            return ERR_ARGUMENT;
        }
        BigInteger modulus = toBig(m);
        if (modulus.signum() == 0) {
            return ERR_ZERO_DIVISOR;
        }
        return store(dest, toBig(base).modPow(toBig(exp), modulus));
    }

    /** dest = a^-1 mod m; -604 if a has no inverse. */
    public static int modInverse(CertEntry dest, CertEntry a, CertEntry m) {
        if (dest == null || a == null || m == null) {
            return ERR_ARGUMENT;
        }
        BigInteger modulus = toBig(m);
        if (modulus.signum() == 0) {
            return ERR_ZERO_DIVISOR;
        }
        BigInteger value = toBig(a);
        if (!value.gcd(modulus).equals(BigInteger.ONE)) {
            return ERR_NO_INVERSE;
        }
        return store(dest, value.modInverse(modulus));
    }

    /** dest = greatest common divisor of a and b. */
    public static int gcd(CertEntry dest, CertEntry a, CertEntry b) {
        if (dest == null || a == null || b == null) {
            return ERR_ARGUMENT;
        }
        return store(dest, toBig(a).gcd(toBig(b)));
    }

    /**
     * dest = a random number of {@code bits} bits from {@link SecureSeeder}; with {@code top}
     * non-zero its highest bit is set, with {@code bottom} non-zero it is odd.
     */
    public static int generateRandom(CertEntry dest, int bits, int top, int bottom) {
        if (dest == null || bits < 0) {
            return ERR_ARGUMENT;
        }
        byte[] r = new byte[(bits + 7) >>> 3];
        int rc;
        if (r.length > 0 && (rc = SecureSeeder.nextBytes(r, 0, r.length)) != 0) {
            return rc;
        }
        BigInteger v = new BigInteger(1, r);
        if (r.length * 8 > bits) {
            v = v.shiftRight(r.length * 8 - bits);
        }
        if (top != 0 && bits > 0) {
            v = v.setBit(bits - 1);
        }
        if (bottom != 0 && bits > 0) {
            v = v.setBit(0);
        }
        return store(dest, v);
    }

    /**
     * dest = a random probable prime filling all but one of the words that dest has room for,
     * with its two top bits set, so that the product of two such primes has twice the length.
     */
    public static int nextPrime(CertEntry dest) {
        if (dest == null || dest.values == null || dest.values.length < 2) {
            return ERR_ARGUMENT;
        }
        int bits = (dest.values.length - 1) * 32;
        while (true) {
            int rc = generateRandom(dest, bits, 1, 1);
            if (rc != 0) {
                return rc;
            }
            BigInteger p = toBig(dest).setBit(bits - 2).nextProbablePrime();
            if (p.bitLength() == bits) {
                return store(dest, p);
            }
        }
    }

    /** The first {@code count} primes, from 2 on. */
    public static void fillSmallPrimes(short[] primes, int count) {
        int n = 0;
        for (int candidate = 2; n < count; candidate++) {
            boolean prime = true;
            for (int i = 0; i < n && primes[i] * primes[i] <= candidate; i++) {
                if (candidate % primes[i] == 0) {
                    prime = false;
                    break;
                }
            }
            if (prime) {
                primes[n++] = (short) candidate;
            }
        }
    }

    /**
     * Probabilistic primality test with {@code rounds} Miller-Rabin rounds; composite[0]
     * becomes non-zero if a is composite. The last argument is an unneeded work number.
     */
    public static int primeTest(CertEntry a, int rounds, int[] composite, CertEntry work) {
        if (a == null || composite == null) {
            return ERR_ARGUMENT;
        }
        composite[0] = toBig(a).isProbablePrime(2 * rounds) ? 0 : 1;
        return 0;
    }
}
