package net.jaldetra;

import app.audio.AudioBuffer;
import app.fileio.FileIoPlatform;
import app.fileio.ParamTable;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.net.sec.Hasher;
import hob.rdp.ui.Channel;
import hob.tools.TriFunction;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The RDP connection: X.224 negotiation, MCS/GCC connect, standard RDP security,
 * licensing, capability exchange, slow-path and fast-path updates, input and
 * static virtual channels ([MS-RDPBCGR]).
 */
public final class Rdpext1Connection implements UpdateListener {

  // room left in front of a PDU body for the TPKT/X.224/MCS/security headers
  private static final int HDR = 64;

  private static final int SEC_EXCHANGE_PKT = 0x0001;
  private static final int SEC_ENCRYPT = 0x0008;
  private static final int SEC_INFO_PKT = 0x0040;
  private static final int SEC_LICENSE_PKT = 0x0080;
  private static final int SEC_SECURE_CHECKSUM = 0x0800;

  private final SocketStreams streams;
  private final String clientName;
  private byte[] arcCookie;
  private final TriFunction queryTarget;
  private InputStream in;
  private OutputStream out;

  private int protocol;
  private String targetHost;
  private int targetPort;
  private int targetProtocol;

  private RdpSettings settings;
  private DisplayProvider provider;
  private RdpDisplay display;
  private Channel session;

  private int userId;
  private int ioChannel = 1003;
  private int shareId;
  private int serverChannel = 0x3ea;
  private int encryptionMethod;
  private int encryptionLevel;
  private RdpSecurity encryptor;
  private RdpSecurity decryptor;
  private boolean saltedMac;
  private int inputFlags;
  private byte[] cookie;
  private int disconnectReason;
  private int disconnectTimeout;
  private volatile boolean active;
  private volatile long lastActivity;
  private boolean foreground;

  private final Vector channels = new Vector();
  private int channelState;
  private ChannelSender sender;
  private final Decompressor decompressor = new Decompressor();

  private byte[] readBuf = new byte[0x10000];
  private byte[] spareBuf;
  private final ByteReader reader = new ByteReader(0);
  private final PacketWriter pdu = new PacketWriter(0x4000);
  private final PacketWriter inputPdu = new PacketWriter(512);
  private final byte[] sendBuf = new byte[HDR + 1700];
  private byte[] fragment;
  private int fragmentLength;

  /**
   * @param renewable the connection this one resumes (its channels are taken over),
   *                  or a {@link TriFunction} asked for the target of a routed connection
   */
  public Rdpext1Connection(SocketStreams streams, String clientName, byte[] cookie, Object renewable) {
    this.streams = streams;
    this.clientName = clientName;
    this.cookie = cookie;
    this.queryTarget = renewable instanceof TriFunction ? (TriFunction) renewable : null;
    if (renewable instanceof Rdpext1Connection) {
      Rdpext1Connection previous = (Rdpext1Connection) renewable;
      inheritChannels(previous.getChannels(), previous.getChannelState(), 0);
      arcCookie = previous.arcCookie;
    }
    this.sender = new ChannelSender(this);
    this.active = true;
  }

  public final RdpSettings getSettings() {
    return settings;
  }

  public final int getProtocol() {
    return protocol;
  }

  public final void setProtocol(int protocol) {
    this.protocol = protocol;
  }

  public final int getSelectedProtocol() {
    return targetProtocol;
  }

  public final int getEncryptionLevel() {
    return encryptionMethod;
  }

  public final boolean isActive() {
    return active;
  }

  /** The routing token (load-balance info) that the connection request carries. */
  public final byte[] getCookie() {
    return cookie;
  }

  public final Vector getChannels() {
    return channels;
  }

  public final int getChannelState() {
    return channelState;
  }

  public final long getLastActivityTime() {
    return lastActivity;
  }

  public final RdpDisplay getDisplay() {
    return display;
  }

  /** Sets the channel state that a connection taking over these channels inherits. */
  public final void setState(int state) {
    channelState = state;
  }

  /**
   * Logs on anew with the given settings over a new TCP connection to the same server (standard
   * RDP security); the channels and the display stay. An active connection is ended first.
   */
  public final void restart(boolean closed, RdpSettings logon) throws IOException {
    if (!closed) {
      close(true);
    }
    Socket socket = new Socket(streams.s.getInetAddress(), streams.s.getPort());
    streams.close();
    streams.setStreams(socket, socket.getInputStream(), socket.getOutputStream());
    closing = false;
    licensed = false;
    sender = new ChannelSender(this);
    try {
      negotiate(0);
      start(logon, provider, session, true);
    } catch (RdpException e) {
      throw new IOException(e.toString());
    }
  }

  /** Closes the session: the server is asked to disconnect and given timeout milliseconds for it;
      processInput ends with the connection. The channels stay for the final close. */
  public final void setDisconnectTimeout(int timeout) {
    this.disconnectTimeout = timeout;
    close(true);
  }

  /** Takes over the virtual channels of another connection. */
  public final void inheritChannels(Vector list, int state, int flags) {
    for (int i = 0; i < list.size(); i++) {
      if (!channels.contains(list.elementAt(i))) {
        channels.addElement(list.elementAt(i));
      }
    }
    channelState = state | flags;
  }

  /** Sets the target that the connection request names (redirection or load balancing). */
  public final void setTarget(String host, int port, int protocol) {
    this.targetHost = host;
    this.targetPort = port;
    this.targetProtocol = protocol;
    this.protocol = protocol;
  }

  /** Connects through a gateway to the given target: asks for the target when none is given. */
  public final void connect3(String host, int port, int protocol) throws RdpException {
    if (host == null && queryTarget != null) {
      try {
        Object command = queryTarget.apply("RDPEXT1.QUERY_TARGET_FIRST", Integer.valueOf(protocol), null);
        if (command == null) {
          throw new RdpException(11, 0, "no target");
        }
        queryTarget.apply("RDPEXT1.QUERY_TARGET_DONE", null, null);
      } catch (RdpException e) {
        throw e;
      } catch (Exception e) {
        throw new RdpException(11, 0, e);
      }
    }
    setTarget(host, port, protocol);
  }

  public final void setForeground(boolean foreground) {
    boolean was = this.foreground;
    this.foreground = foreground;
    RdpDisplay display = this.display;
    if (foreground && !was && display != null && active) {
      // resynchronize the toggle keys when the window comes to the front
      try {
        display.getCache().sendCodeOrder(0, OrderEncoder.defaultCapabilities());
      } catch (IOException e) {
        // a broken connection shows in processInput
      }
    }
  }

  final void acknowledgeChannel(ca_mcschannel channel, int priority) {
    sender.enqueue(channel, priority);
  }

  final ParseException2 createError(int id, int subId, String message) {
    return new ParseException2(message, id, subId);
  }

  final synchronized void releaseBuffer(byte[] buffer) {
    if (buffer != null && buffer.length == 0x10000) {
      spareBuf = buffer;
    }
  }

  // ---------------------------------------------------------------------------
  // X.224 connection request / confirm with protocol negotiation

  /**
   * Sends the connection request offering the given protocols (1 TLS, 2 CredSSP).
   * @return the selected protocol, or the negated failure code of the server
   */
  public final int negotiate(int protocols) throws IOException, RdpException {
    in = streams.getInput();
    out = streams.getOutput();
    PacketWriter p = pdu;
    p.setStart(0);
    p.skip(11);
    if (cookie != null) {
      p.writeBytes(cookie);
      if (cookie.length < 2 || cookie[cookie.length - 1] != '\n') {
        p.writeAsciiString("\r\n");
      }
    } else if (settings != null && settings.username != null) {
      p.writeAsciiString("Cookie: mstshash=" + settings.username + "\r\n");
    }
    p.writeByte(1); // TYPE_RDP_NEG_REQ
    p.writeByte(0);
    p.writeShortLEAt(8);
    p.writeIntLEAt(protocols);
    int len = p.pos;
    byte[] b = p.buf;
    b[0] = 3;
    b[1] = 0;
    b[2] = (byte) (len >> 8);
    b[3] = (byte) len;
    b[4] = (byte) (len - 5);
    b[5] = (byte) 0xe0; // CR
    ProtoBuffer.writeIntLE(b, 6, 0);
    b[10] = 0;
    out.write(b, 0, len);
    out.flush();

    ByteReader r = readTpkt();
    r.skipBytes(1); // LI
    if ((r.readUnsignedByte() & 0xf0) != 0xd0) {
      throw new RdpException(11, 0, "connection not confirmed");
    }
    r.skipBytes(5);
    int result = 0;
    if (r.available() >= 8) {
      int type = r.readUnsignedByte();
      r.skipBytes(3);
      int value = r.readInt();
      if (type == 2) {
        result = value;
      } else if (type == 3) {
        result = -value;
      }
    }
    if (result >= 0) {
      protocol = result;
    }
    return result;
  }

