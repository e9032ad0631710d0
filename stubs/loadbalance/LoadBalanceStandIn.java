/*
 * Stand-in for the load-balancing service of the terminal servers, which isn't available here.
 * Each announced server gets its own UDP socket on 127.0.0.1 (the service of that server); it
 * reads the request hob.rdpsound.LoadBalancer builds ("XYZ LB\0", "Q\0", then tags: a varint
 * length that counts itself, a tag byte, the data) and answers to the requester, at the port of
 * tag 7 if given, with "XYZ LB\0", "R\0" and the tags LoadBalancer parses: 0 load (percent*100),
 * 14 the server name and 18 the server's IPv4 address and RDP port. Other packets get no answer.
 */
package loadbalance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class LoadBalanceStandIn {

    private final DatagramSocket[] sockets;

    /**
     * Starts one service per server; each server is "address:rdpPort:load:name", load in
     * hundredths of a percent.
     */
    public LoadBalanceStandIn(String... servers) throws IOException {
        sockets = new DatagramSocket[servers.length];
        for (int i = 0; i < servers.length; i++) {
            final String[] s = servers[i].split(":");
            final DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            sockets[i] = sock;
            Thread t = new Thread("load balance stand-in " + servers[i]) {
                public void run() {
                    serve(sock, s);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /** The UDP port of the i-th server's service. */
    public int getPort(int i) {
        return sockets[i].getLocalPort();
    }

    public void close() {
        for (DatagramSocket s : sockets) {
            s.close();
        }
    }

    private static void serve(DatagramSocket sock, String[] server) {
        byte[] buf = new byte[1536];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
                int replyPort = parseRequest(buf, p.getOffset(), p.getOffset() + p.getLength());
                if (replyPort < 0) {
                    continue;
                }
                byte[] reply = buildReply(server);
                sock.send(new DatagramPacket(reply, reply.length, p.getAddress(),
                        replyPort == 0 ? p.getPort() : replyPort));
            } catch (IOException e) {
                // closed, or a request that could not be answered
            }
        }
    }

    /** Returns the answer port of tag 7, 0 to answer the sender, -1 for no load balancing request. */
    private static int parseRequest(byte[] b, int pos, int end) {
        String hdr = "XYZ LB\0Q\0";
        for (int i = 0; i < hdr.length(); i++) {
            if (pos >= end || b[pos++] != hdr.charAt(i)) {
                return -1;
            }
        }
        int port = 0;
        while (pos < end) {
            int start = pos;
            int len = 0;
            while (pos < end && b[pos] < 0) {
                len = len << 7 | b[pos++] & 0x7f;
            }
            if (pos >= end) {
                return -1;
            }
            len = len << 7 | b[pos++];
            int next = start + len;
            if (next > end || pos >= next) {
                return -1;
            }
            if (b[pos] == 7 && next - pos == 3) {
                port = (b[pos + 1] & 0xff) << 8 | b[pos + 2] & 0xff;
            }
            pos = next;
        }
        return port;
    }

    private static byte[] buildReply(String[] server) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("XYZ LB\0R\0".getBytes("ISO-8859-1"));
        int load = Integer.parseInt(server[2]);
        writeTag(out, 0, new byte[] { (byte) (load >> 8), (byte) load });
        writeTag(out, 14, server[3].getBytes("UTF-8"));
        byte[] ip = InetAddress.getByName(server[0]).getAddress();
        int rdpPort = Integer.parseInt(server[1]);
        byte[] addr = new byte[ip.length + 2];
        System.arraycopy(ip, 0, addr, 0, ip.length);
        addr[ip.length] = (byte) (rdpPort >> 8);
        addr[ip.length + 1] = (byte) rdpPort;
        writeTag(out, 18, addr);
        return out.toByteArray();
    }

    /** A tag as LoadBalancer reads it; the length byte counts itself, the tag byte and the data. */
    private static void writeTag(ByteArrayOutputStream out, int tag, byte[] data) {
        out.write(data.length + 2);
        out.write(tag);
        out.write(data, 0, data.length);
    }
}
