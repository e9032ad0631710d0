/*
 * Stand-in for the secure web proxy gateway, which isn't available here. It listens on 127.0.0.1
 * (plain TCP: the client runs with SSLDUMMY, the gateway's TLS needs SSL files the client lacks)
 * and relays each accepted client to its target, the local RDP server. A client that starts with
 * byte 5 is authenticated first, with the exchange app.fileio.SocksHandshake sends and parses
 * (proxy type 2): its greeting is 5, 0, zero-ended strings (the protocol name, then "name=value"
 * parameters), an empty string, the method count and the methods. Matching "userid" and
 * "password" parameters get 5 0. Without them the stand-in asks with method 0x83 and the flags
 * 0xC0 (user id and password) and reads the answer 5 0x83 with two sized strings (a length in
 * 7-bit groups, then UTF-8). Wrong credentials get method 0x83 and the flag 0x01 (permanent
 * failure) and the connection is closed. Any other first byte (the direct WSP connection) is
 * relayed as it is.
 */
package wspgateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class WspGatewayStandIn {

    private final ServerSocket server;

    private final String user;

    private final String password;

    private final String targetHost;

    private final int targetPort;

    /** Starts the gateway on a free port of 127.0.0.1 with one account and its RDP target. */
    public WspGatewayStandIn(String user, String password, String targetHost, int targetPort)
            throws IOException {
        this.user = user;
        this.password = password;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("WSP gateway stand-in") {
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        new Thread("WSP gateway client") {
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int first = in.read();
            if (first == 5 && !authenticate(in, out)) {
                client.close();
                return;
            }
            Socket target = new Socket(targetHost, targetPort);
            if (first != 5 && first >= 0) {
                target.getOutputStream().write(first);
            }
            pump(target.getInputStream(), out, client, target);
            pump(in, target.getOutputStream(), client, target);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException e2) {
                // ignored
            }
        }
    }

    /** The greeting after its first byte, and the login; true when the credentials match. */
    private boolean authenticate(InputStream in, OutputStream out) throws IOException {
        in.read(); // the methods offered before the parameters (0)
        String u = null;
        String p = null;
        for (String s = readZeroEnded(in); s.length() > 0; s = readZeroEnded(in)) {
            if (s.startsWith("userid=")) {
                u = s.substring(7);
            } else if (s.startsWith("password=")) {
                p = s.substring(9);
            }
        }
        readFully(in, in.read()); // the methods
        if (u == null || p == null) {
            out.write(new byte[] {5, (byte) 0x83, (byte) 0xC0});
            out.flush();
            readFully(in, 2); // 5 0x83
            u = new String(readFully(in, readLength(in)), "UTF-8");
            p = new String(readFully(in, readLength(in)), "UTF-8");
        }
        boolean ok = u.equals(user) && p.equals(password);
        out.write(ok ? new byte[] {5, 0} : new byte[] {5, (byte) 0x83, 1});
        out.flush();
        return ok;
    }

    private static String readZeroEnded(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) > 0; ) {
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    private static int readLength(InputStream in) throws IOException {
        int result = 0;
        int c;
        do {
            c = in.read();
            if (c < 0) {
                throw new IOException("closed");
            }
            result = (result << 7) | (c & 0x7f);
        } while ((c & 0x80) != 0);
        return result;
    }

    private static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] b = new byte[Math.max(len, 0)];
        for (int n = 0, r; n < b.length; n += r) {
            if ((r = in.read(b, n, b.length - n)) < 0) {
                throw new IOException("closed");
            }
        }
        return b;
    }

    private static void pump(final InputStream from, final OutputStream to, final Socket a,
            final Socket b) {
        Thread t = new Thread("WSP gateway relay") {
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = from.read(buf)) > 0; ) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // one side closed
                }
                try {
                    a.close();
                    b.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
