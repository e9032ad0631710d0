/*
 * Stand-in for the server's side of the device redirection channel "rdpdr" ([MS-RDPEFS], printer
 * PDUs of [MS-RDPEPC]); xrdp does not redirect printers. It is the socket peer (127.0.0.1) of a
 * real Rdpext1Connection: it builds the server's PDUs with its own code and sends them as MCS send
 * data indications, which the connection's input loop hands to the channel through its channel
 * entry (handle_data, data_received); it reads the client's replies (MCS send data requests) back
 * from the socket. The MCS connect, attach, join and licensing steps are not played: the channel is
 * joined the way the connect response and start join it (connect, initialized and connected events).
 */
package rdpdr;

import net.jaldetra.Rdpext1Connection;
import net.jaldetra.RdpSettings;
import net.jaldetra.SocketStreams;
import net.jaldetra.ca_mcschannel;
import net.jaldetra.ca_virtualchannel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class RdpdrServerStandIn {

    private static final int CHANNEL_ID = 1004;
    private static final int CORE = 0x4472, PRN_TYPE = 4;

    private final Socket client;
    private final Socket peer;
    private final DataInputStream in;
    private final OutputStream out;
    private final Rdpext1Connection connection;

    /** Joins the channel to a connection whose server side is this stand-in. */
    public RdpdrServerStandIn(ca_virtualchannel channel) throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client = new Socket("127.0.0.1", listener.getLocalPort());
        peer = listener.accept();
        listener.close();
        peer.setSoTimeout(20000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        connection = new Rdpext1Connection(new SocketStreams(client, client.getInputStream(),
            client.getOutputStream(), 0), "standin", null, null);
        out.write(new byte[] {3, 0, 0, 11, 6, (byte) 0xd0, 0, 0, 0, 0, 0}); // X.224 connection confirm
        connection.negotiate(0);
        readTpkt(); // the connection request
        Field settings = Rdpext1Connection.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(connection, new RdpSettings(800, 600, 16, "127.0.0.1", "standin"));
        Vector channels = new Vector();
        channels.addElement(channel);
        connection.inheritChannels(channels, 0, 0);
        call(ca_mcschannel.class, "connect", channel, connection, CHANNEL_ID);
        call(ca_virtualchannel.class, "init_event", channel, 0, null);
        call(ca_virtualchannel.class, "init_event", channel, 1, "127.0.0.1");
        Thread input = new Thread("rdpdr stand-in input") {
            public void run() {
                try {
                    connection.processInput();
                } catch (Exception e) {
                    // the stand-in closed the socket
                }
            }
        };
        input.setDaemon(true);
        input.start();
    }

    private static void call(Class type, String name, Object target, Object a, Object b) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 2) {
                m.setAccessible(true);
                m.invoke(target, a, b);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the channel's start (announce, capabilities, client id confirm, user logged on), accepts
     * the printer the client announces as its default (else the first one) and sends it a create,
     * a write of job and a close. Returns the client's device list announce and its three I/O
     * completion replies.
     */
    public List<ByteBuffer> printJob(byte[] job) throws IOException {
        List<ByteBuffer> replies = new ArrayList<ByteBuffer>();
        send(pdu(0x496e, 8).putShort((short) 1).putShort((short) 12).putInt(7)); // server announce
        expect(0x4343); // client announce reply
        expect(0x434e); // client name request
        ByteBuffer caps = pdu(0x5350, 4 + 44).putShort((short) 1).putShort((short) 0);
        caps.putShort((short) 1).putShort((short) 44).putInt(2); // general capability, version 2
        caps.putInt(0).putInt(0).putShort((short) 1).putShort((short) 12).putInt(0xffff).putInt(0);
        caps.putInt(7).putInt(0).putInt(0).putInt(0); // extended PDUs include user logged on
        send(caps);
        expect(0x4350); // client capabilities
        send(pdu(0x4343, 8).putShort((short) 1).putShort((short) 12).putInt(7)); // client id confirm
        send(pdu(0x554c, 0)); // user logged on
        ByteBuffer list = expect(0x4441);
        replies.add(list.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        int printer = -1;
        for (int n = list.getInt(); n > 0; n--) {
            int type = list.getInt(), id = list.getInt();
            list.position(list.position() + 8);
            int length = list.getInt(), flags = (length >= 4) ? list.getInt(list.position()) : 0;
            list.position(length + list.position());
            if (type == PRN_TYPE && (printer < 0 || (flags & 2) != 0)) { // the default printer, else the first
                printer = id;
            }
        }
        if (printer < 0) {
            throw new IOException("no printer announced");
        }
        send(pdu(0x6472, 8).putInt(printer).putInt(0)); // device announce response, success
        ByteBuffer create = irp(printer, 1, 0, 32);
        create.putInt(0x40000000).putLong(0).putInt(0).putInt(0).putInt(2).putInt(0).putInt(0);
        replies.add(exchange(create));
        ByteBuffer write = irp(printer, 2, 4, 32 + job.length);
        write.putInt(job.length).putLong(0).put(new byte[20]).put(job);
        replies.add(exchange(write));
        replies.add(exchange(irp(printer, 3, 2, 32).put(new byte[32])));
        return replies;
    }

    /** Closes the socket; the connection's input ends with it. */
    public void close() throws IOException {
        peer.close();
        client.close();
    }

    private static ByteBuffer pdu(int packet, int length) {
        ByteBuffer b = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
        return b.putShort((short) CORE).putShort((short) packet);
    }

    private static ByteBuffer irp(int device, int completion, int major, int length) {
        return pdu(0x4952, 20 + length).putInt(device).putInt(0).putInt(completion).putInt(major).putInt(0);
    }

    private ByteBuffer exchange(ByteBuffer request) throws IOException {
        send(request);
        return expect(0x4943);
    }

    /** Sends one PDU as a single-chunk channel packet in an MCS send data indication. */
    private void send(ByteBuffer body) throws IOException {
        byte[] data = body.array();
        int mcs = 4 + 8 + data.length; // security header, channel PDU header, data
        ByteBuffer b = ByteBuffer.allocate(7 + 8 + mcs);
        b.put(new byte[] {3, 0}).putShort((short) b.capacity()).put(new byte[] {2, (byte) 0xf0, (byte) 0x80});
        b.put((byte) 0x68).putShort((short) 1002).putShort((short) CHANNEL_ID).put((byte) 0x70);
        b.putShort((short) (0x8000 | mcs));
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(data.length).putInt(3).put(data);
        out.write(b.array());
        out.flush();
    }

    /** Reads the client's next channel PDU, all chunks, and checks its component and packet id. */
    private ByteBuffer expect(int packet) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int flags;
        do {
            ByteBuffer b = ByteBuffer.wrap(readTpkt()).order(ByteOrder.LITTLE_ENDIAN);
            if ((b.get(7) & 0xff) >> 2 != 25 || ((b.get(10) & 0xff) << 8 | b.get(11) & 0xff) != CHANNEL_ID) {
                throw new IOException("not a send data request of the channel");
            }
            b.position(15);
            b.getInt(); // total length
            flags = b.getInt();
            data.write(b.array(), b.position(), b.remaining());
        } while ((flags & 2) == 0);
        ByteBuffer pdu = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int component = pdu.getShort() & 0xffff, id = pdu.getShort() & 0xffff;
        if (component != CORE || id != packet) {
            throw new IOException("expected packet 0x" + Integer.toHexString(packet) + ", got 0x"
                + Integer.toHexString(component) + "/0x" + Integer.toHexString(id));
        }
        return pdu;
    }

    /** Reads one TPKT packet from behind its 4 byte header to its end, keeping the header. */
    private byte[] readTpkt() throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] b = new byte[(head[2] & 0xff) << 8 | head[3] & 0xff];
        System.arraycopy(head, 0, b, 0, 4);
        in.readFully(b, 4, b.length - 4);
        return b;
    }
}
