package app.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtoBufferTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] content(ProtoBuffer pb) {
        byte[] b = new byte[pb.length()];
        System.arraycopy(pb.buf, pb.start, b, 0, b.length);
        return b;
    }

    @Test
    public void littleEndianWritesAtPositions() {
        byte[] b = new byte[8];
        ProtoBuffer.writeShortLE(b, 1, 0x4472);
        ProtoBuffer.writeIntLE(b, 3, 0x11223344);
        assertArrayEquals(bytes(0, 0x72, 0x44, 0x44, 0x33, 0x22, 0x11, 0), b);

        // a packet body behind a 38 byte header room, as the channel code builds it
        ProtoBuffer pb = new ProtoBuffer(46);
        pb.setStart(38);
        pb.writeShortLEAt(17522);
        pb.writeShortLE(0x0102);
        pb.writeIntLE(-2);
        pb.markLimit();
        assertEquals(38, pb.start);
        assertArrayEquals(bytes(0x72, 0x44, 0x02, 0x01, 0xFE, 0xFF, 0xFF, 0xFF), content(pb));
    }

    @Test
    public void prependWritesBackwardAndLengthCoversIt() {
        // payload first, then the device I/O header in front of it
        ProtoBuffer pb = new ProtoBuffer(12);
        pb.wrap(pb.buf, 8, 12);
        pb.writeIntLEAt(0x0A0B0C0D);
        pb.pos = pb.start;
        pb.prependIntLE(0xC0000001);
        pb.prependShortLE(18755);
        pb.prependShortLE(17522);
        pb.markStart();
        assertEquals(0, pb.start);
        assertEquals(12, pb.length());
        assertArrayEquals(bytes(0x72, 0x44, 0x43, 0x49, 0x01, 0x00, 0x00, 0xC0, 0x0D, 0x0C, 0x0B, 0x0A),
                content(pb));
    }

    @Test
    public void prependedAsn1HeadersUseShortestLengthForm() {
        ProtoBuffer pb = new ProtoBuffer(300);
        pb.setLimit(300);
        pb.prependBytes(new byte[200]);
        pb.prependTaggedInt(200);
        pb.prependByte((byte) 0x04);
        int end = pb.pos;
        pb.prependTypedInt(2);
        pb.prependTaggedInt(end - pb.pos);
        pb.prependByteValue(0xA0);
        pb.markStart();
        assertEquals(300 - pb.start, pb.length());
        byte[] head = new byte[8];
        System.arraycopy(pb.buf, pb.start, head, 0, 8);
        assertArrayEquals(bytes(0xA0, 3, 0x02, 0x01, 0x02, 0x04, 0x81, 200), head);
    }

    @Test
    public void varintSizesMatchWrittenBytes() {
        int[] values = {0, 127, 128, 16383, 16384, 0x1FFFFF, 0x200000, 0x0FFFFFFF, 0x10000000, -1};
        int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int i = 0; i < values.length; i++) {
            byte[] fwd = new byte[5];
            byte[] bwd = new byte[5];
            assertEquals(sizes[i], ProtoBuffer.varint32Size(values[i]));
            assertEquals(sizes[i], ProtoBuffer.writeVarint32Forward(fwd, 0, values[i]));
            assertEquals(sizes[i], ProtoBuffer.writeVarint32Backward(bwd, sizes[i], values[i]));
            assertArrayEquals(fwd, bwd);
        }
        byte[] b = new byte[5];
        assertEquals(2, ProtoBuffer.writeVarint32Forward(b, 0, 300));
        assertArrayEquals(bytes(0x82, 0x2C, 0, 0, 0), b);
        assertEquals(2, ProtoBuffer.writeRawVarint32(b, 0, 300));
        assertArrayEquals(bytes(0xAC, 0x02, 0, 0, 0), b);
        assertEquals(1, ProtoBuffer.writeZigZagVarint64(b, 0, -1L));
        assertEquals(0x01, b[0]);
        assertEquals(ProtoBuffer.varint64Size(-70000L), ProtoBuffer.writeZigZagVarint64(new byte[10], 0, -70000L));

        // trace records announce the char bytes with encodedSizeRange before writing them
        String s = "a\u00e9\u0800\u3fff\u4000\uffff";
        byte[] out = new byte[3 * s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += ProtoBuffer.writeCharUtf8(out, n, s.charAt(i));
        }
        assertEquals(ProtoBuffer.encodedSizeRange(s, 0, s.length()), n);
    }

    @Test
    public void utf16StringsAreLittleEndianAndTerminated() {
        byte[] b = new byte[8];
        assertEquals(6, ProtoBuffer.writeUtf16Terminated(b, 1, "A\u20ac"));
        assertArrayEquals(bytes(0, 0x41, 0, 0xAC, 0x20, 0, 0, 0), b);

        ProtoBuffer pb = new ProtoBuffer(10);
        pb.setStart(0);
        pb.writeUtf16("PC");
        pb.writeChars("x");
        pb.markLimit();
        assertArrayEquals(bytes(0x50, 0, 0x43, 0, 0, 0, 0x78, 0), content(pb));
    }
}
