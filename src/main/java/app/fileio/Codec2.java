/*
 * Encodes numbers and strings into byte arrays. The static methods write into an array the caller
 * passes at an explicit position, and most of them return how many bytes they wrote. The instance
 * methods keep a cursor into buf, call those same encoders, and move pos past what they wrote.
 * Forward writes move pos up, and prepend writes move it down, so a message can be built from its
 * end toward its start. writeTo then sends buf from start to limit, which the caller must first
 * set with wrap, setStart/setLimit or markStart/markLimit. No method checks bounds, so an overrun
 * throws ArrayIndexOutOfBoundsException.
 */
package app.fileio;

import java.io.IOException;
import java.io.OutputStream;

public class Codec2 {

    /**
     * buf is the backing array. start and limit bound the region that length() and writeTo use.
     * pos is the cursor that every instance write moves.
     */
    public byte[] buf;
    public int start;
    public int limit;
    public int pos;

    /**
     * pos is a local copy in each static writer, so the caller's own position variable is left
     * unchanged. The low byte is written first.
     */
    public static void writeShortLE(byte[] target, int pos, int value) {
        target[pos++] = (byte)value;
        target[pos] = (byte)(value >> 8);
    }

    public static void writeIntLE(byte[] target, int pos, int value) {
        target[pos++] = (byte)value;
        target[pos++] = (byte)(value >> 8);
        target[pos++] = (byte)(value >> 16);
        target[pos] = (byte)(value >> 24);
    }

    public static void writeLongLE(byte[] target, int pos, long value) {
        target[pos++] = (byte)value;
        target[pos++] = (byte)(value >> 8);
        target[pos++] = (byte)(value >> 16);
        target[pos++] = (byte)(value >> 24);
        target[pos++] = (byte)(value >> 32);
        target[pos++] = (byte)(value >> 40);
        target[pos++] = (byte)(value >> 48);
        target[pos] = (byte)(value >> 56);
    }

    /**
     * Writes the high byte first, so 0x01020304 becomes 01 02 03 04.
     */
    public static void writeIntBE(byte[] target, int pos, int value) {
        target[pos++] = (byte)(value >> 24);
        target[pos++] = (byte)(value >> 16);
        target[pos++] = (byte)(value >> 8);
        target[pos] = (byte)value;
    }

    /**
     * A length of zero or less writes nothing.
     */
    public static void writeZeros(byte[] target, int pos, int length) {
        while (length-- > 0 ) {
            target[pos++] = (byte)0;
        }
    }

    public static void fillBytes(byte[] target, int pos, int length, byte val) {
        while (length-- > 0 ) {
            target[pos++] = val;
        }
    }

    /**
     * Counts the 7-bit groups the value needs. A negative int has its top bit set, so it takes 5.
     * For example, 300 needs 2 groups.
     */
    public static int varint32Size(int value) {
        if ((value & (~0 << 7)) == 0) {
            return 1;
        }
        if ((value & (~0 << 14)) == 0) {
            return 2;
        }
        if ((value & (~0 << 21)) == 0) {
            return 3;
        }
        if ((value & (~0 << 28)) == 0) {
            return 4;
        }
        return 5;
    }

    /**
     * Sizes the zigzag form, so it matches writeZigZagVarint64. For example, -1 maps to 1 and
     * takes 1 byte, while 64 maps to 128 and takes 2 bytes.
     */
    public static int varint64Size(long value) {
        int bytes = 1;
        long fullness = zigZagEncode64(value) >>> 7;
        while (fullness != 0) {
            bytes ++;
            fullness >>>= 7;
        }
        return bytes;
    }

