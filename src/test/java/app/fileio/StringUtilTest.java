package app.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitKeepsEmptyPartsAndJoinRestoresThem() {
        assertArrayEquals(new String[] { "", "a", "", "b" }, StringUtil.split("/a//b", '/'));
        assertArrayEquals(new String[] { "a", "" }, StringUtil.split("a,", ','));
        assertArrayEquals(new String[] { "" }, StringUtil.split("", ','));
        assertEquals("x,,y,", StringUtil.joinStrings(StringUtil.split("x,,y,", ',')));
        assertEquals("a,b", StringUtil.joinStrings(new String[] { "a", "b", "c" }, 2));
        assertEquals("host:3389", StringUtil.join(new String[] { "host", "3389" }));
        assertArrayEquals(new String[] { "1,2", "3,4" }, StringUtil.splitGroups("(1,2), (3,4)", ','));
    }

    @Test
    public void hexParsesOddLengthAndRejectsBadDigits() {
        assertArrayEquals(new byte[] { 1, 0, 1 }, StringUtil.fromHex("10001"));
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, StringUtil.fromHex("0aFF"));
        try {
            StringUtil.fromHex("12g4");
            fail("bad digit accepted");
        } catch (IllegalArgumentException expected) {
        }
        byte[] data = { 0, 0x7f, (byte) 0x80, (byte) 0xff };
        assertEquals("7f80", StringUtil.toHex(data, 1, 2));
        assertArrayEquals(data, StringUtil.fromHex(StringUtil.toHex(data, 0, data.length)));
        assertEquals("00ab", StringUtil.toHex(0xab, 4));
        assertEquals("ffffffff", StringUtil.toHex(-1, 4));
        assertEquals("0000c0ffee00", StringUtil.toHexLong(0xc0ffee00L, 12));
    }

    @Test
    public void parseIntFallsBackToDefaultOnBadInput() {
        assertEquals(42, StringUtil.parseInt(" 42 ", 10, -1));
        assertEquals(-1, StringUtil.parseInt("4x2", 10, -1));
        assertEquals(150, StringUtil.parseInt(null, 10, 150));
        assertEquals(7, StringUtil.parseInt("", 7));
        assertEquals(255, StringUtil.parseInt("255", 0));
        try {
            StringUtil.parseInt("12a");
            fail("bad number accepted");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void mismatchGivesFirstDifferenceOrMinusOne() {
        byte[] a = { 1, 2, 3, 4 };
        byte[] b = { 9, 1, 2, 7, 4 };
        assertEquals(-1, StringUtil.mismatch(a, 0, b, 1, 2));
        assertEquals(2, StringUtil.mismatch(a, 0, b, 1, 4));
        assertEquals(2, StringUtil.mismatch(a, 0, 2, b, 1, 3));
        assertEquals(-1, StringUtil.mismatch(a, 1, 2, new byte[] { 2, 3 }, 0, 2));
    }

    @Test
    public void xorIntoWorksInPlaceAndCounterCarries() {
        byte[] out = { 0x0f, 0x00, (byte) 0xf0 };
        StringUtil.xorInto(out, 1, new byte[] { 0x55, 0x33 }, 0, 2, out, 1);
        assertArrayEquals(new byte[] { 0x0f, 0x55, (byte) 0xc3 }, out);

        byte[] counter = { 0, (byte) 0xff, (byte) 0xff, 9 };
        StringUtil.incrementCounter(counter, 3);
        assertArrayEquals(new byte[] { 1, 0, 0, 9 }, counter);
    }

    @Test
    public void formatReplacesNumberedPlaceholders() {
        assertEquals("From a to b", StringUtil.format("From %1; to %2;", "a", "b"));
        assertEquals("x %2; %1", StringUtil.format("%1; %2; %1", "x"));
        assertEquals("Press 'D' or 'W' for 10 s",
            StringUtil.format("Press '%1;' or '%2;' for %3; s", new String[] { "D", "W", "10" }));
    }

    @Test
    public void parseAddressReadsIpv4AndIpv6Literals() throws Exception {
        assertArrayEquals(new byte[] { 10, 0, 0, (byte) 255 }, StringUtil.parseAddress("10.0.0.255"));
        assertNull(StringUtil.parseAddress("10.0.0.256"));
        assertNull(StringUtil.parseAddress("host.example"));
        byte[] loopback = new byte[16];
        loopback[15] = 1;
        assertArrayEquals(loopback, StringUtil.parseAddress("::1"));
        assertArrayEquals(new byte[] { (byte) 0xfe, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34 },
            StringUtil.parseAddress("fe80::1234"));
        byte[] mapped = StringUtil.parseAddress("::ffff:1.2.3.4");
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xff, 1, 2, 3, 4 }, java.util.Arrays.copyOfRange(mapped, 10, 16));
        assertNull(StringUtil.parseAddress("1::2::3"));
        assertNull(StringUtil.parseAddress("1:2:3:4:5:6:7"));
        assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }, StringUtil.parseMac("00-11-22-33-44-55"));
    }

    @Test
    public void expandCharsUnpacksAllOpcodes() {
        // 0x7003 'A': run A B C; 0x5002: two literals; 0x3002: identity at 5 and 6; 0x8002 0: copy of 0 and 1
        char[] map = StringUtil.expandChars("\u7003A\u5002\u2500\u2501\u3002\u8002\0x");
        assertEquals("ABC\u2500\u2501\u0005\u0006ABx", new String(map, 0, 10));
        assertEquals(256, map.length);
    }
}
