/*
 * Stand-in for the server's side of the RDP sound channel "rdpsnd", which the xrdp here lacks (no sound
 * module). On the minimal RDP server of stubs/rdpserver, which serves one connection here, it plays the
 * server's MS-RDPEA part on the channel: the Server Audio Formats and Version PDU (one format, 16-bit
 * mono PCM), a Training PDU once the client has answered with its formats, and after the Training
 * Confirm Wave Info/Wave PDUs carrying a sine tone it computes. What the client sends on the channel
 * (formats, quality mode, training confirm, wave confirms) is collected. When the client also asks for
 * the static channel "drdynvc", the stand-in plays the server's side of MS-RDPEDYC there (capabilities,
 * a create request for the dynamic channel "AUDIO_INPUT") and of MS-RDPEAI on it (version, one 16-bit
 * mono PCM format, open); the client's PDUs on it are collected and the sound data of its Data PDUs is
 * kept in recorded. All PDUs are built by this code.
 */
package rdpsnd;

import rdpserver.RdpServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SoundServerStandIn extends RdpServerStandIn {
    private static final int RATE = 22050;
    private final int toneHz;
    private final int blocks;
    private static final int INPUT_ID = 7; // the dynamic channel id given to AUDIO_INPUT
    private final ByteArrayOutputStream dynMessage = new ByteArrayOutputStream();
    private int dynExpected;
    /** the client's MS-RDPEAI PDUs on the AUDIO_INPUT channel, in arrival order */
    public final List<byte[]> input = new ArrayList<byte[]>();
    /** the sound data of the client's MS-RDPEAI Data PDUs */
    public final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    /** the client's PDUs on the sound channel, in arrival order */
    public final List<byte[]> received = new ArrayList<byte[]>();

    /** Serves one connection; the tone is sent as the given number of 0.1 s wave blocks. */
    public SoundServerStandIn(int toneHz, int blocks) throws IOException {
        super(false);
        this.toneHz = toneHz;
        this.blocks = blocks;
        start();
    }

    /** Waits until a client PDU of the given type has arrived; returns it, or null after timeout ms. */
    public byte[] await(int msgType, long timeout) throws InterruptedException {
        return await(received, msgType, timeout);
    }

    /** Waits until a PDU of the given type is in the list (received or input); returns it, or null. */
    public byte[] await(List<byte[]> list, int msgType, long timeout) throws InterruptedException {
        return await(list, 0xff, msgType, timeout);
    }

    /** After the licence and demand active: the dynamic channels' capabilities, the sound formats. */
    protected void clientInfo() throws IOException {
        if (requested("drdynvc")) { // DYNVC_CAPS, version 1
            sendChannel("drdynvc", new byte[] {0x50, 0, 1, 0});
        }
        if (!requested("rdpsnd")) {
            return;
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
        sendChannel("rdpsnd", formats);
    }

    protected void channelPdu(String channel, byte[] pdu) throws IOException {
        if (channel.equals("rdpsnd")) {
            clientPdu(pdu);
        } else if (channel.equals("drdynvc")) {
            dynvcPdu(pdu);
        }
    }

    /** Reacts to a client PDU on the sound channel: formats -> training, training confirm -> the tone. */
    private void clientPdu(byte[] pdu) throws IOException {
        collect(received, pdu);
        if (pdu[0] == 7) {
            byte[] training = pdu(6, 8);
            put16(training, 4, 0x1234);
            sendChannel("rdpsnd", training);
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
                sendChannel("rdpsnd", info);
                System.arraycopy(new byte[4], 0, wave, 0, 4);
                sendChannel("rdpsnd", wave);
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
            sendChannel("drdynvc", create);
        } else if (cmd == 1) {
            collect(input, new byte[] {0, pdu[pos]}); // the creation status, as a type 0 entry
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
            collect(input, m);
            if (m[0] == 6) {
                recorded.write(m, 1, m.length - 1);
            }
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
        sendChannel("drdynvc", d);
    }

    /** An RDPSND PDU of the given type and total size, its header filled in. */
    private static byte[] pdu(int type, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) type;
        put16(b, 2, size - 4);
        return b;
    }
}
