package app.fileio;

import java.io.IOException;
import java.io.OutputStream;

public final class ReadBuffer {
	
	public static final int getShortLE(byte abyte0[], int i, int j) {
		if (i + 2 > j) {
			throw new Error("Invalid data");
		} else {
			return abyte0[i] & 0xff | (abyte0[i + 1] & 0xff) << 8;
		}
	}
    
    public static final int getShortBE(byte abyte0[], int i, int j) {
        if (i + 2 > j) {
            throw new Error("Invalid data");
        } else {
            return (abyte0[i] & 0xff) << 8 | abyte0[i + 1] & 0xff;
        }
    }

    public static final int getIntLE(byte abyte0[], int i, int j) {
		if (i + 4 > j) {
			throw new Error("Invalid data");
		} else {
			return abyte0[i] & 0xff | (abyte0[i + 1] & 0xff) << 8 | (abyte0[i + 2] & 0xff) << 16 | (abyte0[i + 3] & 0xff) << 24;
		}
	}

    public static final int getIntBE(byte abyte0[], int i, int j) {
        if (i + 4 > j) {
            throw new Error("Invalid data");
        } else {
            return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
        }
    }

	public static final long getLongBE(final byte abyte0[], final int pos, final int epos) {
		final int i1 = getIntBE(abyte0, pos, epos);
		final int i2 = getIntBE(abyte0, pos + 4, epos);
		return (long) i1 << 32 | ((long) i2 & 0xffffffffL);
	}


	/**
	 * Decodes a big-endian varint.
	 * 
	 * Format: every byte but the last has the highest bit set, each byte
	 * contributes its lower 7 bits.
	 * 
	 * @param abyte0
	 * @param bufferPos
	 * @param epos
	 * @param pos
	 *            [0] receives the decoded value
	 * @return number of bytes read
	 */
	public static final int decodeVarint(final byte abyte0[], final int bufferPos, int epos, final int pos[]) {
		int d1 = 0;
		int d2 = bufferPos;
		while (true) {
			if (d2 < epos) {
				byte b1 = abyte0[d2++];
				if (b1 >= 0) {
					d1 = d1 << 7 | b1 & 127;
					break;
				}
				d1 = d1 << 7 | b1 & 127;
				continue;
			}
			String s = "Invalid data";
			throw new Error(s);
		}
		pos[0] = d1;
		int b2 = d2 - bufferPos;
		return b2;
	}
    
    public static final int decodeVarintLE(final byte abyte0[], final int bufferPos, int epos, final int pos[]) {
        int d1 = 0;
        int d2 = bufferPos;
        for (int shift = 0; d2 < epos; shift += 7) {
            byte b1 = abyte0[d2++];
            d1 |= (b1 & 127) << shift;
            if (b1 >= 0) {
                pos[0] = d1;
                int b2 = d2 - bufferPos;
                return b2;
            }
        }
        String s = "Invalid data";
        throw new Error(s);
    }

	public static final int decodeVarint64(final byte abyte0[], final int bufferPos, int epos, final long pos[]) {
		long d1 = 0;
		int d2 = bufferPos;
		for (int shift = 0; d2 < epos; shift += 7) {
			byte b1 = abyte0[d2++];
			d1 |= (long) (b1 & 127) << shift;
			if (b1 >= 0) {
				pos[0] = d1;
				int b2 = d2 - bufferPos;
				return b2;
			}
		}
		String s = "Invalid data";
		throw new Error(s);
	}

	public static final String decodeUtf16LE(final byte abyte0[], final int bufferPos, int position, final int maxLen) {
		StringBuffer buffer = new StringBuffer(maxLen);
		if (bufferPos + (maxLen << 1) > position) {
			String s = "Invalid data";
			throw new Error(s);
		}
		int pos = bufferPos;
		for (int i1 = maxLen; i1 > 0; i1--) {
			int i = abyte0[pos++] & 255 | (abyte0[pos++] & 255) << 8;
			buffer.append((char) i);
		}
		return buffer.toString();
	}
	
