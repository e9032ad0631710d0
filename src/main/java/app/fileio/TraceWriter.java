/*
 * Writes a binary trace. The constructor emits a fixed header, then each public method appends
 * records made of a one-byte tag, a varint length and a payload, assembled in one shared 1024-byte
 * buffer. defineString registers a string in a HandlePool and returns the handle that later
 * records use as its id. The data methods prefix their payload with the milliseconds since the
 * previous timed record. The public writing methods are synchronized, which serializes use of the
 * shared buffer, character array and lastTime. Most methods swallow IOException, so records are
 * dropped silently when the stream fails.
 */
package app.fileio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary trace log writer.
 *
 * The stream starts with a fixed header followed by tagged records.  Strings
 * can be registered in a string table and later referenced by id, and data
 * records carry the milliseconds elapsed since the previous data record.
 */
public final class TraceWriter {

    /** Creates a writer that starts the stream with the trace header. */
    public TraceWriter(OutputStream out) {
        // Starts every trace made through the public constructor with HEADER.
        this(out, HEADER);
    }

    /**
     * Header of the log file: magic text followed by four format bytes.
     */
    private static final byte[] HEADER = new byte[] {
        (byte)'h', (byte)'o', (byte)'b', (byte)'t',
        (byte)'r', (byte)'a', (byte)'c', (byte)'e',
        1,
        0,
        5,
        1
    };

    /**
     * May be null; the constructor then skips the header, but the record methods write to it
     * without a null check.
     */
    private OutputStream out;

    /**
     * The table of strings registered through defineString(String).
     */
    private final HandlePool strings;

    /**
     * Buffer used in string encoding to minimize write() operations
     * down stream.
     */
    private byte[] buffer;      // for output data

    /**
     * Maximum number of characters that can be held by buffer is:
     * <code>(buffer.length-1)/3</code>.
     */
    private char[] chars;       // for the input string

    /**
     * Time of the previous timed record.
     */
    private long lastTime;

    /**
     * Encodes in chunks of at most (buffer.length-1)/3 characters, 341 for the 1024-byte buffer,
     * because a char takes up to three UTF-8 bytes; a 1000-char string goes out as 341, 341 and
     * 318 characters.
     */
    private void writeChars(String v) throws IOException {
        byte[] buf = buffer;
        char[] cs = chars;
        int unstarted = v.length();
        int start = 0;
        while (unstarted > 0) {
            int count = unstarted;
            if (count > ((buf.length - 1) / 3)) {
                count = ((buf.length - 1) / 3);
            }
            int end = start + count;
            v.getChars(start, end, cs, 0);
            start = end;
            int index = 0;
            for (int i = 0; i < count; ++i) {
                char c = cs[i];
                index += ProtoBuffer.writeCharUtf8(buf, index, c);
            }
            out.write(buf, 0, index);
            unstarted -= count;
        }
    }

    /**
     * Emits the tag, a varint of the UTF-8 byte size and then the characters; null is written as
     * an empty record.
     */
    private void writeRecord(byte tag, String s)
            throws IOException {
        if (s == null) {
            s = "";
        }
        byte[] buf = buffer;
        buf[0] = tag;

        int offset = 1;
        int h = s.length();
        int size = ProtoBuffer.encodedSizeRange(s, 0, h);
        offset += ProtoBuffer.writeVarint32Forward(buf, offset, size);
        out.write(buf, 0, offset);
        writeChars(s);
    }

    /**
     * Writes the end-of-trace record.
     */
    public final synchronized void writeEnd() throws IOException {
        byte[] buf = buffer;
        // Tag 11 with a zero length and no payload marks the end of the trace.
        buf[0] = 11;
        int offset = 1;
        int size = 0;
        offset += ProtoBuffer.writeVarint32Forward(buf, offset, size);
        out.write(buf, 0, offset);
    }

    public final synchronized int defineString(String s) {
        // The handle comes from the pool before anything is written, and it is returned even when
        // the write fails.
        int h = strings.add(s);
        int offset;
        try {
            byte[] buf = buffer;
            buf[0] = 8;
            offset = 1;
            // The length covers both the handle varint and the encoded string, and the handle is
            // written before the characters.
            offset += ProtoBuffer.writeVarint32Forward(buf, offset,
                                                       ProtoBuffer.encodedSizeRange(s, 0, s.length()) + ProtoBuffer.varint32Size(h));
            offset += ProtoBuffer.writeVarint32Forward(buf, offset, h);
            out.write(buf, 0, offset);
            writeChars(s);
        } catch (IOException e) {
        }
        return h;
    }

    public final synchronized void writeStringRef(int id, String s) {
        // The string pooled under id must equal s, otherwise IllegalStateException is thrown and
        // no tag 9 record is written.
        String val = (String) strings.release(id);
        boolean tmp = s.equals(val);
        if (!tmp) {
            throw new IllegalStateException("invalid id");
        }
        try {
            writeIntRecord((byte) 9, id);
        }catch(IOException ex) {
            // silently ignore write error
        }
    }

    public final synchronized void writeKeyValue(String key, String value) {
        try {
            // A key record (tag 0) followed by a value record (tag 1); writeIntArray and
            // writeBytesRecord reuse the same key tag.
            writeRecord((byte) 0, key);
            writeRecord((byte) 1, value);
        } catch (IOException e) {
            //fall through
        }
    }

