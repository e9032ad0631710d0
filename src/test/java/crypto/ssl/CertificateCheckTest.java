package crypto.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

/**
 * Certificates made with openssl (RSA, sha1WithRSAEncryption): "Test CA" (self-signed) issued
 * srv.der (CN=localhost); "Other CA" is an unrelated self-signed CA; empty-ou.der is self-signed
 * with an empty OU before its CN=localhost. The server certificate is parsed and checked against
 * an issuer the way the chain check does: the issuer name must be the subject of the issuer
 * certificate, and the signature must verify with the issuer's key.
 */
public class CertificateCheckTest {

    private static ConnectionState parse(String name) throws Exception {
        InputStream in = CertificateCheckTest.class.getResourceAsStream(name);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        in.close();
        byte[] der = buf.toByteArray();
        ConnectionState[] out = new ConnectionState[1];
        assertEquals(0, BufferPool.parse(der, 0, der.length, out));
        return out[0];
    }

    /** 0 when cert names issuer as its issuer and carries a valid signature by issuer's key. */
    private static int check(ConnectionState cert, ConnectionState issuer) {
        int[] differs = new int[1];
        assertEquals(0, BufferPool.compare(cert, issuer, 0, differs));
        if (differs[0] != 0) {
            return 1;
        }
        KeySlots[] key = new KeySlots[1];
        assertEquals(0, BufferPool.createPairFromBlock(issuer.publicKey, key));
        DataBuffer signed = cert.signedPart.items[0];
        DataBuffer sig = cert.signature.items[0];
        return RsaPadding.verifyDigest(cert.algorithmSubId, signed.data, signed.offset, signed.length,
                sig.data, sig.offset, new int[] {sig.length}, key[0]);
    }

    @Test
    public void serverCertificateIsCheckedAgainstItsIssuer() throws Exception {
        ConnectionState ca = parse("ca.der");
        ConnectionState server = parse("srv.der");
        ConnectionState other = parse("other.der");
        assertEquals(1, ca.flags & 1); // self-issued
        assertEquals(0, server.flags & 1);

        assertEquals(0, check(server, ca));
        assertEquals(0, check(ca, ca));

        // unknown issuer: neither the name nor the key fit
        assertNotEquals(0, check(server, other));
        KeySlots[] otherKey = new KeySlots[1];
        assertEquals(0, BufferPool.createPairFromBlock(other.publicKey, otherKey));
        DataBuffer signed = server.signedPart.items[0];
        DataBuffer sig = server.signature.items[0];
        assertNotEquals(0, RsaPadding.verifyDigest(server.algorithmSubId, signed.data, signed.offset, signed.length,
                sig.data, sig.offset, new int[] {sig.length}, otherKey[0]));

        // tampered signature
        byte[] data = sig.data;
        data[sig.offset + 40] ^= 1;
        assertNotEquals(0, check(server, ca));
        assertNotNull(server.subjectName);
    }

    /** An empty attribute value (OU="") in the subject leaves the identity, its CN, readable. */
    @Test
    public void subjectWithAnEmptyAttributeGivesItsCommonName() throws Exception {
        byte[][] identity = new byte[1][];
        assertEquals(0, BufferPool.encodeIdentity(parse("empty-ou.der").subjectName, identity));
        assertEquals("\u0009localhost", new String(identity[0], "UTF-16BE"));
    }

    /**
     * Encoding with a template (flags, tag, slot, reserved per instruction): SEQUENCE { INTEGER
     * from slot 0, NULL with no data in slot 1 }; the NULL is written in its place.
     */
    @Test
    public void nullWithoutDataIsEncodedInItsPlace() {
        ChainData[] block = new ChainData[1];
        assertEquals(0, BufferPool.allocBlock(block, 2));
        block[0].items[0].data = new byte[] {7};
        block[0].items[0].length = 1;
        byte[][] out = new byte[1][];
        int[] size = new int[1];
        assertEquals(0, BufferPool.encodeToBuffer(block[0].items, "\4\60\0\0\40\2\0\0\42\5\1\0", 3, out, size));
        assertArrayEquals(new byte[] {0x30, 5, 2, 1, 7, 5, 0}, Arrays.copyOf(out[0], size[0]));
    }

    /** A DH key block (p, g, q in slots 0 to 2, public value in 6) fills all four numbers. */
    @Test
    public void dhKeyBlockFillsEveryNumber() {
        ChainData[] block = new ChainData[1];
        assertEquals(0, BufferPool.allocBlock(block, 7));
        for (int slot : new int[] {0, 1, 2, 6}) {
            block[0].items[slot].data = new byte[] {(byte) (11 + slot)};
            block[0].items[slot].length = 1;
        }
        HandlerTable[] table = new HandlerTable[1];
        assertEquals(0, BufferPool.createHandlerTableFromBlock(block[0], table));
        CertEntry q = MultiPrecisionMath.allocate(1);
        MultiPrecisionMath.fromBytes(q, new byte[] {13}, 0, 1);
        assertEquals(0, MultiPrecisionMath.compare(q, table[0].writeHandler));
    }

    /** A private key encrypted with pbeWithMD5AndDES-CBC (PKCS#5, scheme 3) is decrypted with its password. */
    @Test
    public void keyEncryptedWithMd5AndDesIsDecrypted() throws Exception {
        byte[] key = "private key bytes".getBytes();
        PBEParameterSpec spec = new PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 1000);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("secret".toCharArray())), spec);
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBEWithMD5AndDES");
        params.init(spec);
        byte[] blob = new EncryptedPrivateKeyInfo(params, cipher.doFinal(key)).getEncoded();

        byte[][] plain = new byte[1][];
        int[] length = new int[1];
        assertEquals(0, DerParser.parseSignature(blob, 0, blob.length, "secret".getBytes(), 6, plain, length));
        assertArrayEquals(key, Arrays.copyOf(plain[0], length[0]));
    }
}
