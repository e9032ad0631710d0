/*
 * Drives one WSP connection attempt from a page with a title banner, a hidden password row and a
 * read-only log. loadSettings decides whether the page applies and resets it. writeHeader starts
 * the work on another thread, through either ConnectionRouter.startConnectThread or
 * DialogActions.startAsync. That thread ends in setupSocket, which repeats remoteConnect and asks
 * for a password when the SSL layer reports codes 5 or 6. The thread and the UI share the
 * cancelled flag, the one-element cancelFlag array and the monitor from getLock. askPassword waits
 * on that monitor, saveSettings wakes it to accept the entry, and getFlags wakes it to cancel.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.TextComponent;
import app.awt.TextFormatter;
import app.fileio.HostList;
import app.fileio.Messages;
import app.fileio.ConnectionProbe;
import app.fileio.StringUtil;
import java.awt.GridBagConstraints;
import java.net.Socket;

final class WspConnectPage extends ConnectionProbe implements TextFormatter,
    ConnectionModule, Runnable {

    protected WspConnectPage() {
    super(0);
    }

    private ConnectionParams params;

    private LabeledRow banner;

    private NativeWidget passwordRow;

    private ReadOnlyText passwordField;

    private ReadOnlyText logArea;

    private SessionUi status;

    private DialogActions actions;

    /**
     * True only while askPassword is blocked in wait; reset reads it to decide whether the
     * redirector has to be closed.
     */
    private boolean waiting;

    /**
     * Shared with the connect thread started in writeHeader: element 0 set to true means cancel.
     * fail sets the reference to null, so isCancelled reports true from then on.
     */
    private boolean[] cancelFlag;

    private boolean cancelled;

    /**
     * Builds the widgets once. passwordRow, passwordField, logArea and banner are used later
     * without null checks, so this must run before loadSettings or askPassword.
     */
    public final void paint(NativeWidget h, Object object, ConnectionParams q) {

    Messages.loadMessages();

    final ComponentBuilder z = h.getContainer();

    banner = LabeledRow.create(h, object,
                HltcSettings.wspConnectTitle, "/hob/cuc/rdvpn2.jpg");

    final NativeWidget h1 = z.addPanel(banner.innerPanel, "Center", z.borderLayout(5, 5));

    final NativeWidget h2 = z.addBorderedPanel(h1, "North", z.gridBagLayout(), null, 2);

    z.addCaption(h2, z.cell(0, 0, 1), HltcSettings.passwordLabel);

    passwordField = z.addPasswordField(h2, z.constraints(1, 0, 1, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10);

    logArea = z.addTextArea(h1, "Center", 20);

    logArea.setEditable(false);

    passwordRow = h2;

    // Registers this page as formatter and validator of the password field, so each edit goes
    // through validate and updates the status.
    passwordField.setProperty(this, HltcSettings.requiredTextFormat);

    }

    /**
     * The monitor comes from status, so it is only available after writeHeader has stored status.
     */
    private Object getLock() {
    return status.getSyncObject();
    }

    /**
     * While a password prompt waits, the woken thread sees cancelled and returns by itself, so the
     * redirector is left open. Otherwise closing it is what ends a connect in progress.
     */
    public final synchronized void reset() {
    cancelled = true;
    if (waiting) {
        return;
    }

    params.getRedirector().close();

    }

    private synchronized void setWaiting(boolean flag) {
    waiting = flag;
    }

    /**
     * Cancel path: sets the thread's flag, wakes a pending askPassword, then marks this page
     * cancelled and closes the redirector if nothing is waiting.
     */
    public final int getFlags(ConnectionParams q, int i) {

    if (cancelFlag != null) {
        cancelFlag[0] = true;
    }

    synchronized (getLock()) {
        getLock().notify();
    }
    reset();
    return 0;

    }

    /**
     * Confirm path: waking a waiting askPassword without setting any cancel flag makes it return
     * the entered password.
     */
    public final int saveSettings(ConnectionParams q, int i) {

    if (waiting) {
        synchronized (getLock()) {
            getLock().notify();
        }
    }

    return 0;

    }

    /**
     * Accepts only a WSP connection that does not use SOCKS, never mode 2, and mode 3 only when
     * the redirector's current proxy is wspList. With flag false it also hides the password row,
     * clears the log and keeps q for the connect thread.
     */
    public final boolean loadSettings(ConnectionParams q, boolean flag, int i, int j,
        int k) {

    if (!ConnectionRouter.isWspConnection(q)) {
        return false;
    }

    if (ConnectionRouter.isWspSocks(q)) {
        return false;
    }

    if (i == 2) {
        return false;
    }

    if (i == 3) {
        final ConnectionRouter redirector = q.getRedirector();
        if (!redirector.isCurrentProxy(redirector.wspList)) {
            return false;
        }
    }

    if (!flag) {
        passwordRow.setVisible(false);
        logArea.setText(null);
        banner.setText(HltcSettings.connectingMessage);
        params = q;
    }

    return true;

    }

    public final void writeHeader(SessionUi g, DialogActions h) {

    status = g;
    actions = h;

    g.setStatus(0);

    _showMessage("/hob/hltc/information2.png", HltcSettings.connectStartMessage);

    ConnectionRouter redirector;
    final HostList o = (redirector = params.getRedirector()).wspList;

    // Cleared before the thread starts, so a reset from an earlier attempt does not abort this
    // one.
    cancelled = false;

    // When wspList is the current proxy, the router runs its own connect thread. Otherwise this
    // page runs as the Runnable with a fresh cancel array.
    if (redirector.isCurrentProxy(o)) {
        cancelFlag = ConnectionRouter.startConnectThread(o, this, getLock(),
        params.getInt("RECEIVEBUFFERSIZE", 8192));
    } else {
        cancelFlag = new boolean[1];
        DialogActions.startAsync(this, getLock(), cancelFlag);
    }

    }

    public final void close() {
    HltcSettings.showHelp("Content/PgStartWSPConn.html");
    }

    private synchronized boolean isCancelled() {
    return cancelled || cancelFlag == null || cancelFlag[0];
    }

    /**
     * Status 9 is set only when the user did not cancel. Nulling cancelFlag afterwards makes every
     * later isCancelled call return true.
     */
    private void fail(String s) {

    passwordRow.setVisible(false);

    if (s == null) {
        s = HltcSettings.connectFailedMessage;
    }

    _showMessage("/hob/hltc/error.png", s);

    if (!isCancelled()) {
        status.setStatus(9);
    }

    cancelFlag = null;

    status.refresh();

    }

    /**
     * Shows the password row and blocks the connect thread until saveSettings or getFlags notifies
     * the lock. Object.wait requires the caller to hold that monitor. Returns null when cancelled,
     * otherwise the field content.
     */
    private String askPassword(String s, String s2) {

    passwordRow.setVisible(true);

    final ReadOnlyText component = passwordField;

    banner.setTextAndHint(s, s2);

    component.setEnabled(true);
    component.requestFocus();

    // Status 4 when the password field already holds a valid value, 0 otherwise.
    _setBusy(_checkInput(null));

    status.refresh();

    setWaiting(true);
    try {
        getLock().wait();
    } catch (final InterruptedException e) {
        // an interrupt ends the wait just like a notify
    } finally {
        setWaiting(false);
    }

    component.setEnabled(false);

    if (isCancelled()) {
        return null;
    }

    status.setStatus(0);

    return component.getSelection();

    }

    /**
     * Mode 2 is passed when the redirector has no socket, which makes setupSocket fail at once.
     */
    public final void run() {

    final Socket socket = params.getRedirector().socket;

    setupSocket(socket != null ? 0 : 2, socket);

    }

    public final boolean setupSocket(final int i, final Socket socket) {

    if (i != 0) {
        fail(null);
        return false;
    }

    // Kept in a local so the check after remoteConnect still reads the array even if the field is
    // replaced or set to null meanwhile.
    final boolean[] flags = cancelFlag;
    final ConnectionRouter redirector = params.getRedirector();
    final String host = redirector.wspList.current.host;

    try {

    // Starts from the password saved by an earlier successful run; this may be null.
    String s = params.get("_ssl_password");

    final NativeWidget outerPanel = banner.outerPanel;

    final boolean flag;
    if (flag = params.hasTraceWriter()) {
        log("WSP: " + HltcSettings.logConnectStart);
    }

    // Counts password prompts of both kinds. Code 6 is retried only while j is below 3. With only
    // code-6 errors, the prompts are labelled attempts 1, 2 and 3, and the fourth such error ends
    // the loop.
    int j = 0;

    while (true) {
        try {

            // A return without SslException is a success, unless the shared flag was set during
            // the call.
            DialogActions.remoteConnect(actions, getLock(), redirector, socket, s, host, outerPanel, status);

            if (flags[0]) {
                _showMessage("/hob/hltc/error.png", HltcSettings.connectCancelledMessage);
                return false;
            }
        } catch (final SslException ssl) {

            final int k = ssl.getErrorCode();
            // Code 5 always leads to a plain password prompt, and the loop then tries again.
            if (k == 5) {
                if ((s = askPassword(HltcSettings.passwordPrompt, "/hob/hltc/lock.png")) == null) {
                    _showMessage("/hob/hltc/error.png", HltcSettings.connectCancelledMessage);
                    return false;
                }
            } else {
                // Any code other than 5 or 6 fails at once. A nonzero detail code is appended to
                // the description.
                if (k != 6 || j >= 3) {
                    log(HltcSettings.errorLabel + ": " +
                            ssl.getLocalizedMessage());

                    final int l;
                    if ((l = ssl.getDetailCode()) != 0) {
                        fail(ssl.getDescription() + " (" +
                            HltcSettings.errorCodeLabel + " " +
                            l + ")");
                        return false;
                    }
                    fail(ssl.getDescription());
                    return false;
                }

                if ((s = askPassword(HltcSettings.passwordPrompt + " (" +
                        StringUtil.format(HltcSettings.attemptFormat,
                            String.valueOf(j + 1)) + ")",
                        "/hob/hltc/lock_error.png")) == null) {
                    _showMessage("/hob/hltc/error.png", HltcSettings.connectCancelledMessage);
                    return false;
                }
            }

            j++;
            continue;
        }

        if (flag) {
            log("WSP: " + HltcSettings.logConnectDone);
        }

        // Saved so the next run of this page starts with the password that worked.
        params.putString("_ssl_password", s);
        _showMessage("/hob/hltc/information2.png", HltcSettings.connectSuccessMessage);

        // Both status values are set, in this order, only on success.
        status.setStatus(1);
        status.setStatus(2);
        return true;
    }

    } catch (final Throwable exception) {

    // Any other throwable ends here, runtime errors included. A cancelled attempt is reported as
    // cancelled rather than as an error.
    if (isCancelled()) {
        _showMessage("/hob/hltc/error.png", HltcSettings.connectCancelledMessage);
        return false;
    }

    log(HltcSettings.errorLabel + ": " + exception.getLocalizedMessage());

    fail(null);
    StringUtil.logThrowable(exception);
    exception.printStackTrace();

    return false;
    }

    }

    /**
     * Takes the icon first and the text second, the reverse of the order setTextAndHint uses.
     */
    private void _showMessage(final String s, final String s2) {

    banner.setTextAndHint(s2, s);
    banner.outerPanel.revalidate();

    }

    /**
     * Appends s as a new line; the separator is added only when the log already has text.
     */
    public final void log(String s) {

    String s3;
    if ((s3 = logArea.getText()).length() > 0) {
        s3 = s3 + "\n";
    }

    logArea.setText(s3 + s);

    }

    /**
     * l is the field being validated. It is skipped because validate supplies its result from
     * DialogActions.check.
     */
    private boolean _checkInput(final TextComponent l) {

    if (l != passwordField && !passwordField.hasValidValue()) {
        return false;
    }

    return true;

    }

    private void _setBusy(final boolean flag) {

    final int i;
    i = flag ? 4 : 0;

    status.setStatus(i);

    }

    public final String format(final TextComponent l, final Object object) {

    return DialogActions.describe(l, object);

    }

    /**
     * status is null until writeHeader runs, so edits made before then only return the check
     * result.
     */
    public final boolean validate(final TextComponent l, final Object object) {

    final boolean flag;
    flag = DialogActions.check(l, object);

    if (status != null) {
        _setBusy(flag && _checkInput(l));
    }

    return flag;

    }

    public final String parse(final String s, final Object object) {

    return DialogActions.formatWith(s, object);

    }

}
