/*
 * Stand-in for sun.audio.AudioPlayer of the old JDKs, which current JDKs no longer have. Its daemon
 * thread reads the 8 kHz mono mu-law streams handed to start, mixes them and writes them as 16-bit
 * PCM to a javax.sound.sampled SourceDataLine; without a line the data is read and dropped at the
 * same pace. A stream leaves the mix when stopped or when it reports its end.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer extends Thread {

    public static final AudioPlayer player = new AudioPlayer();

    private AudioPlayer() {
        super("Audio Player");
        setDaemon(true);
        start();
    }

    public void start(InputStream in) {
        synchronized (this) {
            if (!AudioDevice.device.channels.contains(in)) {
                AudioDevice.device.channels.addElement(in);
            }
            notifyAll();
        }
    }

    public void stop(InputStream in) {
        AudioDevice.device.channels.removeElement(in);
    }

    public void run() {
        byte[] block = new byte[400];
        int[] mix = new int[block.length];
        byte[] out = new byte[block.length * 2];
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        SourceDataLine line = null;
        while (true) {
            try {
                if (AudioDevice.device.channels.isEmpty()) {
                    if (line != null) {
                        line.drain();
                        line.close();
                        line = null;
                    }
                    synchronized (this) {
                        while (AudioDevice.device.channels.isEmpty()) {
                            wait();
                        }
                    }
                }
                Object[] streams = AudioDevice.device.channels.toArray();
                int len = 0;
                for (int i = 0; i < mix.length; i++) {
                    mix[i] = 0;
                }
                for (int s = 0; s < streams.length; s++) {
                    int n;
                    try {
                        n = ((InputStream) streams[s]).read(block, 0, block.length);
                    } catch (IOException e) {
                        n = -1;
                    }
                    if (n < 0) {
                        AudioDevice.device.channels.removeElement(streams[s]);
                        continue;
                    }
                    for (int i = 0; i < n; i++) {
                        // G.711 mu-law to linear
                        int u = ~block[i] & 0xFF;
                        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
                        mix[i] += (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
                    }
                    len = Math.max(len, n);
                }
                for (int i = 0; i < len; i++) {
                    int v = Math.max(-32768, Math.min(32767, mix[i]));
                    out[2 * i] = (byte) v;
                    out[2 * i + 1] = (byte) (v >> 8);
                }
                if (line == null && len > 0) {
                    try {
                        line = AudioSystem.getSourceDataLine(format);
                        line.open(format);
                        line.start();
                    } catch (Exception e) {
                        line = null;
                    }
                }
                if (line != null) {
                    line.write(out, 0, len * 2);
                } else {
                    Thread.sleep(len / 8);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
