package hob.rdpsound;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import app.awt.DisplayHelper;
import app.awt.TextChangeEvent;
import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StreamBuffer;
import app.fileio.StringUtil;
import app.fileio.TraceInputStream;
import app.fileio.TraceOutputStream;
import app.fileio.TraceWriter;

public final class LoadBalancer implements Worker, EventSink, Runnable {

  /** Overall timeout for load balancing. */
  private final int overallTimeout;

  /** Timeout after receiving any response on next response (broadcast or unicast). */
  private final int activityTimeout;

  /** Timeout to send the load balancing request again. */
  private final int resendTimeout;

  private int resendCount;

  private TraceWriter logger;

  private String appName;

  private String userId;
  private String password;

  /** Non-negative values indicate the result for {@link StatusListener#onProgress(LoadBalancer, int)}. */
  private int state;

  private StatusListener listener;

  /** Broadcast port when hostname list empty. */
  private int port;

  private String[] hosts;
  private int[] hostPorts;
  private Object[] hostAddresses;

  /** Mutex for access to start/end index. */
  private final Object lock;

  private int[] order;
  private int cursor;

  private int startIndex;

  private int endIndex;

  private long deadline;

  private int retryCount;

  private int hostCount;

  private Vector servers;

  // load balancing over WSP
  private Socket wspSocket;
  private int sessionId;
  private boolean connectSent;

  private Hashtable pendingApps;


  // state variables
  /** state variable LB is running. */
  private volatile boolean running;

  /** acknowledge flag stop (from cancel()) */
  private volatile boolean stopped;

  private static final Integer
    MSG_LOG = new Integer(1),
    MSG_SERVER = new Integer(2),
    MSG_APPLICATION = new Integer(3),
    MSG_FINISHED = new Integer(4),
    MSG_ICON = new Integer(5);

  /**
   * Selects appropriate LoadBalancer instance for given load balancing type.
   * @param cfg RDP cfg containing load balancing type and parameters
   * @returns LoadBalancer instance or <tt>null</tt> for no load balancing
   */
  static LoadBalancer create(ConnectionParams cfg) {
    String lbtype = cfg.getOrDefault("CONNTYPE", "").toLowerCase();
    boolean vldtWsp = lbtype.equals("wsplb");
    if (vldtWsp
        || (lbtype.equals("wspsocks") && cfg.isSetToYes("_wsp_lb"))
        || lbtype.equals("loadbalancing")) {
      int selMode = getSelectionMode(cfg);

      // change negative values to defaults and always add an overall timeout
      int ot = cfg.getInt("LBOVERALLTIMEOUT", 20000);
      if (ot < 0)
        ot = 20000;

      // activity timeout does not apply to Show selection mode
      int at = -1;
      if (selMode != 2) {
        at = cfg.getInt("LBACTIVITYTIMEOUT", 4000);
        if (at < 0)
          at = 4000;
        else if (at == 0)
          at = -1;
      }

      int rt = cfg.getInt("LBRESENDTIMEOUT", 2000);
      if (rt < 0)
        rt = 2000;
      else if (rt == 0)
        rt = -1;

      LoadBalancer result = new LoadBalancer(ot, at, rt, cfg.getTraceWriter());

      // in seamless/pubapp mode the published application is searched
      String tmp = cfg.getOrDefault("STARTUPMODE", "").toLowerCase();
      if (tmp.equals("seamless") || tmp.equals("pubapp")) {
        String t = cfg.getOrDefault("PUBAPPNAME", "");
        if (t.equals(""))
          t="";
        result.appName = t;
      }

      return result;
    } else {
      return null;
    }
  }

  /**
   * Predicates if the Application selection is automatic or manual picker or error form.
   * @param cfg RDP cfg containing load balancing type and parameters
   * @return true if selection is automatic
   */
  static boolean isAutoBalance(ConnectionParams cfg) {
    if (cfg.equalsValue("CONNTYPE", "wspsocks") && !cfg.isSetToYes("_wsp_lb"))
      return false;

    // Rule:
    // Automatic - default behaviour
    // Manual select - prevents Automatic selection
    if (cfg.isSetToNo("LBQUERYUSER"))
      return false;

    // Prediction:
    // Automatic - if userid is not provided
    // Manual select - if userid is provided
    if (!cfg.hasText("USERID")) {
      return true;
    }
    else {
      return false;
    }
  }


  private static int getSelectionMode(ConnectionParams cfg) {
    return cfg.equalsValue("LBSELECTION", "show")
        ? 2 : 3;
  }


  /**
   * Predicates if broadcast is not switched off.
   */
  static boolean isUnicastMode(ConnectionParams cfg) {
    return !cfg.isSetToNo("BROADCAST");
  }


  /**
   * Predicates if some GUI should be brought up at the end of load balancing.
   */
  static boolean usesAdjustment(ConnectionParams cfg) {
    return !cfg.equalsValue("ADJUSTMENT", "minimal")
        && getSelectionMode(cfg) == 2;
  }


  private LoadBalancer(int overallTimeout, int activityTimeout, int resendTimeout, TraceWriter logger) {
    this.overallTimeout = overallTimeout;
    this.activityTimeout = activityTimeout;
    this.resendTimeout = resendTimeout;
    this.logger = logger;
    // not started yet
    state = -2;
    lock = new Object();
    pendingApps = new Hashtable();
  }


  /**
   * Retrieves application name being searched.
   */
  public final String getAppName() {
    return appName;
  }

  /**
   * Sets the credentials sent with the load balancing request.
   */
  public final void setCredentials(String uid, String password) {
    this.userId = uid;
    this.password = password;
  }

