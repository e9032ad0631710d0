package hob.rdpsound;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.awt.ComponentBuilder;
import hob.tools.TriFunction;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.Rdpext1ConnectionTest;
import net.jaldetra.SocketStreams;

import java.io.File;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/**
 * NLA: the start dialog's connection page (RdpConnector) against FreeRDP's shadow server on
 * 127.0.0.1:3391 (CredSSP only, the test user in its SAM file), behind the licence page. The
 * certificate database trusts the server's certificate (made for localhost). With the right password, CredSSP with
 * NTLM logs on through the own TLS stack and the connection is handed to the session, over which
 * the server then sends its screen; with a wrong one the page asks again with the logon error.
 */
public class NlaLogonTest {
  private JwtSession jwt;
  private ProgramStart.WizardState wizard;
  private File ssl;

  @Test(timeout = 120000)
  public void logsOnWithNla() throws Throwable {
    ProgramStart.assumeServer(3391);
    ssl = ProgramStart.sslDir(serverCertificate());
    try {
      Object[] handed = new Object[1];
      connect("rdppass1", handed);
      synchronized (handed) {
        for (long end = System.currentTimeMillis() + 30000; handed[0] == null
            && System.currentTimeMillis() < end; ) {
          handed.wait(500);
        }
      }
      assertNotNull("connection handed to the session", handed[0]);
      Rdpext1ConnectionTest.Surface[] surface = new Rdpext1ConnectionTest.Surface[1];
      Rdpext1Connection connection = (Rdpext1Connection) handed[0];
      Rdpext1ConnectionTest.start(connection, surface);
      for (long end = System.currentTimeMillis() + 30000; (surface[0] == null || surface[0].bitmaps == 0)
          && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
      }
      assertTrue("the server's screen", surface[0] != null && surface[0].bitmaps > 0);
      connection.close(false);
      close();

      connect("wrong1", new Object[1]);
      for (long end = System.currentTimeMillis() + 30000; !ProgramStart.shows(HltcSettings.lbLogonErrorMessage)
          && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
      }
      assertTrue("logon error shown", ProgramStart.shows(HltcSettings.lbLogonErrorMessage));
    } finally {
      close();
    }
  }

  /** The connection page as the start dialog runs it (RDPSECURITYLAYER: CredSSP); handed[0] gets the connection it hands to the session. */
  private void connect(String password, final Object[] handed) throws Throwable {
    ProgramStart start = new ProgramStart();
    ComponentBuilder ui = start.ui;
    Hashtable params = new Hashtable();
    params.put("IPADDRESS", "localhost");
    params.put("SSLDIR", ssl.getPath());
    params.put("IPPORT", "3391");
    params.put("USERID", "rdpuser");
    params.put("PASSWORD", password);
    params.put("AUTOLOGON", "yes");
    params.put("RDPSECURITYLAYER", "credssp+tls");
    jwt = start.load(new AppletSession(start.applet, ui, null), params);
    ConnectionParams cfg = ProgramStart.config(jwt);
    wizard = new ProgramStart.WizardState();
    wizard.callbacks = new SessionCallback() {
      public void initialize() {}
      public void finish() {}
      public boolean isDone() { return false; }
      public Rdpext1Connection createRequest(SocketStreams streams, TriFunction factory) throws Throwable {
        return jwt.createRequest(streams, factory);
      }
      public void sendRequest(Rdpext1Connection connection, SocketStreams streams) {
        synchronized (handed) {
          handed[0] = connection;
          handed.notifyAll();
        }
      }
    };
    assertTrue(wizard.paint(ui, DialogActions::getLeft, 10, cfg).enter());
  }

  /** The server's TLS certificate, after an X.224 connection request that asks for TLS and CredSSP. */
  private static byte[] serverCertificate() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", 3391)) {
      socket.getOutputStream().write(new byte[] {3, 0, 0, 19, 14, (byte) 0xe0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 3, 0, 0, 0});
      socket.getInputStream().read(new byte[19]);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String type) {}
        public void checkServerTrusted(X509Certificate[] chain, String type) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, "localhost", 3391, true);
      tls.startHandshake();
      return tls.getSession().getPeerCertificates()[0].getEncoded();
    }
  }

  private void close() {
    if (wizard != null && wizard.frame != null) {
      wizard.frame.setState(0);
    }
    if (jwt != null) {
      jwt.close();
    }
  }
}
