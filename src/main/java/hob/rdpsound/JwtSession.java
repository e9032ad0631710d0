package hob.rdpsound;

import app.awt.TitledNode;
import app.awt.WindowNode;
import app.fileio.EventSink;
import app.fileio.StringUtil;
import hob.hltc.display.IconHandler;
import net.jaldetra.Rdpext1Connection;
import hob.tools.TriFunction;
import net.jaldetra.RdpSettings;
import net.jaldetra.SocketStreams;
import net.jaldetra.ca_virtualchannel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One session started from a profile. load reads the profile, merges the given parameters over
 * it, builds the connection parameters and shows the start dialog; the connection that the
 * dialog establishes is handed to sendRequest, which runs the session window on its own thread.
 * The session reports its state to its ClientSession through registerHandler (0 opened,
 * 3 connected, 4 running, 5 disconnected, 6 closed).
 */
public final class JwtSession implements SessionCallback, Runnable {
  /** Numbers the sessions of this virtual machine, for getOptions. */
  private static int sessionCount;

  private final ClientSession host;
  private final ConnectionParams config;
  private final String profileName;
  private final int uniqueId;
  private final Object userData;
  private final TitledNode owner;
  private final Container container;
  private final Object constraint;
  private final ca_virtualchannel[] channels;

  /** Frame of the start dialog, null once the dialog has gone. */
  private WindowNode startFrame;
  private StartupWizard wizard;

  /** The running session window, null before sendRequest and after the end. */
  private BaseSession session;
  private SocketStreams streams;
  private boolean closed;

  private JwtSession(ClientSession host, ConnectionParams config, String profileName,
                     Object userData, TitledNode owner, Container container,
                     Object constraint, ca_virtualchannel[] channels) {
    this.host = host;
    this.config = config;
    this.profileName = profileName;
    this.userData = userData;
    this.owner = owner;
    this.container = container;
    this.constraint = constraint;
    this.channels = channels;
    synchronized (JwtSession.class) {
      this.uniqueId = ++sessionCount;
    }
  }

