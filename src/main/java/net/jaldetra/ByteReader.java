package net.jaldetra;

import app.fileio.StringUtil;

public final class ByteReader {
    public byte[] buffer;
    public int start;
    public int position;
    public int limit;
    int end;

    public ByteReader(byte[] buffer, int limit) {
        reset(buffer, 0, limit);
    }

    public ByteReader(int size) {
        buffer = new byte[size];
    }

    public final void reset(byte[] buffer, int start, int limit) {
        this.buffer = buffer;
        this.position = this.start = start;
        end = this.limit = limit;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getPosition() {
        return position;
    }

    public final int remaining() {
        return limit - start;
    }

    public final int available() {
        return end - position;
    }

    public final int setEnd(int end) {
        if (end >= start && end <= limit) {
            int old = this.end;
            this.end = end;
            return old;
        }
        throw new Error("read out of bounds");
    }

    public final void setPosition(int position) {
        if (position >= start && position <= limit) {
            this.position = position;
        } else {
            throw new Error("read out of bounds");
        }
    }

    public final void skipBytes(int count) {
        if (position + count > end)
            throw new Error("read out of bounds");
        position += count;
    }

    public final void skipByte() {
        if (position + 1 > end)
            throw new Error("read out of bounds");
        position++;
    }

    public final void skipShort() {
        if (position + 2 > end)
            throw new Error("read out of bounds");
        position += 2;
    }

    public final void readBytes(byte[] dest, int offset, int count) {
        if (position + count > end)
            throw new Error("read out of bounds");
        System.arraycopy(buffer, position, dest, offset, count);
        position += count;
    }

    public final byte readSignedByte() {
        if (position >= end)
            throw new Error("read out of bounds");
        return buffer[position++];
    }

    public final int readUnsignedByte() {
        if (position >= end)
            throw new Error("read out of bounds");
        return buffer[position++] & 255;
    }

    public final void expectByte(byte value) throws ParseException2 {
        if (readSignedByte() != value)
            throw new ParseException2("Unexpected byte", this);
    }

    public final void expectBytes(byte[] values) throws ParseException2 {
        if (position + values.length > end)
            throw new Error("read out of bounds");

        for (int i = 0; i < values.length; i++) {
            if (buffer[position++] != values[i])
                throw new ParseException2("Unexpected bytes", this);
        }
    }

    public final int readBigEndianShort() {
        if (position + 2 > end)
            throw new Error("read out of bounds");
        return ((buffer[position++] & 255) << 8 | buffer[position++] & 255);
    }

    public final int readLittleEndianShort() {
        if (position + 2 > end)
            throw new Error("read out of bounds");
        return (buffer[position++] & 255 | (buffer[position++] & 255) << 8);
    }

    public final int readSignedLittleEndianShort() {
        if (position + 2 > end)
            throw new Error("read out of bounds");
        return (buffer[position++] & 255 | buffer[position++] << 8);
    }

    public final void expectShort(int value) throws ParseException2 {
        if (readLittleEndianShort() != value)
            throw new ParseException2("Unexpected", this);
    }

    public final int readInt() {
        if (position + 4 > end)
            throw new Error("read out of bounds");
        return (buffer[position++] & 255 | (buffer[position++] & 255) << 8 | (buffer[position++] & 255) << 16
                | (buffer[position++] & 255) << 24);
    }

    public final int readBerLength() throws ParseException2 {
        byte b;
        if (position >= end)
            throw new Error("read out of bounds");
        if ((b = buffer[position++]) < 0) {
            if (position + (b & 127) > end) {
                throw new Error("read out of bounds");
            }
            switch (b & 127) {
                case 2:
                    return ((buffer[position++] & 255) << 8 | buffer[position++] & 255);
                case 3:
                    return ((buffer[position++] & 255) << 16 | (buffer[position++] & 255) << 8
                            | buffer[position++] & 255);
                case 4:
                    return ((buffer[position++] & 255) << 24 | (buffer[position++] & 255) << 16
                            | (buffer[position++] & 255) << 8 | buffer[position++] & 255);
                case 1:
                    return (buffer[position++] & 255);
            }
            throw new ParseException2("Unsupported ASN.1 len");
        }

        return (b & 0xFF);
    }

    public final int readMcsLength() {
        if (position >= end)
            throw new Error("read out of bounds");
        byte b;
        if ((b = buffer[position++]) >= 0)
            return b;
        if ((b & 64) == 0) {
            if (position >= end)
                throw new Error("read out of bounds");
            return ((b & 63) << 8 | buffer[position++] & 255);
        }

        throw new Error("unsupported MCS user data length encoding");
    }

    public final String readUtf16Chars(int length) {
        StringBuffer buffer = new StringBuffer(length);
        while (length > 0) {
            buffer.append((char) readLittleEndianShort());
            length--;
        }
        return buffer.toString();
    }

    public final String readUtf16Terminated(int length) {
        if (length <= 0)
            return "";
        String str = readUtf16Chars(length - 1);
        skipShort();
        return str;
    }

    public final String readString(int length) {
        if (position + length > end)
            throw new Error("read out of bounds");
        String str = new String(buffer, position, length);
        position += length;
        return str;
    }

    public final String readStringTerminated(int length) {
        if (length <= 0)
            return "";
        String str = readString(length - 1);
        skipByte();
        return str;
    }

    public final String readUtf8(int length) {
        StringBuffer buffer = new StringBuffer(length);
        while (--length >= 0) {
            byte byte1;
            if ((byte1 = readSignedByte()) >= 0) {
                buffer.append((char) byte1);
                continue;
            }

            char ch = (char) byte1;
            byte byte2;
            if (--length < 0 || (byte2 = readSignedByte()) >= 0 || (byte2 & 64) != 0) {
                throw new Error("error in UTF-8 input");
            }

            if ((ch & 32) == 0) {
                buffer.append((char) ((char) (ch & 31) << 6 | byte2 & 63));
                continue;
            }

            ch = (char) ((char) (ch & 15) << 6 | byte2 & 63);
            byte byte3;
            if (--length < 0 || (byte3 = readSignedByte()) >= 0 || (byte3 & 64) != 0) {
                throw new Error("error in UTF-8 input");
            }

            buffer.append((char) (ch << 6 | byte3 & 63));
        }
        return buffer.toString();
    }

    public final int readPerLength() {
        byte b;
        if (position >= end)
            throw new Error("read out of bounds");
        if ((b = buffer[position++]) < 0) {
            if (position >= end)
                throw new Error("read out of bounds");
            return (b & 127) << 8 | buffer[position++] & 255;
        }

        return b;
    }

    // The top two bits of the first byte give the number of following bytes.
    public final int readPerInteger() {
        if (position >= end)
            throw new Error("read out of bounds");
        int value;
        byte b;
        byte[] data = buffer;
        value = (b = data[position++]);
        int chLen;
        if ((chLen = (b >> 6 & 3) + position) > end)
            throw new Error("read out of bounds");
        value &= 63;
        for (; position < chLen; position++) {
            value = value << 8 | data[position] & 255;
        }
        return value;
    }

    public final int readVarInt() {
        int value = 0;
        byte[] data = buffer;
        for (;;) {
            if (position >= end)
                throw new Error("read out of bounds");
            byte b;
            if ((b = data[position++]) >= 0) {
                return value << 7 | b;
            }
            value = value << 7 | b & 127;
        }
    }

    public final int readSignedPerInt() {
        byte b;
        if (position >= end)
            throw new Error("read out of bounds");
        if ((b = buffer[position++]) < 0) {
            if (position >= end)
                throw new Error("read out of bounds");
            if ((b & 64) != 0) {
                return -((b & 63) << 8 | buffer[position++] & 255);
            }

            return (b & 63) << 8 | buffer[position++] & 255;
        }

        if ((b & 64) != 0) {
            return -(b & 63);
        }

        return b;
    }

    public final int readSignedByteInt() {
        byte b;
        if (position >= end)
            throw new Error("read out of bounds");
        if ((b = buffer[position++]) < 0) {
            if (position >= end)
                throw new Error("read out of bounds");
            if ((b & 64) != 0) {
                return b << 25 >> 17 | buffer[position++] & 255;
            }

            return (b & 63) << 8 | buffer[position++] & 255;
        }

        if ((b & 64) != 0) {
            return b << 25 >> 25;
        }

        return b;
    }

    // Values below 3 select little-endian byte order, others big-endian.
    public final int readUnsigned24(int littleEndian) {
        if (littleEndian < 3) {
            ByteReader reader = this;
            if (reader.position + 3 > reader.end)
                throw new Error("read out of bounds");
            return (reader.buffer[reader.position++] & 0xFF | (reader.buffer[reader.position++] & 0xFF) << 8
                    | (reader.buffer[reader.position++] & 0xFF) << 16);
        }

        ByteReader r = this;
        if (r.position + 3 > r.end)
            throw new Error("read out of bounds");
        return ((r.buffer[r.position++] & 0xFF) << 16 | (r.buffer[r.position++] & 0xFF) << 8
                | r.buffer[r.position++] & 0xFF);
    }

    public final void copyToArray(int offset, int length) {
        StringUtil.dump(buffer, offset, length);
    }
}
