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

import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Assume;
import org.junit.Test;

/**
 * Audio input over a real connection to the stand-in server of stubs/rdpsnd: the AUDIO_INPUT dynamic
 * channel is opened on drdynvc, the format is negotiated and the 1 kHz tone that pacat plays into the
 * PulseAudio null sink of .ci/run (whose monitor is the default source) comes back in the Data PDUs.
 */
public class AudioInputChannelTest {
  @Test(timeout = 60000)
  public void sendsTheRecordedTone() throws Exception {
    Assume.assumeTrue("no audio input line", AudioSystem.isLineSupported(
      new DataLine.Info(TargetDataLine.class, new AudioFormat(22050f, 16, 1, true, false))));
    final Process play;
    try {
      play = new ProcessBuilder("pacat", "-d", "ci_null", "--format=s16le", "--rate=22050",
        "--channels=1").start();
    } catch (Exception e) {
      Assume.assumeNoException("no pacat", e);
      return;
    }
    new Thread(() -> {
      try (OutputStream out = play.getOutputStream()) {
        byte[] b = new byte[2 * 22050];
        for (int i = 0; i < b.length / 2; i++) {
          int v = (int) Math.round(12000 * Math.sin(2 * Math.PI * 1000 * i / 22050.0));
          b[2 * i] = (byte) v;
          b[2 * i + 1] = (byte) (v >> 8);
        }
        for (int s = 0; s < 10; s++) {
          out.write(b);
        }
      } catch (Exception e) { }
    }).start();

    // the manager and the AUDIO_INPUT channel as the session's AUDIODEVIN=rdpsound setting makes them
    Hashtable params = new Hashtable();
    params.put("AUDIODEVIN", "rdpsound");
    final ConnectionParams cfg = new ConnectionParams(params, HltcSettings.getDataDir(), null,
      new ClientSession() {
        protected void onReady() { }
        protected void onEvent(int i, long l) { }
      }, "default", false);
    RdpSettings st = new RdpSettings(640, 480, 16, "127.0.0.1", "junit");
    DynamicChannelManager dynamic = DynamicChannelManager.create();
    dynamic.register("AUDIO_INPUT", new ChannelFactory() {
      public DynamicChannel openChannel(String name, int[] status) {
        return new AudioInputChannel(cfg);
      }
    });
    st.addChannel(dynamic);

    SoundServerStandIn server = new SoundServerStandIn(0, 0);
    Socket socket = new Socket("127.0.0.1", server.getPort());
    final Rdpext1Connection connection = new Rdpext1Connection(
      new SocketStreams(socket, socket.getInputStream(), socket.getOutputStream(), 0), "junit", null, null);
    try {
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

      assertEquals("channel created", 0, server.await(server.input, 0, 10000)[1]);
      byte[] formats = server.await(server.input, 2, 5000);
      assertNotNull("client formats", formats);
      assertEquals("one format taken", 1, formats[1]);
      assertEquals("opened", 0, server.await(server.input, 4, 5000)[1]);
      Thread.sleep(4000);
    } finally {
      connection.close(false);
      server.close();
      play.destroy();
    }

    // zero crossings of the loud part of the data sent back
    byte[] b;
    synchronized (server) {
      b = server.recorded.toByteArray();
    }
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
