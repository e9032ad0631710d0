/*
 * Stand-in for the server's side of the HOB1/HOB2 virtual channels (the server agent that
 * SeamlessChannel and DeviceRedirector talk to), which no package serves. A plain TCP server on
 * 127.0.0.1 that answers the client's connection sequence with the least MS-RDPBCGR asks for (no
 * encryption: X.224 confirm, MCS connect response with one id per requested static channel,
 * attach/join confirms, a "valid client" licence PDU, a Demand Active without capabilities). It serves
 * one connection after another, so a client that logs on anew reaches it again. Once the client has
 * confirmed the Demand Active, the agent opens with its handshake on HOB2 (command subchannel 0) and
 * then plays its part as the client's code reads it: a request for the published applications (HOB1,
 * subchannel 0x4B, command 1) is answered with its list (TrueWindows commands 1 and 2 on 0x4E), a start
 * request for an application it doesn't publish with "not found" (command 4). On request it sends a
 * print job to the first printer the client announces on 0x60 (on subchannel 0x61), a tone it computes
 * to the hobaudio wave-out subchannel 0x51 (open, wave data), "not found" for a name, or the application
 * of its single-server configuration (command 0). The client's HOB1 messages are collected whole; an
 * empty PDU on HOB2 is the client's keep-alive. All PDUs are built by this code.
 */
