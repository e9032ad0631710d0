package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import hob.comm.HttpProxyTunnel;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The RDP connection through an HTTP proxy: tinyproxy on 127.0.0.1 (with basic authentication)
 * forwards to the xrdp server on 127.0.0.1:3389. The profile's HTTP proxy settings pick the proxy
 * page, whose connect thread opens the tunnel; standard RDP security is then negotiated over it.
 */
public class ProxiedConnectionTest {

  @Test(timeout = 60000)
  public void connectsThroughHttpProxy() throws Throwable {
    assumeTrue("tinyproxy not installed", new File("/usr/bin/tinyproxy").canExecute());
    ProgramStart.assumeServer(3389);
    int port = ProgramStart.freePort();
    File dir = Files.createTempDirectory("tinyproxy").toFile();
    File conf = new File(dir, "tinyproxy.conf");
    try (FileWriter w = new FileWriter(conf)) {
      w.write("Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort 3389\n"
          + "BasicAuth puser ppass1\nLogFile \"" + new File(dir, "log") + "\"\n");
    }
    Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
        .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
    JwtSession jwt = null;
    try {
      ProgramStart.awaitListening(port);
      ProgramStart start = new ProgramStart();
      Hashtable params = new Hashtable();
      params.put("IPADDRESS", "127.0.0.1");
      params.put("USERID", "rdpuser");
      params.put("PASSWORD", "rdppass1");
      params.put("USEHTTPPROXY", "yes");
      params.put("HTTPPROXYADDRESS", "127.0.0.1");
      params.put("HTTPPROXYPORT", Integer.toString(port));
      params.put("PROXYUSER", "puser");
      params.put("PROXYPASSWORD", "ppass1");
      // the tunnel keeps the last proxy login in static fields; start as the program starts
      forgetProxyLogin();
      jwt = start.load(new AppletSession(start.applet, start.ui, null), params);
      ConnectionParams cfg = ProgramStart.config(jwt);

      // the HTTP proxy page as the start dialog shows it, behind the licence page
      ProgramStart.WizardState wizard = new ProgramStart.WizardState();
      assertTrue(wizard.paint(start.ui, DialogActions::getFill, 3, cfg).enter());
      for (long end = System.currentTimeMillis() + 20000; wizard.status != 2
          && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
      }
      assertEquals("proxy page done", 2, wizard.status);

      Socket socket = cfg.getRedirector().socket;
      SocketStreams streams = new SocketStreams(socket, socket.getInputStream(),
          socket.getOutputStream(), 8192);
      Rdpext1Connection connection = jwt.createRequest(streams, null);
      assertEquals("standard RDP security", 0, BaseSession.connect(cfg, connection, 1));
      assertTrue(new String(Files.readAllBytes(new File(dir, "log").toPath()))
          .contains("Established connection to host \"127.0.0.1\""));
      wizard.frame.setState(0);
    } finally {
      if (jwt != null) {
        jwt.close();
      }
      proxy.destroy();
      forgetProxyLogin();
    }
  }

  private static void forgetProxyLogin() throws Exception {
    for (String name : new String[] {"authenticatedUser", "authState"}) {
      Field f = HttpProxyTunnel.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, name.equals("authState") ? (Object) 0 : null);
    }
  }
}
