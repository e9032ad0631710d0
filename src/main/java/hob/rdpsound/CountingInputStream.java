package hob.rdpsound;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps any InputStream and records all data read.
 */
final class CountingInputStream extends FilterInputStream
{

    private final ConnectionParams counter;



    CountingInputStream(ConnectionParams counter, InputStream sock)
    {
        super(sock);
        this.counter = counter;
    }



    public final int read()
        throws IOException
    {
        // read a single byte
        // and record it
        int n;
        if ((n=this.in.read()) >= 0)
            this.counter.recordTraffic(1, true);
        return n;
    }



    public final int read(byte[] buf, int start, int length)
        throws IOException
    {
        // read a buffer of bytes
        // and record how much we got
        int n;
        if ((n=this.in.read(buf, start, length)) > 0)
            this.counter.recordTraffic(n, true);
        return n;
    }



    public final long skip(long n)
        throws IOException
    {
        // skip some bytes
        // and record how much we skipped
        long ns;
        if ((ns=this.in.skip(n)) > 0L)
            this.counter.recordTraffic((int)ns, true);
        return ns;
    }

}
