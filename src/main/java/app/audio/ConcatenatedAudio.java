/*
 * Joins two CodecChannels so that the first one's progress carries over into the second, while
 * data calls (available, processInput, processData) go straight to the second. While the first is
 * still held, position, available bytes and capacity are the sums of both channels. A private
 * handoff then closes the first channel and drops it, keeping snapshots of its latency, available
 * bytes and capacity, rescaled to the second channel's output format. These snapshots replace the
 * first channel's live values in later results. Handoff happens on close, start, resetCodec and
 * closeCodec, on reset once the first channel is back at position zero, and in getLatency when the
 * first channel's latency equals its processed bytes.
 */
package app.audio;

/**
 * Combines the audio of two channels, handing off from the first to the second.
 */
public final class ConcatenatedAudio extends CodecChannel {

private long handoffFrames;
private long handoffPosition;
private long handoffBytes;
private CodecChannel first;
private CodecChannel second;

public ConcatenatedAudio(CodecChannel first, CodecChannel second)
    throws Exception
 {
  super(second.inputFormat, second.outputFormat, second.codec, second.mode);
  this.first = first;
  this.second = second;
  this.bytesProcessed = first.getBytesProcessed();
  // Rescales the first channel's processed byte count by the ratio of output rates: 1000 bytes at
  // 88200 B/s with the second channel at 176400 B/s gives 2.0 * 1000 = 2000.
  this.bytesProcessed = (long)
      (((double) second.getOutputFormat().getAvgBytesPerSecond()
      / first.getOutputFormat().getAvgBytesPerSecond())
      * first.getBytesProcessed());
} // ConcatenatedAudio

public final int available()
 {
  return second.available();
} // available

public final int processInput(byte[] bytes, int offset, int length)
 {
  return second.processInput(bytes, offset, length);
} // processInput

public final int processData(byte[] bytes, int offset, int length)
 {
  return second.processData(bytes, offset, length);
} // processData(byte[] bytes, int offset, int length)

public final void close()
 {
  if (first != null) {
    first.close();
    first.start();
    // Closing the first channel and starting it again before handoff makes the snapshots reflect
    // its final state.
    handoff();
  }
  second.close();
} // close

public final void reset()
 {
  if (first != null) {
    first.reset();
    // Handoff on reset happens only when the first channel has gone back to position zero;
    // otherwise it stays in place.
    if (first.getPositionMillis() == 0) {
      handoff();
    }
  }
  second.reset();
} // reset

private void handoff()
 {
  // Converts the first channel's latency into the second channel's byte rate; a latency of 4410 at
  // 44100 B/s becomes 8820 at 88200 B/s.
  handoffFrames = (long) (((double) second.getOutputFormat().getAvgBytesPerSecond()
      / first.getOutputFormat().getAvgBytesPerSecond())
      * first.getLatency());
  handoffPosition = first.getBytesAvailable();
  // Capacity is scaled by the ratio of block alignments: 4096 bytes with alignment 2 becomes 8192
  // with alignment 4.
  handoffBytes = (long) (((double) second.getOutputFormat().getBlockAlign()
      / first.getOutputFormat().getBlockAlign())
      * first.getBytesCapacity());
  first.closeCodec();
  // Every caller checks first for null before calling handoff, because after this point the
  // snapshot fields stand in for it.
  first = null;
} // handoff

public final void start()
 {
  if (first != null) {
    first.start();
    handoff();
  }
  second.start();
} // start

public final void resetCodec()
 {
  if (first != null) {
    first.resetCodec();
    first.start();
    handoff();
  }
  second.resetCodec();
} // resetCodec

public final void resetCodecOrFail()
    throws Exception
 {
  if (first != null) {
    first.resetCodecOrFail();
    first.closeCodec();
    first = null;
    // Drops the first channel without taking snapshots; latency and processed bytes restart from
    // the second channel alone.
    handoffFrames = 0;
    bytesProcessed = 0;
  }
  second.resetCodecOrFail();
} // resetCodecOrFail

public final void closeCodec()
 {
  if (first != null) {
    handoff();
  }
  second.closeCodec();
} // closeCodec

public final long getLatency()
 {
  long l;
  if (first != null) {
    l = first.getLatency();
    // The latency is read before the handoff, so this call still reports the first channel's value
    // and later calls use handoffFrames.
    if (l == first.getBytesProcessed()) {
      handoff();
    }
  } else {
    l = handoffFrames;
  }
  return l + second.getLatency();
} // getLatency

public final boolean isFinished()
 {
  // The pair counts as finished as soon as either channel reports finished.
  if (first != null && first.isFinished()) {
    return true;
  }
  return second.isFinished();
} // isFinished

public final void setAutoStart(boolean autoStart)
 {
  second.setAutoStart(autoStart);
} // setAutoStart(boolean autoStart)

public final void setPaused(boolean paused)
 {
  second.setPaused(paused);
} // setPaused(boolean paused)

public final boolean isPaused()
 {
  return second.isPaused();
} // isPaused

public final int skipSilence(int minimum)
 {
  return second.skipSilence(minimum);
} // skipSilence

public final long getPositionMillis()
 {
  long channelPosition = second.getPositionMillis();
  if (first != null) {
    return first.getPositionMillis() + channelPosition;
  } else {
    return channelPosition;
  }
} // getPositionMillis

  public final long getBytesAvailable()
   {
    long availableBytes = second.getBytesAvailable();
    if (first != null) {
      return first.getBytesAvailable() + availableBytes;
    } else {
      return handoffPosition + availableBytes;
    }
  } // getBytesAvailable

public final long getBytesCapacity()
 {
  long availableBytes = second.getBytesCapacity();
  if (first != null) {
    return first.getBytesCapacity() + availableBytes;
  } else {
    return handoffBytes + availableBytes;
  }
} // getBytesCapacity

public final void setFinished(boolean finished)
 {
  if (first != null) {
    first.setFinished(finished);
  }
  second.setFinished(finished);
} // setFinished(boolean finished)

public final void setVolume(int leftVolume, int rightVolume)
 {
  if (first != null) {
    first.setVolume(leftVolume, rightVolume);
  }
  second.setVolume(leftVolume, rightVolume);
} // setVolume(int leftVolume, int rightVolume)

public final boolean isVolumeSupported()
 {
  return second.isVolumeSupported();
} // isVolumeSupported

public final boolean hasVolumeControl()
 {
  return second.hasVolumeControl();
} // hasVolumeControl

} // class ConcatenatedAudio
