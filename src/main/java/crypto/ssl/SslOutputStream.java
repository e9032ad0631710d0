package crypto.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing to a handle of an SSL session.
 */
final class SslOutputStream extends OutputStream
{
    private int handle;
    private SslSession session;
    private static String errorPrefix = "HSSL-RETCODE:";

    /**
     * Constructor. Stores session and handle.
     * Throws IOException(-575) if h==0 || sess==null.
     * Throws IOException(-576) if the stream is already bound.
     */
    SslOutputStream(SslSession sess, int h) throws IOException
    {
        handle = 0;
        session = null;

        if (h == 0 || sess == null)
            throw new IOException(errorPrefix + (-575));
        if (handle != 0 || session != null)
            throw new IOException(errorPrefix + (-576));

        handle = h;
        session = sess;
    }

    /**
     * Calls writeNative(buf, off, len).
     */
    public final void write(byte[] buf, int off, int len) throws IOException
    {
        writeNative(buf, off, len);
    }

    /**
     * Calls writeNative(buf, 0, buf.length).
     */
    public final void write(byte[] buf) throws IOException
    {
        writeNative(buf, 0, buf.length);
    }

    /**
     * Writes a single byte via writeNative(buf, 0, 1).
     */
    public final void write(int b) throws IOException
    {
        byte[] buf = new byte[1];
        buf[0] = (byte)b;
        writeNative(buf, 0, 1);
    }

    /**
     * Releases the handle at the session, then clears session and handle.
     */
    public final void close() throws IOException
    {
        if (handle != 0)
            session.release(handle);
        session = null;
        handle = 0;
    }

    // Fails unless the session accepted all len bytes.
    private void writeNative(byte[] buf, int off, int len) throws IOException
    {
        int result;

        if (handle == 0 || session == null)
            throw new IOException(errorPrefix + (-559));
        if (buf == null)
            throw new IOException(errorPrefix + (-560));
        if (len == 0)
            return;

        result = session.write(handle, buf, off, len);
        if (result < 0)
            throw new IOException(errorPrefix + (-561));
        if (result == 0 || result < len)
            throw new IOException(errorPrefix + (-562));
    }
}
