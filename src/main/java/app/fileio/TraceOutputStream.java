package app.fileio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that records all data written through it in a trace.
 */
public final class TraceOutputStream extends OutputStream {

    private OutputStream out;

    private TraceWriter trace;

    private int streamId;

    /**
     * Creates a new TraceOutputStream.
     * @param out the output stream.
     * @param trace the TraceWriter
     * @param streamId the trace stream id.
     */
    public TraceOutputStream(OutputStream out,
            TraceWriter trace,
            int streamId){
        this.out= out;
        this.trace= trace;
        this.streamId= streamId;
    }

    /**
     * Writes a single byte to the trace and the stream.
     * @param val the value to write.
     * @throws IOException if an I/O error occurs.
     */
    public final void write(int val) throws IOException {
        write(new byte[]{(byte)val}, 0, 1);
    }

    /**
     * Writes an array of bytes to the trace and the stream.
     * @param b buffer holding the data.
     * @param off start offset of the data.
     * @param len number of bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    public final void write(byte[] b, int off, int len) throws IOException {
        trace.writeDataWithId(streamId,
                b,
                off,
                len);
        out.write(b, off, len);
    }

    /**
     * Flushes the stream.
     * @throws IOException if an I/O error occurs.
     */
    public final void flush() throws IOException {
        out.flush();
    }

    /**
     * Closes the stream.
     * @throws IOException if an I/O error occurs.
     */
    public final void close() throws IOException {
        out.close();
    }

}
