package hob.rdpsound;

import java.net.DatagramPacket;

/** one received fragment of a sound chunk, referencing the data of its packet */
final class SoundFragment {
  protected DatagramPacket packet;
  protected byte[] data;
  protected int sequence, offset, length;

  /** constructor: inits the object */
  protected SoundFragment(int sequenceno, DatagramPacket soundPacket, int start, int size) {
    sequence = sequenceno;
    packet = soundPacket;
    data = soundPacket.getData();
    offset = start;
    length = size;
  }
}
