package hob.rdpsound;

import static org.junit.Assert.assertEquals;

import app.awt.AppletFrame;
import app.awt.ComponentBuilder;
import hob.awt.swing.SwingFactory;
import loadbalance.LoadBalanceStandIn;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;

import java.applet.Applet;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.Test;

/**
 * The wait page of the start dialog asks the load-balancing services of the servers in the
 * server list (here the stand-in on 127.0.0.1), picks the least loaded server (the local xrdp)
 * and the connection to it reaches xrdp.
 */
public class LoadBalancerTest {


  @Test(timeout = 60000)
  public void picksTheLeastLoadedServer() throws Exception {
    ProgramStart.assumeServer(3389);
    LoadBalanceStandIn lb = new LoadBalanceStandIn("127.0.0.2:3389:7500:BUSY", "127.0.0.1:3389:2500:XRDP");
    File list = File.createTempFile("servers", ".lst");
    try {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(list));
      out.writeUTF("[SERVERS]");
      out.writeInt(2);
      out.writeUTF("127.0.0.1:" + lb.getPort(0));
      out.writeUTF("127.0.0.1:" + lb.getPort(1));
      out.close();
      Hashtable settings = new Hashtable();
      settings.put("CONNTYPE", "loadbalancing");
      settings.put("LIST", "auto");
      settings.put("SERVERLIST", list.getPath());
      ClientSession host = new ClientSession() {
        protected void onReady() {}
        protected void onEvent(int kind, long value) {}
      };
      ConnectionParams cfg = new ConnectionParams(settings, System.getProperty("java.io.tmpdir"), null, host, "test", false);

      HltcSettings.loadResourceStrings();
      ComponentBuilder b = new SwingFactory(new AppletFrame("Remote Desktop Client", new Applet()), null);
      ProgramStart.WizardState wizard = new ProgramStart.WizardState();
      Assume.assumeTrue(wizard.paint(b, DialogActions::getCenter, 9, cfg).enter());
      while (wizard.status != 2) {
        Thread.sleep(100);
      }
      assertEquals(0, wizard.page.saveSettings(cfg, 1));
      assertEquals("127.0.0.1", cfg.get("IPADDRESS"));
      assertEquals(3389, cfg.getInt("IPPORT", -1));
      wizard.frame.setState(0);

      Socket socket = new Socket(cfg.get("IPADDRESS"), cfg.getInt("IPPORT", -1));
      cfg.setLocalAddress(socket.getLocalAddress());
      SocketStreams streams = new SocketStreams(socket, socket.getInputStream(), socket.getOutputStream(), 8192);
      assertEquals("standard RDP security", 0,
        BaseSession.connect(cfg, new Rdpext1Connection(streams, cfg.getClientName(), null, null), 1));
      socket.close();
    } finally {
      lb.close();
      list.delete();
    }
  }
}
