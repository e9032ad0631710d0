package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The program's own TLS stack, as the connection uses it (SslProvider.createProvider, init,
 * connectSsl), against openssl s_server on 127.0.0.1 (TLS 1.1, echoing each line reversed). The
 * settings and password are the shipped configs/ssl files; the certificate database holds the
 * server's certificate, so the handshake goes through without a question, and data goes both
 * ways. With the shipped database the certificate is unknown: the warning dialog asks, and
 * rejecting it ends the connect.
 */
public class OwnTlsStackTest {

  @Test(timeout = 120000)
  public void handshakeAndEcho() throws Throwable {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    File dir = Files.createTempDirectory("tls").toFile();
    run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha1", "-days", "30",
        "-subj", "/CN=localhost", "-keyout", "key.pem", "-out", "cert.pem");
    run(dir, "openssl", "x509", "-in", "cert.pem", "-outform", "der", "-out", "cert.der");
    File ssl = ProgramStart.sslDir(Files.readAllBytes(new File(dir, "cert.der").toPath()));
    assertEquals("slt revo olleh", echo(dir, ssl));

    // the shipped database doesn't know the certificate: the user is asked and rejects it
    Files.copy(new File("configs/ssl/hclient.cdb").toPath(), new File(ssl, "hclient.cdb").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    try {
      echo(dir, ssl);
      fail("an unknown certificate that the user rejects must end the connect");
    } catch (SslException e) {
      assertTrue(e.toString(), e.toString().contains("HSSL-RETCODE:-224"));
    }
  }

  /**
   * A server certificate issued by a CA of the database goes through without a question; when the
   * CA's key usage doesn't allow certificate signing, the connect is refused (-340 - 15).
   */
  @Test(timeout = 120000)
  public void certificateIssuedByAKnownCa() throws Throwable {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    assertEquals("slt revo olleh", echoThroughCa("keyCertSign,cRLSign"));
    try {
      echoThroughCa("digitalSignature");
      fail("a CA whose key usage lacks certificate signing must not vouch for the server");
    } catch (SslException e) {
      assertTrue(e.toString(), e.toString().contains("HSSL-RETCODE:-355"));
    }
  }

  /** Connects to a server whose certificate a CA with the given key usage issued; the database holds the CA. */
  private static String echoThroughCa(String caKeyUsage) throws Throwable {
    File dir = Files.createTempDirectory("tls").toFile();
    run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha1", "-days", "30",
        "-subj", "/CN=Test CA", "-addext", "basicConstraints=critical,CA:TRUE",
        "-addext", "keyUsage=" + caKeyUsage, "-keyout", "ca.key", "-out", "ca.pem");
    run(dir, "openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost",
        "-keyout", "key.pem", "-out", "srv.csr");
    run(dir, "openssl", "x509", "-req", "-in", "srv.csr", "-CA", "ca.pem", "-CAkey", "ca.key",
        "-CAcreateserial", "-sha1", "-days", "30", "-out", "cert.pem");
    run(dir, "openssl", "x509", "-in", "ca.pem", "-outform", "der", "-out", "ca.der");
    // configFlags 16: the entries of the database are read with their extensions
    return echo(dir, ProgramStart.sslDir(Files.readAllBytes(new File(dir, "ca.der").toPath()), "configFlags=16\n"));
  }

  /**
   * Starts the program with the ssl settings of sslDir, connects to an echo server with dir's
   * cert.pem and key.pem, and returns the answer to one line; a certificate question is rejected.
   * A read on the stream after the socket is closed fails.
   */
  private static String echo(File dir, File sslDir) throws Throwable {
    int port = ProgramStart.freePort();
    Process server = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port,
        "-cert", "cert.pem", "-key", "key.pem", "-tls1_1", "-cipher", "DEFAULT@SECLEVEL=0", "-rev")
        .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
    ProgramStart start = new ProgramStart();
    JwtSession jwt = null;
    Thread rejecter = new Thread() {
      public void run() {
        try {
          while (!ProgramStart.press("Reject")) {
            Thread.sleep(200);
          }
        } catch (InterruptedException e) {
        }
      }
    };
    rejecter.setDaemon(true);
    try {
      ProgramStart.awaitListening(port);
      Hashtable params = new Hashtable();
      params.put("SSLDIR", sslDir.getPath());
      jwt = start.load(new AppletSession(start.applet, start.ui, null), params);
      ConnectionParams cfg = ProgramStart.config(jwt);
      rejecter.start();

      SslProvider provider = SslProvider.createProvider();
      provider.init(null, cfg, true);
      Socket socket = provider.connectSsl("127.0.0.1", port, null, new String[] {"localhost"}, cfg,
          start.ui.getOwner(), null, false);
      OutputStream out = socket.getOutputStream();
      out.write("hello over tls\n".getBytes());
      out.flush();
      InputStream raw = socket.getInputStream();
      String line = new BufferedReader(new InputStreamReader(raw)).readLine();
      socket.close();
      try {
        raw.read(new byte[4], 0, 4);
        fail("a read on the closed stream must fail, not report the end of the data");
      } catch (IOException expected) {
      }
      return line;
    } finally {
      rejecter.interrupt();
      server.destroy();
      if (jwt != null) {
        jwt.close();
      }
    }
  }

  /** Records written in pieces (a header, then its content; a part of the content, then the rest) leave the record filter whole. */
  @Test
  public void recordsWrittenInPiecesPassWhole() throws Exception {
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    TlsRecordFilterStream filter = new TlsRecordFilterStream(sink);
    byte[] records = {21, 3, 2, 0, 2, 1, 0, 21, 3, 2, 0, 2, 2, 40};
    filter.write(records, 0, 5);
    filter.write(records, 5, 2);
    filter.write(records, 7, 6);
    filter.write(records, 13, 1);
    assertArrayEquals(records, sink.toByteArray());
  }

  private static void run(File dir, String... command) throws Exception {
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "openssl.log")).start();
    assertEquals(0, p.waitFor());
  }
}
