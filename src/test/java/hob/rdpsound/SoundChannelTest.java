package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hob.rdp.ui.Channel;
import hob.rdp.ui.bitmap.RemoteCanvas;
import hob.rdp.ui.bitmap.SessionRenderer;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpSettings;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;
import rdpsnd.SoundServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.Assume;
import org.junit.Test;

/**
 * The sound channel over a real connection to the stand-in server of stubs/rdpsnd: the formats are
 * negotiated, the training is confirmed and the 1 kHz tone of the wave PDUs is played through Java
 * Sound into the PulseAudio null sink of .ci/run, whose monitor is recorded with parec.
 */
public class SoundChannelTest {
  @Test(timeout = 60000)
  public void playsTheServersTone() throws Exception {
    Assume.assumeTrue("no audio output line", AudioSystem.isLineSupported(
      new DataLine.Info(SourceDataLine.class, new AudioFormat(22050f, 16, 1, true, false))));
    Process rec;
    try {
      rec = new ProcessBuilder("parec", "-d", "ci_null.monitor", "--format=s16le", "--rate=22050",
        "--channels=1").start();
    } catch (Exception e) {
      Assume.assumeNoException("no parec", e);
      return;
    }
    final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    final InputStream pcm = rec.getInputStream();
    new Thread(() -> { try { pcm.transferTo(recorded); } catch (Exception e) { } }).start();

    // the channel as the session's RDPSOUND setting makes it, one of the connection's channels
    Hashtable params = new Hashtable();
    params.put("AUDIODEVOUT", "rdpsound");
    params.put("RDPSOUNDCHANNEL", "vc");
    ConnectionParams cfg = new ConnectionParams(params, HltcSettings.getDataDir(), null,
      new ClientSession() {
        protected void onReady() { }
        protected void onEvent(int i, long l) { }
      }, "default", false);
    RdpSettings st = new RdpSettings(640, 480, 16, "127.0.0.1", "junit");
    st.addChannel(RdpSoundChannel.create(cfg));

    SoundServerStandIn server = new SoundServerStandIn(1000, 30);
    Rdpext1Connection connection = connect(server.getPort(), st);
    try {
      byte[] formats = server.await(7, 10000);
      assertNotNull("client formats", formats);
      assertEquals("one format taken", 1, formats[18]);
      assertNotNull("training confirm", server.await(6, 5000));
      assertNotNull("wave confirm", server.await(5, 5000));
      Thread.sleep(3500);
    } finally {
      connection.close(false);
      server.close();
      rec.destroy();
    }

    assertTone(recorded.toByteArray());
  }

  /** Starts the connection with the given settings to the stand-in on port; its input is read on a thread of its own. */
  static Rdpext1Connection connect(int port, RdpSettings st) throws Exception {
    Socket socket = new Socket("127.0.0.1", port);
    final Rdpext1Connection connection = new Rdpext1Connection(
      new SocketStreams(socket, socket.getInputStream(), socket.getOutputStream(), 0), "junit", null, null);
    assertEquals(0, connection.negotiate(0));
    connection.start(st, new SessionRenderer(new RemoteCanvas(), null, null, new OrderEncoder(), 0, 0),
      new Channel() {
        public void onEvent(int kind, Object code) { }
        public int onError(int kind, Object code, Throwable t, int flags) { return 0; }
        public boolean sendCommand(int cmd, String host, Object con) { return false; }
        public int query(int cmd, int arg) { return 0; }
        public int getVersion() { return 1; }
        public void close() { }
      }, false);
    new Thread(() -> { try { connection.processInput(); } catch (Exception e) { } }).start();
    return connection;
  }

  /** The 16-bit mono 22050 Hz sound b holds a 1 kHz tone: counted by the zero crossings of its loud part. */
  static void assertTone(byte[] b) {
    int crossings = 0, first = -1, last = -1;
    boolean low = false;
    for (int i = 0; i + 1 < b.length; i += 2) {
      int v = (b[i + 1] << 8) | (b[i] & 0xff);
      if (v < -2000) {
        low = true;
      } else if (v > 2000 && low) {
        low = false;
        crossings++;
        last = i / 2;
        first = first < 0 ? i / 2 : first;
      }
    }
    assertTrue("tone recorded: " + crossings + " in " + b.length + " bytes", crossings > 1000);
    assertEquals(1000.0, (crossings - 1) * 22050.0 / (last - first), 10.0);
  }
}