  // ---------------------------------------------------------------------------
  // connect sequence

  /**
   * Runs the connection sequence up to the capability exchange.
   * @param resumed true when the connection resumes an earlier session
   */
  public final void start(RdpSettings settings, DisplayProvider provider, Channel session, boolean resumed)
      throws IOException, RdpException {
    this.settings = settings;
    this.provider = provider;
    this.session = session;
    in = streams.getInput();
    out = streams.getOutput();
    for (int i = 0; i < settings.channels.size(); i++) {
      if (!channels.contains(settings.channels.elementAt(i))) {
        channels.addElement(settings.channels.elementAt(i));
      }
    }
    provider.open();
    for (int i = 0; i < channels.size(); i++) {
      ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
      if ((ch.get_options() & ca_virtualchannel.CHANNEL_OPTION_INITIALIZED) == 0) {
        ch.init_event(0, null);
      }
    }

    sendConnectInitial();
    byte[] serverRandom = readConnectResponse();
    sendMcs(1, 1, 0, 0); // erect domain request
    sendMcs(10, 0, 0, 0); // attach user request
    ByteReader r = readTpkt();
    r.skipBytes(3);
    if ((r.readUnsignedByte() >> 2) != 11 || r.readUnsignedByte() != 0) {
      throw new RdpException(11, 1, "attach user failed");
    }
    userId = r.readBigEndianShort();
    joinChannel(userId + 1001);
    joinChannel(ioChannel);
    for (int i = 0; i < channels.size(); i++) {
      ca_mcschannel ch = (ca_mcschannel) channels.elementAt(i);
      if (ch.get_channel_id() > 0) {
        joinChannel(ch.get_channel_id());
      }
    }

    if (encryptionMethod != 0 && serverRandom != null) {
      sendSecurityExchange(serverRandom);
    }
    sendClientInfo();

    // licensing, then demand active
    while (true) {
      r = readPdu();
      if (r == null) {
        throw new RdpException(11, 2, "connection closed during logon");
      }
      if (currentChannel != ioChannel) {
        continue;
      }
      if ((currentSecFlags & SEC_LICENSE_PKT) != 0) {
        processLicense(r);
        continue;
      }
      r.skipShort();
      int type = r.readLittleEndianShort() & 15;
      r.skipShort();
      if (type == 1) {
        processDemandActive(r);
        break;
      }
      if (type == 7) {
        processData(r);
      }
    }
    active = true;
    lastActivity = System.currentTimeMillis();
    for (int i = 0; i < channels.size(); i++) {
      ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
      if (ch.is_connected()) {
        ch.init_event(1, settings.hostname);
      }
    }
  }

  private void sendConnectInitial() throws IOException {
    RdpSettings s = settings;
    PacketWriter p = new PacketWriter(2048);
    p.setStart(0);
    // client core data
    p.writeShortLEAt(0xc001);
    p.writeShortLEAt(216);
    p.writeIntLEAt(0x00080004);
    p.writeShortLEAt(s.width);
    p.writeShortLEAt(s.height);
    p.writeShortLEAt(0xca01);
    p.writeShortLEAt(0xaa03);
    p.writeIntLEAt(s.keyboardLayout);
    p.writeIntLEAt(2600);
    String name = s.clientName != null ? s.clientName : clientName != null ? clientName : "";
    p.writePaddedChars(name, 15);
    p.writeIntLEAt(s.keyboardType);
    p.writeIntLEAt(s.keyboardSubType);
    p.writeIntLEAt(s.keyboardFunctionKeys);
    p.writePaddedChars(s.imeFileName != null ? s.imeFileName : "", 31);
    p.writeShortLEAt(0xca01);
    p.writeShortLEAt(1);
    p.writeIntLEAt(0);
    p.writeShortLEAt(s.bpp == 32 ? 24 : s.bpp == 8 ? 8 : s.bpp);
    p.writeShortLEAt(0x000f);
    p.writeShortLEAt(0x0001 | (s.bpp == 32 ? 0x0002 : 0) | 0x0100);
    p.writeZeroBytes(64);
    p.writeByte(s.connectionType > 0 ? s.connectionType : 0);
    p.writeByte(0);
    p.writeIntLEAt(protocol);
    // client security data
    p.writeShortLEAt(0xc002);
    p.writeShortLEAt(12);
    p.writeIntLEAt(protocol == 0 ? (s.encryptionMethod != 0 ? s.encryptionMethod : 0x1b) : 0);
    p.writeIntLEAt(0);
    // client network data
    int count = channels.size();
    p.writeShortLEAt(0xc003);
    p.writeShortLEAt(8 + 12 * count);
    p.writeIntLEAt(count);
    for (int i = 0; i < count; i++) {
      ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
      p.writeFixedAscii(ch.get_name(), 7);
      p.writeIntLEAt(ch.get_options() | ca_virtualchannel.CHANNEL_OPTION_INITIALIZED);
    }
    // client cluster data
    p.writeShortLEAt(0xc004);
    p.writeShortLEAt(12);
    boolean redirected = s.redirectSession >= 0 && s.redirectToken != null;
    p.writeIntLEAt(0x0d | (redirected ? 2 : 0));
    p.writeIntLEAt(redirected ? s.redirectSession : 0);
    // client monitor data
    if (s.clipRects != null && s.clipRectCount > 1) {
      p.writeShortLEAt(0xc005);
      p.writeShortLEAt(12 + 20 * s.clipRectCount);
      p.writeIntLEAt(0);
      p.writeIntLEAt(s.clipRectCount);
      for (int i = 0; i < s.clipRectCount; i++) {
        Rect m = s.clipRects[i];
        p.writeIntLEAt(m.x);
        p.writeIntLEAt(m.y);
        p.writeIntLEAt(m.x + m.width - 1);
        p.writeIntLEAt(m.y + m.height - 1);
        p.writeIntLEAt(m.x == 0 && m.y == 0 ? 1 : 0);
      }
    }
    int blocks = p.pos;

    // GCC conference create request
    PacketWriter g = new PacketWriter(blocks + 64);
    g.setStart(0);
    g.writeBytes(new byte[]{0, 5, 0, 0x14, 0x7c, 0, 1});
    g.writeShortBE(0x8000 | (blocks + 14));
    g.writeBytes(new byte[]{0, 8, 0, 0x10, 0, 1, (byte) 0xc0, 0, 0x44, 0x75, 0x63, 0x61});
    g.writeShortBE(0x8000 | blocks);
    g.writeBytesRange(p.buf, 0, blocks);
    int gcc = g.pos;

    // MCS connect initial
    PacketWriter m = new PacketWriter(gcc + 200);
    m.setStart(0);
    m.skip(7);
    m.writeBytes(new byte[]{0x7f, 0x65, (byte) 0x82, 0, 0});
    m.writeBytes(new byte[]{4, 1, 1, 4, 1, 1, 1, 1, (byte) 0xff});
    writeDomainParameters(m, 34, 2, 0, 1, 0, 1, 0xffff, 2);
    writeDomainParameters(m, 1, 1, 1, 1, 0, 1, 0x420, 2);
    writeDomainParameters(m, 0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2);
    m.writeByte(4);
    m.writeByte(0x82);
    m.writeShortBE(gcc);
    m.writeBytesRange(g.buf, 0, gcc);
    int len = m.pos;
    ProtoBuffer.writeIntBE(m.buf, 0, 0x03000000 | len);
    m.buf[4] = 2;
    m.buf[5] = (byte) 0xf0;
    m.buf[6] = (byte) 0x80;
    m.buf[10] = (byte) ((len - 12) >> 8);
    m.buf[11] = (byte) (len - 12);
    out.write(m.buf, 0, len);
    out.flush();
  }