  /**
   * Reads the profile and starts its session with the start dialog.
   *
   * @param profile the profile document (closed here), or null for parameters alone
   * @param profileName the name of the profile, without ".xml"
   * @param params parameters that override the profile's values
   * @param host the client the session reports to
   * @param userData handed back by getUserData
   * @param owner the window that owns the session's windows
   * @param container the container the session display is put in, or null for a window of its own
   * @param constraint the layout constraint for container
   * @param channels additional virtual channels, or null
   */
  static JwtSession load(InputStream profile, String profileName, Hashtable params,
                         ClientSession host, Object userData, TitledNode owner,
                         Container container, Object constraint, ca_virtualchannel[] channels)
    throws Exception {
    Hashtable settings = new Hashtable();
    if (profile != null) {
      new ConnectionConfig(profile, ConnectionConfig.getDefaultValues()).fillTable(settings);
    }
    if (params != null) {
      for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
        Object key = keys.nextElement();
        settings.put(key, params.get(key));
      }
    }
    ConnectionParams config = new ConnectionParams(settings, HltcSettings.getDataDir(),
      host.getBaseUrl(), host, profileName, false);
    JwtSession jwt = new JwtSession(host, config, profileName, userData, owner, container,
      constraint, channels);
    jwt.fireEvent(0, null);
    jwt.showStartDialog();
    return jwt;
  }

  /** Opens the start dialog, the same way BaseSession.reconnect does. */
  private void showStartDialog() {
    final ConnectionParams cfg = this.config;
    WindowNode frame = owner.getBuilder().createFrame(owner, 0, HltcSettings.startDialogTitle);
    DialogActions actions = null;
    try {
      actions = DialogActions.create(frame);
    } catch (ClassNotFoundException e) {
      // continue without dialog actions
    }
    cfg.commit();
    StartupWizard wizard = StartupWizard.create(cfg, actions, frame, this, this);
    frame.setContent(wizard);
    synchronized (this) {
      this.startFrame = frame;
      this.wizard = wizard;
    }
    fireEvent(1, null);
    wizard.showPage(frame, cfg.getInt("STARTDIALOGPOPUPTIME", 1000));
  }

  private synchronized void hideStartDialog() {
    StartupWizard w = this.wizard;
    this.wizard = null;
    this.startFrame = null;
    if (w != null) {
      w.hidePage();
    }
  }

  /** The start dialog was cancelled: the session ends without a connection. */
  public final void initialize() {
    hideStartDialog();
    close();
  }

  public final void finish() {
  }

  public final boolean isDone() {
    return closed;
  }

  /** Creates the connection for streams that the start dialog has opened. */
  public final Rdpext1Connection createRequest(SocketStreams ss, TriFunction renewable)
    throws Throwable {
    return new Rdpext1Connection(ss, this.config.getClientName(), null, renewable);
  }

  /** Takes the connection the start dialog has established and runs the session with it. */
  public final void sendRequest(Rdpext1Connection connection, SocketStreams ss)
    throws Throwable {
    ConnectionParams cfg = this.config;
    ss.setTimeout(cfg.getInt("TIMEOUT", 90000));
    cfg.setLocalAddress(ss.s.getLocalAddress());
    BaseSession bs = new KeyboardContext(this, cfg, ss, connection, owner, container, constraint);
    synchronized (this) {
      this.session = bs;
      this.streams = ss;
    }
    hideStartDialog();
    fireEvent(2, null);
    new Thread(this, "Session " + profileName).start();
  }

  /** Runs the session handed over by sendRequest until it ends. */
  public void run() {
    final ConnectionParams cfg = this.config;
    BaseSession bs = this.session;
    String reason = null;
    try {
      RdpSettings st = new RdpSettings(cfg.getSessionWidth(), cfg.getSessionHeight(),
        cfg.getInt("COLORDEPTH", 16), cfg.getRdpTargetName(), cfg.getClientName());
      if (channels != null) {
        for (int i = 0; i < channels.length; i++) {
          st.addChannel(channels[i]);
        }
      }
      DeviceRedirector hob = DeviceRedirector.create(cfg, bs);
      st.addChannel(RdpdrChannel.create(cfg, bs));
      st.addChannel(hob);
      st.addChannel(SeamlessChannel.create(cfg, hob, bs));
      RdpSoundChannel sound = RdpSoundChannel.create(cfg);
      if (sound != null) {
        st.addChannel(sound);
      }
      RdpClipboard clipboard = RdpClipboard.create(cfg);
      if (clipboard != null) {
        st.addChannel(clipboard);
      }
      if (cfg.equalsValue("AUDIODEVIN", "rdpsound")) {
        DynamicChannelManager dynamic = DynamicChannelManager.create();
        dynamic.register("AUDIO_INPUT", new ChannelFactory() {
          public DynamicChannel openChannel(String name, int[] status) {
            return new AudioInputChannel(cfg);
          }
        });
        st.addChannel(dynamic);
      }
      prepareSettings(cfg, st, false, false);
      bs.startSession(st, null);
      fireEvent(3, null);
      fireEvent(4, null);
      bs.runLoop();
    } catch (Throwable t) {
      StringUtil.logThrowable(t);
      cfg.reportError("session failed", t);
      reason = t.toString();
    } finally {
      try {
        bs.dispose();
      } catch (Throwable t) {
        StringUtil.logThrowable(t);
      }
      synchronized (this) {
        this.session = null;
      }
      fireEvent(5, reason);
      close();
    }
  }

  /**
   * Puts the logon values of the configuration into the settings.
   *
   * @param withUser the user name, password and domain are already in the settings
   * @param reconnected the settings serve a reconnection of the same session
   */
  static void prepareSettings(ConnectionParams cfg, RdpSettings st, boolean withUser,
                              boolean reconnected) {
    if (!withUser) {
      st.setUsername(cfg.get("USERID"));
      st.setPassword(cfg.get("PASSWORD"));
      st.setDomain(cfg.get("DOMAIN"));
    }
    st.autoLogon = cfg.isSetToYes("AUTOLOGON") && st.password != null;
    if (st.autoLogon) {
      st.addFlags(8);
    }
    if (cfg.equalsValue("STARTUPMODE", "app")) {
      st.alternateShell = cfg.get("APPNAME");
      st.workingDir = cfg.get("WORKINGDIR");
    }
    st.clientName = cfg.getClientName();
    st.compressionEnabled = cfg.isSetToYes("COMPRESSION");
    st.autoReconnect = reconnected;
  }

  /**
   * Places an object of the given size by an alignment pair such as GEOMX/GEOMY: a number is an
   * offset from the left or top of area (a negative one from its right or bottom); "left", "top",
   * "right" and "bottom" put it at the edges of area; anything else ("auto", "center") centres it
   * in outer.
   */
  static Point alignRect(String horizontal, String vertical, Rectangle area, Rectangle outer,
                         Dimension size) {
    return new Point(align(horizontal, "left", "right", area.x, area.width, outer.x, outer.width, size.width),
      align(vertical, "top", "bottom", area.y, area.height, outer.y, outer.height, size.height));
  }

  private static int align(String spec, String startName, String endName, int start, int length,
                           int outerStart, int outerLength, int size) {
    if (spec != null) {
      spec = spec.trim();
      if (spec.equalsIgnoreCase(startName)) {
        return start;
      }
      if (spec.equalsIgnoreCase(endName)) {
        return start + length - size;
      }
      try {
        int offset = Integer.parseInt(spec);
        return offset >= 0 ? start + offset : start + length - size + offset + 1;
      } catch (NumberFormatException e) {
        // centred
      }
    }
    return outerStart + (outerLength - size) / 2;
  }

  /** Tells the client about a change of state; see the class comment for the codes. */
  final void fireEvent(int code, String detail) {
    host.registerHandler(this, code, detail);
  }

  /** Lets the client report an error instead of the session's own dialog.
      @return the chosen button, or a negative value if the client did not handle it */
  final int showError(String msg, String[] buttons, String id, String code, String detail,
                      Throwable cause, String[] keys) {
    return host.authenticate(this, keys, messageTable(msg, id, code, detail, cause), null);
  }

  /** Lets the client report a notice instead of the session's own dialog.
      @return the chosen button, or a negative value if the client did not handle it */
  final int showNotice(String msg, String[] buttons, String id, String code, String[] keys) {
    return host.tryAuthenticate(this, keys, messageTable(msg, id, code, null, null), null);
  }

  /** For the start dialog: the same as showError. */
  final int chooseOption(String msg, String[] buttons, String id, String code, String detail,
                         Throwable cause, String[] keys) {
    return showError(msg, buttons, id, code, detail, cause, keys);
  }

  private static Object[][] messageTable(String msg, String id, String code, String detail,
                                         Throwable cause) {
    return ClientSession.makePair(new Object[] { "message", "id", "code", "detail", "cause" },
      new Object[] { msg, id, code, detail, cause != null ? cause.toString() : null });
  }

  /** The session's entry for events sent to the client. */
  final Object[][] getOptions() {
    return ClientSession.makeSessionEntry(profileName, uniqueId);
  }

  final Object getUserData() {
    return userData;
  }

  final boolean isSeamless() {
    return config.equalsValue("STARTUPMODE", "seamless");
  }

  /** Whether the session connects to the given server address and port. */
  final boolean matchesAddress(String address, int port) {
    return address != null && address.equalsIgnoreCase(config.getOrDefault("IPADDRESS", ""))
      && port == config.getInt("IPPORT", 3389);
  }

  /** Asks the running session for its application entries; they go to sink with tag.
      @return false if the session cannot deliver any */
  final boolean requestEntries(EventSink sink, Object tag) {
    DeviceRedirector handler = config.getEventHandler();
    return handler != null && handler.startLogon(sink, tag);
  }

  /** Starts the application entry of the given name in the running session. */
  final void updateEntry(String name, String workingDir) {
    DeviceRedirector handler = config.getEventHandler();
    if (handler == null) {
      return;
    }
    try {
      handler.startProgram(name, workingDir);
    } catch (IOException e) {
      config.reportError("failed to start " + name, e);
    }
  }

  /** Starts a program with a command line in the running session. */
  final void addEntry(String name, String commandLine) {
    raiseEvent(name, commandLine);
  }

  /** Runs a command sent to this session by the client.
      @return whether the session could pass it on */
  final boolean raiseEvent(String command, String commandLine) {
    DeviceRedirector handler = config.getEventHandler();
    if (handler == null) {
      return false;
    }
    try {
      handler.sendCommandLine(command, commandLine);
      return true;
    } catch (IOException e) {
      config.reportError("failed to send " + command, e);
      return false;
    }
  }

  /** Whether the session's seamless windows belong to the given native session. */
  final boolean sendToChannel(JSSEWIC1 channel) {
    DeviceRedirector handler = config.getEventHandler();
    IconHandler listener;
    return handler != null && (listener = handler.getListener()) != null && listener.accepts(channel);
  }

  /** Ends the session: the start dialog goes, a running session is closed. */
  public final void close() {
    BaseSession bs;
    synchronized (this) {
      if (closed) {
        return;
      }
      bs = this.session;
      if (bs == null) {
        closed = true;
      }
    }
    if (bs != null) {
      // the session thread ends the session and comes back here
      bs.stopped = true;
      try {
        bs.closeSession(false);
      } catch (IOException e) {
        try {
          this.streams.close();
        } catch (IOException e2) {
          // already closed
        }
      }
      return;
    }
    hideStartDialog();
    fireEvent(6, null);
  }
}
