package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import rdpdr.RdpdrServerStandIn;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two file printers that the start's PRTFILE defines (DEFAULTPRINTER names one) are announced on
 * the session's device redirection channel, the default flag on the named one, and the job the
 * server side (stand-in) writes to the default printer lands in the file its PORT names.
 */
public class PrinterRedirectionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void printsTheServersJobIntoTheFileOfTheDefaultPrinter() throws Throwable {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    File draft = new File(folder.getRoot(), "draft.prn"), office = new File(folder.getRoot(), "office.prn");
    Hashtable params = new Hashtable();
    params.put("PRTFILE", "[Draft]\r\nDRIVER=Generic / Text Only\r\nNAME=Draft\r\nTYPE=file\r\nPORT="
      + draft + "\r\n[Office]\r\nDRIVER=Generic / Text Only\r\nNAME=Office\r\nTYPE=file\r\nPORT=" + office);
    params.put("DEFAULTPRINTER", "Office");
    ProgramStart start = new ProgramStart();
    JwtSession jwt = start.load(new AppletSession(start.applet, start.ui, null), params);
    RdpdrServerStandIn server = new RdpdrServerStandIn(RdpdrChannel.create(ProgramStart.config(jwt), null));
    try {
      byte[] job = "\033E page for the redirected printer\f".getBytes("ISO-8859-1");
      List<ByteBuffer> replies = server.printJob(job);
      ByteBuffer list = replies.get(0);
      assertEquals(2, list.getInt());
      for (int flag : new int[] {0, 2}) {
        assertEquals(4, list.getInt()); // printer
        list.position(list.position() + 4 + 8);
        int length = list.getInt();
        assertEquals("default printer flag", flag, list.getInt(list.position()));
        list.position(list.position() + length);
      }
      for (int i = 1; i <= 3; i++) {
        ByteBuffer reply = replies.get(i);
        reply.getInt(); // device id
        assertEquals(i, reply.getInt()); // completion id
        assertEquals(0, reply.getInt()); // status
      }
      assertEquals(job.length, replies.get(2).getInt());
      assertArrayEquals(job, Files.readAllBytes(office.toPath()));
      assertFalse(draft.exists());
    } finally {
      server.close();
      jwt.close();
    }
  }
}
