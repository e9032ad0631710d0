/*
 * Implements the base of a remote desktop session that owns one active Rdpext1Connection with its
 * socket streams, settings and display, and reports security, errors and events through
 * ConnectionParams and the JwtSession front end. initSession starts the connection and registers
 * this object with the service host. runLoop then pumps input until the connection ends, and
 * dispose removes the registration and closes the connection and streams. sendCommand resumes the
 * session in one of two ways: it rebuilds the connection in place on the same streams, or it opens
 * the start dialog and blocks on this object's monitor until sendRequest or initialize sets
 * waitState from another thread. Static helpers negotiate the security layer, build error texts
 * with HLJWT codes and translate monitor rectangles, while subclasses supply the windows used for
 * dialogs and the protocol-specific startSession.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.TraversableNode;
import app.awt.WindowNode;
import app.fileio.ParamTable;
import app.fileio.StringUtil;
import app.fileio.WireException;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.DisconnectException;
import net.jaldetra.DisplayProvider;
import net.jaldetra.Rect;
import net.jaldetra.RdpException;
import net.jaldetra.RdpSettings;
import net.jaldetra.SocketStreams;
import hob.rdp.ui.Channel;
import hob.tools.TriFunction;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Vector;

/**
 * Its public final methods are the entry points that the connection, the service host and the
 * start dialog call into; subclasses add windows, containers and the protocol-specific start.
 */
