package hob.comm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;

public class HttpProxyTunnelTest
{
    // proxy peer: answers CONNECT with 407 until the Basic credentials user:secret come, then echoes
    private static void servePeer(ServerSocket server) throws Exception
    {
        String expected = "Proxy-Authorization: Basic "
            + Base64.getEncoder().encodeToString("user:secret".getBytes("ISO-8859-1")) + "\r\n";
        try (Socket s = server.accept())
        {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (;;)
            {
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                while (!header.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                    header.write(in.read());
                String request = header.toString("ISO-8859-1");
                if (request.startsWith("CONNECT target:3389 HTTP/1.0\r\n") && request.contains(expected))
                    break;
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
                    + "Proxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
            }
            out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            int b;
            while ((b = in.read()) >= 0)
                out.write(b);
        }
    }

    @Test(timeout = 10000)
    public void connectTunnelWithBasicAuthentication() throws Throwable
    {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread(() -> {
            try { servePeer(server); } catch (Exception e) { }
        });
        peer.start();
        try (Socket s = new Socket("127.0.0.1", server.getLocalPort()))
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            Hashtable params = new Hashtable();
            params.put("HOST", "target:3389");
            params.put("UP", "user:wrong");
            // first request: the proxy asks for authentication
            assertEquals(2, new HttpProxyTunnel().connect(in, out, params).intValue());
            // wrong password: refused, user info needed
            assertEquals(1, new HttpProxyTunnel().connect(in, out, params).intValue());
            params.put("UP", "user:secret");
            assertEquals(0, new HttpProxyTunnel().connect(in, out, params).intValue());

            out.write("ping".getBytes("ISO-8859-1"));
            byte[] echo = new byte[4];
            in.readFully(echo);
            assertEquals("ping", new String(echo, "ISO-8859-1"));
        }
        finally
        {
            server.close();
        }
    }
}