  private boolean hasHostList() {
    return hosts != null;
  }

  /**
   * Predicates if this load balancer should look for RemoteApp entries.
   * The default value is <tt>false</tt>.
   *
   * @return flag
   */
  public final boolean hasAppName() {
    return appName != null;
  }


  public final int getSessionId() {
    return sessionId;
  }


  private boolean isLogging() {
    return logger != null;
  }


  private void logInfo(String key, Throwable t)
  {
    if (logger != null) {
      if (t != null)
        key += " (" + t + ")";
      logger.writeKeyValue("info.lb", key);
    }
  }


  private void logError(String key, Throwable t) {
    if (logger != null) {
      if (t != null)
        key += " (" + t + ")";
      logger.writeKeyValue("error.lb", key);
    }
    DisplayHelper.getInstance().postEvent(
        new TextChangeEvent(this, this, new Object[] { listener, MSG_LOG, key, t }));
  }


  private void stop() {
    stopped = true;
    DatagramSocket s = udpSocket;
    if (s != null) {
      s.close();
      udpSocket = null;
    }
  }


  /**
   * Constructs a ProtoBuffer with a load balancing request packet (type Q).
   *
   *
   * @param port listening port for broadcast
   * @return request packet (mark limit set to buffer length)
   */
  private ProtoBuffer buildRequest(int port, int endpoint, byte[] cookie) 
  {
    ProtoBuffer result = new ProtoBuffer(512);
    ProtoBuffer pb = result;
    pb.setStart(5);
    pb.writeAsciiTerminated("XYZ LB");
    pb.writeAsciiTerminated("Q");


    // tag 0 with flags
    if (port < 0) {
      pb.writeLength(2);
      pb.writeByte(0);
      pb.writeByte(0x0020);
    }
    else {
      pb.writeLength(1);
      pb.writeByte(0);
    }

    // tag 1: credentials
    String uid = userId;
    if (uid != null && uid.length() > 0) {
      byte[] uidbuf = StringUtil.toBytes(uid);
      int datalen = 1 + uidbuf.length+1;
      String pwd = password;
      byte[] passbuf = null;
      if (pwd != null && pwd.length() > 0) {
        passbuf = StringUtil.toBytes(pwd);
        datalen += passbuf.length+1;
      }
      
      pb.writeLength(datalen);
      pb.writeByte(1);
      pb.writeBytes(uidbuf);
      pb.writeByte(0);
      if (passbuf != null) {
        pb.writeBytes(passbuf);
        pb.writeByte(0);
      }
    }
    
    // tag for application name
    String appName = this.appName;
    if (appName != null) {
      byte[] b = StringUtil.toBytes(appName);
      // tag length followed by application name
      pb.writeLength(1+b.length);
      pb.writeByte(2);

      pb.writeBytes(b);
    }

    // Tag - Link Parameters unicast answer destination port
    if (port >= 0) {
      pb.writeLength(2);
      pb.writeByte(0x40);
      pb.writeByte(port);
      
    } else if (endpoint != 0) {
      // tag 0x07 +length 3
      pb.writeLength(3);
      pb.writeByte(7);
      pb.writeShortBE(endpoint);
    }


    // tag 8: random cookie
    if (cookie != null) {
      pb.writeLength(1+cookie.length);
      pb.writeByte(8);
      pb.writeBytes(cookie);
    }

    pb.markLimit();
    return result;
  }


  private static DatagramPacket toPacket(ProtoBuffer b, InetAddress addr, int port)
  {
    return new DatagramPacket(b.buf, b.start, b.length(),
        addr, port);
  }

  private DatagramSocket udpSocket;


  /**
   * Sends the load balancing request, either as broadcast on all given sockets
   * or to each host of the host list on the unicast socket.
   *
   * @param sarray sockets, index 0 is unicast
   * @param parray request packets matching the sockets
   */
  private synchronized void sendRequests(DatagramSocket[] sarray,
              ProtoBuffer[] parray)
  {
    if (sarray[0] != udpSocket) {
      // socket was closed or replaced meanwhile
      return;
    }

    String[] h = hosts;
    TraceWriter out = logger;

    if (h == null) {
      // broadcast mode
      int success = 0;
      for (int i=0; i<sarray.length; i++) {
        DatagramSocket sock = sarray[i];
        if (sock == null)
          continue;

        sock.getLocalAddress();

        if (isLogging())
          logInfo("sending request started with socket " + sock.getLocalAddress(), null);
  
        InetAddress baddr;
        try {
          baddr = InetAddress.getByName("255.255.255.255");
        }
        catch (UnknownHostException ex) {
          logError("failed to get broadcast address", ex);
          return;
        }
        int bport = port;
  
        final ProtoBuffer ot = parray[i];
        try {
          if (isLogging()) {
            logInfo("sending broadcast to "+baddr+":"+bport, null);
            if (out != null)
              out.writeTimedBlock(8, ot.buf, ot.start, ot.length());
          }
          sock.send(toPacket(ot, baddr, bport));
          ++success;
        }
        catch (IOException ex) {
          // the index of sarray must match for correct operation
          sarray[i] = null;
          logError("failed to send load balancing request on socket "+sock.getLocalAddress(), ex);
        }
      }

      if (success == 0)
        stop();

      return;
    }

    int[] p = hostPorts;
    Object[] addr = hostAddresses;
    DatagramSocket sock = sarray[0];
    int cur = -1;
    ProtoBuffer pb = parray[0];

    if (isLogging())
      logInfo("sending request started with socket "+sock, null);

    for (;;) {
      DatagramSocket tmpsock;
      int i, tmpport;
      InetAddress ip;

      synchronized (lock) {
        if (cur < 0)
          // start fresh cycle
          cursor = startIndex;
        cur = cursor;
        if (cur >= endIndex)
          break;

        i = order[cur];
      }


      String hname = h[i];
      try {
        ip = InetAddress.getByName(hname);
      }
      catch (UnknownHostException ex) {
        if (isLogging())
          logInfo("failed to resolve hostname "+hname, ex);

        synchronized (lock) {
          cursor++;
          skipHost(cur);
        }
        continue;
      }

      synchronized (lock) {
        addr[i] = ip;
        cursor++;
      }

      tmpsock = sock;
      tmpport = p[i];

      try {
        if (isLogging()) {
          logInfo("sending request to "+ip+":"+tmpport, null);
          if (out != null)
            out.writeTimedBlock(8, pb.buf, pb.start, pb.length());
        }
        tmpsock.send(toPacket(pb, ip, tmpport));
      }
      catch (IOException ex) {
        if (isLogging())
          logInfo("failed to send request to "+ip+":"+tmpport, ex);
        continue;
      }
    }
  }