public abstract class BaseSession
  implements SessionCallback, Dispatcher, Channel
{
  /**
   * Front end that gets the first chance to show notices and errors and receives the RECONNECT
   * events; the local dialogs here are built only when it reports that it did not handle a
   * message.
   */
  private final JwtSession session;
  /**
   * Shared configuration, read for options such as DISCONNECTTIMEOUT and written with credentials,
   * targets, pending flags and the session tag.
   */
  final ConnectionParams config;
  /**
   * Streams of the active connection; an in-place reconnect resets and reuses them, and the
   * start-dialog path replaces them with the streams handed over by sendRequest.
   */
  SocketStreams streams;
  /**
   * Kept from initSession so that every reconnected connection is started on the same display.
   */
  private DisplayProvider display;
  /**
   * Active connection; sendCommand replaces it after a successful resume, and runLoop reads the
   * field again on each pass, so it continues on the new connection.
   */
  Rdpext1Connection connection;
  /**
   * Settings from initSession; sendCommand changes credentials and token data in this object
   * before restarting a connection with it.
   */
  RdpSettings settings;
  /**
   * Read by getVersion: when true, a close request is accepted without any dialog.
   */
  private boolean interactive;

  /** Set when the session was ordered to close. */
  boolean stopped;

  /**
   * Current session size, taken from the settings in initSession and updated by setSize when the
   * server reports a new size.
   */
  public int width;
  public int height;

  /**
   * Created for each start dialog in sendCommand and set back to null when the dialog ends.
   */
  private DialogActions dialogActions;

  // 0 while waiting for the start dialog,
  // -1 means cancel,
  // 1 means a new connection is pending
  private int waitState;
  /**
   * Ticket saved by a kind 0 command when no active connection could be rebuilt; createRequest
   * prefers it over the active connection's cookie, and each sendCommand clears it first.
   */
  private byte[] pendingToken;
  /**
   * Connection and streams handed over by sendRequest from another thread; sendCommand takes both
   * and clears them once waitState becomes 1.
   */
  private Rdpext1Connection pendingConnection;
  private SocketStreams pendingStreams;

  /**
   * Only stores the parts; nothing is started until startSession calls initSession.
   */
  protected BaseSession(JwtSession session, ConnectionParams config,
                        SocketStreams streams, Rdpext1Connection connection) {
    this.session = session;

    this.config = config;
    this.streams = streams;
    this.connection = connection;
  }

  /** Apply the configured keyboard layout to the connection settings.
      @return the keymap returned by the configuration. */
  protected static String applyKeyboardLayout(RdpSettings settings,
                                              ConnectionParams config,
                                              Vector errors) {
    // The configuration fills the four slots in order (layout, type, subtype, function keys) and
    // returns the IME file name through the one-element array.
    int[] layout = new int[4];
    String[] imeFileName = new String[1];
    String keyMap = config.resolveKeyboardLayout(layout, imeFileName, errors);
    settings.keyboardLayout = layout[0];
    String imeFile = imeFileName[0];
    // Names longer than 31 characters throw here, after keyboardLayout has already been written
    // but before the other keyboard fields are set.
    if (imeFile != null && imeFile.length() > 31) {
      throw new IllegalArgumentException("Invalid IME file name");
    }
    settings.keyboardType = layout[1];
    settings.keyboardSubType = layout[2];
    settings.keyboardFunctionKeys = layout[3];
    settings.imeFileName = imeFile;
    return keyMap;
  }

  /**
   * Builds the session tag from the negotiated protocol, and for protocol 0 also from the
   * encryption level; for example protocol 0 with level 2 gives "RDP-128bit", and protocol 7 gives
   * "Unknown7".
   */
  private static String describeSecurity(Rdpext1Connection conn,
                                         ConnectionParams config) {
    String security;
    int protocol;
    switch (protocol = conn.getProtocol()) {
    default:
      security = "Unknown" + protocol;
      break;

    case 0:
      security = "RDP";
      int level;
      switch (level = conn.getEncryptionLevel()) {
      case 0:
        security += "-None";
        break;
      case 1:
        security += "-40bit";
        break;
      case 2:
        security += "-128bit";
        break;
      case 8:
        security += "-56bit";
        break;
      case 16:
        security += "-FIPS";
        break;
      default:
        security += "-Unknown" + level;
        break;
      }
      break;

    case 1:
      security = "TLS";
      break;

    case 2:
      security = "CredSSP";
      break;
    }

    ConnectionRouter router;
    // The WSP suffix is added only when a router exists, the configuration is a WSP connection and
    // the router is not direct, turning for example "TLS" into "TLS (WSP)".
    if ((router = config.getRouter()) != null
        && ConnectionRouter.isWspConnection(config)
        && !router.isDirect()) {
      security += " (WSP)";
    }

    return security;
  }

  /** Override to apply protocol-specific settings and perform the connection.

      @param displayBounds nested display rectangle, or {@code null}. */
  public abstract void startSession(RdpSettings rdpSettings,
                                    Rectangle displayBounds)
    throws IOException, RdpException, WireException,
           SslException;

  /** Perform the part of initialization common for all protocol flavors. */
  protected final void initSession(DisplayProvider displayProvider,
                                   RdpSettings rdpSettings)
    throws IOException, RdpException, WireException,
           SslException {
    // These fields are set before the connection starts, since start receives this object as its
    // callback.
    this.settings = rdpSettings;
    this.display = displayProvider;
    this.width = rdpSettings.width;
    this.height = rdpSettings.height;

    final BaseSession self = this;
    final Rdpext1Connection conn = this.connection;
    final ConnectionParams cfg = this.config;

    // The last argument is false here, while every reconnect path in sendCommand starts its new
    // connection with true.
    conn.start(rdpSettings, displayProvider, self, false);

    // Feature 7 records 3 when the service host accepted this object as a listener and 1
    // otherwise; dispose removes the listener again.
    cfg.setFeature(7, cfg.getServiceHost()
                   .addEventListener(self)
                   ? 3 : 1);

    cfg.setSessionTag(describeSecurity(conn, cfg));
  }

  /** Process the connection until it ends,
      retrying with the current connection after a reconnect. */
  public void runLoop()
    throws Exception {
    // The stopped flag is checked before each pass; a normal return from processInput ends the
    // loop.
    while (!this.stopped) {
      try {
        this.connection.processInput();
        // end of downflow reached
        break;
      } catch (DisconnectException disc) {
        // Only code -3 restarts processInput, by then on whatever connection sendCommand has
        // installed; every other disconnect code propagates to the caller.
        if (disc.getCode() != -3) {
          throw disc;
        }
      }
    } // while not stopped
  }

  final int getDisconnectTimeout() {
    // The option is given in seconds and returned in milliseconds; the default of 10 gives 10000.
    return this.config.getInt("DISCONNECTTIMEOUT", 10) * 1000;
  }

  /** Closes the session: stores the inverted flag (getVersion asks the user only when
      interactive was true) and applies the disconnect timeout to the connection. */
  public final void closeSession(boolean interactive)
    throws IOException {
    this.interactive = !interactive;
    this.connection.setDisconnectTimeout(getDisconnectTimeout());
  } // closeSession

  public void dispose()
    throws IOException {
    // The tag and the listener are cleared before anything is closed; the streams are closed even
    // without a connection, and commit runs last, so it is skipped when a close throws.
    final Rdpext1Connection cc = this.connection;
    final ConnectionParams cfg = this.config;
    cfg.setSessionTag(null);
    cfg.getServiceHost().removeEventListener(this);
    if (cc != null) {
      cc.close(false);
    }

    this.streams.close();

    cfg.commit();
  }

  protected abstract WindowNode createWindow();
  /** @param fw the first element is set to true if the title should carry the display name. */
  protected abstract ContainerHandle createContainer(boolean[] fw);

  /**
   * Containers handed out here come from createWindow, not from createContainer.
   */
  ContainerHandle getContainer() {
    return createWindow();
  }

  /** Called when the server changes the session size. */
  protected void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** Called when the server reports its monitor layout. */
  protected void setServerMonitors(int[] buffer) {
  }

  /** Do any final tasks after a reconnection happened. */
  protected void onReconnected() {
  }

  protected void onStateChange(int mode) {
    final ConnectionParams cfg = this.config;
    RdpClipboard clipboard;
    // The mode is forwarded only when the configuration has a session callback; otherwise the
    // change is ignored.
    if ((clipboard = cfg.getSessionCallback()) == null) {
      return;
    }

    clipboard.sessionModeChanged(mode);
  }

  /**
   * Appends the display name in parentheses; for example "Error" with the name "ws1" gives "Error
   * (ws1)". Without a configuration or a display name the title is returned unchanged.
   */
  private String withUserName(String msgTitle) {
    String str;
    final ConnectionParams cfg = this.config;
    if (cfg == null
        || (str = cfg.getDisplayName()) == null) {
      return msgTitle;
    }
    return msgTitle + " (" + str + ")";
  }

  /** Displays the message in a choice dialog.
      @return the index of the chosen button */
  protected final int showDialog(String title, String msg, String[] buttons) {
    boolean[] frameWindow = new boolean[1];
    ContainerHandle frame = createContainer(frameWindow);
    if (frameWindow[0]) {
      title = withUserName(title);
    }
    ComponentBuilder helper = frame.getBuilder();
    // getDepth on the built dialog is taken as the index of the chosen button and is returned
    // unchanged.
    int button = helper
      .createChoiceDialog(frame, 3, title, msg, buttons, 0).getDepth();

    return button;
  }

  private void showCodeError(String title, String msg, String code,
                             int messageCode) {
    // Shows a one-button notice, first through the front end and only then as a local message
    // dialog.
    final String[] OKB = { HltcSettings.okButton };
    String[] actions = { "OK" };
    // The confirm code is the message code in lowercase hex between "HLJWT" and "W"; for example
    // 0x3001 gives "HLJWT3001W".
    String confirmCode = "HLJWT" + Integer.toHexString(messageCode) + "W";

    // the session may handle the message itself
    if (this.session.showNotice(msg, OKB, code,
            confirmCode, actions) == 0) {
      return;
    }
    // Reached only when showNotice returned something other than 0.
    boolean[] framed = new boolean[1];
    ContainerHandle frame = createContainer(framed);
    if (framed[0]) {
      title = withUserName(title);
    }
    String[] buttons = OKB;
    ComponentBuilder helper = frame.getBuilder();
    // The result is discarded, because the dialog offers only the OK button.
    helper
      .createMessageDialog(frame, 2, title, msg, buttons).getDepth();
  }

  private int showConfirm(String title, String msg, String[] buttons) {
    // Unlike showDialog, the title never gets the display name, since the flag array from
    // createContainer is not read.
    ContainerHandle frame = createContainer(new boolean[1]);
    ComponentBuilder helper = frame.getBuilder();
    int button = helper
      .createChoiceDialog(frame, 4, title, msg, buttons, 1).getDepth();

    return button;
  }

  public final synchronized void initialize() {
    // Marks the start dialog as cancelled and wakes the thread waiting in sendCommand, which then
    // hides the dialog and returns false.
    this.waitState = -1;
    this.notify();
  }

  public final boolean isDone() {
    return false;
  }

  public final void finish() {
  }

  /** Create a connection used to resume the session,
      reusing the pending ticket or the ticket of the active connection
      and inheriting the client channels of the active connection. */
  public final Rdpext1Connection createRequest(SocketStreams ss, TriFunction renewable)
    throws Throwable {
    // A ticket saved by an earlier kind 0 resume takes precedence over the cookie of the active
    // connection.
    byte[] cookie = this.pendingToken;
    Rdpext1Connection cc = this.connection;
    if (cookie == null && cc != null) {
      cookie = cc.getCookie();
    }

    Rdpext1Connection co;
    co = new Rdpext1Connection(ss, this.config.getClientName(),
                               cookie, renewable);

    // Channels are copied only from an active connection that has them; otherwise the new
    // connection starts without inherited channels.
    if (cc != null
        && cc.isActive()
        && cc.getChannels() != null) {
      // inherit client channels
      co.inheritChannels(cc.getChannels(), cc.getChannelState(), 0);
    }

    return co;
  }

  /** Hands over a newly established connection to the waiting reconnect. */
  public final synchronized void sendRequest(Rdpext1Connection conn, SocketStreams streams)
    throws Exception {
    // Both values are stored under the same lock that sendCommand waits on, and before waitState
    // changes, so the woken thread sees them as soon as it reads state 1.
    this.pendingConnection = conn;
    this.pendingStreams = streams;
    this.waitState = 1;
    this.notify();
  }

  /** Resume the session, possibly with a different server or different credentials.
      @param target nullable.
      @return {@code false} if the session has finished. */
  public final boolean sendCommand(int kind, String target,
                                 Object dataObject)
    throws Exception {
    final ConnectionParams cfg = this.config;
    final JwtSession swtx = this.session;
    Rdpext1Connection conn = this.connection;
    RdpSettings st = this.settings;
    // A negative security mode means the protocol is negotiated through connect; a value of zero
    // or more is used as the protocol directly and later checked by verifyNegotiation.
    int secMode = cfg.getSecurityMode();

    int reqProtocol;
    // Only the kind 2 path uses this value, as the protocol it asks the server for.
    reqProtocol = ConnectionParams.mapSecurityLevel(conn.getProtocol());

    SslProvider sslp = null;

    // Event 5 announces the start of a resume; events 3 and 4 follow only after a resume succeeds.
    swtx.fireEvent(5, "RECONNECT");

    // When the SSL provider fails to load, the failure is reported and sslp stays null, which
    // narrows the protocols offered and makes a later TLS selection throw.
    if (!cfg.isSetToYes("_nossl")) {
      try {
        SslProvider provider = SslProvider.createProvider();
        provider.init(cfg.get("_ssl_password"), cfg, true);
        sslp = provider;
      } catch (SslException haz) {
        cfg.reportError("could not load SSL", haz);
      }
    } // if tls not disabled

    // Protocol set passed to connect: 3 with an SSL provider, 1 without one.
    int sslRequest = sslp != null ? 3 : 1;

    // Pending flag 1 marks a resume in progress; each successful path sets it back to 0.
    cfg.setPendingFlags(1);
    this.pendingToken = null;
    boolean usr;
    // Kind 0 carries a parameter table, and kinds 1 and 2 carry a token loaded into the settings;
    // any other kind returns false without touching the connection.
    switch (kind) {
    case 0: {
      if (!(dataObject instanceof ParamTable)) {
        throw new IllegalArgumentException("bad token");
      }
      ParamTable sf = (ParamTable) dataObject;

      // After the table is applied, its keys U, D, P and T supply user, domain, password and
      // ticket.
      st.readSettings(sf);

      String userFile = sf.get("U");
      if (userFile == null) {
        usr = false;
      } else {
        String domainName = sf.get("D");
        String readUN = StringUtil.normalize(RdpSettings.joinPath(userFile, domainName));
        String currentUN = StringUtil.normalize(RdpSettings.joinPath(st.username, st.domain));
        // without a domain separator, compare with the new domain
        if (currentUN.indexOf('\\') == -1) {
          currentUN = StringUtil.normalize(RdpSettings.joinPath(st.username,
                                                                domainName));
        }
        String userPassword = sf.get("P");
        st.setUsername(userFile);
        // The stored password is replaced when P is present or when the normalized user and domain
        // differ; the same user given without P keeps the current password.
        if (userPassword != null
            || !readUN.equals(currentUN)) {
          st.setPassword(userPassword);
        }
        st.setDomain(domainName);
        st.setFlag8(true);
        usr = true;
      }

      // Credentials taken from the table are written back to the configuration so that later
      // connections use them.
      if (usr) {
        cfg.hasCredentials(st.username, st.domain);
        cfg.putString("PASSWORD", st.password);
      }

      if (!(dataObject instanceof ParamTable)) {
        throw new IllegalArgumentException("bad token");
      }
      byte[] cwaCookie = ((ParamTable) dataObject).getBytes("T");

      // A target redirects the session: security protocols are reset, and the address, port 3389
      // and target names are replaced.
      if (target != null) {
        cfg.resetSecurityProtocols();
        cfg.putString("_displaytarget", (String) null);
        cfg.putString("IPADDRESS", target);
        cfg.putInt("IPPORT", 3389);

        if (!(dataObject instanceof ParamTable)) {
          throw new IllegalArgumentException("bad token");
        }
        sf = (ParamTable) dataObject;

        // Names are collected in F, N, A order; the first becomes RDPTARGETNAME, and the target
        // itself is used when none of the three is present.
        Vector nl = new Vector();
        String parm;
        if ((parm = sf.get("F")) != null) {
          nl.addElement(parm);
        }
        if ((parm = sf.get("N")) != null) {
          nl.addElement(parm);
        }
        if ((parm = sf.get("A")) != null) {
          nl.addElement(parm);
        }
        String[] snl = StringUtil.toArray(nl);
        cfg.putString("RDPTARGETNAME", snl.length > 0 ? snl[0] : target);
        cfg.putStrings("_rdp_target_names", snl);
      }

      // With an active connection the session is rebuilt in place on the same streams; otherwise
      // the ticket is saved for createRequest and the start dialog takes over.
      if (conn.isActive()) {
        conn.close(true);

        SocketStreams basic;
        basic = this.streams;
        basic.reset();
        // The new connection carries the ticket from key T and is built from the old connection.
        Rdpext1Connection renewed = new Rdpext1Connection(basic, cfg.getClientName(),
                                                          cwaCookie, conn);

        // The loop repeats only when connect returns Integer.MIN_VALUE after changing the protocol
        // mask; it otherwise ends by returning true or by throwing.
        while (true) {
          int protocol = conn.getProtocol();
          if (target != null) {
            renewed.setTarget(target, 3389, protocol);
          } else {
            renewed.setProtocol(protocol);
          }
          // With a fixed security mode, its value is used as the result directly, so a mode other
          // than 0 or 1 reaches the default branch and throws.
          int con = secMode;
          if (secMode < 0) {
            con = connect(cfg, renewed, sslRequest);
          }
          switch (con) {
          case -2147483648: // renegotiate
            continue;
          case 0:
            break;
          // Protocol 1 wraps the existing socket in TLS, then swaps the streams to the TLS
          // socket's streams wrapped by the configuration.
          case 1: {
            if (sslp == null) {
              throw new Error("rdp_negotiate: SSL is not available");
            }
            Socket socket;
            socket = sslp.connectSsl(null, 0,
                                     basic.s, cfg.getRdpTargetNames(),
                                     cfg, createWindow(),
                                     null, true);
            basic.setStreams(socket,
                             cfg.wrapInputWithTraffic(socket.getInputStream()),
                             cfg.wrapOutputWithTraffic(socket.getOutputStream()));
            break;
          }
          default:
            throw new Error("rdp_negotiate: undefined result " + con);
          } // enum result

          if (secMode >= 0) {
            verifyNegotiation(renewed, secMode);
          }
          JwtSession.prepareSettings(cfg, st, usr, true);
          renewed.start(st, this.display, this, true);
          cfg.setSessionTag(describeSecurity(renewed, cfg));
          // The field changes only after start has succeeded, so a failure leaves the closed old
          // connection in place.
          this.connection = renewed;
          cfg.setPendingFlags(0);
          // indicate reconnection to the GUI layer
          onReconnected();
          swtx.fireEvent(3, "RECONNECT");

          swtx.fireEvent(4, "RECONNECT");

          return true;
        }
      } // if connection active
      this.pendingToken = cwaCookie;
      break;
    }

    case 1:
      usr = st.loadToken(dataObject);
      break;

    case 2:
      usr = st.loadToken(dataObject);

      // Kind 2 rebuilds in place with the old cookie and protocol unless the configuration is
      // detached; I/O and protocol failures are reported and fall through to the start dialog,
      // while an Error is not caught.
      if (conn.isActive() && !cfg.isDetached()) {
        try {
          conn.close(true);

          SocketStreams basic = this.streams;
          basic.reset();

          // re-establish with the same ticket
          Rdpext1Connection renewed;
          renewed = new Rdpext1Connection(basic, cfg.getClientName(),
                                          conn.getCookie(), conn);
          renewed.setProtocol(conn.getProtocol());

          int con = secMode;
          // When negotiating, the server must choose the same protocol as the old connection; any
          // other choice throws an Error.
          if (secMode < 0
              && (con = renewed.negotiate(reqProtocol)) != conn.getProtocol()) {
            throw new Error("different negotiation protocol " + con);
          }

          switch (con) {
          case 0:
            break;
          case 1: {
            if (sslp == null) {
              throw new Error("TLS is selected, but is not supported");
            }
            Socket socket;
            socket = sslp.connectSsl(null, 0,
                                     basic.s,
                                     cfg.getRdpTargetNames(),
                                     cfg,
                                     createWindow(),
                                     null, true);
            basic.setStreams(socket,
                             cfg.wrapInputWithTraffic(socket.getInputStream()),
                             cfg.wrapOutputWithTraffic(socket.getOutputStream()));
            break;
          }
          default:
            throw new Error("reconnect: undefined protocol " + con);
          }

          if (secMode >= 0) {
            verifyNegotiation(renewed, secMode);
          }
          JwtSession.prepareSettings(cfg, st, usr, true);
          renewed.start(st, this.display, this, true);
          cfg.setSessionTag(describeSecurity(renewed, cfg));
          cfg.setPendingFlags(0);
          // The new connection becomes active before the RECONNECT events fire, but on this path
          // onReconnected is not called.
          this.connection = renewed;

          swtx.fireEvent(3, "RECONNECT");

          swtx.fireEvent(4, "RECONNECT");
          return true;
        } catch (IOException yourDestiny) {
          cfg.reportError("WSP remote reconnect failed", yourDestiny);
        } catch (RdpException thisIsWhy) {
          cfg.reportError("WSP remote reconnect failed", thisIsWhy);
        }
      }

      // cannot reuse the active connection
      cfg.setPendingFlags(cfg.isDetached() ? 2 : 1);
      break;

    default:
      return false;
    }

    // let the user establish a new connection through the start dialog
    WindowNode wnd = createWindow();
    // The start dialog gets its own frame, built on a window from createWindow.
    WindowNode frame = wnd.getBuilder()
      .createFrame(wnd, 0, HltcSettings.startDialogTitle);

    // If the class cannot be loaded, the wizard is created with the field's current value.
    try {
      this.dialogActions = DialogActions.create(frame);
    } catch (ClassNotFoundException e) {
      // continue without dialog actions
    }

    // Configuration changes made above are committed before the wizard is created.
    cfg.commit();

    StartupWizard wizard = StartupWizard
      .create(cfg, this.dialogActions,
              frame, this, swtx);
    frame.setContent(wizard);

    // waitState is set to 0 before the page is shown, so a cancel or hand-over that arrives early
    // is not lost: the wait loop tests the state rather than relying on a notify.
    synchronized (this) {
      this.waitState = 0; // waiting
    }

    // STARTDIALOGPOPUPTIME defaults to 1000.
    wizard.showPage((NativeWidget) frame, cfg.getInt("STARTDIALOGPOPUPTIME", 1000));

    // await notify by dialog
    int waitResult = -1;
    // The loop tolerates spurious wakeups; an interrupt leaves waitResult at -1, which is handled
    // like a cancel.
    try {
      synchronized (this) {
        while (this.waitState == 0) {
          wait();
        }
        waitResult = this.waitState;
      }
    } catch (InterruptedException interruption) {
      // treated as cancel
    }

    // On cancel the old connection and streams are left as they are, and false is returned.
    if (waitResult == -1) {
      if (wizard != null) {
        wizard.hidePage();
      }
      this.dialogActions = null;
      return false;
    }

    // Get the streams negotiated on the connection thread.
    SocketStreams newStreams = this.pendingStreams;
    this.pendingStreams = null;
    Rdpext1Connection co = this.pendingConnection;
    this.pendingConnection = null;

    // The local address of the new socket is recorded, and the timeout comes from TIMEOUT with a
    // default of 90000; a failure to set it is ignored.
    cfg.setLocalAddress(newStreams.s.getLocalAddress());
    try {
      newStreams.setTimeout(cfg.getInt("TIMEOUT", 90000));
    } catch (IOException ignore) {
    }
    if (wizard != null) {
      wizard.hidePage();
    }
    this.dialogActions = null;
    // The old connection and streams are closed only after the new ones have arrived.
    conn.close(true);

    // close socket
    try {
      this.streams.close();
    } catch (IOException ignore) {
    }

    if (secMode >= 0) {
      verifyNegotiation(co, secMode);
    }

    // Whether the handed-over connection is active decides the last argument, while the in-place
    // paths always pass true.
    JwtSession.prepareSettings(cfg, st, usr, co.isActive());

    co.start(st, this.display, this, true);

    cfg.setSessionTag(describeSecurity(co, cfg));

    // accept
    this.connection = co;
    this.streams = newStreams;
    cfg.setPendingFlags(0);
    // indicate reconnection to the GUI layer
    onReconnected();

    swtx.fireEvent(3, "RECONNECT");

    swtx.fireEvent(4, "RECONNECT");

    return true;
  } // sendCommand

  static String securityCode(int errorCode) {
    String errorCodeStr;
    // For example, 8194 gives "HLJWT2002E", since the code is written in lowercase hex.
    errorCodeStr = "HLJWT" + Integer.toHexString(errorCode) + "E";
    return errorCodeStr;
  }

  static String formatMessage(String[] lines,
                              int errorCode, Throwable ty) {
    StringBuffer msgBuf = new StringBuffer();
    HltcSettings.appendLines(lines, msgBuf);
    // Joins the lines through HltcSettings, then adds the code and cause the same way formatError
    // does.
    return formatError(msgBuf.toString(), errorCode, ty);
  }

  /**
   * The code line and the cause line are each preceded by a newline only when text already exists,
   * so an empty message with code 8194 and no cause yields just the trimmed label and ":
   * HLJWT2002E". An InvocationTargetException is replaced by its target.
   */
  static String formatError(String msg, int errorCode, Throwable ty) {
    StringBuffer msgBuf = new StringBuffer(msg);
    String msgStr;

    if (errorCode != 0) {
      if (msgBuf.length() != 0) {
        msgBuf.append('\n');
      }

      msgBuf.append(HltcSettings.errorCodeLabel.trim());
      String cs = ": " + securityCode(errorCode);
      msgBuf.append(cs);
    }

    if (ty != null) {
      if (ty instanceof InvocationTargetException) {
        ty = ((InvocationTargetException) ty).getTargetException();
      }
      if (ty != null) {
        if (msgBuf.length() != 0) {
          msgBuf.append('\n');
        }
        msgBuf.append(HltcSettings.causeLabel.trim());
        msgBuf.append(" " + ty.toString());
      }
    }

    msgStr = msgBuf.toString();
    return msgStr;
  }

  /**
   * Picks message lines, a message code and an extra code by kind, then builds the text the way
   * formatError does, adding " / code" when present and a final period. For example kind 11 with
   * error 3 uses message code 2307, which gives "HLJWT903E".
   */
  static String describeError(int kind, int errorCode, Throwable ty, String[] info) {
    int messageCode = 0;
    String code = null;
    String[] lines;
    String infoMsg;
    // Unknown kinds use the protocol error lines with no message code, as kind 8 does, so neither
    // adds a code line.
    switch (kind) {
    default:
      lines = HltcSettings.protocolError;
      infoMsg = "RDP_UNSPECIFIED";
      break;

    case 1:
      lines = HltcSettings.securityLevelError;
      messageCode = errorCode;
      infoMsg = "RDP_SECURITY_LEVEL";
      break;

    case 13: // licensing
      messageCode = 262;
      lines = HltcSettings.protocolError;
      infoMsg = "RDP_LICENSING";
      code = "LIC" + StringUtil.toHex(errorCode, 4) + "E";
      break;

    case 6:
      switch (errorCode) {
      case 0:
        lines = HltcSettings.errorInfo0;
        break;
      case 1:
        lines = HltcSettings.errorInfo1;
        break;
      case 2:
        lines = HltcSettings.errorInfo2;
        break;
      case 3:
        lines = HltcSettings.errorInfo3;
        break;
      case 4:
        lines = HltcSettings.errorInfo4;
        break;
      case 5:
        lines = HltcSettings.errorInfo5;
        break;
      case 6:
        lines = HltcSettings.errorInfo6;
        break;
      case 7:
        lines = HltcSettings.errorInfo7;
        break;
      case 9:
        lines = HltcSettings.errorInfo9;
        break;

      case 256:
        lines = HltcSettings.errorInfo256;
        break;
      case 257:
        lines = HltcSettings.errorInfo257;
        break;
      case 258:
        lines = HltcSettings.errorInfo258;
        break;
      case 259:
        lines = HltcSettings.errorInfo259;
        break;
      case 260:
        lines = HltcSettings.errorInfo260;
        break;
      case 261:
        lines = HltcSettings.errorInfo261;
        break;
      case 262:
        lines = HltcSettings.errorInfo262;
        break;
      case 263:
        lines = HltcSettings.errorInfo263;
        break;
      case 264:
        lines = HltcSettings.errorInfo264;
        break;
      case 265:
        lines = HltcSettings.errorInfo265;
        break;
      case 266:
        lines = HltcSettings.errorInfo266;
        break;

      default:
        lines = HltcSettings.errorInfoOther;
        break;
      } // disconnect reason
      // Every kind 6 reason gets message code 8198 ("HLJWT2006E") and an extra code of "RDP", the
      // error in StringUtil.toHex form, and "E".
      messageCode = 8198;
      code = "RDP" + StringUtil.toHex(errorCode, 4) + "E";
      infoMsg = "RDP_ERROR_INFO";
      break;

    case 2:
    case 3:
    case 4:
      lines = HltcSettings.encryptionError;
      messageCode = errorCode;
      infoMsg = "RDP_ENCRYPTION";
      break;

    case 5: // mppc
      lines = HltcSettings.compressionError;
      messageCode = errorCode;
      infoMsg = "MPPC_COMPRESSION";
      break;

    case 7: // protocol
      lines = HltcSettings.protocolError;
      messageCode = errorCode;
      infoMsg = "RDP_PROTOCOL";
      break;

    case 9: // connect
      lines = HltcSettings.connectError;
      messageCode = errorCode;
      infoMsg = "RDP_CONNECT";
      break;

    case 11: // credssp
      // The second line depends on the reason; reasons 1 to 5 map to codes 2305 to 2309, and any
      // other reason gets 2559 and has its number appended.
      lines = new String[] { HltcSettings.nlaError, null };
      switch (errorCode) {
      case 1:
        lines[1] = HltcSettings.nlaError1;
        messageCode = 2305;
        break;
      case 2:
        lines[1] = HltcSettings.nlaError2;
        messageCode = 2306;
        break;
      case 3:
        lines[1] = HltcSettings.nlaError3;
        messageCode = 2307;
        break;
      case 4:
        lines[1] = HltcSettings.nlaError4;
        messageCode = 2308;
        break;
      case 5:
        lines[1] = HltcSettings.nlaError5;
        messageCode = 2309;
        break;
      default:
        lines[1] = HltcSettings.nlaErrorOther
          + errorCode;
        messageCode = 2559;
        break;
      }
      infoMsg = "NLA_NEGOTIATION";
      break;

    case 8: // disconnect
      lines = HltcSettings.disconnectError;
      infoMsg = "RDP_DISCONNECT";
      break;

    } // kind of error

    // When the chosen lines are null, the unspecified error text is used instead.
    if (lines == null) {
      lines = HltcSettings.unspecifiedError;
    }

    String cx;
    cx = messageCode != 0
      ? securityCode(messageCode) : null;

    // When given, info needs at least three slots: info label, HLJWT code (or null) and extra code
    // (or null).
    if (info != null) {
      info[0] = infoMsg;
      info[1] = cx;
      info[2] = code;
    }

    StringBuffer msg = new StringBuffer();
    HltcSettings.appendLines(lines, msg);

    if (messageCode != 0) {
      if (msg.length() != 0) {
        msg.append('\n');
      }

      msg.append(HltcSettings.errorCodeLabel.trim());
      msg.append(": " + cx);
      if (code != null) {
        msg.append(" / " + code);
      }

      msg.append(".");
    }

    if (ty != null) {
      if (ty instanceof InvocationTargetException) {
        ty = ((InvocationTargetException) ty).getTargetException();
      }
      if (ty != null) {
        if (msg.length() != 0) {
          msg.append('\n');
        }
        msg.append(HltcSettings.causeLabel.trim());
        msg.append(" " + ty.toString());
      }
    }

    return msg.toString();
  }

  private static String negotiationFailure(ConnectionParams cfg, int available) {
    String failure;
    // Reports the permitted mask, the available flags and every flag tried so far, as accumulated
    // by connect in _rdp_protocol_flags.
    String permits = ConnectionParams.protocolFlagsToString(cfg.getProtocolMask());
    String supports = ConnectionParams.protocolFlagsToString(available);
    int offered = cfg.getInt("_rdp_protocol_flags", 0);
    String requested = ConnectionParams.protocolFlagsToString(offered);
    failure = "security layer negotiation failed"
      + " (permitted "
      + permits
      + " / supported "
      + supports
      + " / tried "
      + requested
      + ")";
    return failure;
  }

  /** Negotiate the security protocol with the server,
      narrowing the permitted protocols on refusal.
      @return the selected protocol, or {@code Integer.MIN_VALUE} to renegotiate */
  static int connect(ConnectionParams cfg, Rdpext1Connection conn, int available)
    throws IOException, RdpException {
    // Each pass offers the first permitted flag; bits 1, 2 and 4 of the offer request protocols 0,
    // 1 and 2, with bit 4 ORed on, so an offer of 6 requests 1|2 = 3 and an offer of 5 requests 2.
    do {
      int offering;
      offering = cfg.firstProtocolFlag(available);
      if (offering < 0) {
        throw new Error(negotiationFailure(cfg, available));
      }

      int securityFlags;
      securityFlags = 0;
      if ((offering & 1) != 0) {
        securityFlags = 0;
      }
      if ((offering & 2) != 0) {
        securityFlags = 1;
      }
      if ((offering & 4) != 0) {
        securityFlags |= 2;
      }
      // Requested flags accumulate across passes and calls, so a later failure message lists every
      // protocol tried.
      cfg.putInt("_rdp_protocol_flags",
                 cfg.getInt("_rdp_protocol_flags", 0)
                 | securityFlags);

      int result;
      result = conn.negotiate(securityFlags);
      // Results 0, 1 and 2 name the server's choice; when that bit was not offered, the offer with
      // the bit cleared is applied as the mask and Integer.MIN_VALUE tells the caller to start
      // again.
      switch (result) {
      case 0:
        if ((offering & 1) == 0) {
          if (!cfg.applyProtocolMask(offering & ~1)) {
            throw new Error(negotiationFailure(cfg, available));
          }
          return Integer.MIN_VALUE;
        }
        return 0;
      case 1:
        if ((offering & 2) == 0) {
          if (!cfg.applyProtocolMask(offering & ~2)) {
            throw new Error(negotiationFailure(cfg, available));
          }
          return Integer.MIN_VALUE;
        }
        return 1;
      case 2:
        if ((offering & 4) == 0) {
          if (!cfg.applyProtocolMask(offering & ~4)) {
            throw new Error(negotiationFailure(cfg, available));
          }
          return Integer.MIN_VALUE;
        }
        return 2;
      // Negative results -1, -2 and -5 reset negotiation and apply mask 1, 2 or 3; an active
      // connection retries inside this loop with protocol 0, while an inactive one returns
      // Integer.MIN_VALUE.
      case -1:
        cfg.resetNegotiation();
        if (cfg.applyProtocolMask(1)) {
          if (conn.isActive()) {
            conn.setProtocol(0);
            continue; // repeat with a new negotiation request
          }
          return Integer.MIN_VALUE;
        }
        break;
      case -2:
        cfg.resetNegotiation();
        if (cfg.applyProtocolMask(2)) {
          if (conn.isActive()) {
            conn.setProtocol(0);
            continue; // repeat with a new negotiation request
          }
          return Integer.MIN_VALUE;
        }
        break;
      case -5:
        cfg.resetNegotiation();
        if (cfg.applyProtocolMask(3)) {
          if (conn.isActive()) {
            conn.setProtocol(0);
            continue; // repeat with a new negotiation request
          }
          return Integer.MIN_VALUE;
        }
        break;
      default:
        // A positive result that is not 0, 1 or 2 throws an Error; any other negative result falls
        // through to the exception below.
        if (result >= 0) {
          throw new Error("unsupported negotiation protocol " + result);
        }
        break;
      } // enum result

      // Reached only through a break from a negative result; for example -5 with a refused mask
      // throws kind 11 with code 5.
      throw new RdpException(11,
                             -result, "negotiation failed with code " + (-result));

    } while (true);
  } // connect

  static void verifyNegotiation(Rdpext1Connection conn, int protocol)
    throws IOException, RdpException, WireException {
    int yourSecurity;
    // The server must choose exactly the given protocol: a negative answer becomes an RdpException
    // of kind 11 with the negated code, and a different choice becomes WireException 8200.
    int expectedProtocol = ConnectionParams.mapSecurityLevel(protocol);
    if ((yourSecurity = conn.negotiate(expectedProtocol)) < 0) {
      throw new RdpException(11,
                             -yourSecurity, "negotiation failed with code " + (-yourSecurity));
    }

    if (yourSecurity != protocol) {
      throw new WireException(8200,
                              "different negotiation protocol " + yourSecurity, null);
    }
  }

  /** Intersects the first two rectangles with the given bounds,
      relative to the origin of the bounds. */
  static Rectangle[] intersectRects(Rectangle[] source, Rectangle with) {
    Vector intersected = new Vector();
    // Only source[0] and source[1] are read, so source needs at least two entries; empty overlaps
    // are dropped, leaving zero to two rectangles. For example bounds (100,0,800,600) with
    // (0,0,1920,1080) give (0,0,800,600).
    for (int ai = 0; ai < 2; ai++) {
      Rectangle r = with.intersection(source[ai]);

      if (!r.isEmpty()) {
        r.translate(-with.x, -with.y);
        intersected.addElement(r);
      }
    }
    Rectangle[] boundsArr;
    boundsArr = new Rectangle[intersected.size()];
    intersected.copyInto(boundsArr);

    return boundsArr;
  }

  static Rectangle[] offsetRects(Rectangle[] source, int dx, int dy) {
    Rectangle[] displays = new Rectangle[source.length];
    for (int ai = 0; ai < displays.length; ai++) {
      Rectangle each;
      // Each rectangle is copied before it is moved, so the input array is left unchanged.
      each = new Rectangle(source[ai]);
      each.translate(dx, dy);
      displays[ai] = each;
    }

    return displays;
  }

  /** Converts the rectangles relative to the selected one,
      whose position is returned in {@code origin[0]}. */
  static Rect[] toRdpRects(Rectangle[] source, int coarseDisplay, Point[] origin) {
    Rect[] monitors = new Rect[source.length];

    // For example (0,0,1920,1080) and (1920,0,1280,1024) with index 1 give (-1920,0,1920,1080) and
    // (0,0,1280,1024), with origin (1920,0).
    int requestedOffX = source[coarseDisplay].x;
    int requestedOffY = source[coarseDisplay].y;
    int ax;
    for (ax = 0; ax < monitors.length; ax++) {
      Rectangle monitor;
      monitor = new Rectangle(source[ax]);
      monitor.translate(-requestedOffX, -requestedOffY);
      monitors[ax] = new Rect(monitor.x, monitor.y,
                              monitor.width, monitor.height);
    }

    origin[0] = new Point(requestedOffX, requestedOffY);

    return monitors;
  }

  final void showFatalError(String[] lines, String messageId, Throwable ty) {
    // Text and front-end code both use the fixed message code 8194; the local dialog appears only
    // when showError returns something other than 0.
    String msg = formatMessage(lines, 8194, ty);
    String[] buttons = { HltcSettings.endButton };
    String[] infoMsgs = { "END" };
    final JwtSession swtx = this.session;
    if (swtx.showError(msg, buttons, messageId, securityCode(8194), null, ty, infoMsgs) == 0) {
      return;
    }
    showDialog(HltcSettings.errorTitle, msg, buttons);
  }

  /** Reports an error to the user.
      @return 1 to reconnect, otherwise 0 */
  public final int onError(int kind, Object code, Throwable ty, int flags) {
    final ConnectionParams cfg = this.config;

    // After a stop order, or with NOERRDLG, nothing is shown, and 0 means no reconnect.
    if (this.stopped) {
      return 0;
    }

    if (cfg.isSetToYes("NOERRDLG")) {
      return 0;
    }

    String[] infoMsgs;
    String[] buttons;
    // A code that is not an Integer counts as 0.
    int v = (code instanceof Integer) ? ((Integer) code).intValue() : 0;
    switch (kind) {
    case 6:
      // Kind 6 is not reported when SHOWDISCREASON is no or when the reason is 0.
      if (cfg.isSetToNo("SHOWDISCREASON")) {
        return 0;
      }
      switch (v) {
      case 0:
        return 0;
      default:
        break;
      }
      break;
    default:
      break;
    } // enum kind

    String[] infoMesgs = new String[3];
    String mesg;
    mesg = describeError(kind, v, ty, infoMesgs);

    // Flag bit 1 adds a reconnect button unless RDPAUTORECONNECT is no; kind 6 with reason 9 asks
    // for credentials instead.
    if ((flags & 1) != 0
        && !cfg.equalsValue("RDPAUTORECONNECT", "no")) {
      if (kind == 6 && v == 9) {
        // ask for credentials and reconnect
        String opt = HltcSettings.errorTitle;
        String msg = mesg;
        final ConnectionParams loginCfg = this.config;

        boolean[] framed = new boolean[1];
        ContainerHandle frame = this.createContainer(framed);
        if (framed[0]) {
          this.withUserName(opt);
        }

        ComponentBuilder comp = frame.getBuilder();
        NativeWidget[] centerKey = new NativeWidget[1];
        TraversableNode unlock;

        // The dialog returns its center widget through centerKey, and the login form is laid out
        // there.
        unlock = comp
          .createImageDialog(frame, "/hob/hltc/lock.png", HltcSettings.lockDialogText,
             new String[] { HltcSettings.okButton, HltcSettings.cancelButton }, centerKey);

        NativeWidget frm = comp
          .addPanel(centerKey[0], "Center", comp.createGridLayout());

        comp.addText(frm, comp.spanConstraints(0, 0, 0),
                     msg, 30, 3);

        comp.addLabel(frm, comp.labelConstraints(0, 1, 1, 1, 17),
                      HltcSettings.userLabel);
        ReadOnlyText userIdW;
        userIdW = comp
          .addTextField(frm, comp.fieldConstraints(1, 1, 0, 1, 0.0, 17, 2), 16);
        // The fields are prefilled from USERID, PASSWORD and DOMAIN.
        userIdW.setText(loginCfg.get("USERID"));

        comp.addLabel(frm, comp.labelConstraints(0, 2, 1, 1, 17),
                      HltcSettings.passwordLabel);
        ReadOnlyText passWordW;
        passWordW = comp
          .addPasswordField(frm, comp.fieldConstraints(1, 2, 0, 1, 0.0, 17, 2), 16);
        passWordW.setText(loginCfg.get("PASSWORD"));

        comp.addLabel(frm, comp.labelConstraints(0, 3, 1, 1, 17),
                      HltcSettings.domainLabel);
        ReadOnlyText domainW;
        domainW = comp
          .addTextField(frm, comp.fieldConstraints(1, 3, 0, 0, 0.0, 17, 2), 16);
        domainW.setText(loginCfg.get("DOMAIN"));

        int answer;
        int result;
        // Only button 0 stores the entered credentials, sets AUTOLOGON and returns 1 to reconnect;
        // any other answer returns 0 and stores nothing.
        if ((answer = unlock.getDepth()) != 0) {
          result = answer;
        } else {
          loginCfg.hasCredentials(userIdW.getText(), domainW.getText());
          loginCfg.putString("PASSWORD", passWordW.getText());
          loginCfg.putBoolean("AUTOLOGON", true);
          result = 0;
        }
        if (result == 0) {
          return 1;
        }
        return 0;
      }
      buttons = new String[] { HltcSettings.endButton, HltcSettings.reconnectButton };
      infoMsgs = new String[] { "END", "RECONNECT" };
    } else {
      buttons = new String[] { HltcSettings.endButton };
      infoMsgs = new String[] { "END" };
    }

    final JwtSession swtx = this.session;
    int option;
    // The front end receives the info label, HLJWT code and extra code from describeError; an
    // answer of zero or more is the chosen button, with 1 meaning reconnect, while a negative
    // answer falls back to the local dialog.
    if ((option = swtx.showError(mesg, buttons, infoMesgs[0], infoMesgs[1], infoMesgs[2],
                                 ty, infoMsgs)) >= 0) {
      if (option == 1) {
        return 1;
      }
      return 0;
    }

    if (showDialog(HltcSettings.errorTitle, mesg, buttons) == 1) {
      return 1;
    }
    return 0;
  } // onError

  /** Handles notifications from the connection. */
  public final void onEvent(int kind, Object code) {
    final ConnectionParams cfg = this.config;

    switch (kind) {
    case 1: {
      // Kind 1 is a license warning, suppressed by NOWARNING; its message code is 1 + 0x3100,
      // which gives the confirm code "HLJWT3101W".
      String msg = new StringBuffer().append(HltcSettings.licenseWarningText.trim())
        .append(" ")
        .append(HltcSettings.licenseWarningDetail.trim())
        .toString();

      final String LABEL = "RDP_SAVE_LICENSE";
      if (this.config.isSetToYes("NOWARNING")) {
        return;
      }
      msg = new StringBuffer(msg).toString();
      showCodeError(HltcSettings.licenseWarningTitle, msg, LABEL, kind + 0x31 * 0x100);
      return;
    }

    case 2: {
      Dimension dim;
      // Kind 2 carries a Dimension; the new size is logged as widthxheight before setSize stores
      // it.
      dim = (Dimension) code;
      cfg.writeTrafficMarker("sessionsize", dim.width + "x" + dim.height);

      setSize(dim.width, dim.height);
      return;
    }

    case 3:
      cfg.writeTrafficMarker("colordepth", code.toString());
      return;

    case 4: {
      int[] c;
      c = (int[]) code;

      // Kind 4 carries the server monitor array, which is logged only when a traffic log exists
      // and is always passed to setServerMonitors.
      if (cfg.hasTrafficLog()) {
        cfg.writeTrafficMarker("server_monitors",
                      StringUtil.join(c, 0, c.length));
      }

      setServerMonitors(c);
      return;
    }

    // Any other kind is ignored.
    default:
      return;
    }
  }

  public final int getVersion() {
    final ConnectionParams cfg = this.config;
    StringBuffer buf = new StringBuffer();
    // Returns 1 to allow closing and 0 to keep the session: the flag from closeSession allows at
    // once, ALLOWCLOSEWIN set to no shows a notice and refuses, and otherwise OK in the confirm
    // dialog allows.
    if (this.interactive) {
      return 1;
    }
    if (cfg.isSetToNo("ALLOWCLOSEWIN")) {
      HltcSettings.appendLines(HltcSettings.closeForbiddenMessage, buf);
      final String LABEL = "RDP_DISCONNECT_FORBIDDEN";
      showCodeError(HltcSettings.closeTitle, buf.toString(), LABEL, 0x3001);
      return 0;
    }
    HltcSettings.appendLines(HltcSettings.closeConfirmMessage, buf);
    return showConfirm(HltcSettings.closeTitle, buf.toString(),
                       new String[] { HltcSettings.okButton, HltcSettings.cancelButton }) == 0
      ? 1 : 0;
  }

  public void close() {
  }

  public final int query(int form, int code) {
    switch (form) {
    case 0:
    case 2: {
      ConnectionParams cfg = this.config;
      // Forms 0 and 2 clear single sign-on when SINGLESIGNON is yes.
      if (cfg.isSetToYes("SINGLESIGNON")) {
        cfg.getServiceHost();
        ClientSession.clearSingleSignOn();
      }

      // With VERIFYLOGIN the login is marked failed, and _credssp_loginerr stores a fixed code for
      // form 0 or the given code for form 2; the method then returns 1, and every other case
      // returns 2.
      if (cfg.isSetToYes("VERIFYLOGIN")) {
        cfg.setLoginFailed(true);

        cfg.putInt("_credssp_loginerr",
                   form == 0
                   ? -2146893044
                   : code);
        return 1;
      }
      break;
    }
    default:
      break;
    }

    return 2;
  } // query

  public final int handleEvent(int kind, Object data, int available) {
    final ConnectionParams cfg = this.config;
    switch (kind) {
    case 2: {
      String permission;

      // Kind 2 carries a drive letter as a Character, turned into a path such as "c:\\"; the rule
      // "never", or a path that already resolves, leaves available unchanged.
      permission = cfg.getAutoMapDriveRule();
      if (permission.equals("never")) {
        return available;
      }

      String path = new StringBuffer()
        .append(((Character) data)
                .charValue())
        .append(":\\").toString();
      if (cfg.resolveSharePath(path, null, null, true) != null) {
        return available;
      }

      if (permission.equals("ask")) {
        StringBuffer msg = new StringBuffer();
        HltcSettings.appendLines(HltcSettings.driveAccessQuestion, msg);
        // Any answer other than the allow button adds 6 and returns at once; allowing adds 1, so
        // an available value of 0 becomes 6 or 1.
        if (showConfirm("Remote Desktop Client", msg.toString(),
                        new String[] { HltcSettings.allowButton,
                        HltcSettings.denyButton })
            != 0) {
          return available | 6;
        }
        available |= 1;
      }

      // The share is then resolved with false as the last argument, where the check above passed
      // true.
      cfg.resolveSharePath(path, null, null, false);

      break;
    }

    case 3: {
      // Kind 3 passes the drive path to the configured handlers and returns available unchanged.
      String path = new StringBuffer().append(((Character) data).charValue()).append(":\\")
        .toString();
      this.config.dispatchToHandlers(path);
      break;
    }

    default:
      break;
    } // kind

    return available;
  } // process

} // BaseSession
