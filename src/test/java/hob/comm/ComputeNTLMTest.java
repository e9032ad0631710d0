package hob.comm;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;

import org.junit.Test;

public class ComputeNTLMTest
{
    private static byte[] hex(String s)
    {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    // [MS-NLMP] 4.2.2: NTLMv1 responses for password "Password", server challenge 0123456789abcdef
    @Test
    public void responsesMatchSpecificationVectors() throws Exception
    {
        byte[] lm = new byte[24];
        byte[] nt = new byte[24];
        new ComputeNTLM("Password", hex("0123456789abcdef"), 0, lm, nt);
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), nt);
        assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), lm);
    }
}