package seamless;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SeamlessServerStandIn extends Thread {
    private static final int RATE = 22050;
    private final ServerSocket server;
    private final List<String> published;
    private Socket socket;
    private OutputStream out;
    private int hob1, hob2, printer;
    private boolean demandSent, agentStarted;
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /** the client's whole HOB1 messages (subchannel byte first), in arrival order */
    public final List<byte[]> received = new ArrayList<byte[]>();
    /** the number of logons (client info PDUs), keep-alives and disconnect requests of the client */
    public volatile int logons, keepAlives, disconnects;

    /** Serves connections; the agent publishes the given applications. */
    public SeamlessServerStandIn(String... published) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        this.published = Arrays.asList(published);
        setDaemon(true);
        start();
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

    /** Waits until a client message on the HOB1 subchannel has arrived; returns it, or null after timeout ms. */
    public synchronized byte[] await(int subchannel, long timeout) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeout; ; wait(100)) {
            for (byte[] m : received) {
                if ((m[0] & 0x7f) == subchannel) {
                    return m;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    public void run() {
        try {
            while (true) {
                socket = server.accept();
                hob1 = hob2 = printer = -1;
                demandSent = agentStarted = false;
                try {
                    serve(new DataInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    // the client has gone; the next logon comes on a new connection
                }
            }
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
                disconnects++;
            } else if ((p[3] & 0xff) >> 2 == 10) { // attach user request -> confirm, user 6
                send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x2e, 0, 0, 6});
            } else if ((p[3] & 0xff) >> 2 == 14) { // channel join request -> confirm
                send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x3e, 0, p[4], p[5], p[6], p[7], p[6], p[7]});
            } else if ((p[3] & 0xff) >> 2 == 25) { // send data request
                int channel = (p[6] & 0xff) << 8 | p[7] & 0xff;
                int pos = (p[9] & 0x80) != 0 ? 11 : 10;
                if (channel == hob2 && p.length == pos + 8) {
                    keepAlives++;
                } else if (channel == hob1) {
                    chunks.write(p, pos + 8, p.length - pos - 8);
                    if ((p[pos + 4] & 2) != 0) { // last chunk of the channel PDU: one HOB fragment
                        fragment(chunks.toByteArray());
                        chunks.reset();
                    }
                } else if (channel == 1003 && !demandSent) { // client info: licence, then demand active
                    demandSent = true;
                    logons++;
                    sendData(1003, new byte[] {(byte) 0x80, 0, 0, 0, (byte) 0xff, 3, 16, 0,
                        7, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0});
                    sendData(1003, new byte[] {22, 0, 0x11, 0, (byte) 0xea, 3, 1, 0, 1, 0,
                        4, 0, 4, 0, 'R', 'D', 'P', 0, 0, 0, 0, 0});
                } else if (channel == 1003 && !agentStarted && hob2 >= 0) { // confirm active: the agent starts
                    agentStarted = true;
                    sendHob(0, new byte[] {5, 0, 1, 0x10, 0, 0}); // handshake, version 0x1001
                }
            }
        }
    }

    /** Answers the connect initial: no encryption, I/O channel 1003, the static channels from 1004 on. */
    private void connectResponse(byte[] p) throws IOException {
        int count = 0;
        for (int i = 0; i + 8 < p.length; i++) {
            if (p[i] == 3 && (p[i + 1] & 0xff) == 0xc0) { // client network data
                count = p[i + 4];
                for (int c = 0; c < count; c++) {
                    String name = new String(p, i + 8 + 12 * c, 5, "US-ASCII");
                    if (name.equals("HOB1\0")) {
                        hob1 = 1004 + c;
                    } else if (name.equals("HOB2\0")) {
                        hob2 = 1004 + c;
                    }
                }
                break;
            }
        }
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

    /** Joins the fragments of a HOB1 message (the header byte's high bit: more follow) and reacts to it. */
    private void fragment(byte[] f) throws IOException {
        message.write(f, message.size() == 0 ? 0 : 1, f.length - (message.size() == 0 ? 0 : 1));
        if (f[0] < 0) {
            return;
        }
        byte[] m = message.toByteArray();
        message.reset();
        synchronized (this) {
            received.add(m);
            notifyAll();
        }
        int[] pos = {1};
        if ((m[0] & 0x7f) == 0x60 && get32(m, 1) == 1 && m[5] > 0 && printer < 0) { // printers announced
            printer = m[6] & 0xff | (m[7] & 0xff) << 8;
        } else if ((m[0] & 0x7f) == 0x4b) { // TrueWindows request
            varint(m, pos);
            int command = m[pos[0]++];
            if (command == 1) { // published applications
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (String name : published) {
                    tw(list, 1, concat(new byte[] {0}, counted(name)));
                }
                tw(list, 2, new byte[0]);
                sendHob(0x4e, Arrays.copyOfRange(list.toByteArray(), 1, list.size()));
            } else if (command == 2 || command == 3) { // start an application
                int len = command == 2 ? m.length - pos[0] : varint(m, pos);
                String name = new String(m, pos[0], len, "UTF-8");
                if (!published.contains(name)) {
                    reportNotFound(name);
                }
            }
        }
    }

    /** Sends TrueWindows command 4: the published application of that name was not found. */
    public void reportNotFound(String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tw(b, 4, counted(name));
        sendHob(0x4e, Arrays.copyOfRange(b.toByteArray(), 1, b.size()));
    }

    /** Sends TrueWindows command 0: the application and working folder of the single-server configuration. */
    public void offerApplication(String name, String dir) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tw(b, 0, concat(counted(name), counted(dir)));
        sendHob(0x4e, Arrays.copyOfRange(b.toByteArray(), 1, b.size()));
    }

    /**
     * Sends the job to the first printer the client has announced (PPM command 4: start of job, name,
     * data, end of job, its length asked back) and returns the client's answer (command 5, bytes written).
     */
    public byte[] printJob(byte[] job) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; printer < 0; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("no printer announced");
            }
        }
        byte[] name = "job\0".getBytes("UTF-16LE");
        byte[] b = new byte[4 + 2 + 2 + 4 + name.length + 4 + job.length];
        put32(b, 0, 4);
        put16(b, 4, 0x80 | 0x100 | 0x40);
        put16(b, 6, printer);
        put32(b, 8, name.length);
        System.arraycopy(name, 0, b, 12, name.length);
        put32(b, 12 + name.length, job.length);
        System.arraycopy(job, 0, b, 16 + name.length, job.length);
        sendHob(0x61, b);
        return await(0x61, 10000);
    }

    /**
     * Plays a sine tone of the given frequency for blocks tenths of a second on the hobaudio wave-out
     * subchannel: open (command 7, 16-bit mono PCM), then wave data (command 14) in device state "play".
     */
    public void playTone(int hz, int blocks) throws IOException {
        byte[] open = new byte[20];
        put32(open, 0, RATE * 2);
        put16(open, 4, 1); // WAVE_FORMAT_PCM, mono, 16 bit
        put16(open, 6, 1);
        put32(open, 8, RATE);
        put32(open, 12, RATE * 2);
        put16(open, 16, 2);
        put16(open, 18, 16);
        sendHob(0x51, audio(7, 0x49, -1, open)); // reply asked, device id, one length byte
        int block = RATE / 10 * 2;
        for (int i = 0; i < blocks; i++) {
            byte[] wave = new byte[12 + block];
            put32(wave, 4, (i + 1) * block); // position after this block; reset and format counts stay 0
            for (int s = 0; s < block / 2; s++) {
                put16(wave, 12 + 2 * s, (int) Math.round(12000 * Math.sin(2 * Math.PI * hz * (i * block / 2 + s) / RATE)));
            }
            sendHob(0x51, audio(14, 0x98, i + 1 < blocks ? 0x11 : 1, wave)); // device and state ids, two length bytes
        }
    }

    /** An audio packet behind its subchannel byte: command, flags, process id, return value, ids, length, data. */
    private static byte[] audio(int command, int flags, int state, byte[] data) {
        int n = (flags >> 6) & 3;
        byte[] b = new byte[7 + 1 + (state >= 0 ? 1 : 0) + n + data.length];
        b[0] = (byte) command;
        b[1] = (byte) flags;
        put32(b, 2, 0x2a);
        int pos = 7;
        b[pos++] = 0; // device 0
        if (state >= 0) {
            b[pos++] = (byte) state;
        }
        for (int i = 0; i < n; i++) {
            b[pos++] = (byte) (data.length >> 8 * i);
        }
        System.arraycopy(data, 0, b, pos, data.length);
        return b;
    }

    /** Appends one TrueWindows command: subchannel 0x4E, length, command, data. */
    private static void tw(ByteArrayOutputStream b, int command, byte[] data) throws IOException {
        b.write(0x4e);
        b.write(varint(1 + data.length));
        b.write(command);
        b.write(data);
    }

    private static byte[] counted(String s) throws IOException {
        byte[] u = s.getBytes("UTF-8");
        return concat(varint(u.length), u);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A length the way ReadBuffer.readVarint reads it: 7 bits a byte, most significant first. */
    private static byte[] varint(int v) {
        int n = 1;
        while (v >>> 7 * n != 0) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) ((v >>> 7 * (n - 1 - i)) & 0x7f | (i < n - 1 ? 0x80 : 0));
        }
        return b;
    }

    private static int varint(byte[] b, int[] pos) {
        int v = 0;
        while (b[pos[0]] < 0) {
            v = v << 7 | b[pos[0]++] & 0x7f;
        }
        return v << 7 | b[pos[0]++];
    }

    /** Sends a message on a HOB2 subchannel, in fragments of at most 0x620 bytes behind their header byte. */
    private void sendHob(int subchannel, byte[] data) throws IOException {
        for (int pos = 0; pos < data.length || pos == 0; pos += 0x620) {
            int len = Math.min(0x620, data.length - pos);
            byte[] f = new byte[1 + len];
            f[0] = (byte) (subchannel | (pos + len < data.length ? 0x80 : 0));
            System.arraycopy(data, pos, f, 1, len);
            byte[] c = new byte[8 + f.length]; // one channel PDU, one chunk
            put32(c, 0, f.length);
            put32(c, 4, 3);
            System.arraycopy(f, 0, c, 8, f.length);
            sendData(hob2, c);
            if (data.length == 0) {
                break;
            }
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

    private static int get32(byte[] b, int pos) {
        return b[pos] & 0xff | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    private static void put16(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int pos, int v) {
        put16(b, pos, v);
        put16(b, pos + 2, v >> 16);
    }
}
