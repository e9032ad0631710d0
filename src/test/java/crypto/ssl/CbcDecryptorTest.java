package crypto.ssl;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CbcDecryptorTest
{
    private static byte[] hex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // FIPS 46 example (key 133457799BBCDFF1) on a block in the little-endian word form NTLM uses
    @Test
    public void desBlockMatchesKnownAnswer()
    {
        int[] schedule = new int[32];
        CbcDecryptor.makeKeySchedule(hex("133457799bbcdff1"), 0, schedule);
        int[] block = { 0x67452301, 0xefcdab89 };
        CbcDecryptor.cryptBlock(block, schedule, 0);
        assertArrayEquals(new int[] { 0x5413e885, 0x05b40a0f }, block);
        CbcDecryptor.crypt(block, schedule, 1);
        assertArrayEquals(new int[] { 0x67452301, 0xefcdab89 }, block);
    }

    // 3DES-CBC in place, in two record-sized calls chained through the IV, against the JDK
    @Test
    public void tripleDesCbcMatchesJdk() throws Exception
    {
        byte[] key = hex("0123456789abcdeffedcba987654321089abcdef01234567");
        byte[] iv = hex("1122334455667788");
        byte[] plain = new byte[48];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 7);
        Cipher jdk = Cipher.getInstance("DESede/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(plain);

        int[] k1 = new int[32], k2 = new int[32], k3 = new int[32];
        CbcDecryptor.loadBlock(key, 0, k1);
        CbcDecryptor.loadBlock(key, 8, k2);
        CbcDecryptor.loadBlock(key, 16, k3);
        byte[] data = plain.clone();
        byte[] chain = iv.clone();
        CbcDecryptor.processTriple(data, 0, data, 0, k1, k2, k3, 2, chain, 0);
        CbcDecryptor.processTriple(data, 16, data, 16, k1, k2, k3, 4, chain, 0);
        assertArrayEquals(expected, data);

        chain = iv.clone();
        CbcDecryptor.processTriple(data, 0, data, 0, k1, k2, k3, 6, chain, 1);
        assertArrayEquals(plain, data);
    }
}