    public static final String decodeUtf16Z(final byte abyte0[], final int bufferPos, final int position, final int maxLen) {
        StringBuffer buffer = new StringBuffer(maxLen);
        if (bufferPos + (maxLen << 1) > position) {
            String s = "Invalid data";
            throw new Error(s);
        }
        int pos = bufferPos;
        for (int i1 = maxLen; --i1 >= 0; ) {
            int i = abyte0[pos++] & 255 | (abyte0[pos++] & 255) << 8;
            if (i == 0) break;
            buffer.append((char)i);
        }
        return buffer.toString();
    }

	public static final String decodeUtf16BE(final byte abyte0[], int bufferPos, final int epos, final int len) {
		final StringBuffer buffer = new StringBuffer(len);
		if (bufferPos + (len << 1) > epos) {
			final String s = "Invalid data";
			throw new Error(s);
		}
		for (int i1 = len; i1 > 0; i1--) {
			final int i = (abyte0[bufferPos++] & 255) << 8 | abyte0[bufferPos++] & 255;
			buffer.append((char) i);
		}
		return buffer.toString();
	}
	
    public static final String decodeLatin1(final byte abyte0[], int bufferPos, final int epos, final int len) {
        final StringBuffer buffer = new StringBuffer(len);
        if (len < 0 || bufferPos + len > epos) {
            final String s = "Invalid data";
            throw new Error(s);
        }
        for (int i1 = len; i1 > 0; i1--) {
            final int i = abyte0[bufferPos++] & 255;
            buffer.append((char) i);
        }
        return buffer.toString();
    }

    /**
     * Source supplying further data, or null when the buffer is a fixed slice.
     */
    public PipeEndpoint source;

    /** Byte buffer containing current data slice. */
    public byte[] data;

    /** Current read position inside buffer. */
    public int pos;

    /** Current read limit ( is endpos ) inside buffer. */
    public int limit;

    /** Buffer position ( is start ) of current buffer. */
    private int start;

    /** Buffer offset ( is baseOffset ) for absolute position of buffer. */
    private int baseOffset;

    /**
     * Constructs an input buffer from specified array slice.
     * @param abyte byte buffer or array
     * @param ipos  start offset
     * @param epos  read limit
     */
    public ReadBuffer(final byte[] abyte, final int ipos, final int epos) {
        pos = start = ipos;
        data = abyte;
        limit = epos;
    }

    /**
     * Constructs a new buffer with data from another.
     * @param buf      other byte buffer
     * @param len      buffer length
     */
    public ReadBuffer(final ReadBuffer buf, final int len) {
        if (buf.source == null) {
            // referencing only slice from another buffer

            pos = start = buf.pos;
            limit = pos + len;
            data = buf.data;
            buf.skip(len);
        } else {
            // copying the data from another buffer

            final byte[] abyte = new byte[len];
            buf.readFully(abyte, 0, len);
            data = abyte;
            pos = start = 0;
            limit = len;
        }
    }

    /**
     * Constructs a new buffer with source to read data from.
     * @param fileio     source input
     */
    public ReadBuffer(final PipeEndpoint fileio) {
        source = fileio;
    }

    /**
     * Closes the source, if any, and drops the buffer.
     */
    public final void close() {
        if (source != null) source.close();
        data = null;
    }

    /**
     * Asks the source to provide at least len more bytes.
     * Fails with "read out of bounds" when there is no source.
     * @param len  amount of data to read
     */
    public final void ensureAvailable(final int len) {
        if (source == null) throw new Error("read out of bounds");

        source.readInto(this, limit - pos, len);
    }

    /**
     * Sets new parameters for buffer slice, keeping the absolute position consistent.
     */
    final void setBuffer(final byte[] newData, final int newStart, final int newLimit) {
        baseOffset += pos - start;
        data = newData;
        pos = start = newStart;
        limit = newLimit;
    }

    /**
     * Returns the bytes left in the buffer plus those the source reports as available.
     * @return available bytes
     * @see PipeEndpoint#available
     */
    public final int remaining() {
        int len = limit - pos;
        if (source != null) len += source.available();
        return len;
    }

    /**
     * Returns current position within the whole input.
     * @return position usable as value for resetTo
     * @see #resetTo(int)
     * @see #skip(int)
     */
    public final int position() {
        return baseOffset + (pos - start);
    }

