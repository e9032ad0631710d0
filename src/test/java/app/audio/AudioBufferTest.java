package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import crypto.ssl.HandlerSet;
import crypto.ssl.MultiPrecisionMath;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import org.junit.Test;

public class AudioBufferTest
{
    private static byte[] hex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] ascii(String s) throws Exception
    {
        return s.getBytes("US-ASCII");
    }

    // RFC 1321 test suite through the int[] state, the long input fed in pieces across block borders
    @Test
    public void md5MatchesRfc1321() throws Exception
    {
        int[] state = new int[24];
        byte[] out = new byte[16];
        AudioBuffer.md5Init(state);
        AudioBuffer.md5Final(state, out, 0);
        assertArrayEquals(hex("d41d8cd98f00b204e9800998ecf8427e"), out);
        AudioBuffer.md5Update(state, ascii("message digest"), 0, 14);
        AudioBuffer.md5Final(state, out, 0);
        assertArrayEquals(hex("f96b697d7cb7938d525a2f31aaf161d0"), out);
        byte[] digits = ascii("12345678901234567890123456789012345678901234567890123456789012345678901234567890");
        AudioBuffer.md5Init(state);
        AudioBuffer.md5Update(state, digits, 0, 7);
        AudioBuffer.md5Update(state, digits, 7, 70);
        AudioBuffer.md5Update(state, digits, 77, 3);
        AudioBuffer.md5Final(state, out, 0);
        assertArrayEquals(hex("57edf4a22be3c955ac49da2e2107b67a"), out);
    }

    // reset/update/digest is MD4 (RFC 1320), clearState/update/finish is MD5 with the same update
    @Test
    public void updateFollowsTheInitialisation() throws Exception
    {
        int[] state = new int[24];
        byte[] out = new byte[16];
        AudioBuffer.reset(state);
        AudioBuffer.update(state, ascii("abc"), 0, 3);
        AudioBuffer.finish(state, out, 0);
        assertArrayEquals(hex("a448017aaf21d8525fc10ae87aa6729d"), out);
        AudioBuffer.clearState(state);
        AudioBuffer.update(state, ascii("abc"), 0, 3);
        AudioBuffer.finish(state, out, 0);
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), out);
    }

    // one padded block of "abc" through the RIPEMD-160 compression, as RsaPadding drives it
    @Test
    public void compressIsRipemd160() throws Exception
    {
        int[] state = new int[24];
        state[0] = 0x80636261;
        state[14] = 24;
        state[16] = 0x67452301;
        state[17] = 0xefcdab89;
        state[18] = 0x98badcfe;
        state[19] = 0x10325476;
        state[20] = 0xc3d2e1f0;
        AudioBuffer.compress(state);
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++)
            out[i] = (byte) (state[16 + i / 4] >>> (8 * (i & 3)));
        assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), out);
    }

    // published RC4 vector: key "Key", plaintext "Plaintext"; the state carries over between calls
    @Test
    public void rc4MatchesPublishedVector() throws Exception
    {
        byte[] state = new byte[258];
        AudioBuffer.initKey(state, ascii("Key"), 3);
        byte[] data = ascii("Plaintext");
        AudioBuffer.crypt(data, 0, 4, data, 0, state);
        AudioBuffer.crypt(data, 4, 5, data, 4, state);
        assertArrayEquals(hex("bbf316e8d940af0ad3"), data);
    }

    private static void load(crypto.ssl.CertEntry e, BigInteger v)
    {
        byte[] b = v.toByteArray();
        MultiPrecisionMath.fromBytes(e, b, 0, b.length);
    }

    // a SHA1withDSA signature made by the JDK verifies; the same signature over other data does not
    @Test
    public void verifiesJdkDsaSignature() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = ascii("signed part of a certificate");
        Signature signer = Signature.getInstance("SHA1withDSA");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] sig = signer.sign();

        DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
        DSAParams params = pub.getParams();
        HandlerSet key = AudioBuffer.createHandlerSet(33, 6, 33, 33, 0);
        load(key.handshakeHandler, params.getP());
        load(key.alertHandler, params.getQ());
        load(key.appDataHandler, params.getG());
        load(key.changeCipherHandler, pub.getY());
        assertEquals(0, AudioBuffer.verifySignature(data, 0, data.length, sig, 0, sig.length, key, 0));
        data[0] ^= 1;
        assertNotEquals(0, AudioBuffer.verifySignature(data, 0, data.length, sig, 0, sig.length, key, 0));
    }

    // planar codec, RLE, no alpha plane: raw bytes then a run per segment, second rows as deltas
    @Test
    public void decodesPlanarRleBitmap()
    {
        byte[] data = {
            0x30,
            0x40, 10, 20, 30, 40, 0x40, 2, 3, 0, 1,    // red: 11 18 30 39 below
            0x13, 7, 0x04,                             // green: 7 and a run of 3, then a zero-delta run
            0x40, 1, 2, 3, 4, 0x13, 4 };               // blue: +2 and a run of it
        int[] out = new int[8];
        AudioBuffer.decodeRle(data, 0, data.length, out, 4, 2, null);
        assertArrayEquals(new int[] { 0xff0a0701, 0xff140702, 0xff1e0703, 0xff280704,
                0xff0b0703, 0xff120704, 0xff1e0705, 0xff270706 }, out);
        AudioBuffer.decodePlanar(data, 0, data.length, out, 4, 2, null);
        assertEquals(0xff0b0703, out[0]);
    }

    // the ROP codes are truth tables: P=0xF0, S=0xCC, D=0xAA give the ROP3 code itself
    @Test
    public void ropCodesAreTruthTables()
    {
        for (int rop = 0; rop < 256; rop++)
            assertEquals(rop, AudioBuffer.applyTernaryRop(rop, 0xaa, 0xcc, 0xf0) & 0xff);
        for (int rop = 0; rop < 16; rop++)
            assertEquals(rop * 0x11, AudioBuffer.applyRop(rop, 0xaa, 0xcc) & 0xff);
        assertEquals(12, AudioBuffer.normalizeRop(0xf0));
        assertEquals(6, AudioBuffer.normalizeRop(0x5a));
    }

    // interleaved RLE, 8 bpp, 4 x 3: data shorter than the raw pixels; stream rows run bottom-up
    @Test
    public void decodesInterleavedRle()
    {
        byte[] data = {
            0x63, 5, (byte) 0x81, 9,       // colour run 5 5 5, colour image 9
            0x02, 0x01,                    // background runs: the second starts with the mix (0xff)
            (byte) 0xc1, 15,               // set foreground 15, foreground run
            (byte) 0xf9 };                 // special FG/BG mask 0x03
        int[] out = new int[12];
        AudioBuffer.decode8(data, 0, data.length, out, 4, 3, 4, 3);
        assertArrayEquals(new int[] { 10, 10, 250, 6, 5, 5, 250, 6, 5, 5, 5, 9 }, out);
    }
}