    // Most significant group first; continuation bit set on all but the last byte.
    public static int writeVarint32Forward(byte[] target, int pos, int value) {
        // For example, 300 fails the 1-byte test and becomes (300>>7)|0x80 = 0x82 followed by
        // 300&0x7F = 0x2C.
        if ((value & (~0 << 7)) == 0) {
            target[pos] = (byte)value;
            return 1;
        }
        if ((value & (~0 << 14)) == 0) {
            target[pos++] = (byte)((value >> 7) | 0x80);
            target[pos] = (byte)((value & 0x7F));
            return 2;
        }
        if ((value & (~0 << 21)) == 0) {
            target[pos++] = (byte)((value >> 14) | 0x80);
            target[pos++] = (byte)((value >> 7) | 0x80);
            target[pos] = (byte)(value & 0x7F);
            return 3;
        }
        if ((value & (~0 << 28)) == 0) {
            target[pos++] = (byte)((value >> 21) | 0x80);
            target[pos++] = (byte)((value >> 14) | 0x80);
            target[pos++] = (byte)((value >> 7) | 0x80);
            target[pos] = (byte)(value & 0x7F);
            return 4;
        }
        // The unsigned shift keeps a negative value's top group to 4 bits instead of
        // sign-extending it.
        target[pos++] = (byte)((value >>> 28) | 0x80);
        target[pos++] = (byte)((value >> 21) | 0x80);
        target[pos++] = (byte)((value >> 14) | 0x80);
        target[pos++] = (byte)((value >> 7) | 0x80);
        target[pos] = (byte)(value & 0x7F);
        return 5;
    }

    // Same encoding as writeVarint32Forward, but the bytes end just before pos.
    public static int writeVarint32Backward(byte[] target, int pos, int value) {
        // Returns the byte count so that prependVarint32 can lower pos by it. The last group is
        // written first because the bytes fill downward.
        if ((value & (~0 << 7)) == 0) {
            target[--pos] = (byte)value;
            return 1;
        }
        if ((value & (~0 << 14)) == 0) {
            target[--pos] = (byte)(value & 0x7F);
            target[--pos] = (byte)((value >> 7) | 0x80);
            return 2;
        }
        if ((value & (~0 << 21)) == 0) {
            target[--pos] = (byte)(value & 0x7F);
            target[--pos] = (byte)((value >> 7) | 0x80);
            target[--pos] = (byte)((value >> 14) | 0x80);
            return 3;
        }
        if ((value & (~0 << 28)) == 0) {
            target[--pos] = (byte)(value & 0x7F);
            target[--pos] = (byte)((value >> 7) | 0x80);
            target[--pos] = (byte)((value >> 14) | 0x80);
            target[--pos] = (byte)((value >> 21) | 0x80);
            return 4;
        }
        target[--pos] = (byte)(value & 0x7F);
        target[--pos] = (byte)((value >> 7) | 0x80);
        target[--pos] = (byte)((value >> 14) | 0x80);
        target[--pos] = (byte)((value >> 21) | 0x80);
        target[--pos] = (byte)((value >>> 28) | 0x80);
        return 5;
    }

    // Least significant group first.
    public static int writeRawVarint32(byte[] target, int pos, int value) {
        // The unsigned shift lets a negative value run out after 5 bytes. For example, 300 becomes
        // 0xAC 0x02. The method returns the number of bytes written.
        int origPos = pos;
        while (true) {
            int b = value & 0x7F;
            value >>>= 7;
            if (value == 0) {
                target[pos++] = (byte)b;
                return pos - origPos;
            }
            target[pos++] = (byte)(b | 0x80);
        }
    }

    private static long zigZagEncode64(long i) {
        // Maps -1 to 1, -2 to 3 and 2 to 4, so small magnitudes of either sign stay short as
        // varints.
        return (i < 0) ? (~i << 1) | 1 : (i << 1);
    }

    public static int writeZigZagVarint64(byte[] target, int pos, long value) {
        value = zigZagEncode64(value);
        // When the encoded value fits in 32 unsigned bits, the 32-bit loop is reused. A cast that
        // turns out negative is still handled, because that loop shifts unsigned.
        if ((value >>> 32) == 0) {
            return writeRawVarint32(target, pos, (int)value);
        }
        int origPos = pos;
        // This loop writes up to 10 bytes for the widest encoded values.
        while (true) {
            int b = ((int)value) & 0x7F;
            value >>>= 7;
            if (value == 0L) {
                target[pos++] = (byte)b;
                return pos - origPos;
            }
            target[pos++] = (byte)(b | 0x80);
        }
    }

