/*
 * Connects through a proxy. startConnect either has ConnectionRouter start a connect thread or
 * runs this object asynchronously, and the socket reaches setupSocket, which opens the remote
 * link, retries on password errors and negotiates SOCKS authentication. A one-element completion
 * flag is shared with the connect side: release and closeSocket set it, and isCancelled reads it
 * with the cancelled field. Status callbacks run under the UI sync object, where reportStatus
 * either drives a timer countdown or blocks in waitForNotify until notifyAll is called on that
 * object. Subclasses set settings before attach and supply the prompt and countdown display.
 */
package hob.rdpsound;

import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import hob.concurrent.JobHandler;
import app.fileio.AuthCallback;
import app.fileio.CommonMessages;
import app.fileio.ConnectionProbe;
import app.fileio.HostList;
import app.fileio.ParamTable;
import app.fileio.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ProxyConnector extends ConnectionProbe implements JobHandler, AuthCallback, Runnable
{

/**
 * Must be assigned before attach, because startConnect reads its redirector at once.
 */
protected ConnectionParams settings;

protected SessionUi ui;

private DialogActions dialog;

/**
 * Countdown timer from reportStatus; release cancels it, and so does each new countdown.
 */
private TimerJob job;

//true=finished
private boolean[] completionFlag;

/**
 * Socket still owned by this connector: reset and closeSocket close it, and setupSocket clears it
 * on success so the live link is handed on instead of closed.
 */
private Socket socket;

protected ProxyConnector() {
    super(0);
}

/**
 * Returns the object of the UI that is used for synchronization.
 */
protected final Object getLock() {
    return ui.getSyncObject();
}

/**
 * Stores the collaborators and starts connecting immediately, so settings must already be set.
 */
protected final void attach(final SessionUi ui, final DialogActions dialog) {
    this.ui = ui;
    this.dialog = dialog;
    this.startConnect();
}

/**
 * True after reset, after release has dropped the shared flag, or once the connect side has set
 * the flag.
 */
protected final synchronized boolean isCancelled() {
    return this.cancelled || this.completionFlag == null || this.completionFlag[0];
}

/**
 * Cancels the pending timer job, marks the connection attempt as finished
 * and wakes up the waiting threads.
 */
final void release() {
    ProxyConnector connector = this;
    final TimerJob job;
    if ((job = connector.job) != null) {
        TimerThread.getInstance().cancel(job);
        connector = this;
        connector.job = null;
    }
    // The flag is set before notifyAll, so a woken waiter sees isCancelled as true; nulling the
    // field keeps later calls off the array.
    if (connector.completionFlag != null) {
        connector.completionFlag[0] = true;
        connector.completionFlag = null;
    }
    synchronized (connector.getLock()) {
        connector.getLock().notifyAll();
    }
    connector.settings.getRedirector().close();
}

/**
 * Set by reset and cleared only by startConnect, so each new attempt starts uncancelled.
 */
private boolean cancelled;

/**
 * True while a thread is blocked in waitForNotify.
 */
private boolean waiting;

/**
 * Marks the attempt cancelled; while a thread waits, the socket is left open, otherwise it is
 * closed and forgotten, ignoring close errors.
 */
public final synchronized void reset() {
    this.cancelled = true;
    if (this.waiting) {
        return;
    }
    final Socket socket;
    if ((socket = this.socket) != null) {
        this.socket = null;
        try {
            socket.close();
        }
        catch (IOException ex) {}
    }
}

private synchronized void setWaiting(final boolean b) {
    this.waiting = b;
}

/**
 * Closes the owned socket and marks the shared flag finished, then release wakes waiters and
 * closes the redirector.
 */
protected final void closeSocket() {
    final Socket socket = this.socket;
    final boolean[] completionFlag = this.completionFlag;
    if (socket != null) {
        this.socket = null;
        try {
            socket.close();
        }
        catch (IOException ex) {}
    }
    if (completionFlag != null) {
        completionFlag[0] = true;
    }
    this.release();
}








/**
 * Wakes a thread parked in waitForNotify, such as reportStatus after an error report; returns 0.
 */
public int saveSettings(final ConnectionParams connectionParams, final int n) {
    if (waiting) {
        synchronized (this.getLock()) {
            this.getLock().notifyAll();
        }
    }
    return 0;
}

/**
 * The caller must hold the monitor of getLock(), as Object.wait requires; waiting is cleared in
 * finally, also after an interrupt.
 */
protected final void waitForNotify() {
    this.setWaiting(true);
    try {
        this.getLock().wait();
    }
    catch (InterruptedException ex) {
        ex.printStackTrace();
    }
    finally {
        this.setWaiting(false);
    }
}

/**
 * Returns true when the attempt is still live after being woken.
 */
protected final boolean waitIfNotCancelled() {
    ui.refresh();
    this.waitForNotify();
    return !this.isCancelled();
}






/**
 * Same steps as waitIfNotCancelled: true only if nothing cancelled the attempt while it waited.
 */
protected final boolean waitUntilCancelled() {
    ui.refresh();
    this.waitForNotify();
    return !this.isCancelled();
}




/**
 * Timer callback for the countdown started in reportStatus; the job's repeatCount is shown as the
 * remaining seconds and passed as both counts.
 */
@Override
public final void runJob(final TimerJob timerJob) {
    final int repeatCount = timerJob.repeatCount;
    this.connectSocks(StringUtil.format(CommonMessages.countdownFormat, Integer.toString(repeatCount)), repeatCount, repeatCount);
}

/**
 * When the redirector's current proxy is its wsp list, ConnectionRouter starts a thread using
 * RECEIVEBUFFERSIZE (default 8192) and returns the shared flag; otherwise a fresh flag is made and
 * this Runnable is started through DialogActions.
 */
final void startConnect() {
    final ConnectionParams settings;
    final ParamTable paramTable = settings = this.settings;
    final ConnectionRouter sessionInfo = settings.getRedirector();
    ui.setStatus(0);
    this.showProgress(1, HltcSettings.connectStartMessage);
    final HostList hostList = sessionInfo.wspList;
    this.cancelled = false;
    if (sessionInfo.isCurrentProxy(hostList)) {
        this.completionFlag = ConnectionRouter.startConnectThread(hostList, this, this.getLock(), paramTable.getInt("RECEIVEBUFFERSIZE", 8192));
    }
    else {
        this.completionFlag = new boolean[1];
        DialogActions.startAsync(this, this.getLock(), this.completionFlag);
    }
}

/**
 * A null message uses the default failure text; if the connect side already finished, only the
 * message is shown, with no status 9 and no close.
 */
private void finishWithError(final String s, final boolean alreadyFinished) {
    this.showProgress(2, (s != null) ? s : HltcSettings.connectFailedMessage);
    if (!alreadyFinished) {
        this.ui.setStatus(9);
        this.closeSocket();
    }
}

@Override
public void run() {
    // A missing redirector socket becomes code 2, which setupSocket treats as failure.
    final Socket proxySocket = this.settings.getRedirector().socket;
    this.setupSocket((proxySocket != null) ? 0 : 2, proxySocket);
}

@Override
public final boolean logTcpEvent(final String s, final int n) {
    final ConnectionRouter sessionInfo = this.settings.getRedirector();
    // If loading proxies moved the current proxy off the wsp list, status 11 is set and false
    // returned instead of delegating.
    if (sessionInfo.loadProxies(s, n) && !sessionInfo.isCurrentProxy(sessionInfo.wspList)) {
        this.ui.setStatus(11);
        return false;
    }
    return super.logTcpEvent(s, n);
}

/**
 * Returns true only when the SOCKS transfer succeeds; every other exit either shows the cancelled
 * message after a declined prompt or ends in finishWithError.
 */
@Override
public final boolean setupSocket(final int n, final Socket socket) {
    if (n != 0) {
        this.finishWithError(null, false);
        return false;
    }
    // Kept in a local because release nulls the field while this method still reads the shared
    // array.
    final boolean[] completionFlag = this.completionFlag;
    final ConnectionParams settings = this.settings;
    final ConnectionRouter sessionInfo = settings.getRedirector();
    final String hostName = sessionInfo.wspList.current.host;
    try {
        String password = settings.get("_ssl_password");
        final boolean tracing = settings.hasTraceWriter();
        if (tracing) {
            this.log("WSP: " + HltcSettings.logConnectStart);
        }
        // Counts retries after codes 5 and 6; only code 6 is limited by it.
        int attempts = 0;
        Socket remoteConnect;
        while (true) {
            try {
                remoteConnect = DialogActions.remoteConnect(this.dialog, this.getLock(), sessionInfo, socket, password, hostName, this.dialog.context, ui);
                // If the connect side finished or a cancel came in meanwhile, the new socket is
                // stored so closeSocket closes it.
                if (!completionFlag[0] && !this.isCancelled()) {
                    break;
                }
                this.socket = remoteConnect;
                this.finishWithError(null, completionFlag[0]);
                return false;
            }
            catch (SslException ex) {
                final int errorCode;
                // Code 5 prompts with mode 3 every time; a null answer ends with the cancelled
                // message but no finishWithError.
                if ((errorCode = ex.getErrorCode()) == 5) {
                    password = this.askPassword(HltcSettings.passwordPrompt, 3);
                    if (password != null) {
                        ++attempts;
                        continue;
                    }
                    this.showProgress(2, HltcSettings.connectCancelledMessage);
                    return false;
                }
                else {
                    // Code 6 re-prompts while attempts is below 3, showing attempts + 1: three
                    // code-6 failures in a row prompt with 1, 2 and 3, and a fourth takes the
                    // error path.
                    if (errorCode == 6 && attempts < 3) {
                        password = this.askPassword(HltcSettings.passwordPrompt + " (" + StringUtil.format(HltcSettings.attemptFormat, attempts + 1 + "") + ")", 4);
                        if (password != null) {
                            ++attempts;
                            continue;
                        }
                        this.showProgress(2, HltcSettings.connectCancelledMessage);
                        return false;
                    }
                    else {
                        this.log(HltcSettings.errorLabel + ": " + ex.getLocalizedMessage());
                        final int detailCode;
                        // A non-zero detail code is appended in parentheses after the label, e.g.
                        // detail 12 ends the text with the label and 12.
                        if ((detailCode = ex.getDetailCode()) != 0) {
                            this.finishWithError(ex.getDescription() + " (" + HltcSettings.errorCodeLabel + " " + detailCode + ")", completionFlag[0]);
                            return false;
                        }
                        this.finishWithError(ex.getDescription(), completionFlag[0]);
                        return false;
                    }
                }
            }
        }
        if (tracing) {
            this.log("WSP: " + HltcSettings.logConnectDone);
        }
        // The password that worked is stored so the next attempt starts with it.
        settings.putString("_ssl_password", password);
        InputStream inputStream = remoteConnect.getInputStream();
        OutputStream outputStream = remoteConnect.getOutputStream();
        if (settings.hasTraceWriter()) {
            inputStream = settings.wrapInputStream(inputStream, 5);
            outputStream = settings.wrapOutputStream(outputStream, 6);
        }
        final String socksPassword = settings.getOrDefault("WSP_SOCKS_PASSWORD", "");
        String socksAuth = settings.get("WSP_SELECTION");
        final String user;
        String credential;
        // Credentials come from the first non-empty source: the SOCKS password with its user, then
        // an SSO token sent with WSP_USERID, else WSP_USERID with WSP_PASSWORD.
        if (socksPassword.length() != 0) {
            user = settings.get("WSP_SOCKS_USER");
            if (socksAuth == null) {
                socksAuth = settings.get("WSP_SOCKS_SELECTION");
            }
            credential = socksPassword;
        }
        else {
            final String orDefault = settings.getOrDefault("SSO_TOKEN", "");
            if (orDefault.length() != 0) {
                user = settings.get("WSP_USERID");
                credential = '\t' + "\r" + orDefault;
            }
            else {
                user = settings.get("WSP_USERID");
                credential = settings.get("WSP_PASSWORD");
            }
        }
        final String socksType;
        // Plain SOCKS sends no selection.
        if ((socksType = ConnectionRouter.getWspProtocol(settings)).equals("SOCKS")) {
            socksAuth = null;
        }
        // Owned before the transfer, so reset or closeSocket can close it while authentication
        // runs.
        this.socket = remoteConnect;
        final int remoteTransfer = DialogActions.remoteTransfer(this.dialog, this.getLock(), inputStream, outputStream, user, credential, this, socksAuth, 0, 2, socksType, settings.getTable());
        if (completionFlag[0] || this.isCancelled()) {
            this.finishWithError(null, completionFlag[0]);
            return false;
        }
        boolean success = false;
        String errorText = null;
        // Results 2 and 0 succeed, differing in _wsp_lb and the display target; 5 and 6 mean
        // access denied, 7 fails with no message, and any other value is reported with its number.
        switch (remoteTransfer) {
            case 5:
            case 6: {
                errorText = "Access denied by SOCKS proxy.";
                success = false;
                break;
            }
            case 2: {
                success = true;
                settings.putBoolean("_wsp_lb", true);
                break;
            }
            case 0: {
                success = true;
                settings.putBoolean("_wsp_lb", false);
                settings.putString("_displaytarget", settings.get("WSP_SOCKS_SELECTION"));
                break;
            }
            case 7: {
                success = false;
                break;
            }
            default: {
                errorText = "Error during SOCKS proxy authentication: " + remoteTransfer;
                success = false;
                break;
            }
        }
        if (success) {
            // Cleared so later close calls leave the live link open; the redirector gets it only
            // if its current proxy is still the wsp list.
            this.socket = null;
            settings.commit();
            if (sessionInfo.isCurrentProxy(sessionInfo.wspList)) {
                sessionInfo.socket = remoteConnect;
            }
            // With USE_WSP_ACCOUNT set, non-empty SOCKS user and password become the logon
            // credentials and AUTOLOGON is turned on.
            if (settings.isSetToYes("USE_WSP_ACCOUNT")) {
                final String optional = settings.getNonEmpty("WSP_SOCKS_USER", null);
                final String optionalPassword = settings.getNonEmpty("WSP_SOCKS_PASSWORD", null);
                if (optional != null && optionalPassword != null) {
                    settings.putString("USERID", optional);
                    settings.putString("PASSWORD", optionalPassword);
                    settings.putBoolean("AUTOLOGON", true);
                }
            }
            this.log(HltcSettings.connectSuccessMessage);
            this.ui.setStatus(1);
            this.ui.setStatus(2);
            return true;
        }
        if (errorText != null) {
            this.log(HltcSettings.errorLabel + ": " + errorText);
        }
        // On failure the SOCKS selection is cleared only when no flags are pending.
        if (settings.getPendingFlags() == 0) {
            settings.putString("WSP_SOCKS_SELECTION", (String) null);
        }
    }
    catch (Throwable t) {
        StringUtil.logThrowable(t);
        t.printStackTrace();
        this.log(HltcSettings.errorLabel + ": " + t.getLocalizedMessage());
    }
    this.finishWithError(null, completionFlag[0]);
    return false;
}

protected abstract String askPassword(final String prompt, final int mode);

protected abstract void connectSocks(final String message, final int seconds, final int total);

/**
 * Only levels 2 to 4 refresh the UI, and the text is unused here; subclasses may override to show
 * it.
 */
protected void showProgress(final int n, final String s) {
    switch (n) {
        case 4:
        case 3:
        case 2: {
            this.ui.refresh();
        }
        case 1: {}
    }
}

/**
 * 1 while cancelled, else 0, read under the UI lock.
 */
@Override
public final int getFlags() {
    synchronized (this.getLock()) {
        return this.isCancelled() ? 1 : 0;
    }
}

/**
 * Bit 0x2 starts a countdown of n >> 16 seconds: n = 0x000A0002 shows 10 at once and schedules a
 * job with 1000 and 9 whose later values arrive through runJob; a previous job is cancelled first.
 */
@Override
public final void reportStatus(final String s, final int n) {
    synchronized (this.getLock()) {
        if ((n & 0x2) != 0x0) {
            final int seconds = n >> 16;
            final TimerJob job;
            if ((job = this.job) != null) {
                TimerThread.getInstance().cancel(job);
            }
            this.ui.refresh();
            this.connectSocks(StringUtil.format(CommonMessages.countdownFormat, Integer.toString(seconds)), seconds, seconds);
            if (seconds > 0) {
                this.job = TimerThread.getInstance().schedule(1000, seconds - 1, this, null);
            }
        }
        else {
            // Bit 0x1 shows the text as an error, sets status 4 and blocks until notifyAll on the
            // lock, then sets status 0; with neither bit the text is plain progress.
            if ((n & 0x1) != 0x0) {
                this.showProgress(2, s);
                this.ui.refresh();
                this.ui.setStatus(4);
                this.waitForNotify();
                this.ui.setStatus(0);
            }
            else {
                this.showProgress(1, s);
            }
        }
    }
}
}