  private void start(StatusListener l, int port, String[] h, int[] p, Socket clientSocket, int sessId)
  {
    if (state != -2)
      throw new IllegalStateException("load balancing is already running");

    listener = l;
    this.port = port;
    this.hosts = h;
    this.hostPorts = p;
    deadline = (overallTimeout >= 0) ?  System.currentTimeMillis()+overallTimeout : Long.MAX_VALUE;
    resendCount = 0;

    retryCount = 0;

    if (h != null) {
      int hcount = h.length;
      hostCount = hcount;
      hostAddresses = new InetAddress[hcount];
      int[] array = new int[hcount];
      order = array;
      for (int i=0; i<hcount; i++)
        array[i] = i;
      // shuffle the array to implement a random order
      int index = hcount;
      while (index > 0) {
        int rnd = StringUtil.randomIndex(index--);
        int temp = array[index];
        array[index] = array[rnd];
        array[rnd] = temp;
      }
      cursor = 0;
      startIndex = 0;
      endIndex = hcount;
    }
    else {
      hostCount = 0;
    }
    servers = new Vector();
    state = -1;

    wspSocket = clientSocket;
    sessionId = sessId;
    connectSent = false;

    // When a WSP tunnel is used, the request is sent over the established
    // connection and the answer comes back on the same connection.
    if (clientSocket != null) {
        OutputStream out;
        try {
          out = clientSocket.getOutputStream();

          TraceWriter logger = this.logger;
          if (logger != null) {
            logInfo("WSP connected and authenticated, start loadbalancing now.", null);
            out = new TraceOutputStream(out, logger, 8);
          }

          // the length is prepended for WSP
          ProtoBuffer p1 = buildRequest(sessId, 0, null);
          p1.pos = p1.start;
          p1.prependLength(p1.length());
          p1.markStart();
          p1.writeTo(out);
          out.flush();
        } catch (IOException e) {
          logError("failed to send LB request to WSP", e);
          finish(2);
          return;
        }
    }
    
    String t =" (" + (clientSocket == null?"UDP":"WSP") + ")"; // trace label
    Thread thread = new Thread(this, "JWT - Load balancing" + t);
    stopped = false;
    running = true;
    thread.start();
  }


  /**
   * Sets up a LoadBalancer to deliver a Broadcast request. A new thread
   * is started to perform this action.
   *
   * @param l listener to be notified about progress
   * @param port broadcasting port
   */
  public final synchronized void startBroadcast(StatusListener l, int port) {
    start(l, port, null, null, null, -1);
  }


  /**
   * Sets up a LoadBalancer to deliver a unicast request. A new thread
   * is started to perform this action.
   *
   * @param l listener to be notified about progress
   * @param hostNames list of hostnames
   * @param ports list of ports
   */
  public final synchronized void startWithHosts(StatusListener l, String[] hostNames, int[] ports) {
    start(l, -1, hostNames, ports, null, -1);
  }


  public final synchronized void startWsp(StatusListener l, Socket wspSocket, int sessionId) {
    start(l, -1, null, null, wspSocket, sessionId);
  }


  public final synchronized RemoteHost[] getServers() {
	  Vector v = servers;
	  RemoteHost[] result = new RemoteHost[v.size()];
	  v.copyInto(result);
      return result;
  }

  
  public final synchronized boolean hasServers() {
    return !servers.isEmpty();
  }


  private static RemoteHost selectLeastLoaded(RemoteHost[] a, int cnt) {
    RemoteHost result = null;
    int minvalue = Integer.MAX_VALUE;
    for (int i=0; i<cnt; i++) {
      RemoteHost r = a[i];
      if (r.percent < minvalue) {
        result = r;
        minvalue = r.percent;
      }
    }
    return result;
  }


  private static RemoteEntry selectLeastLoadedApp(RemoteEntry[] a, int cnt) {
    RemoteEntry result = null;
    int minvalue = Integer.MAX_VALUE;
    for (int i=0; i<cnt; i++) {
      RemoteHost r = a[i].owner;
      if (r.percent < minvalue) {
        result = a[i];
        minvalue = r.percent;
      }
    }
    return result;
  }


