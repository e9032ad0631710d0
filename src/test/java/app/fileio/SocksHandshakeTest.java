package app.fileio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class SocksHandshakeTest
{
  private static final byte[] CONNECT_TARGET =
    concat(new byte[] { 5, 1, 0, 3, 12 }, "example.test".getBytes(), new byte[] { 0x0d, 0x3d }) ;
  private static final byte[] CONNECT_OK = { 5, 0, 0, 1, 10, 0, 0, 1, 0x0d, 0x3d } ;

  private static byte[] concat(byte[]... parts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream() ;
    for (byte[] p : parts)
      out.write(p, 0, p.length) ;
    return out.toByteArray() ;
  }

  /**
   * Runs the handshake against a SOCKS peer on 127.0.0.1 that expects the
   * even entries of the script from the client and answers with the odd ones.
   */
  private static int handshake(final byte[][] script, String user, String password, int proxyType)
    throws Exception
  {
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) ;
    final String[] failure = new String[1] ;
    Thread peer = new Thread(() -> {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream()) ;
        for (int i = 0; i < script.length; i += 2) {
          byte[] got = new byte[script[i].length] ;
          in.readFully(got) ;
          if (!Arrays.equals(got, script[i]))
            failure[0] = "step " + i / 2 + ": got " + Arrays.toString(got) ;
          s.getOutputStream().write(script[i + 1]) ;
        }
      } catch (Exception e) {
        failure[0] = e.toString() ;
      }
    }) ;
    peer.start() ;
    try (Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
      s.setSoTimeout(5000) ;
      int code = SocksHandshake.doSocksHandshake(s.getInputStream(), s.getOutputStream(),
        user, password, null, "example.test", 3389, proxyType, null, new Hashtable()) ;
      peer.join(5000) ;
      assertEquals(null, failure[0]) ;
      return code ;
    } finally {
      server.close() ;
    }
  }

  @Test
  public void socks4WithUserId() throws Exception
  {
    byte[] request = concat(new byte[] { 4, 1, 0x0d, 0x3d, 0, 0, 0, 1 }, "user\0example.test\0".getBytes()) ;
    assertEquals(0, handshake(new byte[][] { request, { 0, 90, 0, 0, 0, 0, 0, 0 } }, "user", null, 0)) ;
    // an HTTP proxy's answer is no SOCKS reply
    assertEquals(4, handshake(new byte[][] { request, "HTTP/1.0 400 Bad Request\r\n\r\n".getBytes() }, "user", null, 0)) ;
  }

  @Test
  public void socks5WithoutAuthentication() throws Exception
  {
    assertEquals(0, handshake(new byte[][] { { 5, 2, 2, 0 }, { 5, 0 }, CONNECT_TARGET, CONNECT_OK },
      null, null, 1)) ;
  }

  @Test
  public void socks5WithUserPassword() throws Exception
  {
    byte[] login = concat(new byte[] { 1, 4 }, "user".getBytes(), new byte[] { 6 }, "secret".getBytes()) ;
    assertEquals(0, handshake(new byte[][] { { 5, 2, 2, 0 }, { 5, 2 }, login, { 1, 0 }, CONNECT_TARGET, CONNECT_OK },
      "user", "secret", 1)) ;
    // the proxy refuses the password
    assertEquals(6, handshake(new byte[][] { { 5, 2, 2, 0 }, { 5, 2 }, login, { 1, 1 } },
      "user", "secret", 1)) ;
  }
}
