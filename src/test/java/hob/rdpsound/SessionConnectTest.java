package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import hob.rdp.ui.bitmap.RemoteCanvas;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

/**
 * Starts a session behind the start dialog (which stops at its licence page) the way the dialog's
 * connection page does after it: socket, connection, standard RDP security, sendRequest. The
 * session window must then show the remote desktop of the xrdp server on 127.0.0.1:3389.
 */
public class SessionConnectTest {
  private final Object lock = new Object();
  private String endReason;

  @Test
  public void showsTheRemoteDesktop() throws Throwable {
    ProgramStart.assumeServer(3389);

    // what the applet's start does before the start dialog
    ProgramStart start = new ProgramStart();
    AppletSession host = new AppletSession(start.applet, start.ui, null) {
      public void registerHandler(JwtSession handler, int action, String criteria) {
        super.registerHandler(handler, action, criteria);
        if (action == 5) {
          synchronized (lock) {
            endReason = String.valueOf(criteria);
          }
        }
      }
    };
    Hashtable params = new Hashtable();
    params.put("IPADDRESS", "127.0.0.1");
    params.put("IPPORT", "3389");
    params.put("USERID", "rdpuser");
    params.put("PASSWORD", "rdppass1");
    params.put("AUTOLOGON", "yes");
    JwtSession jwt = start.load(host, params);
    try {
      ConnectionParams cfg = ProgramStart.config(jwt);

      Socket socket = new Socket("127.0.0.1", 3389);
      cfg.setLocalAddress(socket.getLocalAddress());
      SocketStreams streams = new SocketStreams(socket,
        cfg.wrapInputWithTraffic(socket.getInputStream()),
        cfg.wrapOutputWithTraffic(socket.getOutputStream()), 8192);
      Rdpext1Connection connection = jwt.createRequest(streams, null);
      assertEquals("standard RDP security", 0, BaseSession.connect(cfg, connection, 1));
      jwt.sendRequest(connection, streams);

      int colours = 0;
      for (long end = System.currentTimeMillis() + 60000; colours < 2
             && System.currentTimeMillis() < end; ) {
        synchronized (lock) {
          if (endReason != null) {
            break;
          }
        }
        Thread.sleep(500);
        colours = screenColours();
      }
      synchronized (lock) {
        // the keyboard table's file header is one of the program's hidden strings
        assumeFalse("keyboard database not available: " + endReason,
          endReason != null && endReason.endsWith(HltcSettings.textDw));
        assertTrue("session ended: " + endReason, endReason == null);
      }
      assertTrue("first screen not shown", colours >= 2);
    } finally {
      jwt.close();
      for (long end = System.currentTimeMillis() + 20000; !jwt.isDone()
             && System.currentTimeMillis() < end; ) {
        Thread.sleep(200);
      }
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    }
    assertTrue("session not stopped", jwt.isDone());
  }

  /** The number of colours of the session surface in a showing window, 0 if none is shown. */
  private static int screenColours() {
    for (Window w : Window.getWindows()) {
      RemoteCanvas canvas = findCanvas(w);
      if (canvas != null) {
        BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
          BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setClip(0, 0, img.getWidth(), img.getHeight());
        canvas.paint(g);
        g.dispose();
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = 0; y < img.getHeight(); y += 2) {
          for (int x = 0; x < img.getWidth(); x += 2) {
            seen.add(img.getRGB(x, y));
          }
        }
        return seen.size();
      }
    }
    return 0;
  }

  private static RemoteCanvas findCanvas(Component c) {
    if (c instanceof RemoteCanvas && c.isShowing() && c.getWidth() > 0 && c.getHeight() > 0) {
      return (RemoteCanvas) c;
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        RemoteCanvas found = findCanvas(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
