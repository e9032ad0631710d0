/*
 * Runs an RDP login from a paged wizard panel. The panel has a connect-status page "C", a
 * credential page "L", a Wake-on-LAN countdown page "T" and a dynamic-target page "V". paint
 * builds the pages. A later non-first loadSettings fills them from ConnectionParams and keeps that
 * config. writeHeader then hands this object to a connect thread, or to DialogActions.startAsync,
 * which reaches setupSocket. setupSocket sends optional Wake-on-LAN packets, then negotiates plain
 * RDP, TLS or CredSSP, prompts for credentials when needed, and passes the streams to the session
 * callbacks. Worker threads block on the SessionUi sync object, and getFlags, saveSettings and
 * onProgress notify it; abortFlags and cancelled tell every wait loop to give up.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.CellConstraints;
import app.awt.GridTrack;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.TextComponent;
import app.awt.TextFormatter;
import app.awt.Widget;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.CommonMessages;
import app.fileio.FileIoPlatform;
import app.fileio.HostEntry;
import app.fileio.HostList;
import app.fileio.ConnectionProbe;
import app.fileio.StringUtil;
import app.fileio.WireException;
import app.net.sec.NtlmSecurityContext;
import app.net.sec.c_sspi;
import net.jaldetra.Rdpext1Connection;
import net.jaldetra.CredSspClient;
import net.jaldetra.RdpException;
import net.jaldetra.SocketStreams;
import hob.tools.TriFunction;

import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * connection method for logging in using RDP protocol.
 */
final class RdpConnector extends ConnectionProbe implements TextFormatter, JobHandler, StatusListener, ConnectionModule, TriFunction, Runnable {
    
    /**
     * Connection settings captured by a non-first loadSettings call; every connect step reads them
     * and writes results back into them.
     */
    private ConnectionParams settings;
    
    /**
     * Container whose pages showPage switches by the single-letter ids "C", "L", "T" and "V" given
     * in paint.
     */
    private NativeWidget panel;
    /**
     * Page last shown through showPage; isTargetField uses it to choose which field group to
     * check.
     */
    private LabeledRow currentPage;
    
    /**
     * Page "C", which shows progress text and the status log while connecting.
     */
    private LabeledRow connectPage;
    
    /**
     * Multi-line log area; log() appends each new line to its current text.
     */
    private ReadOnlyText statusLabel;
    /**
     * Page "L", shown by retryWithCredentials to collect user, password and domain.
     */
    private LabeledRow lockPage;
    
    private TextComponent userField;
    private TextComponent passwordField;
    private TextComponent domainField;
    
    /**
     * The three credential fields checked as one group while a page other than the target page is
     * current.
     */
    private TextComponent[] loginFields;
    /**
     * Enable state of DOMAIN from config; validate keeps the domain field editable only while this
     * is true.
     */
    private boolean domainEnabled;

    /**
     * Page "T", which shows the Wake-on-LAN countdown that runJob updates.
     */
    private LabeledRow wolPage;
    
    /**
     * Page "V", filled and shown by apply when the remote side asks for a target server.
     */
    private LabeledRow rdpTargetPage;
    
    private TextComponent serverField;
    private TextComponent portField;
    private TextComponent vncPasswordField;
    private SelectableComponent vncSslCheckbox;
    private SelectableComponent vncSharedCheckbox;
    
    /**
     * Server, port and VNC password, checked as one group while the target page is current; the
     * two checkboxes are not part of it.
     */
    private TextComponent[] targetFields;
    
    /**
     * Parsed MAC address; when it is non-null, tryConnect and setupSocket take their Wake-on-LAN
     * paths. writeHeader clears it at the start of each attempt.
     */
    private byte[] macAddress;
    /**
     * Relay host list; when it is null, sendWakeOnLan broadcasts instead of sending to relays.
     */
    private HostList wolRelay;
    /**
     * UDP port used for the broadcast case, read from WAKEONLANPORT with default 9.
     */
    private int wolPort;
    
    /**
     * Session UI given to writeHeader; its sync object is the shared monitor for every wait and
     * notify here.
     */
    private SessionUi clientState;
    private DialogActions connectionContext;
    /**
     * Set by reset and cleared by writeHeader; isAborted treats true as an abort.
     */
    private boolean cancelled;
    /**
     * One-element flag array shared with the connect worker; getFlags sets element 0 to abort it.
     * Before writeHeader it is null, which isAborted also reports as aborted.
     */
    private boolean[] abortFlags;
    /**
     * True only while waitForLogin is blocked in monitor.wait. reset then leaves the redirector
     * open, and saveSettings notifies only in that state.
     */
    private boolean waiting;
    /**
     * Result slot for the load-balancer connect: setupSocket sets it to -1 before starting,
     * onProgress stores the code, and a value of 1 means success.
     */
    private int wspResult;
    /**
     * Set when an attempt ends by asking for a rerun (status 11). getFlags with flags 3 then keeps
     * the config state instead of clearing it.
     */
    private boolean retryRequested;
    /**
     * Countdown job; non-null means a Wake-on-LAN wait is already running, so startWakeTimer does
     * not start a new one.
     */
    private TimerJob wolTimer;
    
    protected RdpConnector() {
        super(1);
    }
    
    /**
     * Requires writeHeader to have set clientState; calling it earlier throws
     * NullPointerException.
     */
    private Object monitor() {
        return clientState.getSyncObject();
    }
    
    /**
     * Marks the attempt as cancelled. It skips closing the redirector while a thread waits for
     * input, and closes it otherwise. It shares this object's lock with isAborted.
     */
    public synchronized final void reset() {
        cancelled = true;
        if (waiting) {
            return;
        }
        settings.getRedirector().close();
    }
    
    /**
     * Aborts a running attempt: sets the shared abort flag, wakes one thread waiting on the
     * monitor, cancels and stops the countdown. The config's transient state is cleared unless
     * flags is 3 and a retry was requested, so a rerun keeps the stored login error and flags.
     * Always returns 0.
     */
    public final int getFlags(ConnectionParams config, int flags) {
        if (abortFlags != null) {
            abortFlags[0] = true;
        }
        final Object monitor = monitor();
        synchronized (monitor) {
            // notify wakes a single waiter; that waiter sees the abort flag after returning from
            // wait and exits its loop.
            monitor.notify();
        }
        reset();
        stopWakeTimer();
        if (flags != 3 || !retryRequested) {
            config.clear2();
            config.setRedirectEnabled(false);
            config.putString("_credssp_loginerr", null);
            config.commit();
        }
        return 0;
    }
    
    /**
     * An attempt counts as aborted when reset was called, when no flag array exists yet, or when
     * its flag is set.
     */
    private synchronized boolean isAborted() {
        return cancelled || abortFlags == null || abortFlags[0];
    }

    public final void close() {
        HltcSettings.showHelp("Content/PgStartConnFinal.html");
    }
    