    /**
     * Checks whether more data can be read from the buffer or its source.
     * @return true if more data is available
     */
    public final boolean hasMore() {
        return pos < limit || source != null && source.hasCapacity(this);
    }

    /**
     * Skips a number of bytes. Takes data from source if required and possible,
     * otherwise works in a way of setting variable pos += len.
     * @param len number of bytes to skip
     */
    public final void skip(int len) {
        if (len <= 0) return;
        for (int i; ; ) {
            if ((i = limit - pos) != 0) {

                // some buffered data to use

                if (i < len) {

                    // data is short; have to read from source
                    // or exit on end of stream

                    pos += i;
                    len -= i;
                } else {

                    // enough buffered data

                    pos += len;
                    return;
                }
            }
            ensureAvailable(1);
        }
    }

    /**
     * Moves forward to the given absolute position.
     * @param i position
     */
    public final void setPosition(final int i) throws IllegalArgumentException {
        final int pos = position();

        final int l;
        if ((l = i - pos) < 0)
            throw new IllegalArgumentException("bad position");
        skip(l);
    }

    /**
     * Moves current buffer to position.
     * Unlike setPosition(int) it may also move backwards within the current buffer.
     * @param i position in primary data
     */
    public final void resetTo(final int i) throws IllegalArgumentException {
        if (i < baseOffset)
            throw new IllegalArgumentException("bad position");

        final int pos = i - baseOffset + start;

        final int l;
        if ((l = pos - this.pos) <= 0)
            this.pos = pos;
        else
            skip(l);
    }

    /**
     * Reads a 1-byte value.
     * @return signed byte
     * @see DataInput#readByte
     */
    public final byte readByte() {
        if (pos == limit) ensureAvailable(1);
        return data[pos++];
    }

    /**
     * Reads an UTF-16LE character.
     * @return UTF-16LE char
     * @see DataInput#readChar
     */
    public final char readCharLE() {
        int i;
        if ((i = pos) + 2 > limit) {
            ensureAvailable(2);
            i = pos;
        }

        final byte[] abyte = data;
        pos += 2;
        return (char) (abyte[i] & 0xff | (abyte[i + 1] & 0xff) << 8);
    }