  private static void writeDomainParameters(PacketWriter m, int a, int b, int c, int d, int e, int f, int g, int h) {
    int[] values = {a, b, c, d, e, f, g, h};
    int start = m.pos;
    m.writeByte(0x30);
    m.writeByte(0);
    for (int i = 0; i < values.length; i++) {
      int v = values[i];
      m.writeByte(2);
      if (v > 0xff) {
        m.writeByte(2);
        m.writeShortBE(v);
      } else {
        m.writeByte(1);
        m.writeByte(v);
      }
    }
    m.buf[start + 1] = (byte) (m.pos - start - 2);
  }

  /** Reads the MCS connect response; returns the server random when standard security is used. */
  private byte[] readConnectResponse() throws IOException, RdpException {
    ByteReader r = readTpkt();
    r.skipBytes(3);
    if (r.readUnsignedByte() != 0x7f || r.readUnsignedByte() != 0x66) {
      throw new RdpException(11, 3, "bad MCS connect response");
    }
    r.readBerLength();
    r.skipBytes(1);
    r.readBerLength();
    int result = r.readUnsignedByte();
    if (result != 0) {
      throw new RdpException(11, 4, "MCS connect failed: " + result);
    }
    r.skipBytes(1);
    r.skipBytes(r.readBerLength()); // called connect id
    r.skipBytes(1);
    r.skipBytes(r.readBerLength()); // domain parameters
    r.skipBytes(1);
    int udEnd = r.readBerLength() + r.position;
    // skip the GCC conference create response up to the H.221 key "McDn"
    while (r.position + 4 <= udEnd) {
      if (r.buffer[r.position] == 0x4d && r.buffer[r.position + 1] == 0x63
          && r.buffer[r.position + 2] == 0x44 && r.buffer[r.position + 3] == 0x6e) {
        break;
      }
      r.position++;
    }
    r.skipBytes(4);
    r.readPerLength();
    byte[] serverRandom = null;
    while (r.position + 4 <= udEnd) {
      int type = r.readLittleEndianShort();
      int length = r.readLittleEndianShort();
      int next = r.position + length - 4;
      if (length < 4) {
        break;
      }
      switch (type) {
        case 0x0c01:
          break;
        case 0x0c02:
          encryptionMethod = r.readInt();
          encryptionLevel = r.readInt();
          if (encryptionMethod != 0 && next - r.position >= 8) {
            int randomLength = r.readInt();
            int certLength = r.readInt();
            serverRandom = new byte[randomLength];
            r.readBytes(serverRandom, 0, randomLength);
            readServerCertificate(r, certLength);
          }
          break;
        case 0x0c03: {
          ioChannel = r.readLittleEndianShort();
          int count = r.readLittleEndianShort();
          for (int i = 0; i < count; i++) {
            int id = r.readLittleEndianShort();
            if (i < channels.size()) {
              ((ca_mcschannel) channels.elementAt(i)).connect(this, id);
            }
          }
          break;
        }
        default:
          break;
      }
      r.position = next;
    }
    return serverRandom;
  }

  private BigInteger modulus;
  private BigInteger exponent;
  private int modulusLength;

  private void readServerCertificate(ByteReader r, int length) throws RdpException {
    int end = r.position + length;
    int version = r.readInt();
    if ((version & 0x7fffffff) == 1) {
      r.skipBytes(8);
      r.skipBytes(4); // blob type and length
      r.skipBytes(4); // RSA1
      int keyLength = r.readInt();
      r.skipBytes(8);
      exponent = BigInteger.valueOf(r.readInt() & 0xffffffffL);
      byte[] mod = new byte[keyLength];
      r.readBytes(mod, 0, keyLength);
      modulusLength = keyLength - 8;
      modulus = new BigInteger(1, reverse(mod, 0, modulusLength));
    } else {
      int count = r.readInt();
      byte[] cert = null;
      for (int i = 0; i < count; i++) {
        int certLength = r.readInt();
        cert = new byte[certLength];
        r.readBytes(cert, 0, certLength);
      }
      try {
        PublicKey key = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
        RSAPublicKey rsa = (RSAPublicKey) key;
        modulus = rsa.getModulus();
        exponent = rsa.getPublicExponent();
        modulusLength = (modulus.bitLength() + 7) / 8;
      } catch (Exception e) {
        throw new RdpException(11, 5, e);
      }
    }
    r.position = end;
  }

  private static byte[] reverse(byte[] b, int off, int len) {
    byte[] res = new byte[len];
    for (int i = 0; i < len; i++) {
      res[i] = b[off + len - 1 - i];
    }
    return res;
  }

  private void joinChannel(int channel) throws IOException, RdpException {
    sendMcs(14, 0, userId, channel);
    ByteReader r = readTpkt();
    r.skipBytes(3);
    int type = r.readUnsignedByte() >> 2;
    int result = r.readUnsignedByte();
    if (type != 15 || result != 0) {
      throw new RdpException(11, 6, "channel join failed: " + channel);
    }
  }

  /** Sends erect domain (1), attach user (10) or channel join (14) requests. */
  private void sendMcs(int type, int a, int b, int c) throws IOException {
    byte[] buf = new byte[12];
    buf[0] = 3;
    buf[4] = 2;
    buf[5] = (byte) 0xf0;
    buf[6] = (byte) 0x80;
    buf[7] = (byte) (type << 2);
    int len = 8;
    if (type == 1) {
      buf[8] = 1;
      buf[9] = 0;
      buf[10] = 1;
      buf[11] = 0;
      len = 12;
    } else if (type == 14) {
      buf[8] = (byte) (b >> 8);
      buf[9] = (byte) b;
      buf[10] = (byte) (c >> 8);
      buf[11] = (byte) c;
      len = 12;
    }
    buf[3] = (byte) len;
    synchronized (sendBuf) {
      out.write(buf, 0, len);
      out.flush();
    }
  }

  // ---------------------------------------------------------------------------
  // standard RDP security

  private void sendSecurityExchange(byte[] serverRandom) throws IOException {
    byte[] clientRandom = new byte[32];
    new SecureRandom().nextBytes(clientRandom);
    this.clientRandom = clientRandom;
    byte[] enc = rsaEncrypt(clientRandom);
    PacketWriter p = pdu;
    p.setStart(HDR);
    p.writeIntLEAt(SEC_EXCHANGE_PKT);
    p.writeIntLEAt(enc.length);
    p.writeBytes(enc);
    sendRaw(ioChannel, p.buf, HDR, p.pos);

    // session key derivation
    byte[] preMaster = new byte[48];
    System.arraycopy(clientRandom, 0, preMaster, 0, 24);
    System.arraycopy(serverRandom, 0, preMaster, 24, 24);
    byte[] master = concat(saltedHash(preMaster, "A", clientRandom, serverRandom),
        saltedHash(preMaster, "BB", clientRandom, serverRandom),
        saltedHash(preMaster, "CCC", clientRandom, serverRandom));
    byte[] blob = concat(saltedHash(master, "X", clientRandom, serverRandom),
        saltedHash(master, "YY", clientRandom, serverRandom),
        saltedHash(master, "ZZZ", clientRandom, serverRandom));
    byte[] macKey = new byte[16];
    System.arraycopy(blob, 0, macKey, 0, 16);
    byte[] decryptKey = finalHash(blob, 16, clientRandom, serverRandom);
    byte[] encryptKey = finalHash(blob, 32, clientRandom, serverRandom);
    int mode = encryptionMethod;
    macKey = reduceKey(macKey, mode);
    encryptor = new RdpSecurity(mode, reduceKey(encryptKey, mode), reduceKey(encryptKey, mode), macKey);
    decryptor = new RdpSecurity(mode, reduceKey(decryptKey, mode), reduceKey(decryptKey, mode), macKey);
  }

  private byte[] clientRandom;

