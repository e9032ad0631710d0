/*
 * Stand-in for the server's side of the RDP sound channel "rdpsnd", which the xrdp here lacks (no sound
 * module). A plain TCP server on 127.0.0.1 that answers the client's connection sequence with the least
 * MS-RDPBCGR asks for (no encryption: X.224 confirm, MCS connect response with one id per requested
 * static channel, attach/join confirms, a "valid client" licence PDU, a Demand Active without
 * capabilities) and then plays the server's MS-RDPEA part on the channel: the Server Audio Formats and
 * Version PDU (one format, 16-bit mono PCM), a Training PDU once the client has answered with its
 * formats, and after the Training Confirm Wave Info/Wave PDUs carrying a sine tone it computes. What the
 * client sends on the channel (formats, quality mode, training confirm, wave confirms) is collected.
 * When the client also asks for the static channel "drdynvc", the stand-in plays the server's side of
 * MS-RDPEDYC there (capabilities, a create request for the dynamic channel "AUDIO_INPUT") and of
 * MS-RDPEAI on it (version, one 16-bit mono PCM format, open); the client's PDUs on it are collected and
 * the sound data of its Data PDUs is kept in recorded. All PDUs are built by this code.
 */
package rdpsnd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class SoundServerStandIn extends Thread {
    private static final int RATE = 22050;
    private final ServerSocket server;
    private final int toneHz;
    private final int blocks;
    private Socket socket;
    private OutputStream out;
    private int soundChannel = -1;
    private int dynChannel = -1;
    private static final int INPUT_ID = 7; // the dynamic channel id given to AUDIO_INPUT
    private final ByteArrayOutputStream dynMessage = new ByteArrayOutputStream();
    private int dynExpected;
    /** the client's MS-RDPEAI PDUs on the AUDIO_INPUT channel, in arrival order */
    public final List<byte[]> input = new ArrayList<byte[]>();
    /** the sound data of the client's MS-RDPEAI Data PDUs */
    public final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private boolean demandSent;
    /** the client's PDUs on the sound channel, in arrival order */
    public final List<byte[]> received = new ArrayList<byte[]>();

    /** Serves one connection; the tone is sent as the given number of 0.1 s wave blocks. */
    public SoundServerStandIn(int toneHz, int blocks) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        this.toneHz = toneHz;
        this.blocks = blocks;
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Waits until a client PDU of the given type has arrived; returns it, or null after timeout ms. */
    public byte[] await(int msgType, long timeout) throws InterruptedException {
        return await(received, msgType, timeout);
    }

    /** Waits until a PDU of the given type is in the list (received or input); returns it, or null. */
    public synchronized byte[] await(List<byte[]> list, int msgType, long timeout) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeout; ; wait(100)) {
            for (byte[] pdu : list) {
                if ((pdu[0] & 0xff) == msgType) {
                    return pdu;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    public void run() {
        try {
            socket = server.accept();
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream channelPdu = new ByteArrayOutputStream();
            ByteArrayOutputStream dynPdu = new ByteArrayOutputStream();
            while (true) {
                byte[] tpkt = new byte[4];
                in.readFully(tpkt);
                byte[] p = new byte[((tpkt[2] & 0xff) << 8 | tpkt[3] & 0xff) - 4];
                in.readFully(p);
                if ((p[1] & 0xff) == 0xe0) { // X.224 connection request: confirm, no negotiation
                    send(new byte[] {6, (byte) 0xd0, 0, 0, 0, 0, 0});
                    continue;
                }
                if ((p[3] & 0xff) == 0x7f) { // MCS connect initial
                    connectResponse(p);
                    continue;
                }
                switch ((p[3] & 0xff) >> 2) {
                    case 10: // attach user request -> confirm, user 6
                        send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x2e, 0, 0, 6});
                        break;
                    case 14: // channel join request -> confirm
                        send(new byte[] {2, (byte) 0xf0, (byte) 0x80, 0x3e, 0, p[4], p[5], p[6], p[7], p[6], p[7]});
                        break;
                    case 25: { // send data request
                        int channel = (p[6] & 0xff) << 8 | p[7] & 0xff;
                        int pos = (p[9] & 0x80) != 0 ? 11 : 10;
                        if (channel == soundChannel || channel == dynChannel) {
                            ByteArrayOutputStream chunks = channel == soundChannel ? channelPdu : dynPdu;
                            chunks.write(p, pos + 8, p.length - pos - 8);
                            if ((p[pos + 4] & 2) != 0) { // last chunk
                                if (channel == soundChannel) {
                                    clientPdu(chunks.toByteArray());
                                } else {
                                    dynvcPdu(chunks.toByteArray());
                                }
                                chunks.reset();
                            }
                        } else if (!demandSent) { // client info: licence, then demand active, then the formats
                            demandSent = true;
                            sendData(1003, new byte[] {(byte) 0x80, 0, 0, 0, (byte) 0xff, 3, 16, 0,
                                7, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0});
                            sendData(1003, new byte[] {22, 0, 0x11, 0, (byte) 0xea, 3, 1, 0, 1, 0,
                                4, 0, 4, 0, 'R', 'D', 'P', 0, 0, 0, 0, 0});
                            if (dynChannel >= 0) { // DYNVC_CAPS, version 1
                                sendChannel(dynChannel, new byte[] {0x50, 0, 1, 0});
                            }
                            if (soundChannel < 0) {
                                break;
                            }
                            byte[] formats = pdu(7, 42);
                            put16(formats, 18, 1); // one format
                            put16(formats, 21, 6); // version
                            put16(formats, 24, 1); // WAVE_FORMAT_PCM, mono, 22050 Hz, 16 bit
                            put16(formats, 26, 1);
                            put32(formats, 28, RATE);
                            put32(formats, 32, RATE * 2);
                            put16(formats, 36, 2);
                            put16(formats, 38, 16);
                            sendChannel(formats);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // the client has gone
        }
    }

    /** Answers the connect initial: no encryption, I/O channel 1003, the static channels from 1004 on. */
    private void connectResponse(byte[] p) throws IOException {
        int count = 0;
        for (int i = 0; i + 8 < p.length; i++) {
            if (p[i] == 3 && (p[i + 1] & 0xff) == 0xc0) { // client network data
                count = p[i + 4];
                for (int c = 0; c < count; c++) {
                    if (new String(p, i + 8 + 12 * c, 6, "US-ASCII").equals("rdpsnd")) {
                        soundChannel = 1004 + c;
                    }
                    if (new String(p, i + 8 + 12 * c, 8, "US-ASCII").equals("drdynvc\0")) {
                        dynChannel = 1004 + c;
                    }
                }
                break;
            }
        }
        int ud = 4 + 1 + 12 + 8 + 2 * (count + (count & 1));
        byte[] r = new byte[3 + 2 + 1 + 3 + 3 + 2 + 2 + ud];
        int n = 0;
        r[n++] = 2; r[n++] = (byte) 0xf0; r[n++] = (byte) 0x80;
        r[n++] = 0x7f; r[n++] = 0x66; r[n++] = (byte) (r.length - 6);
        r[n++] = 0x0a; r[n++] = 1; r[n++] = 0; // result
        r[n++] = 0x02; r[n++] = 1; r[n++] = 0; // called connect id
        r[n++] = 0x30; r[n++] = 0; // domain parameters
        r[n++] = 0x04; r[n++] = (byte) ud;
        r[n++] = 'M'; r[n++] = 'c'; r[n++] = 'D'; r[n++] = 'n'; r[n++] = (byte) (ud - 5);
        put16(r, n, 0x0c02); put16(r, n + 2, 12); n += 12; // security: method 0, level 0
        put16(r, n, 0x0c03); put16(r, n + 2, ud - 17); put16(r, n + 4, 1003); put16(r, n + 6, count);
        for (int c = 0; c < count; c++) {
            put16(r, n + 8 + 2 * c, 1004 + c);
        }
        send(r);
    }

    /** Reacts to a client PDU on the sound channel: formats -> training, training confirm -> the tone. */
    private void clientPdu(byte[] pdu) throws IOException {
        synchronized (this) {
            received.add(pdu);
            notifyAll();
        }
        if (pdu[0] == 7) {
            byte[] training = pdu(6, 8);
            put16(training, 4, 0x1234);
            sendChannel(training);
        } else if (pdu[0] == 6) {
            int size = RATE / 10 * 2;
            for (int b = 0; b < blocks; b++) {
                byte[] wave = new byte[size];
                for (int i = 0; i < size / 2; i++) {
                    put16(wave, 2 * i, (int) Math.round(12000 * Math.sin(2 * Math.PI * toneHz * (b * size / 2 + i) / RATE)));
                }
                byte[] info = pdu(2, 16);
                put16(info, 2, size + 8);
                put16(info, 4, b * 100);
                info[8] = (byte) b; // block number
                System.arraycopy(wave, 0, info, 12, 4);
                sendChannel(info);
                System.arraycopy(new byte[4], 0, wave, 0, 4);
                sendChannel(wave);
            }
        }
    }

    /**
     * Reacts to a client PDU on drdynvc: capabilities -> create AUDIO_INPUT, created -> MS-RDPEAI version;
     * data (joined from DYNVC_DATA_FIRST/DYNVC_DATA) go to inputPdu.
     */
    private void dynvcPdu(byte[] pdu) throws IOException {
        int cmd = (pdu[0] & 0xff) >> 4;
        int pos = (pdu[0] & 3) == 0 ? 2 : (pdu[0] & 3) == 1 ? 3 : 5; // after the channel id
        if (cmd == 5) {
            byte[] create = new byte[14];
            create[0] = 0x10;
            create[1] = INPUT_ID;
            System.arraycopy("AUDIO_INPUT".getBytes("US-ASCII"), 0, create, 2, 11);
            sendChannel(dynChannel, create);
        } else if (cmd == 1) {
            synchronized (this) {
                input.add(new byte[] {0, pdu[pos]}); // the creation status, as a type 0 entry
                notifyAll();
            }
            if (pdu[pos] == 0) {
                sendInput(new byte[] {1, 1, 0, 0, 0}); // version 1
            }
        } else if (cmd == 2 || cmd == 3) {
            if (cmd == 2) {
                int sp = (pdu[0] >> 2) & 3;
                dynExpected = (pdu[pos] & 0xff) | (sp > 0 ? (pdu[pos + 1] & 0xff) << 8 : 0)
                    | (sp > 1 ? (pdu[pos + 2] & 0xff) << 16 | (pdu[pos + 3] & 0xff) << 24 : 0);
                pos += sp == 0 ? 1 : sp == 1 ? 2 : 4;
                dynMessage.reset();
            }
            dynMessage.write(pdu, pos, pdu.length - pos);
            if (dynMessage.size() >= dynExpected) {
                inputPdu(dynMessage.toByteArray());
                dynMessage.reset();
                dynExpected = 0;
            }
        }
    }

    /** Reacts to a client MS-RDPEAI PDU: version -> formats, formats -> open with the first; keeps the data. */
    private void inputPdu(byte[] m) throws IOException {
        synchronized (this) {
            input.add(m);
            if (m[0] == 6) {
                recorded.write(m, 1, m.length - 1);
            }
            notifyAll();
        }
        if (m[0] == 1 || m[0] == 2) {
            byte[] b = new byte[27];
            b[0] = (byte) (m[0] == 1 ? 2 : 3);
            put32(b, 1, m[0] == 1 ? 1 : RATE / 50); // one format; frames per packet (20 ms)
            put32(b, 5, m[0] == 1 ? b.length : 0); // formats packet size; the format index
            put16(b, 9, 1); // WAVE_FORMAT_PCM, mono, 22050 Hz, 16 bit, no extra data
            put16(b, 11, 1);
            put32(b, 13, RATE);
            put32(b, 17, RATE * 2);
            put16(b, 21, 2);
            put16(b, 23, 16);
            sendInput(b);
        }
    }

    /** Sends an MS-RDPEAI PDU in one DYNVC_DATA on the AUDIO_INPUT channel. */
    private void sendInput(byte[] m) throws IOException {
        byte[] d = new byte[2 + m.length];
        d[0] = 0x30;
        d[1] = INPUT_ID;
        System.arraycopy(m, 0, d, 2, m.length);
        sendChannel(dynChannel, d);
    }

    /** An RDPSND PDU of the given type and total size, its header filled in. */
    private static byte[] pdu(int type, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) type;
        put16(b, 2, size - 4);
        return b;
    }

    private void sendChannel(byte[] data) throws IOException {
        sendChannel(soundChannel, data);
    }

    /** Sends a PDU on the static channel in chunks of at most 1600 bytes, each with its channel PDU header. */
    private void sendChannel(int channel, byte[] data) throws IOException {
        for (int pos = 0; pos < data.length; pos += 1600) {
            int len = Math.min(1600, data.length - pos);
            byte[] c = new byte[8 + len];
            put32(c, 0, data.length);
            put32(c, 4, (pos == 0 ? 1 : 0) | (pos + len == data.length ? 2 : 0));
            System.arraycopy(data, pos, c, 8, len);
            sendData(channel, c);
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

    private static void put16(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int pos, int v) {
        put16(b, pos, v);
        put16(b, pos + 2, v >> 16);
    }
}
