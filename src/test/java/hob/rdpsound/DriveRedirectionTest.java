package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import net.jaldetra.Rdpext1Connection;
import net.jaldetra.Rdpext1ConnectionTest;

import java.io.File;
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
    final Rdpext1Connection connection = Rdpext1ConnectionTest.logOn(socket,
      new Rdpext1ConnectionTest.Surface[1], channel);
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
      // the file goes when the server closes it, which chansrv may do after rm returns
      for (int i = 0; i < 40 && new File(dir, "b.txt").exists(); i++) {
        Thread.sleep(100);
      }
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