  /** RSA with the server's public key, little-endian and followed by 8 zero bytes. */
  private byte[] rsaEncrypt(byte[] data) {
    BigInteger c = new BigInteger(1, reverse(data, 0, data.length)).modPow(exponent, modulus);
    byte[] be = c.toByteArray();
    byte[] enc = new byte[modulusLength + 8];
    for (int i = 0; i < modulusLength && i < be.length; i++) {
      enc[i] = be[be.length - 1 - i];
    }
    return enc;
  }

  private static byte[] reduceKey(byte[] key, int mode) {
    if (mode == 2) {
      return key.clone();
    }
    byte[] res = new byte[8];
    System.arraycopy(key, 0, res, 0, 8);
    if (mode == 1) {
      res[0] = (byte) 0xd1;
      res[1] = (byte) 0x26;
      res[2] = (byte) 0x9e;
    } else {
      res[0] = (byte) 0xd1;
    }
    return res;
  }

  private static byte[] concat(byte[] a, byte[] b, byte[] c) {
    byte[] res = new byte[a.length + b.length + c.length];
    System.arraycopy(a, 0, res, 0, a.length);
    System.arraycopy(b, 0, res, a.length, b.length);
    System.arraycopy(c, 0, res, a.length + b.length, c.length);
    return res;
  }

  private static byte[] saltedHash(byte[] s, String i, byte[] clientRandom, byte[] serverRandom) {
    Hasher sha = FileIoPlatform.createDigest(2);
    sha.reset();
    byte[] salt = i.getBytes();
    sha.update(salt, 0, salt.length);
    sha.update(s, 0, s.length);
    sha.update(clientRandom, 0, 32);
    sha.update(serverRandom, 0, 32);
    byte[] shaOut = sha.digest();
    Hasher md5 = FileIoPlatform.createDigest(1);
    md5.reset();
    md5.update(s, 0, s.length);
    md5.update(shaOut, 0, shaOut.length);
    return md5.digest();
  }

  private static byte[] finalHash(byte[] blob, int offset, byte[] clientRandom, byte[] serverRandom) {
    Hasher md5 = FileIoPlatform.createDigest(1);
    md5.reset();
    md5.update(blob, offset, 16);
    md5.update(clientRandom, 0, 32);
    md5.update(serverRandom, 0, 32);
    return md5.digest();
  }

  private void sendClientInfo() throws IOException {
    RdpSettings s = settings;
    String domain = s.domain != null ? s.domain : "";
    String user = s.username != null ? s.username : "";
    String password = s.password != null ? s.password : "";
    String shell = s.alternateShell != null ? s.alternateShell : "";
    String dir = s.workingDir != null ? s.workingDir : "";
    PacketWriter p = pdu;
    p.setStart(HDR);
    p.writeIntLEAt(0);
    int flags = s.flags | 0x10;
    if (s.autoLogon && s.password != null) {
      flags |= 0x8;
    }
    if (s.compressionEnabled) {
      flags |= 0x80 | (1 << 9);
    } else {
      flags &= ~0x80;
    }
    p.writeIntLEAt(flags);
    p.writeShortLEAt(domain.length() * 2);
    p.writeShortLEAt(user.length() * 2);
    p.writeShortLEAt(password.length() * 2);
    p.writeShortLEAt(shell.length() * 2);
    p.writeShortLEAt(dir.length() * 2);
    p.writeCharsTerminated(domain);
    p.writeCharsTerminated(user);
    p.writeCharsTerminated(password);
    p.writeCharsTerminated(shell);
    p.writeCharsTerminated(dir);
    // extended info
    String address = s.clientHostname != null ? s.clientHostname : "127.0.0.1";
    p.writeShortLEAt(2);
    p.writeShortLEAt(address.length() * 2 + 2);
    p.writeCharsTerminated(address);
    String dll = "C:\\Windows\\System32\\mstscax.dll";
    p.writeShortLEAt(dll.length() * 2 + 2);
    p.writeCharsTerminated(dll);
    (s.clientInfo != null ? s.clientInfo : ClientInfo.DEFAULT).writeTo(p);
    p.writeIntLEAt(0); // session id
    p.writeIntLEAt(s.performanceFlags);
    byte[] arc = s.redirectToken != null && s.redirectToken.length == 28 ? s.redirectToken : arcCookie;
    if (arc != null && arc.length == 28) {
      // ARC_CS_PRIVATE_PACKET: the verifier is HMAC-MD5 of the client random keyed with the arc random bits
      byte[] verifier;
      try {
        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacMD5");
        hmac.init(new javax.crypto.spec.SecretKeySpec(arc, 12, 16, "HmacMD5"));
        verifier = hmac.doFinal(clientRandom != null ? clientRandom : new byte[32]);
      } catch (java.security.GeneralSecurityException e) {
        throw new IOException(e.toString());
      }
      p.writeShortLEAt(28);
      p.writeIntLEAt(28);
      p.writeIntLEAt(1);
      p.writeBytesRange(arc, 8, 4);
      p.writeBytes(verifier);
    } else {
      p.writeShortLEAt(0);
    }
    sendSecure(ioChannel, p.buf, HDR, p.pos, SEC_INFO_PKT);
  }

  // ---------------------------------------------------------------------------
  // licensing

  private byte[] licenseRandom;
  private byte[] licenseServerRandom;
  private byte[] licenseMacKey;
  private byte[] licenseKey;
  private String licenseScope;
  private String licenseCompany;
  private String licenseProduct;

  /** Answers the server's licensing PDUs ([MS-RDPELE]); licenses are kept in settings.transform. */
  private void processLicense(ByteReader r) throws IOException, RdpException {
    int type = r.readUnsignedByte();
    r.skipBytes(3);
    switch (type) {
      case 0xff: { // error alert
        int code = r.readInt();
        int transition = r.readInt();
        if (code == 7 || transition == 2) { // STATUS_VALID_CLIENT / ST_NO_TRANSITION
          licensed = true;
          return;
        }
        throw new RdpException(8, code, "licensing failed: " + code);
      }
      case 1: // license request
        processLicenseRequest(r);
        return;
      case 2: { // platform challenge
        r.skipBytes(4);
        r.skipShort();
        int length = r.readLittleEndianShort();
        byte[] challenge = new byte[length];
        r.readBytes(challenge, 0, length);
        byte[] plain = rc4(challenge);
        byte[] hwid = settings.rawData;
        byte[] sealed = new byte[length + hwid.length];
        System.arraycopy(plain, 0, sealed, 0, length);
        System.arraycopy(hwid, 0, sealed, length, hwid.length);
        PacketWriter p = pdu;
        p.setStart(HDR + 4);
        writeBlob(p, 9, challenge);
        writeBlob(p, 9, rc4(hwid));
        p.writeBytes(licenseMac(sealed));
        sendLicense(0x15, p.pos);
        return;
      }
      case 3: // new license
      case 4: { // upgrade license
        r.skipShort();
        int length = r.readLittleEndianShort();
        byte[] info = new byte[length];
        r.readBytes(info, 0, length);
        info = rc4(info);
        ByteReader d = new ByteReader(info, length);
        d.skipBytes(4);
        String scope = d.readStringTerminated(d.readInt());
        String company = d.readUtf16Terminated(d.readInt() / 2);
        String product = d.readUtf16Terminated(d.readInt() / 2);
        int certLength = d.readInt();
        licensed = true;
        Transform store = settings.transform;
        if (store != null) {
          try {
            store.transformInPlace(scope, company, product, info, d.position, certLength, settings.rawData);
          } catch (Exception e) {
            session.onEvent(1, null);
          }
        }
        return;
      }
      default:
        return;
    }
  }

