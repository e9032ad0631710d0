package hob.rdpsound;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.LinkedList;

/** udp receiver thread for RDPSound data packets of the associated RdpSoundChannel2 instance */
final class UdpReceiver extends Thread {
  volatile boolean stopRequested;
  private final RdpSoundChannel2 owner;

  protected UdpReceiver(RdpSoundChannel2 jrdp) {
    super("JWT - RDPSound UDP receiver");
    owner = jrdp;
    stopRequested = false;
  }

  /** receives packets until stopped. synchronize requests are answered directly, all others are queued for the SendThread */
  public final void run() {
    LinkedList pu = owner.usedPackets;
    for (int fc = 0; !stopRequested; ) {
      try {
        DatagramPacket pkt = owner.takeFreePacket();
        owner.recvSocket.receive(pkt);
        if (pkt.getData()[0] != 6) {
          synchronized (pu) {
            pu.addLast(pkt);
          }
          owner.wakeSender();
        }
        else {
          owner.handleSynchronize(pkt, true);
          owner.releasePacket(pkt);
        }
        continue;
      }
      catch (SocketException ex) {
        if (!stopRequested && fc <= 4) { // try to recreate the socket a few times
          if (owner.debugLevel > 1) {
            System.out.println("RDPSound: Receiver.run() - " + ex);
          }
          try {
            owner.recvSocket.close();
            owner.recvSocket = new DatagramSocket(owner.localPort);
            fc++;
            continue;
          }
          catch (SocketException ex2) { // disable the UDP channel
            if (owner.debugLevel > 1) {
              System.out.println("RDPSound: Receiver.run() - Recreate socket failed / " + ex2);
            }
            owner.localPort = 0;
            owner.recvSocket = null;
          }
        }
      }
      catch (IOException ex) {
        if (!stopRequested) {
          if (owner.debugLevel > 1) {
            System.out.println("RDPSound: Receiver.run() - " + ex);
          }
          continue;
        }
      }
      break; // exit
    }
    if (owner.debugLevel > 1) {
      System.out.println("RDPSound: Receiver.run() exited!");
    }
  }
}
