package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.jaldetra.RdpSettings;
import net.jaldetra.Rdpext1Connection;
import rdpsnd.SoundServerStandIn;

import java.io.OutputStream;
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
    Rdpext1Connection connection = SoundChannelTest.connect(server.getPort(), st);
    try {
      assertEquals("channel created", 0, server.await(server.input, 0, 10000)[1]);
      byte[] formats = server.await(server.input, 2, 5000);
      assertNotNull("client formats", formats);
      assertEquals("one format taken", 1, formats[1]);
      assertEquals("the formats PDU ends where its formats end", 36, formats.length);
      assertEquals("opened", 0, server.await(server.input, 4, 5000)[1]);
      Thread.sleep(4000);
    } finally {
      connection.close(false);
      server.close();
      play.destroy();
    }

    // the data sent back
    byte[] b;
    synchronized (server) {
      b = server.recorded.toByteArray();
    }
    SoundChannelTest.assertTone(b);
  }
}
