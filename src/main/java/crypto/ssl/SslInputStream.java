package crypto.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Input stream reading from a handle of an SSL session.
 */
final class SslInputStream extends InputStream
{
    private int handle;
    private SslSession session;
    private static String errorPrefix = "HSSL-RETCODE:";

    /**
     * Constructor. Stores session and handle.
     * Throws IOException(-570) if h==0 || sess==null.
     * Throws IOException(-571) if the stream is already bound.
     */
    SslInputStream(SslSession sess, int h) throws IOException
    {
        handle = 0;
        session = null;

        if (h == 0 || sess == null)
            throw new IOException(errorPrefix + (-570));
        if (handle != 0 || session != null)
            throw new IOException(errorPrefix + (-571));

        handle = h;
        session = sess;
    }

    /**
     * Calls readNative. An IOException is passed on.
     * If result == -2 (interrupted) -> throws InterruptedIOException.
     */
    public final int read(byte[] buf, int off, int len) throws IOException
    {
        int result;
        try
        {
            result = readNative(buf, off, len);
        }
        catch (IOException e)
        {
            throw e;
        }
        if (result == -2)
            throw new InterruptedIOException();
        return result;
    }

    /**
     * Calls readNative(buf, 0, buf.length).
     * If result == -2 -> throws InterruptedIOException.
     */
    public final int read(byte[] buf) throws IOException
    {
        int result = readNative(buf, 0, buf.length);
        if (result == -2)
            throw new InterruptedIOException();
        return result;
    }

    /**
     * Reads a single byte via readNative(buf, 0, 1).
     * If result == -2 -> InterruptedIOException.
     * If result == -1 -> EOFException(-572).
     * Returns buf[0] & 0xFF.
     */
    public final int read() throws IOException
    {
        byte[] buf = new byte[1];
        int result = readNative(buf, 0, 1);

        if (result == -2)
            throw new InterruptedIOException();

        if (result == -1)
            throw new EOFException(errorPrefix + (-572));

        return buf[0] & 0xFF;
    }

    /**
     * Throws IOException(-563) if not bound, IOException(-564) if the session reports an error.
     */
    public final int available() throws IOException
    {
        if (handle == 0 || session == null)
            throw new IOException(errorPrefix + (-563));

        int result = session.available(handle);
        if (result < 0)
            throw new IOException(errorPrefix + (-564));

        return result;
    }

    /**
     * Releases the handle at the session, then clears it.
     */
    public final void close() throws IOException
    {
        if (handle != 0)
            session.release(handle);
        handle = 0;
    }

    // Returns the byte count, -1 at end of stream, -2 when interrupted;
    // the session result -14000 is retried.
    private int readNative(byte[] buf, int off, int len) throws IOException
    {
        int result;

        if (handle == 0 || session == null)
            throw new IOException(errorPrefix + (-556));
        if (buf == null)
            throw new IOException(errorPrefix + (-557));
        if (len == 0)
            return 0;

        while (true)
        {
            result = session.read(handle, buf, off, len);

            if (result < 0 && result != -14000)
            {
                if (result == -13000)
                    return -2;
                throw new IOException(errorPrefix + (-558));
            }

            if (result == 0)
                return -1; // EOF

            if (result > 0)
                return result;
        }
    }
}
