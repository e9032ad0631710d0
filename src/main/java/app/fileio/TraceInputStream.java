package app.fileio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that records all data read from it in a trace.
 */
public final class TraceInputStream extends InputStream {

    private InputStream in;

    private TraceWriter trace;

    private int streamId;

    /**
     * Creates a new TraceInputStream.
     * @param in the in stream.
     * @param trace the TraceWriter
     * @param streamId the trace stream id.
     */
    public TraceInputStream(InputStream in,
            TraceWriter trace,
            int streamId){
        this.in= in;
        this.trace= trace;
        this.streamId= streamId;
    }

    /**
     * Reads the next byte.
     * @return the value.
     * @throws IOException if an I/O error occurs.
     */
    public final int read() throws IOException {
        int val;
        val= in.read();

        if (val>=0) {
            byte[] b= new byte[1];

            b[0]= (byte)(int) val;

            trace.writeDataWithId(streamId,
                    b,
                    0,
                    1);
        }

        return val;
    }

    /**
     * Reads into an array of bytes.
     * @param b buffer into which the data is read.
     * @param off start offset of the data.
     * @param len maximum number of bytes to read.
     * @return Number of bytes read.
     * @throws IOException if an I/O error occurs.
     */
    public final int read(byte b[], int off, int len) throws IOException {
        int amt= in.read(b,
                off,
                len);

        if (amt>0)
            trace.writeDataWithId(streamId,
                    b,
                    off,
                    amt);

        return amt;
    }


    /**
     * Skips n bytes
     * @param n the number of bytes to skip.
     * @return the actual number of bytes skipped.
     * @throws IOException if an I/O error occurs.
     */
    public final long skip(long n) throws IOException {
        return in.skip(n);
    }

    /**
     * Returns the number of bytes available.
     * @return the number of bytes available.
     * @throws IOException if an I/O error occurs.
     */
    public final int available() throws IOException {
        return in.available();
    }

    /**
     * Closes the stream.
     * @throws IOException if an I/O error occurs.
     */
    public final void close() throws IOException {
        in.close();
    }

    /**
     * Marks the current position in this input stream.
     * @param readlimit the maximum limit of bytes that
     * can be read before the mark position becomes invalid.
     */
    public final void mark(int readlimit) {
        in.mark(readlimit);
    }


    /**
     * Repositions this stream to the position at the time the
     * mark method was last called on this input stream.
     * @throws IOException if an I/O error occurs.
     */
    public final void reset() throws IOException {
        in.reset();
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     * @return <code>true</code> if this stream type supports the
     * mark and reset method.
     */
    public final boolean markSupported() {
        return in.markSupported();
    }
}
