package hob.rdpsound;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps any OutputStream and records all data written.
 */
final class CountingOutputStream extends FilterOutputStream
{

    private final ConnectionParams counter;



    CountingOutputStream(ConnectionParams counter, OutputStream sock)
    {
        super(sock);
        this.counter = counter;
    }



    public final void write(int b)
        throws IOException
    {
        // write a single byte
        // and record it
        this.out.write(b);
        this.counter.recordTraffic(1, false);
    }



    public final void write(byte[] buf, int start, int length)
        throws IOException
    {
        // write a buffer of bytes
        // and record how much we sent
        this.out.write(buf, start, length);
        if (length > 0)
            this.counter.recordTraffic(length, false);
    }

}