    // Total size of a payload plus the varint holding that total.
    private static int lengthPrefixSize(int payloadLength) {
        if (payloadLength >= 0) {
            // Each bound is one below the largest total that still fits. A payload of 126 gives
            // 127, which is one byte. A payload of 127 would total 128, which needs two bytes, so
            // it gets 129.
            if (payloadLength < 0x7F) {
                return payloadLength + 1;
            }
            if (payloadLength < 0x3FFE) {
                return payloadLength + 2;
            }
            if (payloadLength < 0x1FFFFd) {
                return payloadLength + 3;
            }
            if (payloadLength < 0xFFFFFFc) {
                return payloadLength + 4;
            }
        }
        // Negative lengths, and lengths from 0xFFFFFFc up, get a 5-byte prefix.
        return payloadLength + 5;
    }

    public static void writeAsciiRange(byte[] target, int pos, String text, int idx, int length) {
        // length is an exclusive end index, not a count. Each char becomes one byte, and any char
        // from 0x80 up is written as '?'.
        while (idx < length) {
            char ch = text.charAt(idx++);
            target[pos++] = (ch < 0x80) ? (byte)ch : (byte)'?';
        }
    }

    public static void writeAscii(byte[] target, int pos, String text) {
        writeAsciiRange(target, pos, text, 0, text.length());
    }

    /**
     * Writes 2 bytes per char with the low byte first. No byte-order mark is written, and the
     * cursor is not returned.
     */
    public static void writeUtf16LE(byte[] target, int pos, String text) {
        int length = text.length();
        int idx = 0;
        while (idx < length) {
            char ch = text.charAt(idx++);
            target[pos++] = (byte)ch;
            target[pos++] = (byte)(ch >> 8);
        }
    }

    public static int writeUtf16Terminated(byte[] target, int pos, String text) {
        int startPos = pos;
        writeUtf16LE(target, pos, text);
        pos += (text.length() << 1);
        writeShortLE(target, pos, 0);
        // Returns twice the char count plus the 2-byte zero terminator, so "ab" gives 6.
        return (pos + 2) - startPos;
    }

