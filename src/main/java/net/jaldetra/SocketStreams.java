/*
 * Wraps a TCP socket and its input and output streams. The streams are fetched from the current
 * socket on first use and cached, close tears all three down, and reset or setStreams switch the
 * current socket. socket keeps the constructor's socket, while s is the one in use.
 */
package net.jaldetra;

import app.fileio.FileIoPlatform;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class SocketStreams 
{
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    public Socket s;

    public SocketStreams() 
    {
    }

    /**
     * Returns the cached stream if one exists; otherwise it asks s once and caches the result
     * until close or reset clears it.
     */
    public final InputStream getInput() throws IOException 
    {
        InputStream input;
        if ((input = in) != null) 
        {
            return (input);
        }
        InputStream result = s.getInputStream();
        in = result;
        return result;
        }


    public final OutputStream getOutput() throws IOException
    {
        OutputStream output;
        if ((output = out) != null) 
        {
            return (output);
        }
        OutputStream result = s.getOutputStream();
        out = result;
        return (result);
    }


    public final void setTimeout(int newText) throws IOException {
        s.setSoTimeout(newText);
    }

    /**
     * Fields are cleared before closing, so a later getInput or getOutput asks s afresh; the
     * socket is closed last.
     */
    public final void close() throws IOException {
        InputStream input = in;
        OutputStream output = out;
        in = null;
        out = null;
        if (input != null) {
            input.close();
        }
        if (output != null) {
            output.close();
        }
        s.close();
    }

    /**
     * Disables Nagle's algorithm and, for a positive sockbuf, applies the option only when the
     * current value differs. Socket errors here are only logged, so construction still succeeds.
     */
    public SocketStreams(Socket socket2, InputStream input, OutputStream output, int sockbuf) {
        socket = socket2;
        s = socket2;
        in = input;
        out = output;
        try {
            s.setTcpNoDelay(true);
        } catch (SocketException generatedException) {
            System.err.println("failed to disable Nagle algorithm in TCP socket");
        }
        if ((sockbuf > 0)) {
            FileIoPlatform result = FileIoPlatform.getInstance();
            try {
                if ((result.getSocketFlags(s) != sockbuf)) {
                    result.setSocketOption(s, sockbuf);
                }
            } catch (SocketException generatedException) {
                System.err.println("failed to set receive buffer size in TCP socket");
            }
        }
    }

    /**
     * Returns to the constructor's socket and drops the cached streams, which the next get calls
     * fetch from it again.
     */
    public final void reset() {
        s = socket;
        in = null;
        out = null;
    }

    public final void setStreams(Socket socket2, InputStream input, OutputStream output) {
        s = socket2;
        in = input;
        out = output;
    }
}