  /**
   * Implements Server selection algorithm: choose the least loaded weighted server or
   * the least loaded of all servers if no server is weighted
   *
   * @param arr Array of servers to choose
   * @return The chosen server
   */
  public static RemoteHost selectServer(RemoteHost[] arr) {
  	RemoteHost[] servers = new RemoteHost[arr.length];
  	int scount = 0;
    for (int i=0; i<arr.length; i++) {
      RemoteHost r = arr[i];
      if (r.weight > 0)
        servers[scount++] = r;
    }

    return (scount == 0) ? selectLeastLoaded(arr, arr.length) : selectLeastLoaded(servers, scount);
  }


  /**
   * Collects all entries with given name.
   *
   * @param servers Server list
   * @param appName Appname
   * @param apps Holder for matching entries
   * @return Number of entries copied into <tt>apps</tt>
   */
  public static int collectApps(RemoteHost[] servers, String appName, RemoteEntry[] apps) {
    int acount = 0;
    for (int i=0; i<servers.length; i++) {
      RemoteEntry e = servers[i].findEntry(appName);
      if (e != null)
        apps[acount++] = e;
    }

    return acount;
  }


  /**
   * Implements Application selection algorithm: choose the Application on the least
   * loaded server among weighted entries, or among all entries if no entry is weighted
   *
   * @param apps Array of App references
   * @param acount Number of entries in array
   * @return The chosen Application
   */
  public static RemoteEntry selectApp(RemoteEntry[] apps, int acount) {
    RemoteEntry[] aentries = new RemoteEntry[acount];

    int weightCount = 0;
    for (int i=0; i<acount; i++) {
      RemoteEntry e = apps[i];
      if (e.sortOrder > 0)
        aentries[weightCount++] = e;
    }

    if (weightCount == 0) {
      // select Application
      return selectLeastLoadedApp(apps, acount);
    }

    // choose among the weighted entries
    return selectLeastLoadedApp(aentries, weightCount);
  }


  /**
   * Sets the cancel flag: the load balancer cannot be restarted, a new instance
   * must be created.
   */
  public final synchronized void cancel() {
    state = 3;
    stop();
  }


  /**
   * Sends a connect request for the given destination over the WSP connection.
   */
  final boolean sendConnect(String destHost, int destPort) {
    byte[] binHost = StringUtil.parseAddress(destHost);
    if (binHost == null) {
      System.err.println("ulb_connect error: IPv4 or IPv6 address expected '"+destHost+"'");
      return false;
    }

    // build the connect request
    ProtoBuffer pb;
    pb = new ProtoBuffer(37);
    pb.setStart( 5);
    pb.writeAsciiTerminated("XYZ LB");
    pb.writeAsciiTerminated("Q");
    pb.writeLength( 1 + binHost.length + 2);
    pb.writeByte(65);
    pb.writeBytes( binHost);
    pb.writeShortBE(destPort);
    pb.markLimit();
    pb.pos = pb.start;
    pb.prependLength(pb.length());
    pb.markStart();

    try {
      OutputStream out = wspSocket.getOutputStream();
      TraceWriter tlogger = logger;
      if (tlogger != null) {
        logInfo("sending connect request to WSP (destination "+destHost+":"+destPort+")", null);
        out = new TraceOutputStream(out, tlogger, 8);
      }

      connectSent = true;

      pb.writeTo(out);
      return true;
    } catch (IOException e) {
      logError("failed to send connect request to WSP", e);
      return false;
    }
  }


  /**
   * Registers given listener and sends connect request. The receiver thread
   * is started only when necessary.
   */
  final synchronized boolean startConnect(String host, int port,
      ConnectionParams cfg, StatusListener l) 
  {
    listener = l;
    logger = cfg.getTraceWriter();
    ConnectionRouter rtr = cfg.getRedirector();
    wspSocket = rtr.socket;
    // maybe the receiver is already running
    if (!running) {
	    String t =" (" + (wspSocket == null?"UDP":"WSP") + ")"; // trace label
	    Thread thread = new Thread(this, "JWT - Load balancing" + t);
	    stopped = false;
	    running = true;
	    thread.start();
    }
    return sendConnect(host, port);
  }


  /**
   * Performs queued work.
   *
   * @param eventId EVT_SEND_REQUEST or EVT_GET_APPS
   * @param data (DatagramSocket[], ProtoBuffer[]) or RemoteHost
   */
  public final void process(int eventId, Object data) {
    if (eventId == EVT_SEND_REQUEST) {
      Object[] details = (Object[]) data;
      sendRequests((DatagramSocket[]) details[0],
          (ProtoBuffer[]) details[1]);
    }
    else if (eventId == EVT_GET_APPS) {
      RemoteHost r = (RemoteHost) data;
      RemoteEntry[] apps = null;
      try {
      	apps = fetchApps(r);
      }
      catch (Throwable e) {
        apps = r.getEntries();
      }

      if (apps != null)
      	for (int i=0; i<apps.length; i++)
          notifyIcon(apps[i]);
    }
  }


  private static final int
    EVT_SEND_REQUEST = 0,
    EVT_GET_APPS = 1;