  private void processLicenseRequest(ByteReader r) throws IOException, RdpException {
    byte[] serverRandom = new byte[32];
    r.readBytes(serverRandom, 0, 32);
    r.skipBytes(4);
    licenseCompany = r.readUtf16Terminated(r.readInt() / 2);
    licenseProduct = r.readUtf16Terminated(r.readInt() / 2);
    r.skipShort();
    r.skipBytes(r.readLittleEndianShort()); // key exchange list
    r.skipShort();
    int certLength = r.readLittleEndianShort();
    if (certLength > 0) {
      readServerCertificate(r, certLength);
    }
    licenseScope = "";
    if (r.readInt() > 0) {
      r.skipShort();
      licenseScope = r.readStringTerminated(r.readLittleEndianShort());
    }

    byte[] clientRandom = new byte[32];
    byte[] preMaster = new byte[48];
    SecureRandom random = new SecureRandom();
    random.nextBytes(clientRandom);
    random.nextBytes(preMaster);
    byte[] master = concat(saltedHash(preMaster, "A", clientRandom, serverRandom),
        saltedHash(preMaster, "BB", clientRandom, serverRandom),
        saltedHash(preMaster, "CCC", clientRandom, serverRandom));
    byte[] blob = concat(saltedHash(master, "A", serverRandom, clientRandom),
        saltedHash(master, "BB", serverRandom, clientRandom),
        saltedHash(master, "CCC", serverRandom, clientRandom));
    licenseMacKey = new byte[16];
    System.arraycopy(blob, 0, licenseMacKey, 0, 16);
    licenseKey = finalHash(blob, 16, clientRandom, serverRandom);
    licenseRandom = clientRandom;
    licenseServerRandom = serverRandom;

    byte[] hwid = settings.rawData;
    Transform store = settings.transform;
    byte[] license = store != null ? store.transform(licenseScope, licenseCompany, licenseProduct, hwid) : null;
    PacketWriter p = pdu;
    p.setStart(HDR + 4);
    p.writeIntLEAt(1); // KEY_EXCHANGE_ALG_RSA
    p.writeIntLEAt(0x04010000);
    p.writeBytes(clientRandom);
    writeBlob(p, 2, rsaEncrypt(preMaster));
    if (license != null) {
      writeBlob(p, 1, license);
      writeBlob(p, 9, rc4(hwid));
      p.writeBytes(licenseMac(hwid));
      sendLicense(0x12, p.pos);
      return;
    }
    String user = settings.username != null ? settings.username : "";
    String machine = settings.clientName != null ? settings.clientName : clientName != null ? clientName : "";
    p.writeShortLEAt(0x0f);
    p.writeShortLEAt(user.length() + 1);
    p.writeAsciiTerminated(user);
    p.writeShortLEAt(0x10);
    p.writeShortLEAt(machine.length() + 1);
    p.writeAsciiTerminated(machine);
    sendLicense(0x13, p.pos);
  }

  private static void writeBlob(PacketWriter p, int type, byte[] data) {
    p.writeShortLEAt(type);
    p.writeShortLEAt(data.length);
    p.writeBytes(data);
  }

  /** Adds the licensing preamble in front of pdu.buf[HDR + 4, end) and sends it. */
  private void sendLicense(int type, int end) throws IOException {
    byte[] b = pdu.buf;
    b[HDR] = (byte) type;
    b[HDR + 1] = (byte) 0x83;
    ProtoBuffer.writeShortLE(b, HDR + 2, end - HDR);
    sendSecure(ioChannel, b, HDR, end, SEC_LICENSE_PKT);
  }

  private byte[] rc4(byte[] data) {
    byte[] state = new byte[258];
    AudioBuffer.initKey(state, licenseKey, 16);
    byte[] res = new byte[data.length];
    AudioBuffer.crypt(data, 0, data.length, res, 0, state);
    return res;
  }

  private byte[] licenseMac(byte[] data) {
    byte[] length = new byte[4];
    ProtoBuffer.writeIntLE(length, 0, data.length);
    Hasher sha = FileIoPlatform.createDigest(2);
    sha.reset();
    sha.update(licenseMacKey, 0, 16);
    sha.update(RdpSecurity.pad36, 0, 40);
    sha.update(length, 0, 4);
    sha.update(data, 0, data.length);
    byte[] shaOut = sha.digest();
    Hasher md5 = FileIoPlatform.createDigest(1);
    md5.reset();
    md5.update(licenseMacKey, 0, 16);
    md5.update(RdpSecurity.pad5c, 0, 48);
    md5.update(shaOut, 0, shaOut.length);
    return md5.digest();
  }

  // ---------------------------------------------------------------------------
  // capability exchange and finalization

  private void processDemandActive(ByteReader r) throws IOException, RdpException {
    shareId = r.readInt();
    int sourceLength = r.readLittleEndianShort();
    r.readLittleEndianShort();
    r.skipBytes(sourceLength);
    int count = r.readLittleEndianShort();
    r.skipShort();
    int width = settings.width;
    int height = settings.height;
    int bpp = settings.bpp;
    int serverInput = 0;
    for (int i = 0; i < count; i++) {
      int type = r.readLittleEndianShort();
      int length = r.readLittleEndianShort();
      int next = r.position + length - 4;
      if (type == 2) {
        bpp = r.readLittleEndianShort();
        r.skipBytes(6);
        width = r.readLittleEndianShort();
        height = r.readLittleEndianShort();
      } else if (type == 13) {
        serverInput = r.readLittleEndianShort();
      } else if (type == 1) {
        r.skipBytes(10);
        int extra = r.readLittleEndianShort();
        saltedMac = (extra & 0x10) != 0;
      }
      r.position = next;
    }
    if (bpp != 8 && bpp != 15 && bpp != 16 && bpp != 24 && bpp != 32) {
      bpp = settings.bpp;
    }
    settings.width = width;
    settings.height = height;
    settings.bpp = bpp;
    session.onEvent(2, new Dimension(width, height));
    session.onEvent(3, Integer.valueOf(bpp));
    if (display == null || display.getWidthValue() != width) {
      if (display != null) {
        display.close();
      }
      // the providers take the colour mode: 0 palette, 1 15, 2 16, 3 24, 4 32 bits
      display = provider.createDisplay(width, height, bpp == 8 ? 0 : bpp == 15 ? 1 : bpp == 16 ? 2 : bpp == 24 ? 3 : 4);
    }
    inputFlags = serverInput & 0x28;
    display.notifyListener(this, inputFlags);
    sendConfirmActive(width, height, bpp);
    sendFinalization();
  }

