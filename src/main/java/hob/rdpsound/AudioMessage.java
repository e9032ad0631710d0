/*
 * Queue message of type 16 carrying a codec channel, a codec and a wave format.
 */
package hob.rdpsound;

import app.audio.AudioCodec;
import app.audio.CodecChannel;
import app.audio.WaveFormat;

final class AudioMessage extends Message {
  CodecChannel mixer;
  AudioCodec   port;
  WaveFormat   device;
  
  public AudioMessage() {
    super((byte) 16);
  }
}
