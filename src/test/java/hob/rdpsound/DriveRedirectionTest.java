package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import hob.rdp.ui.Channel;
import net.jaldetra.DisplayProvider;
import net.jaldetra.RdpDisplay;
import net.jaldetra.RdpSettings;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local folder shared the way the code shares one (ConnectionParams.resolveSharePath, a drive of
 * the "ms" handler RdpdrChannel) is mounted by xrdp's chansrv under ~/thinclient_drives of rdpuser
 * (xrdp on 127.0.0.1:3389, fuse): the user there lists it, reads, overwrites, renames and deletes.
 */
public class DriveRedirectionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 120000)
  public void theServerUsesTheSharedFolder() throws Exception {
    assumeTrue("needs root (su), xrdp-chansrv and fuse", "root".equals(System.getProperty("user.name"))
      && new File("/usr/sbin/xrdp-chansrv").exists() && new File("/bin/fusermount").exists()
      && new File("/dev/fuse").exists());
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress("127.0.0.1", 3389), 2000);
    } catch (java.io.IOException e) {
      assumeTrue("no RDP server on 127.0.0.1:3389", false);
    }
    File dir = folder.newFolder("share");
    Files.write(new File(dir, "hello.txt").toPath(), "hello drive".getBytes("US-ASCII"));
    new File(dir, "b.txt").createNewFile();
    Hashtable settings = new Hashtable();
    settings.put("CLIENTNAME", "drvtest");
    ClientSession host = new ClientSession() {
      protected void onReady() {}
      protected void onEvent(int kind, long value) {}
    };
    ConnectionParams config = new ConnectionParams(settings, folder.getRoot().getPath(), null, host,
      "default", false);
    RdpdrChannel channel = RdpdrChannel.create(config, null);
    String share = config.resolveSharePath(dir.getPath(), dir.getPath(), "ms", false);
    assertEquals("\\\\tsclient\\0\\", share);

    socket.setSoTimeout(60000);
    RdpSettings st = new RdpSettings(800, 600, 16, "127.0.0.1", "127.0.0.1");
    st.setUsername("rdpuser");
    st.setPassword("rdppass1");
    st.autoLogon = true;
    st.compressionEnabled = false;
    st.addChannel(channel);
    final Constructor surface = Class.forName("net.jaldetra.Rdpext1ConnectionTest$Surface")
      .getDeclaredConstructor(int.class, int.class);
    surface.setAccessible(true);
    DisplayProvider provider = new DisplayProvider() {
      public RdpDisplay createDisplay(int width, int height, int bpp) {
        try {
          return (RdpDisplay) surface.newInstance(width, height);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
      public void open() {}
      public void close() {}
    };
    Channel session = new Channel() {
      public void onEvent(int kind, Object code) {}
      public int onError(int kind, Object code, Throwable t, int flags) { return 0; }
      public boolean sendCommand(int cmd, String h, Object con) { return false; }
      public int query(int cmd, int arg) { return 0; }
      public int getVersion() { return 1; }
      public void close() {}
    };
    final Rdpext1Connection connection = new Rdpext1Connection(
      new SocketStreams(socket, socket.getInputStream(), socket.getOutputStream(), 0), "junit", null, null);
    connection.negotiate(0);
    connection.start(st, provider, session, false);
    Thread reader = new Thread() {
      public void run() {
        try {
          connection.processInput();
        } catch (Exception e) {
          // ends when the test closes the socket
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    try {
      String drive = "~/thinclient_drives/0/";
      for (int i = 0; i < 60 && !asUser("ls " + drive).equals("b.txt\nhello.txt"); i++) {
        Thread.sleep(500);
      }
      assertEquals("b.txt\nhello.txt", asUser("ls " + drive));
      assertEquals("hello drive", asUser("cat " + drive + "hello.txt"));
      asUser("echo -n written > " + drive + "hello.txt");
      assertEquals("written", new String(Files.readAllBytes(new File(dir, "hello.txt").toPath()), "US-ASCII"));
      // a rename onto an existing name is refused (the code's name collision status)
      assertTrue(asUser("mv " + drive + "hello.txt " + drive + "b.txt").contains("File exists"));
      asUser("rm " + drive + "b.txt");
      assertFalse(new File(dir, "b.txt").exists());
      // chansrv turns the code's status for a missing name (0xC0000034) into EIO, not ENOENT
      assertTrue(asUser("cat " + drive + "missing.txt").contains("Input/output error"));
    } finally {
      connection.close(false);
      socket.close();
    }
  }

  private static String asUser(String command) throws Exception {
    Process p = new ProcessBuilder("su", "rdpuser", "-c", command).redirectErrorStream(true).start();
    p.waitFor(20, TimeUnit.SECONDS);
    return new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
  }
}