    /**
     * Reads direct LE format short number.
     * @return signed 2-byte
     * @see DataInput#readShort
     */
    public final short readShort() {
        if (pos + 2 > limit) ensureAvailable(2);
        return (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
    }

    /**
     * Reads a 1-byte unsigned value.
     * @return one byte 0..255 in integer
     * @see DataInput#readUnsignedByte
     */
    public final int readUnsignedByte() {
        if (pos >= limit) ensureAvailable(1);
        return data[pos++] & 255;
    }

    /**
     * Reads an unsigned little-endian 16-bit value.
     * @return unsigned 2-byte integer
     * @see DataInput#readUnsignedShort
     */
    public final int readUShortLE() {
        int i = pos;
        if (pos + 2 > limit) {
            ensureAvailable(2);
            i = pos;
        }

        final byte[] abyte = data;
        pos += 2;
        return abyte[i] & 0xff | (abyte[i + 1] & 0xff) << 8;
    }

    /**
     * Reads an unsigned big-endian 16-bit value.
     * @return unsigned 2-byte integer
     * @see DataInput#readUnsignedShort
     */
    public final int readUShortBE() {
        int i = pos;
        if (pos + 2 > limit) {
            ensureAvailable(2);
            i = pos;
        }

        final byte[] abyte = data;
        pos += 2;
        return (abyte[i] & 0xff) << 8 | abyte[i + 1] & 0xff;
    }

    /**
     * Reads direct LE format int value.
     * 4-byte LE: < pre > byte0 + byte1 * 256 + byte2 * 256 * 256 + byte3 * 256 * 256 * 256 < / pre>
     * @return signed 4-byte integer
     * @see DataInput#readInt
     */
    public final int readIntLE() {
        int i = pos;
        if (i + 4 > limit) {
            ensureAvailable(4);
            i = pos;
        }

        final byte[] abyte = data;
        pos += 4;
        return (abyte[i] & 0xff | (abyte[i + 1] & 0xff) << 8 | (abyte[i + 2] & 0xff) << 16 | (abyte[i + 3] & 0xff) << 24);
    }

    /**
     * Reads a 64-bit long LE format value.
     * @return signed 8-byte long
     * @see DataInput#readLong
     */
    public final long readLongLE() {
        int i;
        if ((i = pos) + 8 > limit) {
            ensureAvailable(8);
            i = pos;
        }

        final byte[] abyte = data;
        pos += 8;
        return ((abyte[i] & 0xff | (abyte[i + 1] & 0xff) << 8 | (abyte[i + 2] & 0xff) << 16 | (abyte[i + 3] & 0xff) << 24) & 0xffffffffL) |
                ((abyte[i + 4] & 0xff | (abyte[i + 5] & 0xff) << 8 | (abyte[i + 6] & 0xff) << 16 | (abyte[i + 7]) << 24) & 0xffffffffL) << 32;
    }

    /**
     * Reads varint BE number.
     * 
     * Format:
     * N-1 numbers have highest bit set          1..127
     * numbers highest bit set 0
     * @return BE varint
     */
    public final int readVarint() {
        int i = 0;
        byte[] data = this.data;
        while (true) {
            if (pos >= limit) {
                ensureAvailable(1);
                // data might have changed in PipeEndpoint implementation
                data = this.data;
            }
            byte b1 = data[pos++];
            if (b1 >= 0) {
                return i << 7 | b1;
            }
            // still more follows
            i = i << 7 | b1 & 127;
        }
    }
    
    public final int readVarintOffset() {
        // the varint value minus the number of bytes the varint itself took
        int i = position();
        int len = readVarint();
        return len - (position() - i);
    }

    /**
     * Reads a length value in ASN.1 format: short form, or long form
     * with 1 to 4 length bytes.
     * @return decoded length
     */
    public final int readAsn1Length() {
        if (pos >= limit) ensureAvailable(1);

        final byte b;
        if ((b = data[pos++]) < 0) {
            final int i = b & 0x7f;
            if (pos + i > limit) ensureAvailable(i);

            int len;
            switch (i) {
                case 1:
                    len = data[pos++] & 0xFF;
                    break;
                case 2:
                    len = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                    break;
                case 3:
                    len = (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                    break;
                case 4:
                    len = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                    break;
                default:
                    throw new Error("Unsupported ASN.1 len " + i);
            }
            return len;
        } else
            return b & 0xFF;
    }

    /**
     * Reads an array of raw bytes exactly len bytes length.
     * @param abyte byte array for output
     * @param ipos  insertion position
     * @param len   data length
     * @see DataInput#readFully
     */
    public final void readFully(final byte[] abyte, int ipos, int len) {
        if (len <= 0) return;
        for (int i; ; ) {

            if ((i = limit - pos) != 0) {

                // copy at most the remaining requested length
                if (i > len) i = len;

                System.arraycopy(data, pos, abyte, ipos, i);
                pos += i;
                ipos += i;
                if ((len -= i) == 0) return;
            }
            ensureAvailable(1);
        }
    }

    /**
     * Lets frag describe the next maxLen bytes: the current buffer when enough
     * is buffered, otherwise a copy read into the spare array of frag.
     * @param frag   receives the data range
     * @param maxLen expected length
     * @return true if the data was copied and consumed, false if frag shares this buffer
     */
    public final boolean readInto(final BufferSegment frag, final int maxLen) {
        int i;
        if ((i = limit - pos) == 0) {
            ensureAvailable(1);
            i = limit - pos;
        }
        if ((maxLen < 0 || i >= maxLen) && pos >= 0) {
            frag.bytes = data;
            frag.offset = pos;
            frag.end = limit;
            return false;
        } else {
            byte[] spare;
            if ((spare = frag.spare) == null || maxLen > spare.length) {
                // spare array missing or too small

                frag.spare = spare = new byte[maxLen];
            }

            readFully(spare, 0, maxLen);
            frag.bytes = spare;
            frag.offset = 0;
            frag.end = maxLen;
            return true;
        }
    }

    /**
     * Reads a string in UTF-16LE format with fixed length.
     * @param maxLen       character count for result string
     * @return constructed string
     */
    public final String readUtf16(final int maxLen) {
        final StringBuffer buffer = new StringBuffer(maxLen);

        for (int i = maxLen; i > 0; i--)
            buffer.append(readCharLE());
        return buffer.toString();
    }

    /**
     * Reads a string in UTF-16LE format with trailing zero.
     * @param maxLen       maximum character count, including possible result 0-terminator
     * @return constructed string
     */
    public final String readUtf16Z(final int maxLen) {
        final StringBuffer buffer = new StringBuffer(maxLen);

        for (int i = maxLen; --i >= 0; ) {
            final char c = readCharLE();
            if (c == '\0') break;
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Reads a string of one byte per character with expected length.
     * @param maxLen expected len
     * @return constructed string
     */
    public final String readLatin1(final int maxLen) {
        final StringBuffer stringbuffer = new StringBuffer(maxLen);
        for (int i = maxLen; --i >= 0; ) {
            final char c = (char) readUnsignedByte();
            stringbuffer.append(c);
        }
        return stringbuffer.toString();
    }

    /**
     * Reads a string of one byte per character with trailing zero.
     * @param maxLen maximum expected length
     * @return constructed string
     */
    public final String readLatin1Z(final int maxLen) {
        final StringBuffer stringbuffer = new StringBuffer(maxLen);
        for (int i = maxLen; --i >= 0; ) {
            final char c = (char) readUnsignedByte();
            if (c == '\0') break;
            stringbuffer.append(c);
        }
        return stringbuffer.toString();
    }

    /**
     * Reads a string in UTF-8 format.
     * @param maxLen maximum number of bytes to read
     * @param stopAtNull stop at a zero byte
     * @return constructed string
     */
    public final String readUtf8(int maxLen, final boolean stopAtNull) {
        final StringBuffer stringbuffer = new StringBuffer(maxLen);
        for (; --maxLen >= 0; ) {
            byte b1 = readByte();

            if (b1 < 0) { /* highest bit set: start of a multi-byte sequence */
                char c = (char) b1;

                if (--maxLen < 0 || (b1 = readByte()) >= 0 || (b1 & 64) != 0)
                    throw new Error("error in UTF-8 input");
                if ((c & 32) == 0) {
                    c = (char) ((c & 31) << 6);
                    c = (char) (c | b1 & 63);
                    stringbuffer.append(c);
                } else {
                    c = (char) ((c & 15) << 6);
                    c = (char) (c | b1 & 63);
                    if (--maxLen < 0 || (b1 = readByte()) >= 0 || (b1 & 64) != 0)
                        throw new Error("error in UTF-8 input");
                    c = (char) (c << 6);
                    c = (char) (c | b1 & 63);
                    stringbuffer.append(c);
                }
            } else {

                if (stopAtNull && b1 == 0) break;
                stringbuffer.append((char) b1);
            }
        }
        return stringbuffer.toString();
    }

    /**
     * Reads a string in UTF-8 format with trailing zero.
     * @param maxLen maximum expected length
     * @return constructed string
     */
    public final String readUtf8Z(final int maxLen) {
        return readUtf8(maxLen, true);
    }

    /**
     * Reads a string in UTF-8 format with prefixed len.
     * @return constructed string
     */
    public final String readUtf8Prefixed() {
        final int i = readVarint();
        return readUtf8(i, false);
    }

    /**
     * Writes len bytes from the current position to specified output.
     * @param len    len to write
     * @param out    output to write
     * @throws java.io.IOException if writing fails
     */
    public final void writeTo(final int len, final OutputStream out) throws IOException {
        final BufferSegment ff = new BufferSegment();
        final int ipos = position();

        // true when readInto copied the data and consumed it from this buffer
        final boolean readed = readInto(ff, len);

        byte[] abyte = ff.getBytes();
        int i = ff.getOffset();
        int j = ff.getLength();

        out.write(abyte, i, len);

        if (readed) {
            // make the copied data the current buffer, followed by what was left unread

            int m = pos;

            int k;
            if ((k = limit - pos) > 0) {
                final byte[] buff = new byte[j + k];
                System.arraycopy(abyte, i, buff, 0, j);
                System.arraycopy(data, m, buff, j, k);
                i = 0;
                j += k;
                abyte = buff;
            }

            data = abyte;
            pos = i;
            limit = j;
            start = i;
            baseOffset = ipos;
        }
    }
}