  private RemoteEntry[] fetchApps(RemoteHost r) throws IOException {
    Socket socket;
    if (r.level == -1 || r.address == null)
      return r.getEntries();

    socket = new Socket(r.address, r.level);

    try {
      for (;;) {
        RemoteEntry appEntry = r.acquireEntry(socket);
        if (appEntry == null)
          break;

        socket.setSoTimeout(3000);

        ProtoBuffer req = new ProtoBuffer(512);
        req.setStart(0);
        req.skip(2);
        req.writeByte(3);
        req.writeUtf8Counted(appEntry.name);
        req.markLimit();
        req.pos = 0;
        req.writeShortBE(req.limit);

        OutputStream out = socket.getOutputStream();
        req.writeTo(out);
        out.flush();

        // read the reply
        InputStream in = socket.getInputStream();
        ReadBuffer rd = new ReadBuffer(new StreamBuffer(in, 8192));

        // big-endian packet length
        int ofs = rd.pos;
        if (ofs + 4 > rd.limit) {
          rd.ensureAvailable(4);
          ofs = rd.pos;
        }
        byte[] hdr = rd.data;
        rd.pos += 4;
        int pktLen = (hdr[ofs] & 0xff) << 24 | (hdr[ofs+1] & 0xff) << 16 | (hdr[ofs+2] & 0xff) << 8
            | hdr[ofs+3] & 0xff;
        if ((pktLen & ~0xff) == 327424)
          pktLen = 4;

        pktLen -= 4;
        if (pktLen > 0) {
          ReadBuffer rs1 = new ReadBuffer(rd, pktLen);
          while(rs1.hasMore()) {
            int tagLen = rs1.readUShortBE();
            ReadBuffer rs2 = new ReadBuffer(rs1, tagLen-2);
            int c = rs2.readUnsignedByte();
            switch (c) {
              case 3: {
                byte[] concharset = new byte[rs2.remaining()];
                rs2.readFully(concharset, 0, concharset.length);
                break;
              }

              case 4: {
                byte[] charset = new byte[rs2.remaining()];
                rs2.readFully(charset, 0, charset.length);
                break;
              }

              case 5: {
                Vector lines = new Vector();
                for (;;) {
                  // an empty line ends the list
                  if (!rs2.hasMore())
                    break;

                  String line = rs2.readUtf8Z(rs2.remaining());
                  if (line.length() == 0)
                    break;

                  lines.addElement(line);
                }

                StringUtil.consume(lines);
                break;
              }

              case 255:
                if (isLogging())
                  logInfo("failed to load icon from "+socket.getInetAddress()+":"+socket.getPort()+
                      " (errcode="+rs2.readUnsignedByte()+")", null);
                break;

              default:
            }
          }
        }

        r.dropFirstEntry();

        notifyIcon(appEntry);
      }
    }
    finally {
      synchronized (this) {
        r.closeSocket(socket);
        pendingApps.remove(r);
      }

      socket.close();
    }

    return null;
  }


 /**
  * When this method is called, it is established that the specified host has
  * no more data to receive, so it is excluded from processing.
  * The caller holds the lock.
  *
  * @param cur the offset in host index list where the host being removed is located
  */
 private void skipHost(int cur) {
   int tempStart = startIndex;
   if (cur < tempStart) {
     return;
   }

   startIndex++;
   int[] array = order;
   int temp = array[cur];
   array[cur] = array[tempStart];
   array[tempStart] = temp;
 }


 private boolean removeResponder(InetAddress addr, int port) {
  int[] array = order;
  final Object[] arrayAddr = hostAddresses;
  final int[] arrayPort = hostPorts;
  synchronized (lock) {
    int cur = cursor;
    for (;;) {
      if (--cur < 0)
        return false;

      int i = array[cur];
      if (!((InetAddress) arrayAddr[i]).equals(addr))
        continue;

      if (arrayPort[i] != port)
        continue;

      skipHost(cur);
      return true;
    }
  }
 }


