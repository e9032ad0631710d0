package hob.rdpsound;

import app.audio.CodecChannel;

/** pairs a CodecChannel with an index, a timestamp and a state flag */
final class PlayerEntry {
  int index;

  long timestamp;

  CodecChannel player;

  boolean active;

  /** constructor: inits the object */
  protected PlayerEntry(long time, boolean upToDate, int index, CodecChannel newplayer) {
    this.timestamp = time;
    this.index = index;
    player = newplayer;
    active = upToDate;
  }
}
