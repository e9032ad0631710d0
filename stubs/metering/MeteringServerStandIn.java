/*
 * Stand-in for the metering server, which isn't available here. A plain TCP server on 127.0.0.1 that
 * speaks the frame eval.license.MeteringClient writes and reads (int total length, five header ints,
 * int data length, the data; all big-endian) and always refuses: it answers every request with the
 * request's header and no data, so no metering interval is granted and the client takes its
 * "No contact with MeteringServer" path.
 */
package metering;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class MeteringServerStandIn extends Thread {

    private final ServerSocket server;

    /** Listens on 127.0.0.1:port (0 picks a free port) and serves until close. */
    public MeteringServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                int[] header = new int[7];
                for (int i = 0; i < header.length; i++)
                    header[i] = in.readInt();
                in.skipBytes(header[0] - 28);
                // refusal: the same header with no data
                header[0] = 28;
                header[6] = 0;
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                for (int i = 0; i < header.length; i++)
                    out.writeInt(header[i]);
                out.flush();
            } catch (IOException e) {
                if (!server.isClosed())
                    System.out.println("MeteringServerStandIn: " + e);
            }
        }
    }
}
