package crypto.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

public class MultiPrecisionMathTest
{
    private static CertEntry number(BigInteger v)
    {
        CertEntry e = new CertEntry();
        byte[] b = v.toByteArray();
        assertEquals(0, MultiPrecisionMath.fromBytes(e, b, 0, b.length));
        return e;
    }

    // RSA-sized modular exponentiation against BigInteger, result written zero-padded to the modulus size
    @Test
    public void modPowMatchesBigInteger()
    {
        Random random = new Random(42);
        BigInteger m = new BigInteger(1024, random).setBit(1023).setBit(0);
        BigInteger base = new BigInteger(1000, random);
        BigInteger exp = BigInteger.valueOf(65537);
        CertEntry result = MultiPrecisionMath.allocate(33);
        assertEquals(0, MultiPrecisionMath.modPow(result, number(base), number(exp), number(m), null, null));

        byte[] out = new byte[128];
        int[] length = { out.length };
        assertEquals(0, MultiPrecisionMath.toBytesPadded(out, 0, length, result, 128));
        byte[] expected = new byte[128];
        byte[] mag = base.modPow(exp, m).toByteArray();
        int skip = mag[0] == 0 ? 1 : 0;
        System.arraycopy(mag, skip, expected, 128 - (mag.length - skip), mag.length - skip);
        assertArrayEquals(expected, out);
    }

    // an inverse that does not exist is reported as -604, which RsaPadding's blinding loop retries on
    @Test
    public void missingInverseIsReported()
    {
        CertEntry inverse = MultiPrecisionMath.allocate(1);
        assertEquals(-604, MultiPrecisionMath.modInverse(inverse, number(BigInteger.valueOf(6)), number(BigInteger.valueOf(9))));
        assertEquals(0, MultiPrecisionMath.modInverse(inverse, number(BigInteger.valueOf(7)), number(BigInteger.valueOf(9))));
        assertEquals(1, inverse.count);
        assertEquals(4, inverse.values[0]);
    }
}
