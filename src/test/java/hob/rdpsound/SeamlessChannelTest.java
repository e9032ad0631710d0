package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import app.awt.ContainerHandle;
import app.awt.WindowNode;
import net.jaldetra.RdpSettings;
import net.jaldetra.Rdpext1Connection;
import seamless.SeamlessServerStandIn;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HOB1/HOB2 channels as the session makes them, over a real connection to the stand-in server of
 * stubs/seamless: the agent's handshake is answered with the options of the settings, the published
 * applications that the server lists reach the code that takes them (DeviceRedirector.startLogon's
 * sink), and a job on the PPM printer subchannel lands in the file of the printer that the start's
 * PRTFILE defines (PRTREDIRECTOR=hob hands it to the HOB1 redirector).
 */
public class SeamlessChannelTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void listsTheApplicationsAndPrintsTheJob() throws Throwable {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    File target = new File(folder.getRoot(), "job.prn");
    Hashtable params = new Hashtable();
    params.put("PRTFILE", "[Office]\r\nDRIVER=Generic / Text Only\r\nNAME=Office\r\nTYPE=file\r\nPORT="
      + target);
    params.put("PRTREDIRECTOR", "hob");
    ProgramStart start = new ProgramStart();
    JwtSession jwt = start.load(new AppletSession(start.applet, start.ui, null), params);
    ConnectionParams cfg = ProgramStart.config(jwt);
    BaseSession session = new BaseSession(null, cfg, null, null) {
      public void startSession(RdpSettings st, Rectangle bounds) {}
      protected WindowNode createWindow() { return null; }
      protected ContainerHandle createContainer(boolean[] fw) { return null; }
    };
    // the channels as JwtSession.run makes them
    DeviceRedirector hob = DeviceRedirector.create(cfg, session);
    RdpSettings st = new RdpSettings(640, 480, 16, "127.0.0.1", "junit");
    st.addChannel(RdpdrChannel.create(cfg, session));
    st.addChannel(hob);
    st.addChannel(SeamlessChannel.create(cfg, hob, session));

    SeamlessServerStandIn server = new SeamlessServerStandIn("Editor", "Calculator");
    Rdpext1Connection connection = SoundChannelTest.connect(server.getPort(), st);
    try {
      byte[] options = server.await(0, 10000);
      assertNotNull("handshake answered", options);
      assertEquals("published applications", (byte) 0x80, options[7]);
      assertEquals("printers", (byte) 0x80, options[11]);

      final Object[][] apps = new Object[1][];
      assertTrue(hob.startLogon((result, tag) -> {
        synchronized (apps) {
          apps[0] = (Object[]) result;
          apps.notifyAll();
        }
      }, null));
      synchronized (apps) {
        while (apps[0] == null) {
          apps.wait();
        }
      }
      assertEquals(2, apps[0].length);
      assertEquals("Editor", ((Object[]) apps[0][0])[0]);
      assertEquals("Calculator", ((Object[]) apps[0][1])[0]);

      byte[] job = "\033E page for the PPM printer\f".getBytes("ISO-8859-1");
      byte[] done = server.printJob(job);
      assertNotNull("job answered", done);
      assertEquals("bytes written", job.length, done[5] & 0xff);
      for (int i = 0; i < 100 && (!target.exists() || target.length() < job.length); i++) {
        Thread.sleep(100);
      }
      assertArrayEquals(job, Files.readAllBytes(target.toPath()));
    } finally {
      connection.close(false);
      server.close();
      jwt.close();
    }
  }
}