    private void writeIntRecord(byte tag, int val) throws IOException {
        byte[] buf = buffer;
        // Builds the record right to left, ending at index 11. For val 5 the value byte sits at
        // buf[10], its length 1 at buf[9] and the tag at buf[8], so 3 bytes are written.
        int offset = (11 - ProtoBuffer.writeVarint32Backward(buf, 11, val));
        offset -= ProtoBuffer.writeVarint32Backward(buf, offset, 11 - offset);
        buf[--offset] = tag;
        out.write(buf, offset, 11 - offset);
    }

    public final synchronized void releaseString(int id, String v) {
        try {
            strings.get(id);
            // Tag 10 with the id, followed by a value record carrying v.
            writeIntRecord((byte) 10, id);
            writeRecord((byte) 1, v);
        } catch(IOException e) {
            // silently ignore write error
        }
    }

    public final synchronized void writeIntArray(String key,
            int[] hlist,
            int offset,
            int len) {
        try {
            writeRecord((byte) 0, key);
            byte[] buf = buffer;
            buf[0] = 6;               // tag for int array
            // The length counts the element-count varint plus each element's varint size, computed
            // before anything is written.
            int size = ProtoBuffer.varint32Size(len);
            int k;
            for (k = 0; k < len; ++k) {
                size += ProtoBuffer.varint32Size(hlist[offset + k]);
            }
            int pos = 1;
            pos += ProtoBuffer.writeVarint32Forward(buf, pos, size);
            pos += ProtoBuffer.writeVarint32Forward(buf, pos, len);
            int index = offset;
            while (index < offset + len) {
                int wlen = 5;
                // A varint32 takes at most 5 bytes, so the buffer is flushed whenever fewer than 5
                // bytes remain.
                if (pos + wlen > buf.length) {
                    out.write(buf, 0, pos);
                    pos = 0;
                }
                int consumed = ProtoBuffer.writeVarint32Forward(buf, pos, hlist[index]);
                pos += consumed;

                ++index;
            }

            out.write(buf, 0, pos);
        }catch(IOException ex) {
            // silently ignore write error
        }
    }

    public final synchronized void writeBytesRecord(
        String key, byte[] param, int offset) {
        try {
            writeRecord((byte) 0, key);
            byte[] buf = buffer;
            buf[0] = 7; // tag for byte array
            int pos = 1;
            // Here offset is the number of bytes taken from the start of param, and it serves as
            // both the length prefix and the write count.
            pos += ProtoBuffer.writeVarint32Forward(buf, pos, offset);
            out.write(buf, 0, pos);
            out.write(param, 0, offset);
        }catch(IOException ex) {
            // silently ignore write error
        }
    }

    public final synchronized void writeLine(String s) {
        try {
            // Tag 2 record whose text always ends in CR LF.
            writeRecord((byte) 2, s + "\r\n");
        } catch (IOException e) {
            //fall through
        }
    }

    public final synchronized void writeTimedBlock(int tag, byte[] s, int start, int offset)
            throws IOException {
        OutputStream dataOutput = out;
        byte[] buf = buffer;
        long time = elapsedMillis();

        buf[0] = (byte) tag;
        int pos = 1;
        int timeLen = ProtoBuffer.varint64Size(time);
        // The length prefix counts the encoded time field plus the payload length passed as
        // offset.
        pos += ProtoBuffer.writeVarint32Forward(buf, pos, timeLen + offset);
        pos += ProtoBuffer.writeZigZagVarint64(buf, pos, time);
        dataOutput.write(buf, 0, pos);
        dataOutput.write(s, start, offset);
    }

    public final synchronized void writeData(byte[] s, int start, int offset) {
        try {
            // Tag 4 for untyped data and, below, tag 3 for typed data share this layout.
            writeTimedBlock((byte) 4, s, start, offset);
        } catch (IOException e) {
            //fall through
        }
    }

    public final synchronized void writeDataTyped(byte[] s, int start, int offset) {
        try {
            writeTimedBlock((byte) 3, s, start, offset);
        } catch (IOException e) {
            //fall through
        }
    }

    public final synchronized void writeDataWithId(int id,
            byte[] s,
            int start,
            int offset) {
        try {
            OutputStream dataOutput = out;
            byte[] buf = buffer;
            long time = elapsedMillis();
            buf[0] = 5;
            int pos = 1;
            int timeLen = ProtoBuffer.varint64Size(time);

            // the id always takes 4 bytes in the destination stream
            pos += ProtoBuffer.writeVarint32Forward(buf, pos,
                                                    timeLen + 4 + offset);
            pos += ProtoBuffer.writeZigZagVarint64(buf, pos, time);

            // the id is written as a fixed four-byte int, not a varint
            ProtoBuffer.writeIntLE(buf, pos, id);
            // The length prefix above counts these 4 id bytes next to the time field and the
            // payload.
            pos += 4;
            dataOutput.write(buf, 0, pos);
            dataOutput.write(s, start, offset);
        } catch (IOException e) {
            //fall through
        }
    }

    private long elapsedMillis() {
        long time = System.currentTimeMillis();
        // lastTime starts at 0, so the first timed record carries the full current time and each
        // later one the gap since the previous timed record.
        long timeLen = time - lastTime;
        lastTime = time;
        return timeLen;
    }

    private TraceWriter(OutputStream out, byte[] header) {
        this.out = out;
        // 1024 bytes give writeChars chunks of 341 characters, which the 1024-char array holds
        // with room to spare.
        this.buffer = new byte[1024];
        this.chars = new char[1024];
        if ((out != null) && (header != null)) {
            try {
                // A failure to write the header is ignored and the writer is still constructed.
                out.write(header);
            } catch (IOException e) {
            }
        }

        // The string pool is created with 256 as its argument.
        strings = new HandlePool(256);
    }

}
