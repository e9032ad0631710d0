package crypto.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class SocketHandle {

    /**
     * The wrapped <code>Socket</code>.
     */
    Socket socket;

    /**
     * The socket's input stream.
     */
    InputStream input;

    /**
     * The socket's output stream.
     */
    OutputStream output;

    /**
     * The numeric handle.
     */
    int handle;

    byte mode;
}
