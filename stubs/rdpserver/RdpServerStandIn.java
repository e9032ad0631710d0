/*
 * The minimal RDP server that the channel stand-ins (stubs/rdpsnd, stubs/seamless) are built on; no
 * product of its own. A plain TCP server on 127.0.0.1 that answers the client's connection sequence with
 * the least MS-RDPBCGR asks for (no encryption: X.224 confirm, MCS connect response with one id per
 * requested static channel, attach/join confirms, a "valid client" licence PDU and a Demand Active without
 * capabilities after the client info). It serves one connection, or one after another, and hands the
 * stand-in the client info, the Confirm Active and the whole channel PDUs; the stand-in sends its own.
 */
package rdpserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RdpServerStandIn extends Thread {
    private final ServerSocket server;
    private final boolean oneAfterAnother;
    private Socket socket;
    private OutputStream out;
    private boolean demandSent, confirmed;
    /** the static channels the client asked for, in the order of their ids from 1004 on */
    private final List<String> channels = new ArrayList<String>();
    private final Map<Integer, ByteArrayOutputStream> chunks = new HashMap<Integer, ByteArrayOutputStream>();

    /** Listens; the stand-in's constructor starts the thread once its own fields are set. */
    protected RdpServerStandIn(boolean oneAfterAnother) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        this.oneAfterAnother = oneAfterAnother;
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    /** The client info has arrived; the licence and Demand Active PDUs are sent. */
    protected void clientInfo() throws IOException {
    }

    /** The client has confirmed the Demand Active (its first PDU on the I/O channel after it). */
    protected void confirmActive() throws IOException {
    }

    /** The client sent a disconnect provider ultimatum. */
    protected void disconnectUltimatum() {
    }

    /** A whole PDU of the client (all its chunks joined) on the static channel of that name. */
    protected abstract void channelPdu(String channel, byte[] pdu) throws IOException;

    public void run() {
        try {
            do {
                socket = server.accept();
                channels.clear();
                demandSent = confirmed = false;
                try {
                    serve(new DataInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    // the client has gone; a next logon comes on a new connection
                }
            } while (oneAfterAnother);
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(DataInputStream in) throws IOException {
        out = socket.getOutputStream();
        while (true) {
            byte[] tpkt = new byte[4];
            in.readFully(tpkt);
            byte[] p = new byte[((tpkt[2] & 0xff) << 8 | tpkt[3] & 0xff) - 4];
            in.readFully(p);
            if ((p[1] & 0xff) == 0xe0) { // X.224 connection request: confirm, no negotiation
                send(new byte[] {6, (byte) 0xd0, 0, 0, 0, 0, 0});
            } else if ((p[3] & 0xff) == 0x7f) { // MCS connect initial
                connectResponse(p);
            } else if ((p[3] & 0xff) >> 2 == 8) { // disconnect provider ultimatum
                disconnectUltimatum();
            } else if ((p[3] & 0xff) >> 2 == 10) { // attach user request -> confirm, user 6
                send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x2e, 0, 0, 6});
            } else if ((p[3] & 0xff) >> 2 == 14) { // channel join request -> confirm
                send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x3e, 0, p[4], p[5], p[6], p[7], p[6], p[7]});
            } else if ((p[3] & 0xff) >> 2 == 25) { // send data request
                int channel = (p[6] & 0xff) << 8 | p[7] & 0xff;
                int pos = (p[9] & 0x80) != 0 ? 11 : 10;
                if (channel == 1003 && !demandSent) { // client info: licence, then demand active
                    demandSent = true;
                    sendData(1003, new byte[] {(byte) 0x80, 0, 0, 0, (byte) 0xff, 3, 16, 0,
                        7, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0});
                    sendData(1003, new byte[] {22, 0, 0x11, 0, (byte) 0xea, 3, 1, 0, 1, 0,
                        4, 0, 4, 0, 'R', 'D', 'P', 0, 0, 0, 0, 0});
                    clientInfo();
                } else if (channel == 1003 && !confirmed) {
                    confirmed = true;
                    confirmActive();
                } else if (channel > 1003 && channel < 1004 + channels.size()) {
                    ByteArrayOutputStream c = chunks.computeIfAbsent(channel, k -> new ByteArrayOutputStream());
                    c.write(p, pos + 8, p.length - pos - 8);
                    if ((p[pos + 4] & 2) != 0) { // last chunk
                        channelPdu(channels.get(channel - 1004), c.toByteArray());
                        c.reset();
                    }
                }
            }
        }
    }

    /** Answers the connect initial: no encryption, I/O channel 1003, the static channels from 1004 on. */
    private void connectResponse(byte[] p) throws IOException {
        for (int i = 0; i + 8 < p.length; i++) {
            if (p[i] == 3 && (p[i + 1] & 0xff) == 0xc0) { // client network data
                for (int c = 0; c < p[i + 4]; c++) {
                    String name = new String(p, i + 8 + 12 * c, 8, "US-ASCII") + "\0";
                    channels.add(name.substring(0, name.indexOf(0)));
                }
                break;
            }
        }
        int count = channels.size();
        int ud = 4 + 1 + 12 + 8 + 2 * (count + (count & 1));
        byte[] r = new byte[3 + 2 + 1 + 3 + 3 + 2 + 2 + ud];
        byte[] head = {2, (byte) 0xf0, (byte) 0x80, 0x7f, 0x66, (byte) (r.length - 6), 0x0a, 1, 0, 0x02, 1, 0,
            0x30, 0, 0x04, (byte) ud, 'M', 'c', 'D', 'n', (byte) (ud - 5)};
        System.arraycopy(head, 0, r, 0, head.length);
        int n = head.length;
        put16(r, n, 0x0c02);
        put16(r, n + 2, 12); // security: method 0, level 0
        n += 12;
        put16(r, n, 0x0c03);
        put16(r, n + 2, ud - 17);
        put16(r, n + 4, 1003);
        put16(r, n + 6, count);
        for (int c = 0; c < count; c++) {
            put16(r, n + 8 + 2 * c, 1004 + c);
        }
        send(r);
    }

    /** Whether the client asked for the static channel of that name. */
    protected boolean requested(String channel) {
        return channels.contains(channel);
    }

    /** Sends a PDU on the static channel in chunks of at most 1600 bytes, each with its channel PDU header. */
    protected void sendChannel(String channel, byte[] data) throws IOException {
        for (int pos = 0; pos < data.length; pos += 1600) {
            int len = Math.min(1600, data.length - pos);
            byte[] c = new byte[8 + len];
            put32(c, 0, data.length);
            put32(c, 4, (pos == 0 ? 1 : 0) | (pos + len == data.length ? 2 : 0));
            System.arraycopy(data, pos, c, 8, len);
            sendData(1004 + channels.indexOf(channel), c);
        }
    }

    /** MCS send data indication from the server (user 1002) on the channel. */
    private void sendData(int channel, byte[] data) throws IOException {
        byte[] h = {2, (byte) 0xf0, (byte) 0x80, 0x68, 0x03, (byte) 0xea, (byte) (channel >> 8), (byte) channel, 0x70,
            (byte) (0x80 | data.length >> 8), (byte) data.length};
        byte[] p = new byte[h.length + data.length];
        System.arraycopy(h, 0, p, 0, h.length);
        System.arraycopy(data, 0, p, h.length, data.length);
        send(p);
    }

    private synchronized void send(byte[] p) throws IOException {
        int len = p.length + 4;
        out.write(new byte[] {3, 0, (byte) (len >> 8), (byte) len});
        out.write(p);
        out.flush();
    }

    /** Adds a PDU to a list that await reads. */
    protected synchronized void collect(List<byte[]> list, byte[] pdu) {
        list.add(pdu);
        notifyAll();
    }

    /** Waits until a PDU whose first byte, masked, is type is in the list; returns it, or null after timeout ms. */
    protected synchronized byte[] await(List<byte[]> list, int mask, int type, long timeout) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeout; ; wait(100)) {
            for (byte[] pdu : list) {
                if ((pdu[0] & mask) == type) {
                    return pdu;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    protected static void put16(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
    }

    protected static void put32(byte[] b, int pos, int v) {
        put16(b, pos, v);
        put16(b, pos + 2, v >> 16);
    }
}
