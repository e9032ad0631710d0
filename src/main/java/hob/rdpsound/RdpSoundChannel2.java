package hob.rdpsound;

import app.audio.AudioManager;
import app.audio.CodecChannel;
import app.audio.AudioBuffer;
import app.fileio.FileIoPlatform;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.net.sec.Hasher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/** UDP transport and buffering for the RDP sound channel: receives wave packets, checks and decrypts them and sorts their fragments into
 * SoundBuffer chunks. */
final class RdpSoundChannel2 {
  int debugLevel;

  /** reference tick count used by unwrapTime() to detect a wrap-around of the one byte timestamps */
  int timestamp;

  /** difference between the system time on the client in ms and the time sent by the server */
  long timeOffset;

  /** our RdpSoundChannel instance */
  RdpSoundChannel callback;
  SimpleDateFormat stdTimeFormat = new SimpleDateFormat("HH:mm:ss,SSS");
  LinkedList usedPackets, buffers;
  DatagramSocket recvSocket, sendSocket;
  private static int maxPacketSize = 3000;
  private LinkedList freePackets;
  private SendThread sender;
  int localPort = -1;
  private UdpReceiver receiver;
  private InetAddress remoteAddress;
  private int remotePort = -1, timeWrap;
  private boolean closed, volumeKnown;
  private final Hasher mcrypt;
  private final byte[] iv, mkey, signkey;

  /** loaded codecs to decode server sound, one per format index */
  private CodecChannel[] players;

  /** protocol version; from version 5 on the UDP wave packets carry a signature */
  private int version;

  /** current sound volume on left speaker (0x0000 to 0xFFFF) */
  private int volumeLeft;

  /** current sound volume on right speaker (0x0000 to 0xFFFF) */
  private int volumeRight;

  /** constructor: inits the object
   * @param jrdp instance of RdpSoundChannel for callback purposes
   * @param dbg specifies the debugging level. 0=no messages, 1=errors, 2=more, 3=much */
  public RdpSoundChannel2(RdpSoundChannel jrdp, int dbg) {
    volumeLeft = volumeRight = 0xFFFF;
    callback = jrdp;
    debugLevel = dbg;
    usedPackets = new LinkedList();
    freePackets = new LinkedList();
    buffers = new LinkedList();
    sender = new SendThread(this);
    sender.setDaemon(true);
    timestamp = 0;
    timeWrap = 0;
    sender.start();
    mcrypt = FileIoPlatform.createDigest(2);
    iv = new byte[36];
    signkey = new byte[20];
    mkey = new byte[258];
  }

  /** Creates the datagram socket and local thread used for UDP transport
   * @return port number or 0 if an error occurred and TCP should be used */
  protected final int openPort() {
    if (localPort < 0) {
      try {
        recvSocket = new DatagramSocket();
        FileIoPlatform.getInstance().configureDatagram(recvSocket);
        sendSocket = new DatagramSocket();
        receiver = new UdpReceiver(this);
        receiver.setDaemon(true);
        receiver.setPriority(7);
        receiver.start();
        localPort = recvSocket.getLocalPort();
      }
      catch (IOException ex) {
        if (debugLevel > 1) {
          System.out.println("RDPSound: Creating DatagramSocket failed! Using sound over virtual channel.");
        }
        localPort = 0;
      }
    }
    return localPort;
  }

  /** allocates the player table and creates the player for the given format
   * @param idxFormat index of the format whose player is created and prepared
   * @param amount the number of player slots
   * @return the created player or null if it could not be created */
  protected final CodecChannel allocatePlayers(int idxFormat, int amount) {
    CodecChannel ret;
    players = new CodecChannel[amount];
    try {
      ret = getOrCreatePlayer(idxFormat, true);
    }
    catch (Exception ex) {
      ret = null;
    }
    return ret;
  }

  /** copies the 32 bytes used as start of the signature and key IV
   * @param cookie source array
   * @param offset position of the 32 bytes within cookie */
  protected final void setIv(byte[] cookie, int offset) {
    System.arraycopy(cookie, offset, iv, 0, 32);
  }

  protected final DatagramPacket takeFreePacket() {
    synchronized (freePackets) {
      if (freePackets.size() > 0) {
        return (DatagramPacket) freePackets.removeFirst();
      }
    }
    return new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
  }