    /**
     * Wakes every thread in waitForLogin so it re-checks whether the current field group is
     * complete. Always returns 0.
     */
    public final int saveSettings(ConnectionParams config, int flags) {
        if (waiting) {
            final Object monitor = monitor();
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
        return 0;
    }
    
    /**
     * Builds the four pages and keeps references to their fields. Every text field gets this
     * object as formatter, so edits reach validate, format and parse.
     */
    public final void paint(NativeWidget panelarg, Object egg, ConnectionParams config) {
        ComponentBuilder builder = panelarg.getContainer();
        NativeWidget panel = builder.addPanel(panelarg, egg, builder.getDefaultLayout());
        
        LabeledRow page1 = LabeledRow.create(panel, "C", HltcSettings.textEW, null, 3);
        ReadOnlyText statusLabel = builder.addReadOnlyText(page1.innerPanel, "Center", 20);
        statusLabel.setReadOnly(false);
        
        LabeledRow page2 = LabeledRow.create(panel, "L", HltcSettings.textFz, null, 1);
        // The initial credential prompt is formatted with an empty server name;
        // retryWithCredentials later replaces it with the real one.
        page2.setTextAndHint(StringUtil.format(HltcSettings.textFA, ""), "/hob/hltc/lock.png");
        // One zero-weight track object is reused for all fixed rows and the label column; only the
        // field column gets weight 1.
        GridTrack fixed = new GridTrack(0f, 0);
        NativeWidget subpanel = builder.addPanel(page2.innerPanel, "Center", builder.createGridLayout(
                new GridTrack[] { fixed, new GridTrack(1f, 0) },
                new GridTrack[] { fixed, fixed, fixed, fixed }));
        CellConstraints labelCell = new CellConstraints(0, 0, 17);
        builder.addLabel(subpanel, labelCell, HltcSettings.userLabel);
        CellConstraints fieldCell = new CellConstraints(1, 0, 81);
        TextComponent userField = builder.addTextField(subpanel, fieldCell, 10, config.getAdjustmentValues("USERID"));
        // Both cells move down one row, so password sits on row 1; the next pair of increments
        // puts domain on row 2.
        ++labelCell.row;
        ++fieldCell.row;
        builder.addLabel(subpanel, labelCell, HltcSettings.passwordLabel);
        TextComponent passwordField = builder.addPasswordField(subpanel, fieldCell, 10);
        ++labelCell.row;
        ++fieldCell.row;
        builder.addLabel(subpanel, labelCell, HltcSettings.domainLabel);
        TextComponent domainField = builder.addTextField(subpanel, fieldCell, 10, config.getAdjustmentValues("DOMAIN"));
        
        LabeledRow wolPage = LabeledRow.create(panel, "T", HltcSettings.textED, null);
        NativeWidget center = builder.addPanel(wolPage.innerPanel, "Center", builder.getCenterLayout());
        builder.addImage(center, null, "/hob/cuc/rdvpn2.gif");
        
        LabeledRow page4 = LabeledRow.create(panel, "V", HltcSettings.textFU, "/hob/cuc/rdvpn2.jpg", 1);
        page4.setTextAndHint(HltcSettings.textGa, "/hob/hltc/information2.png");
        NativeWidget subpanel2 = builder.addPanel(page4.innerPanel, "Center", builder.getGridLayout());
        builder.addLabel(subpanel2, builder.cellAt(0, 0, 1, 1, 17), HltcSettings.textFV);
        TextComponent serverField = builder.addTextField(subpanel2, builder.cellWeighted(1, 0, 0, 1, 0.0, 17, 2), 10, config.getAdjustmentValues("WSPDYNIP"));
        Insets insets = new Insets(0, 0, 10, 0);
        builder.addLabel(subpanel2, builder.cellInsets(1, 1, insets), HltcSettings.textFW);
        TextComponent portField = builder.addTextField(subpanel2, builder.cellFull(1, 1, 0, 1, 1.0, 0.0, 17, 2, insets), 10, config.getAdjustmentValues("WSPDYNPORT"));
        builder.addLabel(subpanel2, builder.cellAt(0, 2, 1, 1, 17), HltcSettings.textFX);
        ReadOnlyText vncPasswordField = builder.addPasswordField(subpanel2, builder.cellWeighted(1, 2, 0, 1, 0.0, 17, 2), 10);
        {
            NativeWidget subpanel3 = builder.addPanel(subpanel2, builder.cellWeighted(0, 3, 0, 0, 1.0, 18, 0), builder.getButtonLayout());
            SelectableComponent vncSslCheckbox = builder.addRadio(subpanel3, "North", HltcSettings.textFY);
            SelectableComponent vncSharedCheckbox = builder.addRadio(subpanel3, "South", HltcSettings.textFZ);
            
            this.rdpTargetPage = page4;
            this.serverField = serverField;
            this.portField = portField;
            this.vncPasswordField = vncPasswordField;
            this.vncSslCheckbox = vncSslCheckbox;
            this.vncSharedCheckbox = vncSharedCheckbox;
            // The group order is server, port, VNC password; the radio controls are left out, so
            // their state never affects whether the page counts as filled in.
            this.targetFields = new TextComponent[] { serverField, portField, vncPasswordField };
        }
        
        serverField.setFormatter(this, HltcSettings.requiredTextFormat);
        // The port field gets both a format and a range paired into one formatter argument.
        portField.setFormatter(this, DialogActions.pair(HltcSettings.portFormat, HltcSettings.portRange));
        
        this.connectPage = page1;
        this.statusLabel = statusLabel;
        this.lockPage = page2;
        this.panel = panel;
        this.userField = userField;
        this.passwordField = passwordField;
        this.domainField = domainField;
        this.loginFields = new TextComponent[] { userField, passwordField, domainField };
        this.wolPage = wolPage;
        
        // The user field uses a format that allows a domain-qualified user; the password must not
        // be empty.
        userField.setFormatter(this, HltcSettings.domainUserFormat);
        passwordField.setFormatter(this, HltcSettings.requiredTextFormat);
        
        // The domain field is required only when config forces DOMAIN; otherwise an empty domain
        // passes validation.
        if (config.isForced("DOMAIN")) {
            domainField.setFormatter(this, HltcSettings.requiredTextFormat);
        }
    }
    
    /**
     * Selects the page by id and remembers it, which switches the group that isTargetField checks.
     */
    private void showPage(LabeledRow page, String id) {
        panel.getContainer().selectPage(panel, id);
        this.currentPage = page;
    }
    
    /**
     * Updates the connect page text and picture; when the error picture is given, the message is
     * also appended to the log through logErrorDetail.
     */
    private void setStatusMessage(String image, String message) {
        this.connectPage.setTextAndHint(message, image);
        this.connectPage.outerPanel.revalidate();
        if (image == "/hob/hltc/error.png") {
            this.logErrorDetail(message, null);
        }
    }
    
    /**
     * Returns DialogActions.allOthersClosed for the target group when the target page is current,
     * and for the credential group otherwise. With a null field it checks the whole group, which
     * is how waitForLogin asks whether input is complete.
     */
    private boolean isTargetField(TextComponent field) {
        if (currentPage == rdpTargetPage) {
            return DialogActions.allOthersClosed(targetFields, field);
        }
        else {
            return DialogActions.allOthersClosed(loginFields, field);
        }
    }
    
    /**
     * Maps true to status 4 and false to status 0, and returns whether 4 was set, which equals the
     * argument.
     */
    private boolean setBusy(boolean filledin) {
        int newstate = filledin ? 4 : 0;
        clientState.setStatus(newstate);
        return newstate == 4;
    }
    
    public final String format(TextComponent field, Object egg) {
        return DialogActions.describe(field, egg);
    }
    
    /**
     * Runs the shared check for the field. For the user field it also recomputes domain
     * editability: domain stays editable only while domainEnabled is true and hasBackslash is
     * false for the user text. Status is updated only once writeHeader has set clientState, and
     * goes to 4 only if this field passes and the group check passes.
     */
    public final boolean validate(TextComponent field, Object egg) {
        boolean filledin = DialogActions.check(field, egg);
        
        if (field == userField) {
            final boolean enable = domainEnabled && !DialogActions.hasBackslash(userField.getText());
            domainField.setEditable(enable);
        }
        
        if (clientState != null) {
            setBusy(filledin && isTargetField(field));
        }
        return filledin;
    }
    
    public final String parse(String message, Object egg) {
        return DialogActions.formatWith(message, egg);
    }
    
    /**
     * Returns true at once when initialFields is 0. For 2 or 3 it refuses a non-direct redirector,
     * and it refuses when VERIFYLOGIN is yes, a state cache exists and the user id changed on a
     * CredSSP retry. Only non-first calls reset the connect page, clear the log and store
     * settings. Only modes 1 and 4 also refill every field from config.
     */
    public final boolean loadSettings(ConnectionParams config, boolean firsttime, int initialFields, int cpath, int target) {
        if (0 == initialFields) {
            return true;
        }
        
        boolean active = config.getRedirector().isDirect();
        if (initialFields == 2 || initialFields == 3) {
            if (!active) {
                return false;
            }
            
            if (config.isSetToYes("VERIFYLOGIN") && config.getStateCache() != null && config.isSetToYes("_useridchanged")) {
                return false;
            }
        }
        
        if (!firsttime) {
            this.setStatusMessage("/hob/hltc/information2.png", HltcSettings.connectingMessage);
            showPage(connectPage, "C");
            this.panel.revalidate();
            // The log is cleared before the attempt so log() starts a fresh sequence of lines.
            this.statusLabel.setText(null);
            if (initialFields == 1 || initialFields == 4) {
                userField.setEditable(config.isEnabled("USERID"));
                userField.setText(config.get("USERID"));
                
                passwordField.setEditable(config.isEnabled("PASSWORD"));
                passwordField.setText(config.get("PASSWORD"));
                
                this.domainEnabled = config.isEnabled("DOMAIN");
                domainField.setEditable(domainEnabled);
                domainField.setText(config.get("DOMAIN"));
                
                serverField.setText(config.get("WSPDYNIP"));
                portField.setText(config.get("WSPDYNPORT"));
                vncPasswordField.setText(config.get("WSPDYNVNCPASSWORD"));
                vncSslCheckbox.setSelected(config.getBoolean("WSPDYNVNCSSL", false));
                vncSharedCheckbox.setSelected(config.getBoolean("WSPDYNVNCSHARED", false));
            }
            this.settings = config;
        }
        return true;
    }
    
    /**
     * Starts one attempt. It stores the UI and context, clears the cancel, retry and MAC state,
     * and returns early when the callbacks report done, leaving abortFlags as it was. A direct
     * redirector gets a connect thread, whose flag array becomes abortFlags. Otherwise a new
     * one-element array is made and this object runs asynchronously, reaching run.
     */
    public final void writeHeader(SessionUi client, DialogActions context) {
        this.clientState = client;
        this.connectionContext = context;
        this.cancelled = false;
        this.retryRequested = false;
        this.macAddress = null;
        
        if (client.getCallbacks().isDone()) {
            return;
        }
        
        ConnectionRouter router = this.settings.getRedirector();
        if (router.isDirect()) {
            ConnectionParams config = this.settings;
            // The MAC text is trimmed, so a blank value means Wake-on-LAN stays off even when
            // USEWAKEONLAN is yes.
            String macaddress = config.getOrDefault("MACADDRESS", "").trim();
            if (config.isSetToYes("USEWAKEONLAN") && macaddress.length() > 0) {
                try {
                    this.macAddress = StringUtil.parseMac(macaddress);
                    this.wolRelay = router.wakeList;
                    this.wolPort = config.getInt("WAKEONLANPORT", 9);
                }
                catch (ParseException ex) {
                    // A parse failure is only reported; macAddress stays null and the attempt goes
                    // on without Wake-on-LAN.
                    config.reportError("invalid MAC address", ex);
                }
            }
            
            this.abortFlags = ConnectionRouter.startConnectThread(router.getRoutingList(), this, monitor(), config.getInt("RECEIVEBUFFERSIZE", 8192));
        }
        else {
            this.abortFlags = new boolean[1];
            DialogActions.startAsync(this, monitor(), abortFlags);
        }
    }
    
    // Runnable
    
    public final void run() {
        // Prefers the wrapped socket over the plain one. No socket at all gives cpath 2, which
        // setupSocket reports as a connect failure with code 8201; a socket gives cpath 0, the
        // full RDP handshake.
        ConnectionRouter router = this.settings.getRedirector();
        Socket socket = router.wrappedSocket != null ? router.wrappedSocket : router.socket;
        setupSocket(socket != null ? 0 : 2, socket);
    }
    
    /**
     * Keeps connecting until the deadline after a wake packet, resending the packet before each
     * try until a refusal shows the host is up. Each try waits at most 10 s. Once the deadline has
     * passed with an error recorded, the loop breaks and that error is thrown. A connected socket
     * is returned only when not aborted; on abort any socket is closed and null is returned.
     */
    private Socket connectAfterWakeOnLan(InetAddress addr, int port, byte[] mac, int millis) throws Throwable {
        long deadline = System.currentTimeMillis() + millis;
        boolean sendPacket = true;
        IOException pending = null;
        String lastMsg = null;
        ConnectionParams config = this.settings;
        for (;;) {
            // The flag array is read fresh each pass, so a newer attempt's array is the one
            // checked below.
            boolean[] abortFlags = this.abortFlags;
            Socket socket = null;
            try {
                if (sendPacket) {
                    sendWakeOnLan(config, mac, this.wolRelay, this.wolPort);
                }
                // Example: with a 90000 ms budget the first try gets 10000 ms; when 4000 ms remain
                // the try gets 4000 ms. If no time remains and nothing failed yet, one last try
                // gets 1000 ms.
                int timeout = (int)Math.min(deadline - System.currentTimeMillis(), 10000L);
                if (timeout <= 0) {
                    if (pending != null) {
                        break;
                    }
                    timeout = 1000;
                }
                socket = DialogActions.remoteConnectAddress(this.connectionContext, monitor(), addr, port, timeout, config.getInt("RECEIVEBUFFERSIZE", 8192));
            }
            catch (InterruptedIOException ioe) {
                final String msg = ioe.getMessage();
                if (!StringUtil.equalsNullable(msg, lastMsg)) {
                    config.reportError("could not create socket for Wake-on-LAN relay" + ConnectionConfig.formatAddress(addr.toString(), port), ioe);
                    this.log("WOL: Connect failed - reason: " + msg);
                    lastMsg = msg;
                }
                pending = ioe;
            }
            catch (ConnectException ce) {
                final String msg = ce.getMessage();
                if (!StringUtil.equalsNullable(msg, lastMsg)) {
                    config.reportError("could not create socket for Wake-on-LAN relay" + ConnectionConfig.formatAddress(addr.toString(), port), ce);
                    this.log("WOL: Connect failed - reason: " + msg);
                    lastMsg = msg;
                }
                // the target refuses connections, so it is awake and no further packets are needed
                sendPacket = false;
                pending = ce;
            }
            // A null socket without an exception or abort also loops, so only the deadline or an
            // abort ends the retries.
            if (!abortFlags[0] && !isAborted()) {
                if (socket != null) {
                    return socket;
                }
                continue;
            }
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ee3) {}
            }
            return null;
        }
        // Reached only through the break above, which requires a recorded error, so that error is
        // rethrown.
        if (pending != null) {
            throw pending;
        }
        return null;
    }
    
    /**
     * Returns the remaining count of a running countdown. Otherwise it shows page "T", reads
     * WAKEONLANTIMEOUT with default 90 and bounds 10 and 600, and schedules a job every 1000 ms
     * with timeout - 1 repeats. It returns the full timeout in seconds. The first label shows the
     * full value; later labels come from runJob.
     */
    private int startWakeTimer() {
        if (wolTimer != null) {
            return wolTimer.repeatCount;
        }
        else {
            showPage(wolPage, "T");
            int timeout = this.settings.getIntClamped("WAKEONLANTIMEOUT", 90, 10, 600);
            wolPage.setTextAndHint(StringUtil.format(CommonMessages.countdownFormat, Integer.toString(timeout)), "/hob/hltc/information2.png");
            this.wolTimer = TimerThread.getInstance().schedule(1000, timeout - 1, this, null);
            this.panel.revalidate();
            clientState.refresh();
            return timeout;
        }
    }
    
    /**
     * Does nothing without a running countdown. Otherwise it cancels the job, clears the field so
     * the next startWakeTimer starts afresh, and returns to page "C".
     */
    private void stopWakeTimer() {
        TimerJob job = this.wolTimer;
        if (job == null) {
            return;
        }
        TimerThread.getInstance().cancel(job);
        this.wolTimer = null;
        showPage(connectPage, "C");
        this.panel.revalidate();
    }
    
    /**
     * Returns 0 without a MAC, so no Wake-on-LAN is done. It returns 1 on abort or failure, and 2
     * with the socket stored in socketBox[0]. The first call per countdown tries a 3 s direct
     * connect to find a host that is already awake. Only timeouts are caught there; other connect
     * errors propagate to the caller. The countdown is always stopped on the way out.
     */
    public final int tryConnect(InetAddress addr, int port, Socket[] socketBox) throws Throwable {
        byte[] mac = this.macAddress;
        if (mac != null) {
            final boolean initialAttempt = (wolTimer == null);
            if (initialAttempt) {
                final int connectTimeout = 3000;
                Socket existing = null;
                boolean[] abortFlags = this.abortFlags;
                ConnectionParams config = this.settings;
                try {
                    int bufsize = config.getInt("RECEIVEBUFFERSIZE", 8192);
                    existing = DialogActions.remoteConnectAddress(this.connectionContext, monitor(), addr, port, connectTimeout, bufsize);
                }
                catch (InterruptedIOException ee) {
                    config.reportError("could not create socket " + ConnectionConfig.formatAddress(addr.toString(), port), ee);
                }
                // An abort during the probe closes any socket it opened, so the caller receives
                // nothing to release.
                if (abortFlags[0] || isAborted()) {
                    if (existing != null) {
                        try {
                            existing.close();
                        }
                        catch (IOException ee2) {}
                    }
                    return 1;
                }
                if (existing != null) {
                    socketBox[0] = existing;
                    return 2;
                }
            }
            
            Socket socket;
            try {
                boolean[] abortFlags = this.abortFlags;
                // The countdown seconds become the deadline: for example, a 90 s timeout gives
                // connectAfterWakeOnLan 90000 ms.
                socket = connectAfterWakeOnLan(addr, port, mac, startWakeTimer() * 1000);
                if (socket == null) {
                    // Only a null result with no abort is shown as an error with code 8199; an
                    // aborted attempt returns 1 silently.
                    if (!abortFlags[0] && !isAborted()) {
                        final String message = HltcSettings.connectFailedMessage;
                        setStatusMessage("/hob/hltc/error.png", message);
                        this.resetState();
                        this.clientState.onFailure(HltcSettings.errorTitle, message, "SOCKET_CONNECT",
                                BaseSession.securityCode(8199), null, null);
                        return 1;
                    }
                    return 1;
                }
                socketBox[0] = socket;
            }
            finally {
                stopWakeTimer();
            }
            
            return 2;
        }
        
        return 0;
    }
    
    /**
     * Timer callback on the timer thread; the label shows the job's remaining repeat count as
     * seconds.
     */
    public final void runJob(TimerJob job) {
        final int timeout = job.repeatCount;
        wolPage.setTextAndHint(StringUtil.format(CommonMessages.countdownFormat, Integer.toString(timeout)), "/hob/hltc/information2.png");
    }
    
    /**
     * Stops any countdown and steps the UI status through 6, 9 and 0 in that order before a
     * failure is reported.
     */
    private void resetState() {
        stopWakeTimer();
        SessionUi uistate = this.clientState;
        uistate.setStatus(6);
        uistate.setStatus(9);
        uistate.setStatus(0);
    }
    
    /**
     * Blocks until the current field group is complete or the attempt is aborted. With shouldready
     * set and the group already complete, it returns true without waiting. Each wake re-checks
     * abort first, then completeness, so spurious wakeups and partial input simply wait again.
     * Callers must hold a non-null abortFlags.
     */
    private boolean waitForLogin(SessionUi uistate, boolean shouldready) {        
        final Object monitor = uistate.getSyncObject();

        boolean filledin = isTargetField(null);
        setBusy(filledin);
        
        if (filledin && shouldready) {
            return true;
        }
        
        synchronized (monitor) {
            for (;;) {
                try {
                    // waiting is true only around the wait itself, so reset and saveSettings know
                    // a thread is parked on the monitor.
                    this.waiting = true;
                    uistate.refresh();
                    monitor.wait();
                }
                catch (InterruptedException e) {
                    // An interrupt is only printed; the loop still checks abort and completeness
                    // and may wait again.
                    e.printStackTrace();
                }
                finally {
                    this.waiting = false;
                }
                
                if (abortFlags[0] || isAborted()) {
                    return false;
                }
                
                filledin = setBusy(isTargetField(null));
                if (filledin) {
                    return true;
                }
            }
        }
    }

    /**
     * Uses loginfields for input and output: it fills the three fields from it and shows page "L"
     * with a message picked by credSspErr. It waits for complete input, then stores the entered
     * values back into the same array. Code 0 gives the plain prompt with the lock picture. The
     * listed codes pick specific texts, and any other code is shown in hex. It returns false only
     * when waitForLogin reports an abort.
     */
    private boolean retryWithCredentials(String servername, String[] loginfields, int credSspErr) {
        SessionUi uistate = this.clientState;
        
        this.userField.setText(loginfields[0]);
        this.passwordField.setText(loginfields[1]);
        this.domainField.setText(loginfields[2]);
        uistate.setStatus(8);
        
        String image = "/hob/hltc/lock_error.png";
        String message;
        switch (credSspErr) {
            case -2146893044:
                message = HltcSettings.lbLogonErrorMessage;
                break;
            case -2146893042:
                message = StringUtil.format(HltcSettings.textFC, servername);
                break;
            case -2146892962: 
            case -2146892961:
                message = StringUtil.format(HltcSettings.textFD, servername);
                break;
            case 0:
                message = StringUtil.format(HltcSettings.textFA, servername);
                image = "/hob/hltc/lock.png";
                break;
            default:
                message = StringUtil.format(HltcSettings.textFE, "0x"
                        + StringUtil.toHex(credSspErr, 8));
                break;
        }
        lockPage.setTextAndHint(message, image);
        showPage(lockPage, "L");
        panel.revalidate();
        
        // Focus goes to the first active credential field, so the user can type straight away.
        Widget focused = DialogActions.firstActive(this.loginFields);
        if (focused != null) {
            focused.requestFocus();
        }
        uistate.setStatus(6);
        
        if (!waitForLogin(uistate, false)) {
            return false;
        }
        
        showPage(connectPage, "C");
        this.panel.revalidate();
        uistate.setStatus(8);
        uistate.setStatus(0);
        
        loginfields[0] = this.userField.getSelection();
        loginfields[1] = this.passwordField.getSelection();
        loginfields[2] = this.domainField.getSelection();
        return true;
    }
    
    /**
     * Returns -1 when the prompt was aborted, 0 when user and domain are unchanged, and 1
     * otherwise. Example: user "user1" and domain "D" changed to "user2" and "D" gives 1; a new
     * password alone gives 0.
     */
    private int promptCredentials(String servername, int credSspErr) {
        final String origUser = this.userField.getSelection();
        final String origDomain = this.domainField.getSelection();
        String[] loginfields = { origUser, this.passwordField.getSelection(), origDomain };
        if (!retryWithCredentials(servername, loginfields, credSspErr)) {
            return -1;
        }
        String newUser = loginfields[0];
        String newDomain = loginfields[2];
        return StringUtil.equalsNullable(origUser, newUser) && StringUtil.equalsNullable(origDomain, newDomain) ? 0 : 1;
    }
    
    private void sendWakeOnLan(ConnectionParams config, byte[] mac, HostList relayHosts, int port) throws IOException {
        byte[] packetdata = FileIoPlatform.repeatBytes(mac);
        DatagramSocket wolSocket = new DatagramSocket();
        
        try {
            if (relayHosts == null) {
                InetAddress addr = InetAddress.getByName("255.255.255.255");
                DatagramPacket pkt = new DatagramPacket(packetdata, packetdata.length, addr, port);
                this.log("WOL: " + StringUtil.format(HltcSettings.textEp, ConnectionConfig.formatAddress(addr.toString(), port)));
                wolSocket.send(pkt);
                return;
            }
            
            // The list cursor is rewound so every call walks all relays from the start.
            relayHosts.reset();
            int count = 0;
            while (relayHosts.next()) {
                HostEntry almt = relayHosts.current;
                if (!almt.hasAddress()) {
                    try {
                        relayHosts.resolveAddresses(almt);
                    }
                    catch (UnknownHostException ex05) {
                        config.reportError("unable to reach Wake-On-LAN relay '" + almt.host + "'", ex05);
                        this.log("WOL: " + StringUtil.format(HltcSettings.textEq, almt.host));
                        continue;
                    }
                }

                // startIndex is set to -1 before nextAddress walks the entry's resolved addresses.
                almt.startIndex = -1;
                while (almt.nextAddress()) {
                    InetAddress addr = almt.currentAddress();
                    DatagramPacket pkt = new DatagramPacket(packetdata, packetdata.length, addr, almt.port);
                    this.log("WOL: " + StringUtil.format(HltcSettings.textEp, ConnectionConfig.formatAddress(addr.toString(), almt.port)));
                    wolSocket.send(pkt);
                    ++count;
                }
            }
            if (count == 0) {
                this.log("WOL: " + HltcSettings.textEr);
                throw new IOException("no Wake-On-LAN relays available");
            }
        }
        finally {
            wolSocket.close();
        }
    }
    
    /**
     * Handles three cases by cpath. Case 1 with a MAC only sends a wake packet and waits a bounded
     * time. Any other non-zero cpath is reported as failure code 8201. Case 0 performs the full
     * RDP connect: optional load-balancer step, security negotiation, optional TLS or CredSSP with
     * credential prompts, then handing the streams to the session. It returns true only when the
     * chosen path completes without abort.
     */
    public final boolean setupSocket(int cpath, Socket socket) {
        String cause;
        boolean[] abortFlags;
        SessionUi uistate = this.clientState;
        if (cpath == 1 && this.macAddress != null) {
            int seconds = startWakeTimer();
            // A countdown whose remaining count has reached zero ends the wake phase as a connect
            // failure with code 8199.
            if (seconds <= 0) {
                cause = BaseSession.formatError(HltcSettings.connectFailedMessage, 8199, null);
                this.setStatusMessage("/hob/hltc/error.png", cause);
                this.resetState();
                uistate.onFailure(HltcSettings.errorTitle, cause, "SOCKET_CONNECT",
                        BaseSession.securityCode(8199), null, null);
                return false;
            }
            
            try {
                sendWakeOnLan(this.settings, this.macAddress, this.wolRelay, this.wolPort);
            }
            catch (IOException ioe) {
                cause = BaseSession.formatError(HltcSettings.connectFailedMessage, 8199, ioe);
                this.setStatusMessage("/hob/hltc/error.png", cause);
                this.resetState();
                uistate.onFailure(HltcSettings.errorTitle, cause, "SOCKET_CONNECT",
                        BaseSession.securityCode(8199), null, ioe);
                return false;
            }
            
            abortFlags = this.abortFlags;
            boolean success = false;
            try {
                final Object monitor = monitor();
                synchronized (monitor) {
                    // Example: 90 remaining seconds wait 10000 ms; 4 remaining seconds wait 4000
                    // ms. A notify from getFlags, saveSettings or onProgress ends the wait early.
                    monitor.wait(Math.min(10000, seconds * 1000));
                }
                success = true;
            }
            catch (InterruptedException ee) {}
            if (!success || abortFlags[0] || isAborted()) {
                return false;
            }
            return true;
        }
        else if (cpath != 0) {
            cause = HltcSettings.connectFailedMessage;
            this.setStatusMessage("/hob/hltc/error.png", HltcSettings.connectFailedMessage);
            this.resetState();
            uistate.onFailure(HltcSettings.errorTitle, cause, "SOCKET_CONNECT",
                    BaseSession.securityCode(8201), null, null);
            return false;
        }
        
        abortFlags = this.abortFlags;
        final ConnectionParams config = this.settings;
        final String primaryname = config.getNonEmpty("IPADDRESS", null);
        String targetname = config.getRdpTargetName();
        // The port defaults to 3389 when IPPORT is not set.
        final int port = config.getInt("IPPORT", 3389);
        
        boolean needrdpext = true;
        boolean routed = ConnectionRouter.isWspConnection(config);
        if (routed) {
            if (config.getPendingFlags() != 0) {
                // The load balancer runs only with pending flags, and only when the connection
                // type is not wspsocks or _wsp_lb is yes.
                if (!config.equalsValue("CONNTYPE", "wspsocks") || config.isSetToYes("_wsp_lb")) {
                    LoadBalancer lb = this.settings.getStateCache();
                    if (lb != null) {
                        uistate.setStatus(0);
                        
                        // -1 marks "no result yet", so the wait loop below can tell the callback's
                        // code apart.
                        this.wspResult = -1;
                        if (!lb.startConnect(primaryname, port, this.settings, this)) {
                            cause = HltcSettings.connectFailedMessage;
                            this.setStatusMessage("/hob/hltc/error.png", cause);
                            this.resetState();
                            uistate.onFailure(HltcSettings.errorTitle, cause, "WSP_CONNECT",
                                    BaseSession.securityCode(8202), null, null);
                            return false;
                        }
                        
                        int result;
                        try {
                            final Object monitor = monitor();
                            synchronized (monitor) {
                                // Waits until onProgress stores a non-negative code. After each
                                // wake the abort flags are checked, so getFlags can end this wait.
                                while ((result = this.wspResult) < 0) {
                                    monitor.wait();
                                    if (abortFlags[0] || isAborted()) {
                                        return false;
                                    }
                                }
                            }
                        }
                        catch (InterruptedException ex) {
                            return false;
                        }
                        
                        // Only code 1 counts as success; any other code is reported as a WSP
                        // connect failure with code 8202.
                        if (result != 1) {
                            // wsp connect failed
                            cause = HltcSettings.connectFailedMessage;
                            this.setStatusMessage("/hob/hltc/error.png", cause);
                            this.resetState();
                            uistate.onFailure(HltcSettings.errorTitle, cause, "WSP_CONNECT",
                                    BaseSession.securityCode(8202), null, null);
                            return false;
                        }
                    }
                }
            }

            // The target name falls back first to _displaytarget, which apply stores, then to the
            // host of the current WSP list entry.
            if (targetname == null && (targetname = config.get("_displaytarget")) == null) {
                targetname = config.getRedirector().wspList.current.host;
            }
            // The HOB-RDP-EXT1 protocol skips loading the SSL provider, and later forces plain
            // security flags.
            if (ConnectionRouter.isWspConnection(config) && ConnectionRouter.getWspProtocol(config).equals("HOB-RDP-EXT1")) {
                needrdpext = false;
            }
        }
        
        uistate.showWaiting();
        
        boolean singleSignOn = config.isSetToYes("SINGLESIGNON");
        SslProvider tlsFactory = null;
        if (needrdpext) {
            this.log("RDP: " + HltcSettings.textEk);
            try {
                SslProvider mng = SslProvider.createProvider();
                mng.init(config.get("_ssl_password"), config, true);
                tlsFactory = mng;           
            }
            catch (SslException ex) {
                config.reportError("Could not load SSL module", ex);
                logErrorDetail("Could not load SSL module", ex);
            }
        }
        
        ConnectionRouter router = config.getRedirector();
        if (router.isDirect()) {
            // A direct redirector remembers the socket so reset can later close it through the
            // redirector.
            router.socket = socket;
        }
        config.setLocalAddress(socket.getLocalAddress());
        
        c_sspi ssp = null;
        try {
            // The socket streams are wrapped through config. Later TLS or CredSSP stages replace
            // them with setStreams, which keeps the same holder.
            SocketStreams strms = new SocketStreams(socket, config.wrapInputWithTraffic(socket.getInputStream()), config.wrapOutputWithTraffic(socket.getOutputStream()), config.getInt("RECEIVEBUFFERSIZE", 8192));
            
            SessionCallback callbacks = uistate.getCallbacks();
            Rdpext1Connection rdpext1Request = callbacks.createRequest(strms, this);
            // With _rdpext1_through_wsp set, the target address and port are sent over the
            // extension request before security negotiation.
            if (config.isSetToYes("_rdpext1_through_wsp")) {
                rdpext1Request.connect3(primaryname, port, 0);
            }
            
            // The SSPI module is loaded only when a target name is known; without one the CredSSP
            // path must use the Java client below.
            if (targetname != null) {
                ssp = c_sspi.load(config);
            }
            
            // Example: a TLS factory gives 7 whether or not SSPI loaded. No factory but SSPI gives
            // 1 | 4 = 5, and neither gives 1. On a routed connection, any value other than 1 drops
            // back to 1 under HOB-RDP-EXT1 or when WSPUSETLS is no.
            int secFlags = tlsFactory != null ? 7 : 1;
            if (ssp != null) {
                secFlags |= 4;
            }
            if (routed && secFlags != 1) {
                if (!needrdpext || config.isSetToNo("WSPUSETLS")) {
                    secFlags = 1;
                }
            }
            
            this.log("RDP: " + HltcSettings.textEh);
            
            int resetOptions = 0;
            if (config.isSetToYes("VERIFYLOGIN")) {
                resetOptions |= 4;
            }
            
            // A non-negative stored security mode is reused; only a negative one triggers a
            // negotiation round through remoteHandle.
            int negotiated = config.getSecurityMode();
            if (negotiated < 0) {
                negotiated = DialogActions.remoteHandle(
                    this.connectionContext, monitor(), config, rdpext1Request, secFlags | resetOptions);
            }
            // Every blocking remote step is followed by an abort check, so a cancel during it ends
            // the attempt without reporting an error.
            if (abortFlags[0] || isAborted()) {
                return false;
            }
            
            String[] loginFields = null;
            switch (negotiated) {
                // This result clears config state and requests a rerun with status 11, without an
                // error report.
                case Integer.MIN_VALUE: {
                    config.clear2();
                    retryRequested = true;
                    uistate.setStatus(11);
                    return false;
                }
                case 0:
                case 1: {
                    this.log("RDP: " + StringUtil.format(HltcSettings.textEi, negotiated == 0 ? "RDP" : "TLS"));

                    // && binds tighter, so the prompt appears when secure data is pending, or when
                    // AUTOLOGON is yes and the credential group is incomplete.
                    if (config.isSecureDataPending() || config.isSetToYes("AUTOLOGON") && !isTargetField(null)) {
                        loginFields = new String[] { this.userField.getSelection(), this.passwordField.getSelection(), this.domainField.getSelection() };
                        if (!retryWithCredentials(targetname, loginFields, config.getInt("_credssp_loginerr", 0))) {
                            return false;
                        }
                    }
                    
                    // Mode 1 upgrades the existing socket to TLS through remoteOpen and swaps the
                    // streams; mode 0 keeps the plain streams.
                    if (negotiated != 0) {
                        if (tlsFactory == null) {
                            throw new Error("TLS is selected, but is not supported");
                        }
                        
                        this.log("RDP: " + HltcSettings.textEl);

                        Socket tlsSocket = DialogActions.remoteOpen(this.connectionContext, monitor(), tlsFactory, null, strms.s, config.getRdpTargetNames(), this.settings, this.connectPage.outerPanel, uistate);
                        if (abortFlags[0] || isAborted()) {
                            return false;
                        }
                        strms.setStreams(tlsSocket, config.wrapInputWithTraffic(tlsSocket.getInputStream()), config.wrapOutputWithTraffic(tlsSocket.getOutputStream()));

                        this.log("RDP: " + HltcSettings.textEm);
                    }
                    break;
                }
                case 2: {
                    this.log("RDP: " + StringUtil.format(HltcSettings.textEi, "CredSSP"));

                    // Bit 4 is set only when an SSL provider (7) or SSPI (adding 4) was available,
                    // so CredSSP can proceed only with one of them.
                    if ((secFlags & 4) == 0) {
                        throw new Error("CredSSP is required, but is not supported");
                    }
                    
                    this.log("RDP: " + HltcSettings.textEn);
                    
                    Socket tlsSocket = strms.s;
                    OutputStream tlsOut = null;
                    InputStream tlsIn = null;
                    
                    // Without SSPI, TLS is opened here and CredSspClient runs over those streams.
                    // With SSPI, c_sspi.open works on the raw socket and returns the streams
                    // itself.
                    if (ssp == null) {
                        String servername = targetname;
                        
                        this.log("RDP: " + HltcSettings.textEl);
                    
                        tlsSocket = DialogActions.remoteOpen(this.connectionContext, monitor(), tlsFactory, servername, tlsSocket, config.getRdpTargetNames(), this.settings, this.connectPage.outerPanel, uistate);
                        if (abortFlags[0] || isAborted()) {
                            return false;
                        }

                        tlsIn = tlsSocket.getInputStream();
                        tlsOut = tlsSocket.getOutputStream();
                        
                        this.log("RDP: " + HltcSettings.textEm);
                    }
                    
                    String user = null;
                    String domain = null;
                    String password = null;
                    // With SSPI, single sign-on and no pending secure data, user, password and
                    // domain stay null and are passed to c_sspi.open as null.
                    boolean knownPassword = ssp != null && !config.isSecureDataPending() && singleSignOn;
                    if (!knownPassword) {
                        loginFields = new String[] { this.userField.getSelection(), this.passwordField.getSelection(), this.domainField.getSelection() };
                        
                        // The prompt is skipped when secure data is pending. Otherwise it appears
                        // when no flags are pending and AUTOLOGON is off, or when the group is
                        // incomplete.
                        if (!config.isSecureDataPending() && (config.getPendingFlags() == 0 && !config.isSetToYes("AUTOLOGON") || !isTargetField(null))) {
                            if (!retryWithCredentials(targetname, loginFields, config.getInt("_credssp_loginerr", 0))) {
                                return false;
                            }
                        }
                        
                        user = loginFields[0];
                        password = loginFields[1];
                        domain = loginFields[2];
                    }
                    
                    String clientname = InetAddress.getLocalHost().getHostName();

                    if (ssp != null) {
                        Object[] authOut = new Object[2];
                        if (config.hasTraceWriter()) {
                            config.traceLine("CredSSP: targetname=" + targetname + " user=" + user + " domain=" + domain);
                        }
                        int secerr = c_sspi.open(ssp, tlsSocket, authOut, targetname, user, password, domain);
                        if (config.hasTraceWriter()) {
                            config.traceLine("CredSSP: status=0x" + Integer.toHexString(secerr));
                        }
                        // For these statuses the user is asked again and the attempt ends with a
                        // rerun request. The stored error code makes the next run's prompt show
                        // the matching message, and _useridchanged feeds the check in
                        // loadSettings.
                        if (c_sspi.isIgnorableStatus(secerr)) {
                            int result = promptCredentials(targetname, secerr);
                            if (result < 0) {
                                return false;
                            }
                            
                            config.setRedirectEnabled(true);
                            config.putBoolean("_useridchanged", result != 0);
                            config.putInt("_credssp_loginerr", secerr);
                            config.clear2();
                            
                            retryRequested = true;
                            uistate.setStatus(11);
                            return false;
                        }
                        // Any other non-zero status is a hard failure with code 8196. For example,
                        // a status of -1 appears as "0xffffffff" through Integer.toHexString.
                        if (secerr != 0) {
                            Exception failure = new Exception("SSPI failed with error 0x" + Integer.toHexString(secerr));
                            cause = BaseSession.formatError(HltcSettings.connectFailedMessage, 8196, failure);
                            setStatusMessage("/hob/hltc/error.png", BaseSession.formatError(HltcSettings.connectFailedMessage, 8196, new Exception(
                                    "SSPI failed with error 0x" + Integer.toHexString(secerr))));
                            this.resetState();
                            uistate.onFailure(HltcSettings.errorTitle, cause, "CREDSSP_CONNECT",
                                    BaseSession.securityCode(8196), null, failure);
                            return false;
                        }
                        
                        // On success c_sspi.open leaves the input stream in slot 0 and the output
                        // stream in slot 1.
                        tlsIn = (InputStream)authOut[0];
                        tlsOut = (OutputStream)authOut[1];
                    }
                    else {         
                        if (tlsFactory == null) {
                            throw new Error("CredSSP is selected, but is not supported");
                        }

                        // The array starts with the typed user and domain; splitOnBackslash gets
                        // the user text to fill it, and NTLM uses its two entries.
                        String[] userParts = { user, domain };
                        FileIoPlatform.splitOnBackslash(user, userParts);
                        String computeruser = userParts[0];
                        String computerdomain = userParts[1];
                        // The server certificate from the TLS socket is passed into the CredSSP
                        // exchange.
                        byte[] tlsCert = tlsFactory.getCertificate(tlsSocket);
                        
                        NtlmSecurityContext ntlm = new NtlmSecurityContext(computeruser, password, computerdomain, clientname);
                        CredSspClient credssp = new CredSspClient(tlsIn, tlsOut, computeruser, password, computerdomain, tlsCert, ntlm, config.getTraceWriter());
                        boolean authenticated = credssp.readTsRequests();
                        
                        // A failed exchange takes the same rerun path as SSPI, storing
                        // -2146893044, which retryWithCredentials maps to the logon-error message.
                        if (!authenticated) {
                            int result = promptCredentials(targetname, -2146893044);
                            if (result < 0) {
                                return false;
                            }
                            
                            config.setRedirectEnabled(true);
                            config.putBoolean("_useridchanged", result != 0);
                            config.putInt("_credssp_loginerr", -2146893044);
                            config.clear2();
                            
                            retryRequested = true;
                            uistate.setStatus(11);
                            return false;
                        }
                    }
                    
                    strms.setStreams(tlsSocket, config.wrapInputWithTraffic(tlsIn), config.wrapOutputWithTraffic(tlsOut));
                    // Clearing ssp after success keeps finally from releasing the context; every
                    // other exit with SSPI loaded releases it.
                    ssp = null;
                    this.log("RDP: " + HltcSettings.textEo);
                    break;
                }
                default: {
                    throw new Error("rdp_negotiate: undefined result " + negotiated);
                }
            }
            
            // The stored login error is removed once security setup succeeded, so a later prompt
            // starts without an error message.
            config.putString("_credssp_loginerr", null);
            
            uistate.showWaiting();
            
            // Credentials collected in this attempt are written back: user and domain through
            // hasCredentials, and the password under PASSWORD.
            if (loginFields != null) {
                config.hasCredentials(loginFields[0], loginFields[2]);
                config.putString("PASSWORD", loginFields[1]);
            }
            
            this.log("RDP: " + HltcSettings.secondaryConnectText);

            config.setRedirectEnabled(false);
            // Redirect is turned off before the session takes over the streams through
            // remoteInvoke.
            DialogActions.remoteInvoke(this.connectionContext, monitor(), callbacks, rdpext1Request, strms);
            if (abortFlags[0] || isAborted()) {
                return false;
            }
            
            return true;
        }
        catch (WireException ex) {
            cause = BaseSession.formatError(ex.getMessage(), ex.getCode(), ex.getNestedThrowable());
            this.setStatusMessage("/hob/hltc/error.png", cause);
            this.resetState();
            uistate.onFailure(HltcSettings.errorTitle, cause, "RDP_CONNECT",
                    BaseSession.securityCode(ex.getCode()), null, ex.getNestedThrowable());
            return false;
        }
        catch (RdpException ex) {
            String[] info = new String[3];
            cause = BaseSession.describeError(ex.getCode(), ex.getSubcode(), ex.getInnerCause(), info);
            this.setStatusMessage("/hob/hltc/error.png", cause);
            this.resetState();
            uistate.onFailure(HltcSettings.errorTitle, cause, info[0], info[1], info[2], ex.getInnerCause());
            return false;
        }
        catch (Throwable t) {
            StringUtil.logThrowable(t);
            t.printStackTrace();
            cause = BaseSession.formatError(HltcSettings.connectFailedMessage, 8193, t);
            this.setStatusMessage("/hob/hltc/error.png", cause);
            this.resetState();
            uistate.onFailure(HltcSettings.errorTitle, cause, "RDP_CONNECT",
                    BaseSession.securityCode(8193), null, t);
            return false;
        }
        finally {
            if (ssp != null) { 
                ssp.release();
            }
        }
    }
    
    /**
     * Appends one entry, putting a newline before it only when the log already has text.
     */
    public final void log(String s) {
        String log = this.statusLabel.getText();
        if (log.length() > 0) {
            log += "\n";
        }
        this.statusLabel.setText(log + s);
    }
    
    /**
     * Example: "a\r\nb" becomes "a\n\nb", then "a\n   \n   b", so continuation lines are indented
     * three spaces under the error label. The cause's toString is appended on its own indented
     * line.
     */
    private void logErrorDetail(String errortext, Throwable cause) {
        String errText = errortext.replace('\r', '\n');
        errText = StringUtil.replaceAll(errText, "\n", "\n   ");
        
        errText = HltcSettings.errorLabel + ": " + errText;
        if (cause != null) {
            errText += "\n   " + cause.toString() + ".";
        }
        log(errText);
    }
    
    /**
     * Prefixes the error label and appends the exception's localized message in parentheses when
     * one is given.
     */
    public final void onError(String message, Throwable ex) {
        message = HltcSettings.errorLabel + ": " + message;
        if (ex != null) {
            message += "\n   (" + ex.getLocalizedMessage() + ").";
        }
        this.log(message);
    }
    
    /**
     * Stores the load-balancer code and wakes every waiter; setupSocket's loop exits once the code
     * is non-negative.
     */
    public final void onProgress(LoadBalancer lb, int code) {
        Object monitor = monitor();
        synchronized (monitor) {
            this.wspResult = code;
            monitor.notifyAll();
        }
    }
    
    public final void onMessage(String part1, String part2) {
    }
    
    public final void onEntryUpdate(RemoteEntry entry) {
    }
    
    public final void onHostUpdate(RemoteHost host) {
    }
    
    /**
     * Callback keyed by identity-compared string ids. The FIRST and RETRY queries show page "V",
     * wait for a complete target and return a CONNECT command, or null when aborted or no UI
     * exists. DONE copies the target fields into config. Example: server "h1", port "5900",
     * protocols 1, SSL unchecked, shared checked gives "CONNECT INETA=h1 PORT=5900 PASSWORD=<hex
     * of password bytes> SSL=NO VNC-SHARED-FLAG=YES".
     */
    public final Object apply(Object id, Object index, Object param) {
        if (id == "RDPEXT1.QUERY_TARGET_FIRST" || id == "RDPEXT1.QUERY_TARGET_RETRY") {
            // index carries protocol bits: bit 1 is tested as a VNC connection and bit 2 as a VNC
            // session.
            int protocols = (Integer)index;
            String errordetail = null;
            if (id == "RDPEXT1.QUERY_TARGET_RETRY") {
                errordetail = (String)param;
            }
            
            boolean abort = false;
            boolean ok = false;
            ConnectionParams config = this.settings;
            SessionUi uistate = this.clientState;
            if (uistate == null) {
                abort = true;
            }
            if (!abort) {
                if (errordetail == null) {
                    boolean vncConnection = (protocols & 1) != 0;
                    boolean vncSession = (protocols & 2) != 0;
                    
                    // An invalid port is replaced with 5900 when bit 1 is set, and 3389 otherwise.
                    if (!this.portField.hasValidValue()) {
                        this.portField.setText(String.valueOf(vncConnection ? 5900 : 3389));
                    }
                    this.vncPasswordField.setEditable(vncConnection && config.isEnabled("WSPDYNVNCPASSWORD"));
                    if (vncSession) {
                        // With bit 2 set, SSL is forced on and the checkbox is not focusable, and
                        // the command below omits the SSL option.
                        this.vncSslCheckbox.setSelected(true);
                    }
                    this.vncSslCheckbox.setFocusable(vncConnection && !vncSession && config.isEnabled("WSPDYNVNCSSL"));
                    this.vncSharedCheckbox.setFocusable(vncConnection && config.isEnabled("WSPDYNVNCSHARED"));
                    
                    this.rdpTargetPage.setTextAndHint(HltcSettings.textGa, "/hob/hltc/information2.png");
                }
                else {
                    this.rdpTargetPage.setTextAndHint(StringUtil.format(HltcSettings.textGb, errordetail), "/hob/hltc/error.png");
                }
                uistate.setStatus(8);
                
                this.showPage(this.rdpTargetPage, "V");
                this.panel.revalidate();
                Widget focus = DialogActions.firstActive(this.targetFields);
                if (focus != null) {
                    focus.requestFocus();
                }
                uistate.setStatus(6);

                // Only the first query with pending flags may return at once when the fields are
                // already complete; a retry always waits for the user.
                ok = waitForLogin(uistate, errordetail == null && config.getPendingFlags() != 0);
                
                if (ok) {
                    this.showPage(this.connectPage, "C");
                    this.panel.revalidate();
                    uistate.setStatus(8);
                    uistate.setStatus(0);
                }
            }
            
            if (!ok) {
                return null;
            }
            
            String server = this.serverField.getSelection();
            String port = this.portField.getSelection();
            String command = "CONNECT INETA=" + server + " PORT=" + port;
            // VNC options are added only when bit 1 is set; the password is sent as hex of its
            // bytes.
            if ((protocols & 1) != 0) {
                byte[] bytes = StringUtil.toBytes(this.vncPasswordField.getSelection());
                command += " PASSWORD=" + StringUtil.bytesToHex(bytes, bytes.length);
                if ((protocols & 2) == 0) {
                    boolean ssl = this.vncSslCheckbox.isSelected();
                    command += " SSL=" + (ssl ? "YES" : "NO");
                }
                boolean vncshared = this.vncSharedCheckbox.isSelected();
                command += " VNC-SHARED-FLAG=" + (vncshared ? "YES" : "NO");
            }
            return command;
        }
        else if (id == "RDPEXT1.QUERY_TARGET_DONE") {
            // The chosen server also becomes the RDP target name, the single target-name list
            // entry and _displaytarget, which setupSocket uses as a fallback target.
            ConnectionParams config = this.settings;
            String commandparam = this.serverField.getSelection();
            config.putString("WSPDYNIP", this.serverField.getSelection());
            config.putString("WSPDYNPORT", this.portField.getSelection());
            config.putString("WSPDYNVNCPASSWORD", this.vncPasswordField.getSelection());
            config.putBoolean("WSPDYNVNCSSL", this.vncSslCheckbox.isSelected());
            config.putBoolean("WSPDYNVNCSHARED", this.vncSharedCheckbox.isSelected());
            
            config.putString("RDPTARGETNAME", commandparam);
            config.putStrings("_rdp_target_names", new String[] { commandparam });
            config.putString("_displaytarget", commandparam);
        }
        // Every id other than the two query ids returns null, and so does the DONE id after
        // storing its values.
        return null;
    }
}
