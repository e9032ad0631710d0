package crypto.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class SslSocket extends Socket {

    /**
     * SslSession context.
     */
    private SslSession context = null;

    /**
     * Socket that will actually be used to open the connection to the remote
     * server
     */
    private Socket socket = null;

    /**
     * HandleObj
     */
    private int handle = 0;

    /**
     * SslInputStream.
     */
    private InputStream inputStream = null;

    /**
     * SslOutputStream.
     */
    private OutputStream outputStream = null;

    /**
     * Error prefix.
     */
    private static String errorPrefix = "HSSL-RETCODE:";

    /**
     * Creates a new client SSL socket.
     * 
     * @param context
     *            The base context.
     * @param hostname
     *            The hostname to connect to.
     * @param port
     *            The port to connect to.
     * @throws UnknownHostException
     *             On an unknown host.
     * @throws IOException
     *             If an error occurs during connection.
     */
    public SslSocket(SslSession context, String hostname, int port) throws UnknownHostException, IOException {

        // Save the context
        this.context = context;

        // Error
        if (this.context == null)
            throw new IOException(errorPrefix + String.valueOf(-1));

        // Init buffers
        byte[][] clientCertificateArr = new byte[1][];
        byte[][] clientIssuersArr = new byte[1][];
        int[] clientCertificateLengthArr = new int[1];
        int[] clientIssuersLengthArr = new int[1];
        int[] trustedCANStringListArr = new int[1];
        int[] acceptableCipherSuitesArr = new int[1];

        // Check the state
        if (handle != 0) // Loopback
            throw new IOException(errorPrefix + -550);

        // Connect
        handle = this.context.connect(hostname, port);
        if (handle > 0) {

            // Configure
            if (this.context.configure(handle, clientCertificateArr, clientCertificateLengthArr, clientIssuersArr, clientIssuersLengthArr, trustedCANStringListArr, acceptableCipherSuitesArr) != 0) {
                this.context.release(handle);
                throw new IOException(errorPrefix + -551); // Retreive
            }
            // certificates

            // Load the certificate
            int retCode = this.context.loadCert(handle, clientCertificateArr[0], trustedCANStringListArr[0], clientIssuersArr[0]);
            if (retCode != 0) {
                this.context.release(handle);
                throw new IOException(errorPrefix + retCode); // Load
            }
            // certificate
        } else
            handle = 0;

        // Test handle
        if (handle == 0) {
            this.context = null;
            throw new IOException(errorPrefix + -583);
        }

        // Get socket
        socket = this.context.getSocket(handle);

        // Test socket
        if (socket == null) {
            this.context.release(handle);
            handle = 0;
            this.context = null;
            throw new IOException(errorPrefix + -584);
        }
    }

    /**
     * Creates a new client SSL socket.
     * 
     * @param context
     *            The base context.
     * @param socket
     *            The socket previously created to the remote server
     * @throws IOException
     *             If an error occurs during connection.
     */
    public SslSocket(SslSession context, Socket socket) throws IOException {

        // Save the context
        this.context = context;

        // Error
        if ((this.context == null) || (socket == null))
            throw new IOException(errorPrefix + String.valueOf(-1));

        // Init buffers
        byte[][] clientCertificateArr = new byte[1][];
        byte[][] clientIssuersArr = new byte[1][];
        int[] clientCertificateLengthArr = new int[1];
        int[] clientIssuersLengthArr = new int[1];
        int[] trustedCANStringListArr = new int[1];
        int[] acceptableCipherSuitesArr = new int[1];

        // Check the state
        if (handle != 0) // Loopback
            throw new IOException(errorPrefix + -550);

        // Attach socket
        handle = this.context.attachSocket(socket);
        if (handle > 0) {

            // Configure
            if (this.context.configure(handle, clientCertificateArr, clientCertificateLengthArr, clientIssuersArr, clientIssuersLengthArr, trustedCANStringListArr, acceptableCipherSuitesArr) != 0) {
                this.context.release(handle);
                try {
                    socket.close();
                } catch (Throwable th) {
                } // Try to close the socket
                throw new IOException(errorPrefix + -551); // Retreive
            }
            // certificates

            // Load the certificate
            int retCode = this.context.loadCert(handle, clientCertificateArr[0], trustedCANStringListArr[0], clientIssuersArr[0]);
            if (retCode != 0) {
                this.context.release(handle);
                try {
                    socket.close();
                } catch (Throwable th) {
                } // Try to close the socket
                throw new IOException(errorPrefix + retCode); // Load
            }
            // certificate
        } else
            handle = 0;
        // Test handle
        if (handle == 0) {
            this.context = null;
            try {
                socket.close();
            } catch (Throwable th) {
            } // Try to close the socket
            throw new IOException(errorPrefix + -583);
        }

        // Get socket
        this.socket = this.context.getSocket(handle);

        // Test socket
        if (this.socket == null) {
            this.context.release(handle);
            try {
                socket.close();
            } catch (Throwable th) {
            } // Try to close the socket
            handle = 0;
            this.context = null;
            throw new IOException(errorPrefix + -584);
        }
    }

    /**
     * Get SSL input stream.
     * 
     * @return SSL input stream.
     * @throws IOException
     *             if error occurs.
     */
    public final InputStream getInputStream() throws IOException {

        // Create the input stream
        if (inputStream != null)
            return inputStream;

        // Create the input stream
        inputStream = new SslInputStream(context, handle);

        // return input stream.
        return inputStream;
    }

    /**
     * Get SSL output stream.
     * 
     * @return SSL output stream.
     * @throws IOException
     *             if error occurs.
     */
    public final OutputStream getOutputStream() throws IOException {

        // Create the output stream
        if (outputStream != null)
            return outputStream;

        // Create the output stream
        outputStream = new SslOutputStream(context, handle);

        // Return output stream.
        return outputStream;
    }

    /**
     * Get SO timeout.
     * 
     * @return SO timeout.
     * @throws SocketException
     *             if error occurs.
     */
    public final synchronized int getSoTimeout() throws SocketException {
        // Get timeout
        int timeoutArr[] = new int[1];
        if ((context != null) && (handle != 0) && (context.getTimeout(handle, timeoutArr) == 0))
            return timeoutArr[0];

        // Got an error.
        throw new SocketException(errorPrefix + String.valueOf(-581));
    }

    /**
     * Set SO timeout.
     * 
     * @param timeout
     *            timeout
     * @throws SocketException
     *             if error occurs.
     */
    public final synchronized void setSoTimeout(int timeout) throws SocketException {
        // Set the timeout
        if ((context != null) && (handle != 0) && (context.setTimeout(handle, timeout) == 0))
            return;

        // Got an error.
        throw new SocketException(errorPrefix + String.valueOf(-592));
    }

    /**
     * Set TCP no delay option.
     * 
     * @param nodelay
     *            nodelay parameter
     * @throws SocketException
     *             if error occurs.
     */
    public final void setTcpNoDelay(boolean nodelay) throws SocketException {
        socket.setTcpNoDelay(nodelay);
    }

    /**
     * Get TCP no delay option.
     * 
     * @return True if TCP no delay is enabled, False otherwise.
     * @throws SocketException
     *             if error occurs.
     */
    public final boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    /**
     * Get local address.
     * 
     * @return local address.
     */
    public final InetAddress getLocalAddress() {

        // Get local address
        return socket.getLocalAddress();
    }

    /**
     * Get remote address.
     * 
     * @return remote address.
     */
    public final InetAddress getInetAddress() {

        // Get remote address
        return socket.getInetAddress();
    }

    /**
     * Get local port.
     * 
     * @return local port.
     */
    public final int getLocalPort() {

        // Get port
        return socket.getLocalPort();
    }

    /**
     * Get remote port.
     * 
     * @return remote port
     */
    public final int getPort() {

        // Get remote port
        return socket.getPort();
    }

    /**
     * Close socket.
     * 
     * @exception IOException
     *                if error occurs.
     */
    public final void close() throws IOException {

        // Test state
        if ((handle == 0) || (context == null))
            throw new IOException(errorPrefix + -590);

        // Try close of input stream
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            } // Ignore it
            inputStream = null;
        }

        // Try close of output stream
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            } // Ignore it
            outputStream = null;
        }

        // Try to close socket
        context.release(handle);
        handle = 0;
        context = null;
    }

    /**
     * Read SSL data.
     * 
     * @param b
     *            receiving buffer
     * @param gotAlertFlagArr
     *            got alert flag
     * @return number of read bytes.
     * @throws IOException
     *             if error occurs.
     */
    public final int readRaw(byte[] b, int[] gotAlertFlagArr) throws IOException {

        // Check the state
        if ((handle == 0) || (context == null))
            throw new IOException(errorPrefix + -591); // Read data

        // Read data
        return context.read(handle, b, gotAlertFlagArr);
    }
}