  // interface Runnable
  public final void run() {
	  if (wspSocket == null) { // UDP LB
		    final LoadBalancer instance = this;
		    DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
		    DatagramSocket sock = null;

		    long ddl = deadline;

		    final int activity = activityTimeout;

		    final int rst = resendTimeout;

		    // whether the request is to be sent (again)
		    boolean send = true;

		    // set to the given resend timeout if the request is to be sent again
		    long resendDeadline = Long.MAX_VALUE;
		    long activityDeadline = Long.MAX_VALUE;

		    // index 0 is the unicast socket, the others are bound to the local interfaces
		    DatagramSocket[] sarray = null;
		    // local port of the unicast socket
		    int port = 0;

		    // hostlist != null means unicast rather than broadcast
		    final int mainLoopTest = hasHostList()
		        ? (hasAppName() ? 500 : 0) : -1;

		    loop:
		    for (; !stopped; ) {
		    try {
		        if (sock == null) {
		          try {
		            synchronized (instance) {
		              if (stopped)
		                break loop;

		              sock = new DatagramSocket(port);
		              port = sock.getLocalPort();
		              udpSocket = sock;
		              if (isLogging())
		                logInfo("UDP socket created "+sock.getLocalAddress()+":"+port, null);
		            }
		          } catch (SocketException ex) {
		            logError("unable to open datagram socket", ex);
		            if (port == 0 || ++retryCount > hostCount) {
		              break;
		            } else {
		              // retry on an arbitrary port
		              send = true;
		              port = 0;
		              continue loop;
		            }
		          }
		        }

		        if (sarray == null) {
		          if (!hasHostList()) {
		            // enable broadcasts on all interfaces
		            final Object[] interfs = FileIoPlatform.getInstance().getNetworkInterfaces();
		            final Vector socks = new Vector((interfs != null) ? interfs.length : 0);

		            if (interfs != null)
		              for (int outer=0; outer<interfs.length; outer++) {
		                Object iface = interfs[outer];

		                final InetAddress[] ifaceAddrs = FileIoPlatform.getInstance().addressesOf(iface);
		                for (int inner=0; inner<ifaceAddrs.length; inner++) {
		                  InetAddress addr = ifaceAddrs[inner];
		                  if (FileIoPlatform.getInstance().isReachable(addr)) {
		                    // no broadcasts for IPv6 addresses
		                    if (isLogging())
		                      logInfo("skipping IPv6 address for subnet ["+addr+"]/"+iface, null);
		                  }
		                  else {
		                    if (isLogging())
		                      logInfo("try to open datagram socket for subnet ["+addr+"]/"+iface, null);

		                    try {
		                      socks.addElement(
		                          new DatagramSocket(0, addr));
		                      break;
		                    }
		                    catch (SocketException ex) {
		                      if (isLogging())
		                        logInfo("unable to open datagram socket for subnet ["+addr+"]/"+iface, ex);
		                    }
		                  }
		                }
		              }
		            // create a new array of sockets, with the first element containing
		            // the (local address) socket
		            sarray = new DatagramSocket[1 + socks.size()];
		            StringUtil.copyElements(socks, 0, sarray, 1, socks.size());
		          }
		          else {
		            // unicast mode
		            sarray = new DatagramSocket[1];
		          }
		        }

		        sarray[0] = sock;

		        ProtoBuffer pb0 = null, pb1 = null;

		        final long time = System.currentTimeMillis();

		        if (resendDeadline != Long.MAX_VALUE && time >= resendDeadline) {

		            // resend only while hosts remain to be asked
		            boolean falseSend;
		            synchronized (lock) {
		              falseSend = hasHostList() && startIndex >= endIndex;
		            }

		            if (!falseSend) {
		              send = true;
		            }

		            // obviously reset timer
		            resendDeadline = Long.MAX_VALUE;
		        }

		        if (send) {
		          // random cookie for the request
		          final byte[] nonce = new byte[8];
		          FileIoPlatform.nextRandomBytes(nonce, 0, nonce.length);

		          if (!hasHostList()) {
		            pb0 = buildRequest(-1, 0, nonce);
		            pb1 = buildRequest(-1, port, nonce);
		          }
		          else {
		            pb1 = pb0 = buildRequest(-1, port, nonce);
		          }
		          
		          int slen = sarray.length;
		          ProtoBuffer[] parray = new ProtoBuffer[slen];
		          parray[0] = pb0;
		          for (int i=1; i<slen; i++)
		            parray[i] = pb1;

		          WorkDispatcher.submit(this,
		              EVT_SEND_REQUEST, new Object[] { sarray, parray });

		          // reset timer
		          resendDeadline = Long.MAX_VALUE;

		          // the request is sent again only once
		          if (rst >= 0)
		            if (++resendCount <= 1)
		              resendDeadline = System.currentTimeMillis()+rst;
		          send = false;
		        }

		        long ddl1 = Math.min(activityDeadline, ddl);
		        if (ddl1 != 0) {
		          long t = ddl1-time;
		          if (t <= 0) {
		            if (isLogging())
		              logInfo("UDP timeout occurred.", null);
		            break loop;
		          }
		          else {
		            // set the timeout to the first deadline
		            if (resendDeadline < ddl1) {
		              t = resendDeadline-time;
		              if (t < 1)
		                t = 1;
		            }

		            sock.setSoTimeout((int) t);
		          }
		        }

		        packet.setLength(1536);
		        sock.receive(packet);
		        InetAddress replyIp = packet.getAddress();

		        byte[] replyBuf = packet.getData();
		        int replyOfs = packet.getOffset();
		        int replyLen = packet.getLength();

		        if (isLogging()) {
		          logInfo("received response from "+replyIp+":"+packet.getPort(), null);
		          if (logger != null) {
		            logger.writeTimedBlock(7,
		                replyBuf, replyOfs, replyLen);
		          }
		        }

		        try {
		        	// ignore responses from servers not defined in hostlist
		        	if (hasHostList() && !removeResponder(replyIp, packet.getPort()))
		        		continue loop;

		          ReadBuffer reader = new ReadBuffer(replyBuf, replyOfs, replyOfs+replyLen);
		          int response = parseResponse(reader, replyIp);

		          if (response >= 0) {
		            state = response;

		            // stop and exit thread
		            break loop;
		          }
		          else {
		            if (mainLoopTest >= 0 && startIndex == endIndex) {
		                activityDeadline = System.currentTimeMillis()+mainLoopTest;
		            }
		            else {
		              if (activity >= 0) {
		                activityDeadline = System.currentTimeMillis()+activity;
		              }
		              // else activityDeadline keeps no-deadline here
		            }
		          }
		        }
		        catch (Throwable e) {
		          StringUtil.logThrowable(e);

		          if (isLogging())
		            logInfo("failed to parse response packet from "+replyIp.getHostAddress(), e);
		        }

		    } catch (InterruptedIOException ex) {
		        if (isLogging())
		          logInfo("timeout occurred", ex);

		        // go on only if a resend is due before the other deadlines
		        long t = System.currentTimeMillis();
		        if (t >= ddl || t >= activityDeadline || t < resendDeadline) {
		          break;
		        }
		    } catch (IOException ex) {
		      if (sock != null) {
		        sock.close();
		        sock = null;
		      }
		    }
		    } // end for (;;) main loop

		    if (sock != null)
		      sock.close();

		    if (sarray != null) {
		      for (int i=1; i<sarray.length; i++) {
		        DatagramSocket s = sarray[i];
		        if (s != null)
		          s.close();
		      }
		    }

		    if (state < 0) {
		      state = 0;
		    }
		    finish(state);
	    }
	  else {
		  // wsp socket
		    receiveWsp(wspSocket);
	    }
  } // run()

  
    private void receiveWsp(Socket wspSocket) {

		TraceWriter tlogger = logger;
		int response = 0;
		try {
		      // open connection and receive data
		      InputStream in = wspSocket.getInputStream();
		      if (tlogger != null) {
		        logInfo("LB receiver for WSP started", null);
		        in = new TraceInputStream(in, tlogger, 7);
		      }
		      ReadBuffer rd = new ReadBuffer(new StreamBuffer(in, 2048));
	
		      int len;
		      do {
		        // read data
		        len = rd.readVarintOffset();
		        ReadBuffer r = new ReadBuffer(rd, len);

		        response = parseResponse(r, null);
		        if (response >= 0) {
		          break;
		        }
		      } while (true);

		}
		catch (Throwable t) {
		        StringUtil.logThrowable(t);
		        logError("WSP connection failed", t);
		        response = 2;
		}
		if (this.state < 0) {
			this.state = response;
		}

		finish(this.state);
  }
  

/**
 * Method read data and determine current state
 * by analysis contents of the packet.
 * 
 * @param reader - ReadBuffer
 * @param replyIp
 * @return non-negative result that ends load balancing, or -1 to go on
 */  
  private int parseResponse(ReadBuffer reader, InetAddress replyIp) {
        if (!reader.readLatin1Z(7).equals("XYZ LB")) {
          if (isLogging())
            logInfo("invalid header in response", null);
          
          return -1;
        }

        if (!reader.readLatin1Z(2).equals("R")) {
          if (isLogging())
            logInfo("invalid type in response", null);
          
          return -1;
        }

        boolean redirectHit = false;
        RemoteHost con = new RemoteHost(replyIp);
        
        while (reader.hasMore()) {
          int rLen = reader.readVarintOffset();
          ReadBuffer r = new ReadBuffer(reader, rLen);
          int tag = r.readUnsignedByte();
          
          switch (tag) {

	            // load
	            case 0:
	              con.percent = Math.min(r.readUShortBE(), 10000);
	              break;

	            case 1:
	              r.readUShortBE();
	              r.readUShortBE();
	              r.readUShortBE();
	              break;

	            // weight
	            case 8:
	              con.weight = r.readUShortBE();
	              r.readUShortBE();
	              r.readUShortBE();
	              break;

	            case 10:
	              r.readUnsignedByte();
	              break;

	            case 11:
	              r.readUShortBE();
	              break;

	            case 12:
	              con.description = r.readUtf8(r.remaining(), false);
	              break;

	            case 13:
	              con.alias = r.readUtf8(r.remaining(), false);
	              break;

	            // NETBIOS name
	            case 14:
	              con.displayName = r.readUtf8(r.remaining(), false);
	              break;

	            case 15:
	            case 32:
	            case 33:
	              break;

	            case 16:
	              con.mode = r.readUShortBE();
	              break;

	            case 17:
	              con.priority = r.readUShortBE();
	              break;

	            // address and port of the server
	            case 18: {
	              byte[] ipaddr = new byte[r.remaining()-2];
	              r.readFully(ipaddr, 0, ipaddr.length);
	              String ip = StringUtil.ipToString(ipaddr, ipaddr.length);
	              if (ip == null) {
	                if (isLogging())
	                  logInfo("invalid IP address", null);
	
	                continue;
	              }
	
	              con.hostId = ip;
	              con.mode = r.readUShortBE();
	              break;
	            }

	            case 26:
	              con.vendor = r.readUtf8(r.remaining(), false);
	              break;

	            // application entry
	            case 48: {
            	  if (!hasAppName()) {
            		  if (isLogging()) {
            			  logInfo("invalid application tag", null);
            		  }
            		  continue;
            	  }
            	  RemoteEntry entry = new RemoteEntry();
            	  entry.name = appName;
	              while (r.hasMore()) {
	                  int len2 = r.readVarintOffset();
	                  ReadBuffer r2 = new ReadBuffer(r, len2);
	                  switch (r2.readUnsignedByte()) {
	                  case 0:
	                	  entry.name = r2.readUtf8(r2.remaining(), false);
	                	  break;
	                  case 1:
	                	  entry.path = r2.readUtf8(r2.remaining(), false);
	                	  break;
	                  case 2:
	                	  entry.title = r2.readUtf8(r2.remaining(), false);
	                	  break;
	                	  
	                  case 8:
	                	  entry.sortOrder = r2.readUShortBE();
	                	  r2.readUShortBE();
	                	  r2.readUShortBE();
	                	  break;
	                	  
                	  default:
	                  }
	              }
	              // check for consistence
	              boolean valid = (appName == null) || appName.equals("");
	              if (!valid) 
	            	  valid = appName.equals(entry.name);
	              if (!valid) {
	            		  if (isLogging()) {
	            			  logInfo("invalid application name", null);
	            		  }
	            		  continue;
	              }
	              
	              con.addEntry(entry);
	              break;
	            }

	            case 56:
	              r.readUtf8(r.remaining(), false);
	              break;

	            case 57:
	              con.level = r.readUShortBE();
	              break;

	            // redirection target
	            case 72: {
	              byte[] ipv4addr = new byte[r.remaining()-2];
	              r.readFully(ipv4addr, 0, ipv4addr.length);
	              String ipv4= StringUtil.ipToString(ipv4addr, ipv4addr.length);
	              if (ipv4 == null) {
	                logError("invalid IP address", null);
	                return 2;
	              }

	              int tmpPort = r.readUShortBE();
	              con.hostId = ipv4; con.mode = tmpPort;
	              redirectHit = true;
	              break;
	            }

	            // error codes
	            case 73:
	            case 74: {
	              int errcode = r.readUShortBE();
	              String msg = (errcode == 1)
	                ? HltcSettings.joinLines(HltcSettings.textAG) 
	                : HltcSettings.ERROR_MULTI_PREFIX+errcode;
	
	              logError(msg, null);
	              return 2;
	            }

	            default:
	              if (isLogging()) {
	                logInfo("unknown tag 0x"+Integer.toHexString(tag), null);
	              }
          }
        } // for()


        if (redirectHit) {
          if (connectSent) {
            return 1;
          }

          servers.addElement(con);
          if (!hasAppName()) {
            notifyServer(con);
          } else {
            notifyApp(con.findEntry(appName));
          }
          return 1;
        }

        // VALIDATE
        // must have: address - port - load
        if (replyIp == null && con.hostId == null) {
          if (isLogging())
            logInfo("no address in response", null);

          return -1;
        }
        
        if (con.hostId == null) {
            con.hostId = replyIp.getHostAddress();
        }
        if (con.percent == -1) {
          if (isLogging())
            logInfo("no load tag in response", null);

          return -1; // in case of responses from someone unwanted
        }

        Vector servers1 = servers;
        int count = servers1.size();

        String detected = con.displayName;

        for (int i=0; i<count; i++) {
          RemoteHost previous = (RemoteHost) servers1.elementAt(i);
          if (previous.hostId.equals(con.hostId)) {
            // server already known: only new application entries are added
            if (con.entries != null && hasAppName()) {
              int entryCount = con.entries.size();
              for (int j=0; j<entryCount; j++) {
                RemoteEntry e = (RemoteEntry) con.entries.elementAt(j);
                if (!previous.addEntry(e)) {
                  if (isLogging())
                    logInfo("duplicate application response '"+e.name+"' from "+
                        con.hostId, null);
                }
                else {
                  if (isLogging())
                    logInfo("new application entry '"+e.name+"' from "+
                        con.hostId+"/"+con.displayName, null);
                  
                  notifyApp(e);
                }
              }
              return -1;
            }
            else if (isLogging())
              logInfo("duplicate server response from "+con.hostId, null);
            
            return -1;
          }
        }
        

        // Check for duplicate NETBIOS name: both servers are marked
        // to show their address.
        if (detected != null)
          for (int i=0; i<count; i++) {
            RemoteHost previous = (RemoteHost) servers1.elementAt(i);
            if (detected.equals(previous.displayName)) {
              previous.showHostId = true;
              con.showHostId = true;
              if (isLogging()) {
                            logInfo("ambiguous NETBIOS name '"+detected
                                +"' found between "+previous.displayName+" and "+con.displayName, null);
              }
            }
          }

        servers1.addElement(con);
        if (!hasAppName()) {
          if (isLogging()) {
            logInfo("new server entry "+con.hostId+"/"+con.displayName, null);
          }
          notifyServer(con);
        } else {
        	Vector apps = con.entries;
        	if (apps == null) {
        		return -1;
        	}
        	
      		int ecount = apps.size();
      		for (int i=0; i<ecount; i++) {
      			RemoteEntry e = (RemoteEntry) apps.elementAt(i);
                if (isLogging()) {
      				logInfo("new application entry '"+e.name+"' from "+
      					con.hostId+"/"+con.displayName, null);
                }
                notifyApp(e);
      		}
        }
        
        return -1;
  }


