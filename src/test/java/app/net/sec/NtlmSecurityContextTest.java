package app.net.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class NtlmSecurityContextTest {

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s.replace(" ", ""), 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static byte[] field(byte[] msg, int at) {
        int len = ReadBuffer.getShortLE(msg, at, msg.length);
        int offset = ReadBuffer.getIntLE(msg, at + 4, msg.length);
        return Arrays.copyOfRange(msg, offset, offset + len);
    }

    private static byte[] hmacMd5(byte[] key, byte[] a, byte[] b) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        mac.update(a);
        return mac.doFinal(b);
    }

    private static byte[] message(ProtoBuffer out) {
        return Arrays.copyOfRange(out.buf, out.start, out.start + out.length());
    }

    // [MS-NLMP] 4.2.4: NTLMv2 with user "User", domain "Domain", password "Password"
    @Test
    public void ntlmV2ResponsesMatchSpecification() throws Exception {
        NtlmSecurityContext context = new NtlmSecurityContext("User", "Password", "Domain", "COMPUTER");
        ProtoBuffer out = new ProtoBuffer(0);
        assertEquals(0, context.handshake(null, 0, out));
        byte[] negotiate = message(out);
        assertEquals("NTLMSSP\0", new String(negotiate, 0, 8, "ISO-8859-1"));
        assertEquals(1, ReadBuffer.getIntLE(negotiate, 8, 12));

        // challenge message of 4.2.4.3 (target "Server", av pairs NbDomainName, NbComputerName)
        byte[] serverChallenge = hex("0123456789abcdef");
        byte[] targetInfo = hex("02000c0044006f006d00610069006e00 01000c005300650072007600650072000000 0000");
        byte[] challenge = hex("4e544c4d53535000 02000000 0c000c0038000000 33828ae2 0123456789abcdef"
            + "0000000000000000 2400240044000000 060070170000000f 530065007200760065007200"
            + "02000c0044006f006d00610069006e00 01000c005300650072007600650072000000 0000");
        out = new ProtoBuffer(0);
        assertEquals(3, context.handshake(new ReadBuffer(challenge, 0, challenge.length), challenge.length, out));
        byte[] authenticate = message(out);
        assertEquals(3, ReadBuffer.getIntLE(authenticate, 8, 12));
        assertArrayEquals("Domain".getBytes("UTF-16LE"), field(authenticate, 28));
        assertArrayEquals("User".getBytes("UTF-16LE"), field(authenticate, 36));

        // NTOWFv2 of 4.2.4.1.1; the client challenge and time are random, so the proofs are checked with it
        byte[] responseKey = hex("0c868a403bfd7a93a3001ef22ef02e3f");
        byte[] nt = field(authenticate, 20);
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        assertArrayEquals(hex("01010000 00000000"), Arrays.copyOf(blob, 8));
        assertArrayEquals(targetInfo, Arrays.copyOfRange(blob, 28, 28 + targetInfo.length));
        assertArrayEquals(hmacMd5(responseKey, serverChallenge, blob), Arrays.copyOf(nt, 16));
        byte[] lm = field(authenticate, 12);
        assertArrayEquals(hmacMd5(responseKey, serverChallenge, Arrays.copyOfRange(lm, 16, 24)), Arrays.copyOf(lm, 16));
    }
}
