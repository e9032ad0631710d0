package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.fileio.ParamTable;
import rdpdr.RdpdrServerStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file printer of the settings is announced on the device redirection channel, and the job the
 * server side (stand-in) writes to it lands in the file its PORT names.
 */
public class PrinterRedirectionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void printsTheServersJobIntoTheFileOfThePrinter() throws Exception {
    File target = new File(folder.getRoot(), "job.prn");
    Hashtable settings = new Hashtable();
    settings.put("CLIENTNAME", "prntest");
    settings.put("DEFAULTPRINTER", "Office");
    ClientSession host = new ClientSession() {
      protected void onReady() {}
      protected void onEvent(int kind, long value) {}
    };
    ConnectionParams config = new ConnectionParams(settings, folder.getRoot().getPath(), null, host,
      "default", false);
    RdpdrChannel channel = RdpdrChannel.create(config, null);
    Hashtable printer = new Hashtable();
    printer.put("DRIVER", "Generic / Text Only");
    printer.put("NAME", "Office");
    printer.put("TYPE", "file");
    printer.put("PORT", target.getPath());
    assertNotNull(config.findEntry(0, new ParamTable(printer), "ms"));

    RdpdrServerStandIn server = new RdpdrServerStandIn(channel);
    try {
      byte[] job = "\033E page for the redirected printer\f".getBytes("ISO-8859-1");
      List<ByteBuffer> replies = server.printJob(job);
      ByteBuffer list = replies.get(0);
      assertEquals(1, list.getInt());
      assertEquals(4, list.getInt()); // printer
      list.position(list.position() + 4 + 8 + 4);
      assertEquals("default printer flag", 2, list.getInt());
      for (int i = 1; i <= 3; i++) {
        ByteBuffer reply = replies.get(i);
        reply.getInt(); // device id
        assertEquals(i, reply.getInt()); // completion id
        assertEquals(0, reply.getInt()); // status
      }
      assertEquals(job.length, replies.get(2).getInt());
      assertArrayEquals(job, Files.readAllBytes(target.toPath()));
    } finally {
      server.close();
    }
  }
}