  protected final void releasePacket(DatagramPacket ppkt) {
    ppkt.setLength(maxPacketSize);
    synchronized (freePackets) {
      freePackets.addLast(ppkt);
    }
  }

  /** clears the messages pending in the SendThread */
  protected final void reset2() {
    if (debugLevel > 2) {
      System.out.println("RDPSound: reset() at " + stdTimeFormat.format(new Date()) + " - Used=" + usedPackets.size() + " Chunks=" +
          buffers.size() + " Send=" + sender.pending.size());
    }
    sender.clearPending();
  }

  /** can be used to check if packages received from the upd port are from the rdpserver and not from a process running on the same system
   * @param ppkt the DatagramPacket with received data
   * @return true if the data has been received from the same source as previous packets */
  private boolean isFromServer(DatagramPacket ppkt) {
    if (ppkt.getAddress() != null) {
      if (remoteAddress != null) {
        if (ppkt.getPort() == remotePort && remoteAddress.equals(ppkt.getAddress())) {
          return true;
        }
      }
      else {
        remoteAddress = ppkt.getAddress();
        remotePort = ppkt.getPort();
        return true;
      }
      return false;
    }
    // packets without a sender address are not checked
    return true;
  }

  /** resets the current player and closes all other opened players
   * @param ap the player describing the current format - will be reset without deleting it
   * @return ap, or null if resetting it failed */
  final CodecChannel resetPlayers2(CodecChannel ap) {
    if (debugLevel > 2) {
      System.out.println("RDPSound: resetPlayers() - Free packets=" + freePackets.size() + " apAkt=" + ap);
    }
    try {
      CodecChannel p;
      for (int i = 0; i < players.length; i++) {
        if ((p = players[i]) != null) {
          synchronized (p) {
            try {
              if (p == ap) {
                if (debugLevel > 2) {
                  System.out.println("RDPSound: resetPlayers() - Reset current player, Format=" + ap.getInputFormat());
                }
                p.resetCodecOrFail();
              }
              else {
                if (debugLevel > 2) {
                  System.out.println("RDPSound: resetPlayers() - Close old player, Format=" + players[i].getInputFormat());
                }
                p.reset();
                players[i] = null;
                p.closeCodec();
              }
            }
            catch (Exception ex) {
              if (debugLevel > 1) {
                System.out.println("RDPSound: resetPlayers() - " + ex);
              }
              if (p == ap) {
                ap = null;
              }
              if (players[i] != null) {
                players[i] = null;
                p.closeCodec();
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
      if (debugLevel > 1) {
        System.out.println("RDPSound: resetPlayers() - " + ex);
      }
    }
    timestamp = timeWrap = 0;
    return ap;
  }

  /** wakes up the SendThread to send pending messages */
  protected final void wakeSender() {
    SendThread rs;
    if ((rs = sender) == null) {
      return;
    }
    synchronized (rs.lock) {
      if (rs.waiting) {
        rs.lock.notify();
      }
    }
  }

  /** handles an incoming synchronize pdu. the buffer is filled with the reply, which is sent through the UDP socket or the callback
   * @param ppkt the DatagramPacket with the received request, at least 8 bytes long. will be used to send the reply
   * @param bUDP true if the request was received over UDP */
  protected final void handleSynchronize(DatagramPacket ppkt, boolean bUDP) {
    if (ppkt.getLength() < 8) {
      return;
    }
    if (bUDP && !isFromServer(ppkt)) {
      if (debugLevel > 2) {
        System.out.println("RDPSound: HandleSynchronize() - Packet from wrong sender!");
      }
      return;
    }
    if (debugLevel > 2) {
      System.out.println("RDPSound: HandleSynchronize() at " + stdTimeFormat.format(new Date()));
    }
    byte[] c = ppkt.getData();
    c[0] = 6;
    c[1] = c[3] = 0;
    c[2] = 4;
    timeOffset = System.currentTimeMillis() - ReadBuffer.getShortLE(c, 4, ppkt.getLength());
    ppkt.setLength(8);
    try {
      if (bUDP) {
        sendSocket.send(ppkt);
        sender.reply.setAddress(ppkt.getAddress());
        sender.reply.setPort(ppkt.getPort());
      }
      else {
        callback.sendReply(c, 0, ppkt.getLength());
      }
    }
    catch (Exception ex) {
      if (debugLevel > 1) {
        System.out.println("RDPSound: HandleSynchronize() - " + ex);
      }
    }
  }

  /** handles the UDP traffic received by the UdpReceiver thread:<BR>
   * 2 and 9: wave data with header, 9 with encrypted payload; from version 5 on signed<BR>
   * 10: a further fragment of a chunk<BR>
   * 11: a fragment carrying format and size of its chunk<BR>
   * others are released and ignored
   * @param ppkt the DatagramPacket with received data */
  final void handleUdpData(DatagramPacket ppkt) {
    int packetLength = ppkt.getLength();
    byte[] c = ppkt.getData();
    if (packetLength < 8) {
      return;
    }
    if (!isFromServer(ppkt)) {
      if (debugLevel > 2) {
        System.out.println("RDPSound: HandleUDPData() - Packet from wrong sender!");
      }
      releasePacket(ppkt);
      return;
    }
    SoundBuffer sb;
    CodecChannel player;
    byte command;
    switch (command = c[0]) { // evaluate command
      case 2:
      case 9: {
        if (packetLength < 12) {
          break;
        }
        byte seq = c[8];
        iv[32] = seq;
        int pos = 12;
        if (version >= 5) { // 8 signature bytes follow the header
          pos += 8;
          if (20 > packetLength) {
            break;
          }
        }
        if (command == 9) { // decrypt with a key derived from the iv
          mcrypt.reset();
          mcrypt.update(iv, 0, iv.length);
          mcrypt.updateOffset(signkey, 0);
          AudioBuffer.initKey(mkey, signkey, 20);
          AudioBuffer.crypt(c, pos, packetLength - pos, c, pos, mkey);
        }
        if (version >= 5) {
          mcrypt.reset();
          mcrypt.update(iv, 0, iv.length);
          mcrypt.update(c, pos, packetLength - pos);
          mcrypt.updateOffset(signkey, 0);
          if (StringUtil.mismatch(c, 12, signkey, 0, 8) != -1) {
            if (debugLevel > 1) {
              System.out.println("RDPSound: HandleUDPData() - Invalid signature");
            }
            break;
          }
        }
        int formatIndex = ReadBuffer.getShortLE(c, 6, packetLength);
        try {
          player = getOrCreatePlayer(formatIndex, false);
        }
        catch (Exception ex) {
          if (debugLevel > 1) {
            System.out.println("RDPSound: HandleUDPData() - " + ex);
          }
          break;
        }
        sb = getBuffer(unwrapTime(seq), true);
        sb.addFragment(256, ppkt, pos, packetLength - pos);
        sb.setSize(packetLength - pos, player);
        break;
      }
      case 10: {
        if (packetLength >= 11 && packetLength > maxPacketSize) {
          maxPacketSize = packetLength; // new packets must hold the largest fragment seen
        }
        int pos = c[2] == 0 ? 11 : 3;
        if (packetLength < pos) {
          break;
        }
        getBuffer(unwrapTime(c[1]), true).addFragment(c[2] & 0xFF, ppkt, pos, packetLength - pos);
        break;
      }
      case 11:
        if (packetLength < 11 || ReadBuffer.getShortLE(c, 1, packetLength) < 8) {
          break;
        }
        try {
          player = getOrCreatePlayer(ReadBuffer.getShortLE(c, 5, packetLength), false);
        }
        catch (Exception ex) {
          if (debugLevel > 1) {
            System.out.println("RDPSound: HandleUDPData() - " + ex);
          }
          break;
        }
        sb = getBuffer(unwrapTime(c[7]), true);
        sb.addFragment(256, ppkt, 11, packetLength - 11);
        sb.setSize(ReadBuffer.getShortLE(c, 1, packetLength) - 8, player);
        break;
      default:
        releasePacket(ppkt);
        if (debugLevel > 1) {
          System.out.println("RDPSound: HandleUDPData() - Unknown Command=" + (c[0] & 0xFF) + " Len=" + packetLength);
        }
        break;
    }
  }

  /** extends a one byte timestamp to the running time scale. a value more than 128 behind the reference time is taken as a wrap-around
   * to the next block of 256 */
  protected final int unwrapTime(byte time) {
    int ret = timeWrap + (0xFF & time);
    if (ret + 128 < timestamp) {
      timeWrap += 256;
      ret = timeWrap + (0xFF & time);
    }
    return ret;
  }

  /** returns the player for the given format, creating it if not already loaded
   * @param idxFormat index of the format in RdpSoundChannel which defines the player to create
   * @param doCreate if true a newly created player is prepared immediately
   * @return the player for the given format
   * @throws Exception if the player can't be created */
  protected final CodecChannel getOrCreatePlayer(int idxFormat, boolean doCreate) throws Exception {
    synchronized (players) {
      if (idxFormat < 0 || idxFormat >= players.length) {
        throw new IllegalArgumentException("Invalid format index " + idxFormat);
      }
      if (players[idxFormat] == null) {
        CodecChannel p = AudioManager.getInstance().createPlayer(callback.formatAt(idxFormat));
        players[idxFormat] = p;
        if (doCreate) {
          p.prepareDefault();
        }
        if (volumeKnown) {
          p.setVolume(volumeLeft, volumeRight);
        }
        else {
          volumeLeft = p.getVolume(0);
          volumeRight = p.getVolume(1);
          volumeKnown = true;
        }
      }
      return players[idxFormat];
    }
  }

  private CodecChannel[] snapshotPlayers() {
    LinkedList ll = new LinkedList();
    synchronized (players) {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          ll.addLast(players[i]);
        }
      }
    }
    CodecChannel[] ret = new CodecChannel[ll.size()];
    ll.toArray(ret);
    return ret;
  }

  /** @return The sound volume for the left speaker in the range 0x0000 (for 0%) to 0xFFFF (for 100%) */
  protected final int getVolumeLeft() {
    return volumeLeft;
  }

  /** @return The sound volume for the right speaker in the range 0x0000 (for 0%) to 0xFFFF (for 100%) */
  protected final int getVolumeRight() {
    return volumeRight;
  }

  /** sets the volume on all loaded players
   * @param left the volume for the left speaker in the range 0x0000 (for 0%) to 0xFFFF (for 100%)
   * @param right the volume for the right speaker in the range 0x0000 (for 0%) to 0xFFFF (for 100%) */
  protected final void setVolume(int left, int right) {
    if (left != volumeLeft || right != volumeRight) {
      volumeLeft = left;
      volumeRight = right;
      CodecChannel[] ap = snapshotPlayers();
      for (int i = 0; i < ap.length; i++) {
        ap[i].setVolume(left, right);
      }
    }
  }

  /** sets the protocol version used to handle wave packets
   * @param protversion the protocol version */
  protected final void setProtocolVersion(int protversion) {
    version = protversion;
  }

  /** returns the chunk with the given timestamp from the buffers list, creating, inserting and returning a new object if none exists
   * @param sequence the timestamp number to search for
   * @param isUdp passed to a newly created SoundBuffer
   * @return the SoundBuffer chunk containing the given sequence. always successful */
  protected final SoundBuffer getBuffer(int sequence, boolean isUdp) {
    LinkedList bl = buffers;
    synchronized (bl) { // timestamp sorted list of all chunks in play
      int i = bl.size();
      SoundBuffer about;
      while (i > 0 && // search the list backwards
          (about = (SoundBuffer) bl.get(i - 1)).sequence >= sequence) {
        if (about.sequence == sequence) {
          return about;
        }
        i--;
      }
      SoundBuffer ret = new SoundBuffer(sequence, isUdp);
      bl.add(i, ret);
      return ret;
    }
  }

  /** stops both threads and frees the sockets and players. can be safely invoked multiple times. */
  protected final void close() {
    if (closed) {
      return;
    }
    closed = true;
    if (receiver != null) {
      receiver.stopRequested = true;
    }
    sender.shutdown();
    if (recvSocket != null) {
      if (SystemInfo.isHpUx()) { // wake up the receiver blocked in receive()
        try {
          recvSocket.send(new DatagramPacket(new byte[0], 0, recvSocket.getLocalAddress(), recvSocket.getLocalPort()));
        }
        catch (Throwable ex) {
          StringUtil.logThrowable(ex);
        }
      }
      recvSocket.close();
      recvSocket = null;
    }
    if (sendSocket != null) {
      sendSocket.close();
      sendSocket = null;
    }
    receiver = null;
    sender = null;
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          synchronized (players[i]) {
            players[i].closeCodec();
          }
          players[i] = null;
        }
      }
    }
    players = null;
    freePackets = usedPackets = null;
    callback = null;
  }
}