    public static int utf8Length(String text) {
        // Counts every char on its own, so each half of a surrogate pair counts 3 bytes. This
        // matches writeUtf8 byte for byte, which writeUtf8Backward and writeLengthPrefixedUtf8
        // depend on.
        int length = text.length();
        int bytes = 0;
        int idx = 0;
        while (idx < length) {
            char ch = text.charAt(idx++);
            if (ch < 0x80) {
                bytes += 1;
            } else if (ch < 0x800) {
                bytes += 2;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

    /**
     * Writes 1 to 3 bytes per char. For example, 'é' (0xE9) becomes 0xC3 0xA9.
     */
    public static int writeUtf8(byte[] target, int pos, String text) {
        int startPos = pos;
        int idx = 0;
        int length = text.length();
        while (idx < length) {
            char ch = text.charAt(idx++);
            if (ch < 0x80) {
                target[pos++] = (byte)ch;
            } else if (ch < 0x800) {
                target[pos++] = (byte)((ch >> 6) | 0xC0);
                target[pos++] = (byte)((ch & 0x3F) | 0x80);
            } else {
                target[pos++] = (byte)((ch >> 12) | 0xE0);
                target[pos++] = (byte)(((ch >> 6) & 0x3F) | 0x80);
                target[pos++] = (byte)((ch & 0x3F) | 0x80);
            }
        }
        return pos - startPos;
    }

    // Size when each char is encoded in 7-bit groups (1 to 3 bytes).
    public static int encodedSizeRange(String text, int idx, int length) {
        // idx is the first index and length is an exclusive end. The 0x80 and 0x4000 bounds match
        // the 1- and 2-byte cases of writeVarint32Forward, so a char 0x4000 counts 3.
        int bytes = 0;
        while (idx < length) {
            char ch = text.charAt(idx);
            if (ch < 0x80) {
                bytes++;
            } else if (ch < 0x4000) {
                bytes += 2;
            } else {
                bytes += 3;
            }
            idx++;
        }
        return bytes;
    }


    /**
     * Leaves buf null. Call ensureCapacity or wrap before writing.
     */
    public Codec2() {
    }

    public Codec2(int capacity) {
        this.buf = new byte[capacity];
    }

    /**
     * The argument is not used, and buf stays null.
     */
    public Codec2(byte ignored) {
        this.buf = null;
    }

    /**
     * Replaces buf with a fresh zeroed array and copies nothing over. start, limit and pos keep
     * their values.
     */
    public final void ensureCapacity(int size) {
        if (buf == null || buf.length < size) {
            this.buf = new byte[size];
        }
    }

    public final int capacity() {
        return (buf != null) ? buf.length : 0;
    }

    /**
     * Also moves pos, so writing restarts at the new start.
     */
    public final void setStart(int i) {
        start = i;
        pos = i;
    }

    /**
     * Also moves pos, so the next prepend lands just below the limit.
     */
    public final void setLimit(int i) {
        limit = i;
        pos = i;
    }

    public final void wrap(byte[] data, int p, int lim) {
        this.buf = data;
        this.start = p;
        this.pos = p;
        this.limit = lim;
    }

    /**
     * markStart and markLimit record the current cursor as the region's bounds, for example after
     * a message has been prepended down to pos.
     */
    public final void markStart() {
        start = pos;
    }

    public final void markLimit() {
        limit = pos;
    }

    public final void skip(int n) {
        // n is added as given, so a negative n moves the cursor back.
        pos += n;
    }

    public final int length() {
        return limit - start;
    }

    /**
     * Only the low 8 bits of v are kept.
     */
    public final void writeByte(int v) {
        buf[pos++] = (byte)v;
    }

    public final void writeByte(byte v) {
        buf[pos++] = v;
    }

    public final void writeShortBE(int v) {
        buf[pos++] = (byte)(v >> 8);
        buf[pos++] = (byte)v;
    }

    public final void writeShortLEAt(int v) {
        buf[pos++] = (byte)v;
        buf[pos++] = (byte)(v >> 8);
    }

    public final void writeIntLEAt(int v) {
        buf[pos++] = (byte)v;
        buf[pos++] = (byte)(v >> 8);
        buf[pos++] = (byte)(v >> 16);
        buf[pos++] = (byte)(v >> 24);
    }

    /**
     * Writes exactly 8 zero bytes and moves pos by 8.
     */
    public final void writeZeros8() {
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
        buf[pos++] = 0;
    }

    public final void writeZeroBytes(int n) {
        while (n-- > 0) {
            buf[pos++] = 0;
        }
    }

    public final void writeCharRange(String s, int off, int len) {
        // len is an end index, not a count. Each char is written as 2 bytes with the low byte
        // first.
        while (off < len) {
            writeShortLEAt(s.charAt(off++));
        }
    }

    public final void writeChars(String s) {
        writeCharRange(s, 0, s.length());
    }

    public final void writeCharsTerminated(String s) {
        writeCharRange(s, 0, s.length());
        // Adds a 2-byte zero terminator after the chars.
        writeShortLEAt(0);
    }

    public final void writePaddedChars(String s, int fieldLen) {
        // Always writes fieldLen*2+2 bytes. Longer text is cut to fieldLen chars. For example,
        // "ab" with fieldLen 4 writes 4 bytes of chars and 6 zero bytes.
        int len = s.length();
        if (len > fieldLen) {
            len = fieldLen;
        }
        writeCharRange(s, 0, len);
        writeZeroBytes(((fieldLen - len) << 1) + 2);
    }

    private void writeAsciiChars(String s, int off, int len) {
        while (off < len) {
            char c = s.charAt(off++);
            buf[pos++] = (c < 0x80) ? (byte)c : (byte)'?';
        }
    }

    public final void writeAsciiString(String s) {
        writeAsciiChars(s, 0, s.length());
    }

    public final void writeAsciiTerminated(String s) {
        writeAsciiString(s);
        writeByte((byte)0);
    }

    public final void writeFixedAscii(String s, int fieldLen) {
        // Always writes fieldLen+1 bytes. For example, "abc" with fieldLen 5 writes 3 chars and 3
        // zero bytes.
        int n = s.length();
        if (n > fieldLen) {
            n = fieldLen;
        }
        writeAsciiChars(s, 0, n);
        writeZeroBytes((fieldLen - n) + 1);
    }

    public final int writeUtf8Counted(String s) {
        // Returns the bytes written, which is the same count that utf8Length gives.
        int n = writeUtf8(buf, pos, s);
        pos += n;
        return n;
    }

    public final void writeLengthPrefixedUtf8(String s) {
        // The prefix uses the most-significant-first varint of writeVarint32Forward, not the
        // layout of writeRawVarint32.
        appendVarint32(utf8Length(s));
        writeUtf8Counted(s);
    }

    public final int writeUtf8Backward(String s) {
        // The cursor drops by the encoded size before the forward encode. The text then ends where
        // pos was, and pos is left on its first byte.
        pos -= utf8Length(s);
        return writeUtf8(buf, pos, s);
    }

    public final void prependVarint32(int v) {
        pos -= writeVarint32Backward(buf, pos, v);
    }

    public final void appendVarint32(int v) {
        pos += writeVarint32Forward(buf, pos, v);
    }

    public final void writeLength(int payloadLength) {
        // Writes a varint holding the payload size plus the prefix's own size. For example, a
        // payload of 126 writes the single byte 0x7F.
        appendVarint32(lengthPrefixSize(payloadLength));
    }

    public final void prependLength(int payloadLength) {
        prependVarint32(lengthPrefixSize(payloadLength));
    }

    public final void writeBytes(byte[] src) {
        // The cursor advances by the whole array length.
        System.arraycopy(src, 0, buf, pos, src.length);
        pos += src.length;
    }

    public final void writeBytesRange(byte[] src, int off, int len) {
        System.arraycopy(src, off, buf, pos, len);
        pos += len;
    }

    // The prepend methods write backwards, moving pos down.
    public final void prependShortBE(int v) {
        // The low byte goes in first at the higher address, so memory reads high byte then low
        // byte.
        buf[--pos] = (byte)v;
        buf[--pos] = (byte)(v >> 8);
    }

    public final void prependShortLE(int v) {
        // This is the reverse of prependShortBE: memory ends up reading low byte then high byte.
        buf[--pos] = (byte)(v >> 8);
        buf[--pos] = (byte)v;
    }

    public final void prependIntLE(int v) {
        // Memory ends up reading low byte first, the same layout that writeIntLEAt produces.
        buf[--pos] = (byte)(v >> 24);
        buf[--pos] = (byte)(v >> 16);
        buf[--pos] = (byte)(v >> 8);
        buf[--pos] = (byte)v;
    }

    public final void prependTaggedInt(int v) {
        // A value up to 0x7F, or any negative value, takes a single byte. Larger values get a lead
        // byte 0x80 plus a count, followed by that many big-endian bytes. For example, 0x1234
        // reads 0x82 0x12 0x34.
        if (v <= 0x7F) {
            buf[--pos] = (byte)v;
        } else if (v <= 0xFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)0x81;
        } else if (v <= 0xFFFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = (byte)0x82;
        } else if (v <= 0xFFFFFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = (byte)(v >> 16);
            buf[--pos] = (byte)0x83;
        } else {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = (byte)(v >> 16);
            buf[--pos] = (byte)(v >> 24);
            buf[--pos] = (byte)0x84;
        }
    }

    public final void prependTypedInt(int v) {
        // Produces 0x02, then a byte count from 1 to 4, then the value big-endian. For example,
        // 0x1234 reads 02 02 12 34. Negative values take the one-byte branch.
        if (v <= 0xFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = 0x01;
        } else if (v <= 0xFFFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = 0x02;
        } else if (v <= 0xFFFFFF) {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = (byte)(v >> 16);
            buf[--pos] = 0x03;
        } else {
            buf[--pos] = (byte)v;
            buf[--pos] = (byte)(v >> 8);
            buf[--pos] = (byte)(v >> 16);
            buf[--pos] = (byte)(v >> 24);
            buf[--pos] = 0x04;
        }
        buf[--pos] = 0x02;
    }

    public final void prependByte(byte v) {
        buf[--pos] = v;
    }

    public final void prependByteValue(int v) {
        buf[--pos] = (byte)v;
    }

    public final void prependBytes(byte[] src) {
        prependBytesRange(src, 0, src.length);
    }

    public final void prependBytesRange(byte[] src, int off, int len) {
        // The cursor moves down before the copy, so the bytes fill the range from the new pos up
        // to the old one.
        pos -= len;
        System.arraycopy(src, off, buf, pos, len);
    }

    public final void writeTo(OutputStream out) throws IOException {
        // Uses start and limit, not pos, so those bounds must be set before this call.
        out.write(buf, start, length());
    }

}
