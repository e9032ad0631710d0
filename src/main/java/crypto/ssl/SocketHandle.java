package crypto.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketHandle {

    /**
     * The wrapped <code>Socket</code>.
     */
    public Socket socket;

    /**
     * The socket's input stream.
     */
    public InputStream input;

    /**
     * The socket's output stream.
     */
    public OutputStream output;

    /**
     * The numeric handle.
     */
    public int handle;

    public byte mode;
}