  private void sendConfirmActive(int width, int height, int bpp) throws IOException {
    RdpSettings s = settings;
    PacketWriter p = pdu;
    p.setStart(HDR + 6);
    p.writeIntLEAt(shareId);
    p.writeShortLEAt(0x3ea);
    p.writeShortLEAt(6);
    int lengthPos = p.pos;
    p.writeShortLEAt(0);
    p.writeAsciiString("MSTSC\0");
    p.writeShortLEAt(13);
    p.writeShortLEAt(0);
    int capStart = p.pos;
    // general
    p.writeShortLEAt(1);
    p.writeShortLEAt(24);
    p.writeShortLEAt(1);
    p.writeShortLEAt(3);
    p.writeShortLEAt(0x200);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0x01 | 0x04 | (s.autoReconnect ? 0x08 : 0) | 0x10 | 0x400);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeByte(1);
    p.writeByte(0);
    // bitmap
    p.writeShortLEAt(2);
    p.writeShortLEAt(28);
    p.writeShortLEAt(bpp);
    p.writeShortLEAt(1);
    p.writeShortLEAt(1);
    p.writeShortLEAt(1);
    p.writeShortLEAt(width);
    p.writeShortLEAt(height);
    p.writeShortLEAt(0);
    p.writeShortLEAt(1);
    p.writeShortLEAt(s.bitmapCompression ? 1 : 0);
    p.writeByte(0);
    p.writeByte(0);
    p.writeShortLEAt(1);
    p.writeShortLEAt(0);
    // order: no drawing orders are negotiated, updates come as bitmaps
    p.writeShortLEAt(3);
    p.writeShortLEAt(88);
    p.writeZeroBytes(20);
    p.writeShortLEAt(1);
    p.writeShortLEAt(20);
    p.writeShortLEAt(0);
    p.writeShortLEAt(1);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0x22);
    p.writeZeroBytes(32);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeIntLEAt(0);
    p.writeIntLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    // bitmap cache
    p.writeShortLEAt(4);
    p.writeShortLEAt(40);
    p.writeZeroBytes(24);
    p.writeShortLEAt(600);
    p.writeShortLEAt(256);
    p.writeShortLEAt(300);
    p.writeShortLEAt(1024);
    p.writeShortLEAt(262);
    p.writeShortLEAt(4096);
    // pointer
    p.writeShortLEAt(8);
    p.writeShortLEAt(10);
    p.writeShortLEAt(1);
    p.writeShortLEAt(20);
    p.writeShortLEAt(21);
    // input
    p.writeShortLEAt(13);
    p.writeShortLEAt(88);
    p.writeShortLEAt(0x01 | 0x04 | 0x08 | 0x10 | 0x20);
    p.writeShortLEAt(0);
    p.writeIntLEAt(s.keyboardLayout);
    p.writeIntLEAt(s.keyboardType);
    p.writeIntLEAt(s.keyboardSubType);
    p.writeIntLEAt(s.keyboardFunctionKeys);
    p.writeZeroBytes(64);
    // brush
    p.writeShortLEAt(15);
    p.writeShortLEAt(8);
    p.writeIntLEAt(0);
    // glyph cache
    p.writeShortLEAt(16);
    p.writeShortLEAt(52);
    p.writeZeroBytes(48);
    // offscreen cache
    p.writeShortLEAt(17);
    p.writeShortLEAt(12);
    p.writeZeroBytes(8);
    // virtual channel
    p.writeShortLEAt(20);
    p.writeShortLEAt(12);
    p.writeIntLEAt(0);
    p.writeIntLEAt(1600);
    // sound
    p.writeShortLEAt(12);
    p.writeShortLEAt(8);
    p.writeIntLEAt(0);
    // control
    p.writeShortLEAt(5);
    p.writeShortLEAt(12);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(2);
    p.writeShortLEAt(2);
    // activation
    p.writeShortLEAt(7);
    p.writeShortLEAt(12);
    p.writeZeroBytes(8);
    ProtoBuffer.writeShortLE(p.buf, lengthPos, p.pos - capStart + 4);
    sendShareControl(3, p.pos);
  }

  private void sendFinalization() throws IOException {
    PacketWriter p = pdu;
    p.setStart(HDR + 18);
    p.writeShortLEAt(1);
    p.writeShortLEAt(serverChannel);
    sendShareData(0x1f, p.pos);
    p.setStart(HDR + 18);
    p.writeShortLEAt(4); // cooperate
    p.writeShortLEAt(0);
    p.writeIntLEAt(0);
    sendShareData(0x14, p.pos);
    p.setStart(HDR + 18);
    p.writeShortLEAt(1); // request control
    p.writeShortLEAt(0);
    p.writeIntLEAt(0);
    sendShareData(0x14, p.pos);
    p.setStart(HDR + 18);
    p.writeShortLEAt(0);
    p.writeShortLEAt(0);
    p.writeShortLEAt(3);
    p.writeShortLEAt(0x32);
    sendShareData(0x27, p.pos);
  }

  // ---------------------------------------------------------------------------
  // sending

  /** Adds the share control header in front of pdu.buf[HDR + 6, end) and sends it. */
  private void sendShareControl(int type, int end) throws IOException {
    byte[] b = pdu.buf;
    int start = HDR;
    ProtoBuffer.writeShortLE(b, start, end - start);
    ProtoBuffer.writeShortLE(b, start + 2, type | 0x10);
    ProtoBuffer.writeShortLE(b, start + 4, userId + 1001);
    sendSecure(ioChannel, b, start, end, 0);
  }

  /** Adds the share control and data headers in front of pdu.buf[HDR + 18, end) and sends it. */
  private void sendShareData(int type2, int end) throws IOException {
    sendShareData(pdu.buf, type2, end);
  }

  private void sendShareData(byte[] b, int type2, int end) throws IOException {
    int start = HDR;
    ProtoBuffer.writeShortLE(b, start, end - start);
    ProtoBuffer.writeShortLE(b, start + 2, 7 | 0x10);
    ProtoBuffer.writeShortLE(b, start + 4, userId + 1001);
    ProtoBuffer.writeIntLE(b, start + 6, shareId);
    b[start + 10] = 0;
    b[start + 11] = 1;
    ProtoBuffer.writeShortLE(b, start + 12, end - start - 14);
    b[start + 14] = (byte) type2;
    b[start + 15] = 0;
    ProtoBuffer.writeShortLE(b, start + 16, 0);
    sendSecure(ioChannel, b, start, end, 0);
  }

  /** Sends buf[start, end) with the security header the negotiated security needs. */
  private void sendSecure(int channel, byte[] b, int start, int end, int secFlags) throws IOException {
    synchronized (sendBuf) {
      RdpSecurity enc = encryptor;
      if (enc != null && (secFlags & SEC_LICENSE_PKT) == 0) {
        secFlags |= SEC_ENCRYPT | (saltedMac ? SEC_SECURE_CHECKSUM : 0);
        int hs = start - 12;
        ProtoBuffer.writeIntLE(b, hs, secFlags);
        int first = writeMcsHeader(channel, b, hs, end);
        enc.encryptAndSend(b, start, end - start, start - 8, first, end - first, saltedMac, out);
        out.flush();
        return;
      }
      if (secFlags != 0) {
        start -= 4;
        ProtoBuffer.writeIntLE(b, start, secFlags);
      }
      sendRaw(channel, b, start, end);
    }
  }

  private void sendRaw(int channel, byte[] b, int start, int end) throws IOException {
    synchronized (sendBuf) {
      int first = writeMcsHeader(channel, b, start, end);
      out.write(b, first, end - first);
      out.flush();
    }
  }

  /** Writes TPKT, X.224 data and MCS send data request headers before start; returns the first byte. */
  private int writeMcsHeader(int channel, byte[] b, int start, int end) {
    int len = end - start;
    int h = start - 8;
    b[h] = 0x64;
    ProtoBuffer.writeShortLE(b, h + 1, 0);
    b[h + 1] = (byte) (userId >> 8);
    b[h + 2] = (byte) userId;
    b[h + 3] = (byte) (channel >> 8);
    b[h + 4] = (byte) channel;
    b[h + 5] = 0x70;
    b[h + 6] = (byte) (0x80 | (len >> 8));
    b[h + 7] = (byte) len;
    h -= 7;
    int total = end - h;
    b[h] = 3;
    b[h + 1] = 0;
    b[h + 2] = (byte) (total >> 8);
    b[h + 3] = (byte) total;
    b[h + 4] = 2;
    b[h + 5] = (byte) 0xf0;
    b[h + 6] = (byte) 0x80;
    return h;
  }

  final void sendChannelData(ca_mcschannel channel, QueuedPacket packet, PacketWriter writer) throws IOException {
    int chunk = Math.min(packet.available(), 1600);
    packet.readInto(writer, HDR, chunk);
    synchronized (sendBuf) {
      System.arraycopy(writer.buf, writer.start, sendBuf, HDR, chunk);
      sendSecure(channel.get_channel_id(), sendBuf, HDR, HDR + chunk, 0);
    }
  }

  final void sendVirtualChannelData(ca_virtualchannel channel, QueuedPacket packet, PacketWriter writer)
      throws IOException {
    int total = packet.length;
    int available = packet.available();
    int chunk = Math.min(available, ca_virtualchannel.CHANNEL_CHUNK_LENGTH);
    int flags = packet.readInto(writer, HDR, chunk);
    if (available == total) {
      flags |= ca_virtualchannel.CHANNEL_FLAG_FIRST;
    }
    if (available == chunk) {
      flags |= ca_virtualchannel.CHANNEL_FLAG_LAST;
    }
    if ((channel.get_options() & ca_virtualchannel.CHANNEL_OPTION_SHOW_PROTOCOL) != 0) {
      flags |= 0x10;
    }
    synchronized (sendBuf) {
      byte[] b = sendBuf;
      ProtoBuffer.writeIntLE(b, HDR, total);
      ProtoBuffer.writeIntLE(b, HDR + 4, flags);
      if (chunk > 0) {
        System.arraycopy(writer.buf, writer.start, b, HDR + 8, chunk);
      }
      sendSecure(channel.get_channel_id(), b, HDR, HDR + 8 + chunk, 0);
    }
  }

  // ---------------------------------------------------------------------------
  // input (from the display's OrderEncoder)

  public final void onRects(Rect2[] events, int count) throws IOException {
    if (!active || display == null) {
      return;
    }
    synchronized (sendBuf) {
      PacketWriter p = inputPdu;
      p.setStart(HDR + 18);
      p.writeShortLEAt(count);
      p.writeShortLEAt(0);
      for (int i = 0; i < count; i++) {
        Rect2 e = events[i];
        p.writeIntLEAt(0);
        p.writeShortLEAt(e.left);
        p.writeShortLEAt(e.top);
        p.writeShortLEAt(e.right);
        p.writeShortLEAt(e.bottom);
      }
      sendShareData(p.buf, 0x1c, p.pos);
    }
    lastActivity = System.currentTimeMillis();
  }

  public final void onSizes(Size[] events, int count) throws IOException {
    if (!active || display == null) {
      return;
    }
    synchronized (sendBuf) {
      PacketWriter p = inputPdu;
      int start = HDR;
      p.setStart(start);
      for (int i = 0; i < count; i++) {
        int header = events[i].width;
        int data = events[i].height;
        p.writeByte(header);
        switch ((header >> 5) & 7) {
          case 0:
            p.writeByte(data);
            break;
          case 1:
          case 2:
            p.writeShortLEAt(header >> 8);
            p.writeShortLEAt(data);
            p.writeShortLEAt(data >> 16);
            break;
          case 4:
            p.writeShortLEAt(data);
            break;
          default:
            break;
        }
      }
      int end = p.pos;
      byte[] b = p.buf;
      RdpSecurity enc = encryptor;
      int dataStart = start;
      int h = start - (enc != null ? 8 : 0);
      int len = end - h + 2;
      if (len > 0x7f) {
        len++;
        h -= 2;
        b[h] = (byte) (0x80 | (len >> 8));
        b[h + 1] = (byte) len;
      } else {
        h -= 1;
        b[h] = (byte) len;
      }
      h -= 1;
      b[h] = (byte) ((count << 2) | (enc != null ? (saltedMac ? 0xc0 : 0x80) : 0));
      if (enc != null) {
        enc.encryptAndSend(b, dataStart, end - dataStart, dataStart - 8, h, end - h, saltedMac, out);
      } else {
        out.write(b, h, end - h);
      }
      out.flush();
    }
    lastActivity = System.currentTimeMillis();
  }

  // ---------------------------------------------------------------------------
  // receiving

  private int currentChannel;
  private int currentSecFlags;

  /** Reads one TPKT packet and returns a reader positioned behind its header. */
  private ByteReader readTpkt() throws IOException {
    byte[] b = readBuf;
    readFully(b, 0, 4);
    if (b[0] != 3) {
      throw new ParseException2("not a TPKT packet");
    }
    int len = (b[2] & 0xff) << 8 | b[3] & 0xff;
    readFully(b, 4, len - 4);
    reader.reset(b, 4, len);
    return reader;
  }

  private void readFully(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(b, off, len);
      if (n < 0) {
        throw new EOFException("connection closed");
      }
      off += n;
      len -= n;
    }
  }

  /**
   * Reads the next slow-path PDU (decrypted, behind MCS and security headers) or handles a
   * fast-path PDU; returns null at the end of the connection.
   */
  private ByteReader readPdu() throws IOException, RdpException {
    while (true) {
      byte[] b = readBuf;
      int first = in.read();
      if (first < 0) {
        return null;
      }
      b[0] = (byte) first;
      if (first != 3) {
        readFully(b, 1, 1);
        int len = b[1] & 0xff;
        int hl = 2;
        if ((len & 0x80) != 0) {
          readFully(b, 2, 1);
          len = (len & 0x7f) << 8 | b[2] & 0xff;
          hl = 3;
        }
        readFully(b, hl, len - hl);
        int pos = hl;
        if ((first & 0x80) != 0) {
          if (!decryptor.decryptAndVerify(b, pos + 8, len - pos - 8, pos, (first & 0x40) != 0)) {
            throw new RdpException(11, 7, "MAC mismatch");
          }
          pos += 8;
        }
        processFastPath(b, pos, len);
        continue;
      }
      readFully(b, 1, 3);
      int len = (b[2] & 0xff) << 8 | b[3] & 0xff;
      readFully(b, 4, len - 4);
      ByteReader r = reader;
      r.reset(b, 4, len);
      r.skipBytes(3);
      int type = r.readUnsignedByte() >> 2;
      if (type == 8) { // disconnect provider ultimatum
        return null;
      }
      if (type != 26) {
        continue;
      }
      r.skipShort();
      currentChannel = r.readBigEndianShort();
      r.skipByte();
      r.readPerLength();
      currentSecFlags = 0;
      boolean header = encryptionMethod != 0 || !licensed;
      if (header) {
        currentSecFlags = r.readLittleEndianShort();
        r.skipShort();
        if ((currentSecFlags & SEC_ENCRYPT) != 0) {
          int mac = r.position;
          r.skipBytes(8);
          if (!decryptor.decryptAndVerify(b, r.position, len - r.position, mac,
              (currentSecFlags & SEC_SECURE_CHECKSUM) != 0)) {
            throw new RdpException(11, 7, "MAC mismatch");
          }
        }
      }
      if (currentChannel != ioChannel) {
        processChannel(r, len);
        continue;
      }
      return r;
    }
  }

  private boolean licensed;

  /**
   * Processes the server's PDUs until the connection ends.
   */
  public final void processInput() throws IOException, RdpException {
    IOException dropped = null;
    try {
      while (true) {
        ByteReader r = readPdu();
        if (r == null) {
          break;
        }
        if ((currentSecFlags & SEC_LICENSE_PKT) != 0) {
          processLicense(r);
          continue;
        }
        while (r.available() >= 6) {
          int start = r.position;
          int total = r.readLittleEndianShort();
          if (total == 0x8000) { // flow PDU
            r.skipBytes(6);
            continue;
          }
          int type = r.readLittleEndianShort() & 15;
          r.skipShort();
          int end = start + total;
          if (total < 6 || end > r.limit) {
            break;
          }
          int old = r.setEnd(end);
          switch (type) {
            case 1:
              processDemandActive(r);
              break;
            case 6: // deactivate all
              break;
            case 10: // server redirection
              r.skipShort();
              processRedirection(r);
              break;
            case 7:
              processData(r);
              break;
            default:
              break;
          }
          r.setEnd(old);
          r.position = end;
        }
      }
    } catch (IOException e) {
      if (closing) {
        return; // ended by close()
      }
      if (arcCookie == null || !settings.autoReconnect) {
        throw e;
      }
      dropped = e;
    } finally {
      active = false;
      for (int i = 0; i < channels.size(); i++) {
        ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
        if (ch.is_connected()) {
          ch.init_event(3, null);
        }
      }
    }
    if (dropped != null) {
      // the network dropped: reconnect with the auto-reconnect cookie
      Hashtable token = new Hashtable();
      token.put("C", StringUtil.toHex(arcCookie, 0, 28));
      token.put("S", Integer.toString(ReadBuffer.getIntLE(arcCookie, 8, 28)));
      reconnect(2, null, new ParamTable(token), dropped);
    }
    int reason = disconnectReason;
    if (!closing && reason != 0 && reason != 1 && reason != 2 && reason != 12 && session != null) {
      session.onError(6, Integer.valueOf(reason), null, arcCookie != null ? 1 : 0);
    }
  }

  /** Asks the session to reconnect; ends this connection's processing when it did. */
  private void reconnect(int kind, String target, ParamTable token, IOException failure)
      throws IOException, RdpException {
    boolean done;
    try {
      done = session.sendCommand(kind, target, token);
    } catch (IOException e) {
      throw e;
    } catch (RdpException e) {
      throw e;
    } catch (Exception e) {
      throw new RdpException(11, 9, e);
    }
    if (done) {
      throw new DisconnectException(-3, 0, false);
    }
    if (failure != null) {
      throw failure;
    }
  }

  /** Server redirection: the session reconnects to the given target with the given load-balance info. */
  private void processRedirection(ByteReader r) throws IOException, RdpException {
    r.skipShort(); // flags
    int end = r.position - 2 + r.readLittleEndianShort();
    int sessionId = r.readInt();
    int redirFlags = r.readInt();
    Hashtable token = new Hashtable();
    String target = null;
    token.put("w", Integer.toString(settings.width));
    token.put("h", Integer.toString(settings.height));
    token.put("d", Integer.toString(settings.bpp));
    token.put("S", Integer.toString(sessionId));
    for (int bit = 1; bit <= 0x200 && r.position + 4 <= end; bit <<= 1) {
      if ((redirFlags & bit) == 0 || bit == 0x80 || bit == 0x100) {
        continue;
      }
      int length = r.readInt();
      int pos = r.position;
      r.skipBytes(length);
      switch (bit) {
        case 0x1: // target net address
          target = ReadBuffer.decodeUtf16Z(r.buffer, pos, pos + length, length / 2);
          break;
        case 0x2: // load-balance info
          token.put("T", StringUtil.toHex(r.buffer, pos, length));
          break;
        case 0x4:
          token.put("U", ReadBuffer.decodeUtf16Z(r.buffer, pos, pos + length, length / 2));
          break;
        case 0x8:
          token.put("D", ReadBuffer.decodeUtf16Z(r.buffer, pos, pos + length, length / 2));
          break;
        case 0x200: // target FQDN
          token.put("F", ReadBuffer.decodeUtf16Z(r.buffer, pos, pos + length, length / 2));
          break;
        default:
          break;
      }
    }
    if ((redirFlags & 0x2) != 0 && token.get("T") != null) {
      cookie = StringUtil.fromHex((String) token.get("T"));
    }
    reconnect(0, target, new ParamTable(token), null);
  }

  private void processData(ByteReader r) throws IOException, RdpException {
    r.skipBytes(6);
    int uncompressed = r.readLittleEndianShort();
    int type2 = r.readUnsignedByte();
    int compression = r.readUnsignedByte();
    r.skipShort();
    if ((compression & 0x20) != 0) {
      if (decompressor.decompress(r.buffer, r.position, r.available(), (byte) compression) != 0) {
        throw new RdpException(11, 8, "decompression failed");
      }
      ByteReader d = new ByteReader(0);
      d.reset(decompressor.getOutput(), decompressor.getOutputOffset(),
          decompressor.getOutputOffset() + decompressor.getOutputLength());
      r = d;
    }
    switch (type2) {
      case 2: // update
        processUpdate(r.readLittleEndianShort(), r);
        break;
      case 0x1f: // synchronize
      case 0x14: // control
      case 0x28: // font map
        break;
      case 0x2f: // set error info
        disconnectReason = r.readInt();
        break;
      case 0x26: // save session info
        processSessionInfo(r);
        break;
      case 0x1b: // pointer
        break;
      default:
        break;
    }
  }

  private void processSessionInfo(ByteReader r) {
    int infoType = r.readInt();
    if (infoType != 3 || r.available() < 2) {
      return;
    }
    r.skipShort();
    int present = r.readInt();
    if ((present & 1) != 0) { // auto-reconnect packet
      int length = r.readInt();
      if (length == 28) {
        byte[] arc = new byte[28];
        r.readBytes(arc, 0, 28);
        arcCookie = arc;
      }
    }
  }

  /** Handles a slow-path or fast-path bitmap update (type 1); other update types are not negotiated. */
  private void processUpdate(int type, ByteReader r) {
    if (type != 1 || display == null) {
      return;
    }
    int count = r.readLittleEndianShort();
    for (int i = 0; i < count; i++) {
      int left = r.readLittleEndianShort();
      int top = r.readLittleEndianShort();
      int right = r.readLittleEndianShort();
      int bottom = r.readLittleEndianShort();
      int width = r.readLittleEndianShort();
      int height = r.readLittleEndianShort();
      int bpp = r.readLittleEndianShort();
      int flags = r.readLittleEndianShort();
      int length = r.readLittleEndianShort();
      if ((flags & 1) != 0 && (flags & 0x400) == 0) {
        r.skipBytes(8);
        length -= 8;
      }
      int pos = r.position;
      r.skipBytes(length);
      if ((flags & 1) == 0) {
        // uncompressed rows (codec 0)
        display.drawCompressedEx(r.buffer, pos, pos + length, width, height, width, width * height, bpp, 0,
            left, top, right - left + 1, bottom - top + 1);
      } else if (bpp == 32) {
        // 32 bpp bitmaps come with the planar codec (codec 1)
        display.drawCompressedEx(r.buffer, pos, pos + length, width, height, width, width * height, bpp, 1,
            left, top, right - left + 1, bottom - top + 1);
      } else {
        display.drawCompressed(r.buffer, pos, pos + length, width, height, bpp,
            left, top, right - left + 1, bottom - top + 1);
      }
    }
  }

  private void processFastPath(byte[] b, int pos, int end) throws IOException, RdpException {
    while (pos < end) {
      int header = b[pos++] & 0xff;
      int code = header & 15;
      int frag = (header >> 4) & 3;
      int compression = 0;
      if ((header >> 6) == 2) {
        compression = b[pos++] & 0xff;
      }
      int size = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
      pos += 2;
      byte[] data = b;
      int off = pos;
      int len = size;
      pos += size;
      if ((compression & 0x20) != 0) {
        if (decompressor.decompress(b, off, size, (byte) compression) != 0) {
          throw new RdpException(11, 8, "decompression failed");
        }
        data = decompressor.getOutput();
        off = decompressor.getOutputOffset();
        len = decompressor.getOutputLength();
      }
      if (frag != 0) {
        if (frag == 2) {
          fragmentLength = 0;
        }
        if (fragment == null || fragment.length < fragmentLength + len) {
          byte[] grown = new byte[Math.max(0x10000, (fragmentLength + len) * 2)];
          if (fragment != null) {
            System.arraycopy(fragment, 0, grown, 0, fragmentLength);
          }
          fragment = grown;
        }
        System.arraycopy(data, off, fragment, fragmentLength, len);
        fragmentLength += len;
        if (frag != 1) {
          continue;
        }
        data = fragment;
        off = 0;
        len = fragmentLength;
      }
      if (code == 1) {
        ByteReader r = new ByteReader(0);
        r.reset(data, off, off + len);
        processUpdate(r.readLittleEndianShort(), r);
      }
    }
  }

  /** Dispatches static virtual channel data to the channel with the current id. */
  private void processChannel(ByteReader r, int end) {
    int id = currentChannel;
    for (int i = 0; i < channels.size(); i++) {
      ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
      if (ch.get_channel_id() == id) {
        int total = r.readInt();
        int flags = r.readInt();
        if (ch.handle_data(r, total, flags) == ca_virtualchannel.RESULT_PENDING) {
          // the channel keeps the buffer until read_buffer_processed
          synchronized (this) {
            readBuf = spareBuf != null ? spareBuf : new byte[0x10000];
            spareBuf = null;
          }
        }
        return;
      }
    }
  }

  // ---------------------------------------------------------------------------

  /**
   * Ends the connection.
   * @param keepChannels true when a new connection takes over the channels
   */
  private volatile boolean closing;

  public final void close(boolean keepChannels) {
    boolean wasActive = active;
    closing = true;
    active = false;
    for (int i = 0; i < channels.size(); i++) {
      ca_virtualchannel ch = (ca_virtualchannel) channels.elementAt(i);
      if (ch.is_connected()) {
        ch.disconnect();
        ch.init_event(3, null);
      }
      if (!keepChannels) {
        ch.init_event(4, null);
      }
    }
    try {
      sender.shutdown();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (wasActive && out != null) {
      try {
        byte[] b = {3, 0, 0, 9, 2, (byte) 0xf0, (byte) 0x80, 0x21, (byte) 0x80};
        synchronized (sendBuf) {
          out.write(b);
          out.flush();
        }
        if (disconnectTimeout > 0) {
          streams.setTimeout(disconnectTimeout);
        }
      } catch (IOException e) {
        // the connection is gone already
      }
    }
    if (display != null && !keepChannels) {
      display.close();
    }
  }
}
