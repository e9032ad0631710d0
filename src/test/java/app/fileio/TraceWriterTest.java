package app.fileio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] data;

    private int pos;

    private int varint() {
        int value = 0;
        for (int shift = 0;; shift += 7) {
            int b = data[pos++] & 0xff;
            value |= (b & 0x7f) << shift;
            if (b < 0x80)
                return value;
        }
    }

    /**
     * The trace file starts with the header and holds one tag-length record per event; the traced
     * streams' records carry the stream id and exactly the bytes that passed.
     */
    @Test
    public void writesAReadableTraceFile() throws Exception {
        File file = new File(tmp.getRoot(), "trace.bin");
        FileOutputStream sink = new FileOutputStream(file);
        TraceWriter trace = new TraceWriter(sink);
        trace.writeKeyValue("session", "start");
        OutputStream out = new TraceOutputStream(new ByteArrayOutputStream(), trace, 1);
        out.write("hello".getBytes("UTF-8"));
        InputStream in = new TraceInputStream(new ByteArrayInputStream("w\u00f6rld".getBytes("UTF-8")), trace, 2);
        in.read(new byte[3], 0, 3);
        trace.writeLine("\u00fcber");
        trace.writeEnd();
        sink.close();

        data = Files.readAllBytes(file.toPath());
        assertEquals("hobtrace", new String(data, 0, 8, "ISO-8859-1"));
        pos = 12;
        StringBuffer records = new StringBuffer();
        while (pos < data.length) {
            int tag = data[pos++];
            int length = varint();
            int end = pos + length;
            records.append(tag).append(':');
            if (tag == 5) {
                varint(); // milliseconds since the previous timed record
                records.append(data[pos] & 0xff).append(':');
                pos += 4;
            }
            if (tag == 5) {
                records.append(new String(data, pos, end - pos, "UTF-8"));
            } else {
                // text records hold each char in 7-bit groups, high group first, as encodedSizeRange counts them
                int c = 0;
                while (pos < end) {
                    int b = data[pos++] & 0xff;
                    c = (c << 7) | (b & 0x7f);
                    if (b < 0x80) {
                        records.append((char) c);
                        c = 0;
                    }
                }
            }
            records.append(' ');
            pos = end;
        }
        assertEquals("0:session 1:start 5:1:hello 5:2:w\u00f6 2:\u00fcber\r\n 11: ", records.toString());
    }
}
