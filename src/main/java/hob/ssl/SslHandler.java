/*
 * Runs numbered socket operations for SSL sessions: write, read, poll for readiness, close, and
 * get or set options, on connections kept in the inherited sessions array. Read and poll share two
 * pieces of per-connection state: a one-byte lookahead in the handle field and a blocking bit in
 * mode. A byte taken by poll is handed out first by the next read, and a poll made during a
 * blocking read answers 0. When flag 8 is set in the cipher's state table, the session is released
 * around each blocking stream call and acquired again afterwards, on error paths too.
 */
package hob.ssl;

import crypto.ssl.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public abstract class SslHandler extends SslSession
{

    // Empty defines
      
    private static String        emptyText__ = "";
    private static String        emptyString = "";
    private static byte[]        emptyBuffer = {};

    // Symbolic names

    private static String        MASTER_SECRET_EXPORTER_LABEL    = "master secret";

    // Connection mode flags

    private static final int     MODE_BLOCKING          = 1;


    protected SslHandler (NativeBridge bridge) {
        super (bridge);
    }

    /**
     * Returns -1 for a bad op, handle, buffer or option. Returns -2 when a write fails or a read
     * times out before any byte is delivered. Otherwise it returns the op's own result.
     */
    protected int
    control (int op, int handle, byte[] data, int dataIndex, int dataLength, Cipher state) {

        // Flag 8 requests releasing the session around blocking socket I/O

        int flags = state.stateTable.flags & 8;

        // Check parameter validity

        if (op <= 0 || op > 5) {
            return (-1);
        }

        // Handles are one-based and must lie in 1..pendingCount, so handle 1 maps to sessions[0]
        // after the decrement below.
        if (handle <= 0 || handle > pendingCount) {
            return (-1);
        }

        --handle;

        if (sessions == null) {
            return (-1);
        }

        SocketHandle arg;

        if ((arg = sessions[handle]) == null) {
            return (-1);
        }

        // Do what the operation wants

        switch (op) {
        case 1:
            if (data == null) {
                return (-1);
            }

            if (dataLength == 0) {
                return (0);
            }

            // OutputStream.write either writes every byte or throws, so success reports the full
            // dataLength.
            OutputStream str = arg.output;

            try {
                if (flags != 0) {
                    releaseSession (state);
                }

                str.write (data, dataIndex, dataLength);

                if (flags != 0) {
                    acquireSession (state);
                }

                return (dataLength);
            }
            catch (IOException ex) {
                if (flags != 0) {
                    acquireSession (state);
                }
                return (-2);
            }

        case 2:
            
            if (data == null) {
                return (-1);
            }

            if (dataLength == 0) {
                return (0);
            }

            int ch, i = 0;

            // Deliver a byte read ahead by the poll operation first

            if ((ch = arg.handle) != -1) {
                // A byte read ahead by poll goes out first. For example, asking for 4 bytes with
                // one byte pending stores it at dataIndex, asks the stream for 3 more and returns
                // the stream count plus 1.
                data[dataIndex++] = (byte)ch;
                arg.handle = -1;
                dataLength--;
                ++i;

                if (dataLength == 0) {
                    return (1);
                }
            }

            // While this bit is set, poll (op 3) answers 0 without touching the stream that a read
            // is already blocked on.
            arg.mode |= MODE_BLOCKING;

            InputStream s = arg.input;

            try {
                if (flags != 0)
                    releaseSession (state);

                ch = s.read (data, dataIndex, dataLength);

                if (flags != 0)
                    acquireSession (state);
            }
            catch (InterruptedIOException ex) {
                if (flags != 0)
                    acquireSession (state);

                arg.mode &= ~MODE_BLOCKING;
                // On a timeout, a lookahead byte already placed in the buffer is still reported as
                // 1 byte instead of the -2 timeout code.
                return (i != 0 ? i : -2);
            }
            catch (IOException ex) {
                if (flags != 0)
                    acquireSession (state);
                
                arg.mode &= ~MODE_BLOCKING;
                return (0);
            }

            arg.mode &= ~MODE_BLOCKING;

            // At end of stream only the lookahead count is returned, 0 if there was none.
            if (ch == -1) {
                return (i);
            }

            return (ch + i);

        // Poll returns 1 when a read would not block: a byte is pending, end of stream was
        // reached, or an error occurred. It returns 0 when a blocking read is in progress or no
        // byte arrives within the probe timeout.
        case 3:
            if ((arg.mode & MODE_BLOCKING) != 0) {
                return (0);
            }

            if (arg.handle != -1) {
                return (1);
            }

            InputStream in = arg.input;
            int avail;

            try {
                avail = in.available();
            }
            catch (IOException ex) {
                return (1);
            }

            if (avail == -1) {
                return (1);
            }

            Socket sock = arg.socket;
            int v;

            try {
                // The current timeout is saved so it can be restored after the probe; if it can't
                // be read, 0, meaning no timeout, is restored.
                v = sock.getSoTimeout();
            }
            catch (SocketException ex) {
                v = 0;
            }

            // Probe for one byte with a minimal timeout

            try {
                // A 1 ms timeout makes the single-byte read below fail fast with a
                // SocketTimeoutException when nothing has arrived.
                sock.setSoTimeout (1);
            }
            catch (SocketException ex) {
                return (1);
            }

            try {
                if (flags != 0)
                    releaseSession (state);

                ch = in.read();

                if (flags != 0)
                    acquireSession (state);
            }
            catch (InterruptedIOException ex) {
                if (flags != 0)
                    acquireSession (state);

                try {
                    sock.setSoTimeout (v);
                }
                catch (SocketException ex1) {
                    return (1);
                }

                // Nothing arrived in time, so the socket is not readable, unless restoring the
                // timeout failed, which is reported as 1.
                return (0);
            }
            catch (IOException ex) {
                if (flags != 0)
                    acquireSession (state);

                try {
                    sock.setSoTimeout (v);
                }
                catch (SocketException ex1) {
                }

                return (1);
            }

            try {
                sock.setSoTimeout (v);
            }
            catch (SocketException ex) {
            }

            if (ch == -1) {
                return (1);
            }

            // The probed byte is kept so the next read operation returns it and no data is lost.
            arg.handle = ch;
            return (1);

        case 4:

            // closeConnection takes the one-based handle, so the decrement is undone.
            closeConnection (handle + 1);
            return (0);

        case 5:
            Socket ss;

            // dataIndex selects the option, and for option 3 dataLength carries the new value.
            switch (dataIndex) {
            case 0:
                if (data == null) {
                    return (-1);
                }

                // Options 0 and 2 write four bytes, so data needs at least four elements.
                data[0] = 0;
                data[1] = 0;
                data[2] = 0;
                data[3] = 0;
                return (0);

            case 1:
                return (0);

            case 2:
                if (data == null) {
                    return (-1);
                }

                ss = arg.socket;

                try {
                    v = ss.getSoTimeout();
                }
                catch (SocketException ex) {
                    return (-1);
                }

                // Little-endian order: a 1000 ms timeout (0x3E8) becomes E8 03 00 00.
                data[0] = (byte)v;
                data[1] = (byte)(v >> 8);
                data[2] = (byte)(v >> 16);
                data[3] = (byte)(v >> 24);
                return (0);

            case 3:
                ss = arg.socket;

                try {
                    // The value is in milliseconds, and 0 means reads block with no limit.
                    ss.setSoTimeout (dataLength);
                    return (0);
                }
                catch (SocketException ex) {
                    return (-1);
                }

            default:
                return (-1);
            }

        default:
            return (-1);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * same message.
     */
    public static Class
    loadClass (String name) {
        try {
            return (Class.forName (name));
        }
        catch (ClassNotFoundException ex) {
            NoClassDefFoundError e = new NoClassDefFoundError (ex.getMessage());
            throw (e);
        }
    }
}
