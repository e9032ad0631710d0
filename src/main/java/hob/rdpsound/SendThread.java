package hob.rdpsound;

import java.net.DatagramPacket;
import java.util.LinkedList;

/** sender thread of RdpSoundChannel2: handles the UDP packets queued by the UdpReceiver, writes the sound chunks in timestamp order to
 * their players and sends a wave confirm pdu for every chunk played */
final class SendThread extends Thread {
  /** a chunk not complete after this many ms is played with the data received so far */
  private static final int MAX_CHUNK_AGE = 1000;

  /** monitor the thread waits on while there is nothing to do */
  final Object lock = new Object();
  boolean waiting;

  /** packet used for UDP replies; address and port are those of the server's training request */
  final DatagramPacket reply = new DatagramPacket(new byte[8], 8);

  /** played chunks whose wave confirm has not been sent yet */
  final LinkedList pending = new LinkedList();

  private final RdpSoundChannel2 owner;
  private volatile boolean stopRequested;
  private byte[] soundData = new byte[16384];

  protected SendThread(RdpSoundChannel2 jrdp) {
    super("JWT - RDPSound sender");
    owner = jrdp;
  }

  /** drops the confirms not yet sent */
  protected final void clearPending() {
    synchronized (pending) {
      pending.clear();
    }
  }

  /** stops the thread; can be invoked multiple times */
  protected final void shutdown() {
    stopRequested = true;
    synchronized (lock) {
      lock.notify();
    }
  }

  public final void run() {
    LinkedList pu = owner.usedPackets;
    try {
      while (!stopRequested) {
        DatagramPacket pkt = null;
        synchronized (pu) {
          if (pu.size() > 0) {
            pkt = (DatagramPacket) pu.removeFirst();
          }
        }
        if (pkt != null) {
          owner.handleUdpData(pkt);
          continue;
        }
        playChunks();
        sendConfirms();
        synchronized (lock) {
          synchronized (pu) {
            if (pu.size() > 0) {
              continue;
            }
          }
          if (!stopRequested) {
            waiting = true;
            // a chunk still incomplete is checked again after a while
            lock.wait(100);
            waiting = false;
          }
        }
      }
    }
    catch (InterruptedException ex) {
    }
    catch (RuntimeException ex) {
      if (!stopRequested && owner.debugLevel > 1) { // the channel may have been closed meanwhile
        System.out.println("RDPSound: Sender.run() - " + ex);
      }
    }
    if (owner.debugLevel > 1) {
      System.out.println("RDPSound: Sender.run() exited!");
    }
  }

  /** writes the leading chunks of the buffers list to their players as soon as they are complete or too old to wait for */
  private void playChunks() {
    LinkedList bl = owner.buffers;
    while (!stopRequested) {
      SoundBuffer sb;
      synchronized (bl) {
        if (bl.size() == 0) {
          return;
        }
        sb = (SoundBuffer) bl.getFirst();
        if (!sb.isReady() && sb.getAge() < MAX_CHUNK_AGE) {
          return;
        }
        bl.removeFirst();
      }
      if (sb.player != null && sb.expectedSize > 0) {
        if (soundData.length < sb.expectedSize) {
          soundData = new byte[sb.expectedSize];
        }
        try {
          synchronized (sb.player) {
            sb.writeData(soundData, owner.debugLevel);
          }
        }
        catch (Exception ex) {
          if (owner.debugLevel > 1) {
            System.out.println("RDPSound: Sender.playChunks() - " + ex);
          }
        }
      }
      else if (owner.debugLevel > 1) {
        System.out.println("RDPSound: Sender.playChunks() - chunk " + sb.sequence + " dropped");
      }
      owner.timestamp = sb.sequence;
      sb.flushTo(owner);
      synchronized (pending) {
        pending.addLast(sb);
      }
    }
  }

  /** sends a wave confirm (msgType 5, body size 4, time stamp, confirmed block number) for every played chunk; through UDP if the chunk was
   * received that way and the server's address is known, otherwise through the virtual channel */
  private void sendConfirms() {
    while (!stopRequested) {
      SoundBuffer sb;
      synchronized (pending) {
        if (pending.size() == 0) {
          return;
        }
        sb = (SoundBuffer) pending.removeFirst();
      }
      byte[] c = new byte[8];
      int time = (int) (System.currentTimeMillis() - owner.timeOffset);
      c[0] = 5;
      c[2] = 4;
      c[4] = (byte) time;
      c[5] = (byte) (time >> 8);
      c[6] = (byte) sb.sequence;
      try {
        boolean sent = false;
        if (sb.immediate && owner.sendSocket != null) {
          synchronized (reply) {
            if (reply.getAddress() != null) {
              reply.setData(c, 0, 8);
              owner.sendSocket.send(reply);
              sent = true;
            }
          }
        }
        if (!sent) {
          owner.callback.sendReply(c, 0, 8);
        }
      }
      catch (Exception ex) {
        if (owner.debugLevel > 1) {
          System.out.println("RDPSound: Sender.sendConfirms() - " + ex);
        }
      }
    }
  }
}