  private void notifyServer(RemoteHost con) {
    DisplayHelper.getInstance().postEvent(
        new TextChangeEvent(this, this, new Object[] { listener, MSG_SERVER, con }));
  }


  private void notifyApp(RemoteEntry e) {
    DisplayHelper.getInstance().postEvent(
        new TextChangeEvent(this, this, new Object[] { listener, MSG_APPLICATION, e }));
  }


  /**
   * Notifies the listener that load balancing has finished.
   * @param r result passed to the listener
   */
  private void finish(final int r) {
    if (isLogging()) {
            logInfo("load balancing finished with action "+r, null);
    }
    DisplayHelper.getInstance().postEvent(
        new TextChangeEvent(this, this, new Object[] { listener, MSG_FINISHED, new Integer(r) }));
  }


  private void notifyIcon(RemoteEntry e) {
    DisplayHelper.getInstance().postEvent(
        new TextChangeEvent(this, this, new Object[] { listener, MSG_ICON, e }));
  }


  // interface EventSink
  /**
   * Delivers a notification posted by this load balancer to its listener.
   * @param sender the originator of the data
   * @param data custom object contributed by the sender
   */
  public final void accept(Object sender, Object data) {
    Object[] arr = (Object[]) data;
    final StatusListener l = (StatusListener) arr[0];
    final int code = ((Integer) arr[1]).intValue();

    int s = state;

    // after cancel() only the final notification is delivered
    if (code != MSG_FINISHED && s == 3)
      return;

    switch (code) {
      case 0: {
        l.onMessage((String) arr[2], (String) arr[3]);
        break;
      }

      case 1:
        l.onError((String) arr[2], (Throwable) arr[3]);
        break;

      case 2:
        l.onHostUpdate((RemoteHost) arr[2]);
        break;

      case 3:
        l.onEntryUpdate((RemoteEntry) arr[2]);
        break;

      case 4:
        if (s != 3)
          s = ((Integer) arr[2]).intValue();

        l.onProgress(this, s);
        state = -1;

        running = false;
        break;
    }
  }
}
