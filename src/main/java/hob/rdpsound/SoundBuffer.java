package hob.rdpsound;

import app.audio.CodecChannel;

import java.net.DatagramPacket;
import java.util.LinkedList;

/** collects the fragments of one sound chunk and writes them to its player */
final class SoundBuffer {
  protected boolean immediate, started;
  protected int sequence, expectedSize;
  private LinkedList fragments;
  private int totalBytes, readIndex, writeOffset;
  private boolean complete;
  private byte[] carry = null;
  private int carryLength = 0;

  /** creation time in ms */
  private long createdAt;

  /** sequence number of the last fragment written to the player */
  int lastSequence = -1;

  /** the player this chunk is written to */
  CodecChannel player;

  /** builds a new chunk object ready for adding packets to
   * @param numTime the timestamp of this chunk
   * @param isUdp stored in immediate */
  protected SoundBuffer(int numTime, boolean isUdp) {
    sequence = numTime;
    immediate = isUdp;
    fragments = new LinkedList();
    totalBytes = 0;
    expectedSize = -1;
    complete = false;
    readIndex = 0;
    started = false;
    writeOffset = 0;
    createdAt = System.currentTimeMillis();
  }

  /** returns true if the expected size is known and has been received */
  protected final boolean isReady() {
    return complete || expectedSize != -1 && (complete = expectedSize == totalBytes);
  }

  /** returns the age in milliseconds
   * @return the difference between now and the buffer creation */
  protected final int getAge() {
    return (int) (System.currentTimeMillis() - createdAt);
  }

  /** sets the total size of the chunk and the player it is written to
   * @param newsize the expected number of data bytes
   * @param newplayer the player for the chunk's format */
  protected final void setSize(int newsize, CodecChannel newplayer) {
    expectedSize = newsize;
    player = newplayer;
  }

  /** adds a subpackage of audio data at the given position within this chunk; a fragment already present is ignored */
  protected final void addFragment(int seqNo, DatagramPacket ppkt, int pos, int len) {
    SoundFragment pi;
    int i = fragments.size();
    while (i > 0 && (pi = (SoundFragment) fragments.get(i - 1)).sequence >= seqNo) {
      if (pi.sequence == seqNo) {
        return;
      }
      i--;
    }
    fragments.add(i, new SoundFragment(seqNo, ppkt, pos, len));
    totalBytes += len;
  }

  /** releases formerly held packet objects */
  protected final void flushTo(RdpSoundChannel2 channel) {
    while (fragments.size() > 0) {
      channel.releasePacket(((SoundFragment) fragments.removeFirst()).packet);
    }
  }

  /** builds the input bytes from the fragments received so far and sends them to the player. an incomplete chunk is written in whole blocks,
   * the rest is carried to the next call
   * @param soundData the temporary buffer where the audio bytes are collected
   * @param debugLevel the debugging level for messages
   * @return the number of bytes sent to the player */
  protected final int writeData(byte[] soundData, int debugLevel) {
    int size = 0, buffer, i, framesize = player.getInputFormat().getBlockAlign();
    if (complete) {
      if (soundData.length < totalBytes) {
        soundData = new byte[totalBytes];
      }
      for (i = 0; i < fragments.size(); i++) {
        SoundFragment pi = (SoundFragment) fragments.get(i);
        System.arraycopy(pi.data, pi.offset, soundData, size, pi.length);
        size += pi.length;
      }
      buffer = player.processInput(soundData, 0, size);
      if (debugLevel > 1 && buffer != size) {
        System.out.println("RDPSound: writeSoundData incomplete " + buffer + "/" + size);
      }
      lastSequence = 0x100;
    }
    else {
      for (i = readIndex; i < fragments.size(); i++) {
        SoundFragment pi = (SoundFragment) fragments.get(i);
        if (pi.sequence > lastSequence) {
          int start; // stream position of this fragment
          if (pi.sequence == 0) {
            start = 0;
          }
          else if (pi.sequence < 256) {
            start = pi.sequence * pi.length - 8;
          }
          else {
            start = expectedSize - pi.length;
          }
          int left = start % framesize;
          int aligned = left == 0 ? start : start + (framesize - left);
          int skip = aligned - start;
          fragment: {
            if (aligned - writeOffset > framesize) { // gap: drop the carried bytes
              carryLength = 0;
              writeOffset = aligned;
            }
            else if (carryLength > 0) {
              if (skip > pi.length) {
                System.arraycopy(pi.data, pi.offset, carry, carryLength, pi.length);
                carryLength += pi.length;
                break fragment;
              }
              // complete the carried block with the head of this fragment
              System.arraycopy(carry, 0, soundData, size, carryLength);
              buffer = size + carryLength;
              System.arraycopy(pi.data, pi.offset, soundData, buffer, skip);
              size = buffer + skip;
              totalBytes -= carry.length;
              readIndex = i;
              carryLength = 0;
            }
            int rest = pi.length - skip;
            int blocks = rest - rest % framesize;
            writeOffset = aligned;
            if (blocks > 0) {
              System.arraycopy(pi.data, pi.offset + skip, soundData, size, blocks);
              size += blocks;
              totalBytes -= blocks;
              readIndex = i;
              aligned += blocks;
              writeOffset += blocks;
            }
            int tail;
            if ((tail = pi.length - (aligned - start)) > 0) { // keep the incomplete block for later
              if (carry == null) {
                carry = new byte[framesize];
              }
              System.arraycopy(pi.data, pi.offset + pi.length - tail, carry, carryLength, tail);
              carryLength += tail;
            }
          }
          lastSequence = pi.sequence;
        }
      }
      if (size > 0) {
        buffer = player.processInput(soundData, 0, size);
        if (debugLevel > 1 && buffer != size) {
          System.out.println("RDPSound: writeSoundData incomplete " + buffer + "/" + size);
        }
      }
    }
    return size;
  }
}
