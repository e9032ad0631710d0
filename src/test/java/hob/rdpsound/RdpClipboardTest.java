package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import app.fileio.WebResLibraryManager;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.Rdpext1ConnectionTest;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The clipboard channel as the session registers it (RdpClipboard.create) against xrdp's chansrv on
 * 127.0.0.1:3389: local text is read with xclip in rdpuser's X session, text copied there with xclip
 * arrives on the local clipboard; CLIPBOARD=no leaves the channel out.
 */
public class RdpClipboardTest {

  @Test(timeout = 120000)
  public void textGoesBothWays() throws Exception {
    assertNull(RdpClipboard.create(config("no")));
    assumeTrue("needs root (su), a display, xrdp-chansrv and xclip", "root".equals(System.getProperty("user.name"))
      && !GraphicsEnvironment.isHeadless() && new File("/usr/sbin/xrdp-chansrv").exists()
      && new File("/usr/bin/xclip").exists());
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress("127.0.0.1", 3389), 2000);
    } catch (java.io.IOException e) {
      assumeTrue("no RDP server on 127.0.0.1:3389", false);
    }
    Clipboard local = Toolkit.getDefaultToolkit().getSystemClipboard();
    local.setContents(new StringSelection("local text\nline 2"), null);
    RdpClipboard channel = RdpClipboard.create(config("1"));

    socket.setSoTimeout(60000);
    Rdpext1Connection connection = Rdpext1ConnectionTest.logOn(socket,
      new Rdpext1ConnectionTest.Surface[1], channel);
    try {
      // offered when the channel starts; CF_UNICODETEXT's line ends, as the server gets them
      assertEquals("local text\r\nline 2", remoteClipboard("local text\r\nline 2"));

      // copied in the remote session while the session window is in the background
      inSession("echo -n remote text | xclip -i -selection clipboard -l 3 >/dev/null 2>&1 &");
      Object got = null;
      for (int i = 0; i < 60 && !"remote text".equals(got); i++) {
        Thread.sleep(500);
        got = local.getData(DataFlavor.stringFlavor);
      }
      assertEquals("remote text", got);

      // copied locally, offered when the session window comes to the front (KeyboardContext.onStateChange)
      local.setContents(new StringSelection("copied later"), null);
      EventQueue.invokeAndWait(new Runnable() { public void run() {} }); // the channel's lostOwnership
      channel.sessionModeChanged(2);
      assertEquals("copied later", remoteClipboard("copied later"));
    } finally {
      connection.close(false);
      socket.close();
    }
  }

  private static ConnectionParams config(String clipboard) {
    Hashtable settings = new Hashtable();
    settings.put("CLIPBOARD", clipboard);
    ClientSession host = new ClientSession() {
      protected void onReady() {}
      protected void onEvent(int kind, long value) {}
    };
    host.configStore = new WebResLibraryManager(null, "lib/addwebres", null, null); // as AppletSession sets it up
    return new ConnectionParams(settings, System.getProperty("java.io.tmpdir"), null, host, "default", false);
  }

  private static String remoteClipboard(String expected) throws Exception {
    String read = "";
    for (int i = 0; i < 60 && !read.equals(expected); i++) {
      Thread.sleep(500);
      read = inSession("xclip -o -selection clipboard");
    }
    return read;
  }

  /** Runs command as rdpuser on the display of the session Rdpext1ConnectionTest.logOn gets (800x600, 16 bits). */
  private static String inSession(String command) throws Exception {
    String display = "export DISPLAY=$(pgrep -n -u rdpuser -a -f '^Xvnc :.* -geometry 800x600 -depth 16 ' | cut -d' ' -f3); ";
    Process p = new ProcessBuilder("su", "rdpuser", "-c", display + command).redirectErrorStream(true).start();
    p.waitFor(20, TimeUnit.SECONDS);
    return new String(p.getInputStream().readAllBytes(), "UTF-8");
  }
}
