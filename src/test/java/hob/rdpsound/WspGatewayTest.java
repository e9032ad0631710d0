package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;
import wspgateway.WspGatewayStandIn;

import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The connection through the secure web proxy gateway (WSPAUTH, so the gateway logs the user
 * on): the gateway stand-in on 127.0.0.1 relays to the xrdp server on 127.0.0.1:3389 after the
 * WSP login of the gateway page; standard RDP security is then negotiated through it. Wrong
 * credentials end the page with its failure status.
 */
public class WspGatewayTest {

  @Test(timeout = 60000)
  public void connectsThroughGateway() throws Throwable {
    ProgramStart.assumeServer(3389);
    WspGatewayStandIn gateway = new WspGatewayStandIn("wspuser", "wsppass1", "127.0.0.1", 3389);
    try {
      assertEquals("wrong credentials refused", 9, logOn(gateway, "wrong"));
      jwt.close();
      assertEquals("gateway page done", 2, logOn(gateway, "wsppass1"));
      Socket socket = cfg.getRedirector().socket;
      SocketStreams streams = new SocketStreams(socket, socket.getInputStream(),
          socket.getOutputStream(), 8192);
      Rdpext1Connection connection = jwt.createRequest(streams, null);
      assertEquals("standard RDP security", 0, BaseSession.connect(cfg, connection, 1));
    } finally {
      gateway.close();
      if (jwt != null) {
        jwt.close();
      }
    }
  }

  private JwtSession jwt;
  private ConnectionParams cfg;

  /** The WSP login page as the start dialog shows it, behind the licence page; its last status. */
  private int logOn(WspGatewayStandIn gateway, String password) throws Throwable {
    ProgramStart start = new ProgramStart();
    Hashtable params = new Hashtable();
    params.put("IPADDRESS", "127.0.0.1");
    params.put("USERID", "rdpuser");
    params.put("PASSWORD", "rdppass1");
    params.put("CONNTYPE", "");
    params.put("WSPAUTH", "yes");
    params.put("WSPGATELIST", "127.0.0.1|" + gateway.getPort());
    params.put("SSLDUMMY", "yes");
    params.put("WSP_USERID", "wspuser");
    params.put("WSP_PASSWORD", password);
    jwt = start.load(new AppletSession(start.applet, start.ui, null), params);
    cfg = ProgramStart.config(jwt);
    ProgramStart.WizardState wizard = new ProgramStart.WizardState();
    assertTrue(wizard.paint(start.ui, DialogActions::getGrow, 5, cfg).enter());
    for (long end = System.currentTimeMillis() + 20000; wizard.status != 2 && wizard.status != 9
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(200);
    }
    wizard.frame.setState(0);
    return wizard.status;
  }
}
