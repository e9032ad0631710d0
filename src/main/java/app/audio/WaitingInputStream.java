package app.audio;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * A special input stream that blocks until data becomes available. The available method returns the
 * exact number of bytes available.
 */

final class WaitingInputStream extends InputStream {

  /** The LinkedList used as a queue. */
  LinkedList queue;

  /**
   * A flag to indicate that the stream is open. The read methods return -1 if the stream is
   * closed.
   */
  private boolean open;

  /** The read offset in the first array in the queue. */
  private int readOffset;

  /** The number of bytes read. */
  long bytesRead;

  /** The number of bytes written. */
  long bytesWritten;

  /** Set until data has been read after opening or closing the stream. */
  boolean idle;

  /** Set once the stream has been closed. */
  boolean closing;

  /** Stop flag. */
  boolean stopped;

  private final DirectAudioPlayer owner;

  /** Creates a new instance of WaitingInputStream. */

  protected WaitingInputStream(DirectAudioPlayer owner) {
    this.owner = owner;
    queue = new LinkedList();
    open = true;
    readOffset = 0;
    bytesRead = 0;
    bytesWritten = 0;
    idle = true;
    closing = false;
    stopped = false;
  }

  /**
   * Wakes up threads waiting for queued data.
   */
  static void notifyWaiters() {
    DirectAudioPlayer.dataSignal.clear();
  }

  final int enqueue(byte[] data, int start, int length) {
    byte[] thisQueueEntry;

    thisQueueEntry = new byte[length];
    System.arraycopy(data, start, thisQueueEntry, 0, length);

    bytesWritten += length;

    synchronized (queue) {
      queue.addLast(thisQueueEntry);
    }

    notifyWaiters();

    return length;
  }

  private void encodeMuLaw(byte[] from, int offset, int length) {
    int magnitude, segNum, mu;

    final int[] expLut = DirectAudioPlayer.expandTable;
    final int[] muLaw = owner.sampleBuffer;

    DirectAudioPlayer tmpOwner = owner;
    /* Linear input stream is converted to mu-law using the expand and compress table. */
    /* expand table (8 bit to 16 bit conversion) */
    /* Get sound levels. */
    int vl = tmpOwner.leftVolume;
    int vr = owner.rightVolume;
    int volume = vl > vr ? vl : vr;

    if (tmpOwner.finished) {
      volume = 0;
    }
    if (volume == 0xFFFF) {
      return;
    }

    /* Translate 8bit data to 16 bit data */
    length += offset;
    for (int i = offset; i < length; i++) {
      muLaw[i] = (expLut[from[i] & 0xFF] * volume) >> 16;
    }

    /* compression (16 bit to 8 bit conversion) */
    final int[] compressLut = DirectAudioPlayer.compressTable;
    while (--length >= offset) {
      magnitude = muLaw[length];
      if (magnitude >= 0) {
        if (magnitude > 32635) {
          magnitude = 32635;
        }
        magnitude += 132;
        segNum = compressLut[magnitude >> 7];
        mu = (segNum << 4) | ((magnitude >> (segNum + 3)) & 0xF);
        magnitude = (mu ^ 0xFF);
      } else {
        magnitude = -magnitude;
        if (magnitude > 32635) {
          magnitude = 32635;
        }
        magnitude += 132;
        segNum = compressLut[magnitude >> 7];
        mu = (segNum << 4) | ((magnitude >> (segNum + 3)) & 0xF);
        magnitude = (mu ^ 0x7F);
      }
      from[length] = (byte) magnitude;
    }
  }

  /**
   * Reads queued data and applies the current volume to it. When nothing is queued, the call
   * either waits for data or fills the buffer with silence.
   */
  public final int read(byte[] data, int offset, int count) {
    byte[] firstArray;
    int bytesRead2, bytesToGo, sizeOfThis;

    bytesToGo = count;
    bytesRead2 = 0;

    while (bytesToGo > 0) {
      while (true) {
        // open is true except when the stream has been closed
        if (queue.size() == 0 || closing) {
          if (!open) {
            return -1; // EOF
          } else if (closing) {
            owner.idleDuration = owner.idleStart > 0 ? (System.currentTimeMillis() - owner.idleStart) : 0;
          }

          // We might want to block until the end of the playing data.
          if (bytesRead2 == 0) {
            if (DirectAudioPlayer.dataSignal.available() <= 1 && !DirectAudioPlayer.noWait) {
              try {
                DirectAudioPlayer.dataSignal.await();
                if (idle) owner.idleStart = System.currentTimeMillis();
              } catch (Exception e) {
                if (e instanceof InterruptedException) {
                  Thread.currentThread().interrupt();
                  return -1;
                }
                if (owner.debugLevel > 1) {
                  System.out.println("RDPSound: WaitingInputStream.read() - " + e);
                }
              }
            } else {
              // The best that we can do is to fill the buffer with silence
              // We can not do nothing since then read will return 0. Many users of an
              // InputStream interpret 0 as the end of the stream.
              int endAt = offset + bytesToGo;
              while (offset < endAt) {
                data[offset++] = (byte) 0xFF; // 0xFF is silence in mu-law
              }
              if (idle) owner.idleStart = System.currentTimeMillis();
              return count;
            }
          } else {
            bytesRead += bytesRead2;
            idle = false;
            encodeMuLaw(data, offset - bytesRead2, bytesRead2);

            return bytesRead2;
          }
        } else {
          break; // A queue is available
        }
      }

      synchronized (queue) {
        if (queue.isEmpty()) {
          continue;
        }
        firstArray = (byte[]) queue.getFirst();
      }

      if ((sizeOfThis = firstArray.length - readOffset) > bytesToGo) {
        sizeOfThis = bytesToGo;
      }

      /* Read the data into the buffer. */
      System.arraycopy(firstArray, readOffset, data, offset, sizeOfThis);
      offset += sizeOfThis;
      bytesToGo -= sizeOfThis;
      bytesRead2 += sizeOfThis;

      if (readOffset + sizeOfThis >= firstArray.length) {

        synchronized (queue) {
          queue.removeFirst();
        }

        readOffset = 0;
      } else { // There is more data left in the array whose first entry we have
        readOffset += sizeOfThis;
        break;
      }
    }

    bytesRead += bytesRead2;
    idle = false;
    encodeMuLaw(data, offset - bytesRead2, bytesRead2);

    return bytesRead2;
  }

  public final int read() {
    byte[] buf = new byte[1];

    if (this.read(buf, 0, 1) <= 0) {
      return -1;
    } else {
      return buf[0] & 0xFF;
    }
  }

  public final long skip(long skipAmount) {
    return skipAmount;
  }

  public final int read(byte[] data) {
    return this.read(data, 0, data.length);
  }

  public final void mark(int limit) {}

  public final void reset() {}

  public final boolean markSupported() {
    return false;
  }

  /**
   * Returns the number of bytes available in the stream, reflecting all, even non-complete, writes
   * to the stream.
   *
   * @return The number of bytes available.
   */
  public final int available() {
    if ((bytesWritten - bytesRead) > 0) {
      return (int) (bytesWritten - bytesRead);
    } else {
      return 0;
    }
  }

  public final void close() {
    if (open) {
      idle = true;
      open = false;
      closing = true;

      synchronized (queue) {
        queue.clear();
      }

      readOffset = 0;
      bytesRead = 0;
      bytesWritten = 0;
      notifyWaiters();
    }
  }
}
