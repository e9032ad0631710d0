/*
 * Stand-in for the server's side of the HOB1/HOB2 virtual channels (the server agent that
 * SeamlessChannel and DeviceRedirector talk to), which no package serves. It runs on the minimal RDP
 * server of stubs/rdpserver, which serves one connection after another here, so a client that logs on
 * anew reaches it again. Once the client has confirmed the Demand Active, the agent opens with its
 * handshake on HOB2 (command subchannel 0) and then plays its part as the client's code reads it: a
 * request for the published applications (HOB1, subchannel 0x4B, command 1) is answered with its list
 * (TrueWindows commands 1 and 2 on 0x4E), a start request for an application it doesn't publish with
 * "not found" (command 4). On request it sends a print job to the first printer the client announces on
 * 0x60 (on subchannel 0x61), a tone it computes to the hobaudio wave-out subchannel 0x51 (open, wave
 * data), "not found" for a name, or the application of its single-server configuration (command 0). The
 * client's HOB1 messages are collected whole; an empty PDU on HOB2 is the client's keep-alive. All PDUs
 * are built by this code.
 */
package seamless;

import rdpserver.RdpServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SeamlessServerStandIn extends RdpServerStandIn {
    private static final int RATE = 22050;
    private final List<String> published;
    private int printer = -1;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /** the client's whole HOB1 messages (subchannel byte first), in arrival order */
    public final List<byte[]> received = new ArrayList<byte[]>();
    /** the number of logons (client info PDUs), keep-alives and disconnect requests of the client */
    public volatile int logons, keepAlives, disconnects;

    /** Serves connections; the agent publishes the given applications. */
    public SeamlessServerStandIn(String... published) throws IOException {
        super(true);
        this.published = Arrays.asList(published);
        start();
    }

    /** Waits until a client message on the HOB1 subchannel has arrived; returns it, or null after timeout ms. */
    public byte[] await(int subchannel, long timeout) throws InterruptedException {
        return await(received, 0x7f, subchannel, timeout);
    }

    /** A logon: the printers are announced anew. */
    protected void clientInfo() {
        logons++;
        printer = -1;
    }

    /** The Demand Active is confirmed: the agent starts. */
    protected void confirmActive() throws IOException {
        if (requested("HOB2")) {
            sendHob(0, new byte[] {5, 0, 1, 0x10, 0, 0}); // handshake, version 0x1001
        }
    }

    protected void disconnectUltimatum() {
        disconnects++;
    }

    protected void channelPdu(String channel, byte[] pdu) throws IOException {
        if (channel.equals("HOB2") && pdu.length == 0) {
            keepAlives++;
        } else if (channel.equals("HOB1")) { // one HOB fragment
            fragment(pdu);
        }
    }

    /** Joins the fragments of a HOB1 message (the header byte's high bit: more follow) and reacts to it. */
    private void fragment(byte[] f) throws IOException {
        message.write(f, message.size() == 0 ? 0 : 1, f.length - (message.size() == 0 ? 0 : 1));
        if (f[0] < 0) {
            return;
        }
        byte[] m = message.toByteArray();
        message.reset();
        collect(received, m);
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
            sendChannel("HOB2", f); // one channel PDU, one chunk
            if (data.length == 0) {
                break;
            }
        }
    }

    private static int get32(byte[] b, int pos) {
        return b[pos] & 0xff | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }
}
