/*
 * Writes queued channel data on one background thread. enqueue appends a node to a singly linked
 * FIFO and starts the thread when none is running. run takes the head node, lets that node accept
 * or defer against pendingBytes, and then sends its packet through the owner outside the lock. The
 * thread ends after five idle seconds, on a write failure or on shutdown, and cancels any node
 * still queued; this object's monitor guards all queue state.
 */
package net.jaldetra;

import java.io.IOException;

final class ChannelSender implements Runnable {
  private Rdpext1Connection owner;
  private boolean closed;
  private boolean running;
  private ca_mcschannel head;
  private ca_mcschannel tail;
  private volatile boolean idle;
  private int pendingBytes;

  ChannelSender(Rdpext1Connection owner) {
    this.owner = owner;
  }

  /**
   * Returns true only when the list was empty, which is the one state in which the sender can be
   * waiting, so enqueue notifies only then.
   */
  private boolean appendNode(ca_mcschannel node) {
    if (head == null) {
      head = node;
      tail = node;
      return true;
    } else {
      tail.ds_next = node;
      tail = node;
      return false;
    }
  }

  final synchronized void enqueue(ca_mcschannel node, int packetLength) {
    if (closed) {
      throw new IllegalStateException("not connected");
    }

    if (!running) {
      // running is set under the lock before start, so later calls cannot start a second thread
      // while this one lives.
      Thread thread = new Thread(this, "RDP sender (" + owner.getSettings().hostname + ")");
      running = true;
      thread.start();
    }

    if (appendNode(node)) {
      if (idle) {
        notify();
      }
    }

    pendingBytes += packetLength;
  }

  final synchronized boolean isQueueEmpty() {
    return head == null;
  }

  public final void run() {
    PacketWriter writeBuffer = new PacketWriter(1630);
    byte[] dataBuffer = writeBuffer.buf;
    try {
      while (true) {
        ca_mcschannel head;
        int newPending;
        synchronized (this) {
          while (true) {
            if (closed) {
              return;
            }

            head = this.head;
            if (head != null) {
              this.head = head.ds_next;
              if (this.head == null) {
                tail = null;
              }

              head.ds_next = null;
              newPending = head.update_max_priority(pendingBytes);
              if (newPending < 0) {
                // channel cannot send now, put it back at the end of the queue
                appendNode(head);
                continue;
              }

              pendingBytes = newPending;
              break;
            }

            long startTime = System.currentTimeMillis();
            try {
              idle = true;
              wait(5000);
            } finally {
              idle = false;
            }

            // The elapsed time tells a timeout from a wake-up. A notify after 1200 ms loops back,
            // but a wait past 4950 ms with nothing queued ends the thread, and the next enqueue
            // starts a new one.
            if (!closed && this.head == null && System.currentTimeMillis() - startTime > 4950) {
              // nothing to send for 5 seconds, let the thread end
              running = false;
              return;
            }
          }
        }

        QueuedPacket queuedPacket = head.get_packet();
        try {
          if (head.is_virtual_channel()) {
            owner.sendVirtualChannelData((ca_virtualchannel) head, queuedPacket, writeBuffer);
          } else {
            owner.sendChannelData(head, queuedPacket, writeBuffer);
          }
          // Puts the original array back in case a send left another one in writeBuffer.buf.
          writeBuffer.buf = dataBuffer;
          head.write_complete(queuedPacket);
        } catch (IOException exception) {
          head.write_cancelled();
          break;
        }
      }
    } catch (InterruptedException exception) {
      System.err.println("c_rdp.c_sender::run() err: " + exception);
    } finally {
      // Every exit, including the returns above, passes here, so queued nodes are cancelled and a
      // shutdown waiting on running wakes.
      synchronized (this) {
        running = false;
        ca_mcschannel next;
        while ((next = head) != null) {
          head = next.ds_next;
          next.write_cancelled();
        }

        head = null;
        tail = null;
        notify();
      }
    }
  }

  public final synchronized void shutdown() throws InterruptedException {
    closed = true;
    notify();
    while (running) {
      wait();
    }
  }
}
