/*
 * Stand-in for sun.audio.AudioDevice of the old JDKs, which current JDKs no longer have. The device
 * holds the streams that AudioPlayer plays and counts them; its monitor is what callers wait on and
 * notify while a stream waits for data.
 */
package sun.audio;

import java.util.Vector;

public final class AudioDevice {

    public static final AudioDevice device = new AudioDevice();

    final Vector channels = new Vector();

    private AudioDevice() {
    }

    public int openChannels() {
        return channels.size();
    }
}
