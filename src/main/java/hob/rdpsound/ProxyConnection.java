/*
 * Connects through an HTTP or SOCKS proxy and negotiates with it for each host in the router's
 * routing list. attach starts a connect thread over the router's proxy list, and setupSocket runs
 * once that thread has a socket. setupSocket either hands the socket to the router or starts
 * another connect thread. The monitor returned by close() guards credential prompts and logging;
 * awaitResponse waits on it, and release and saveSettings notify it. The closedFlag array shared
 * with the connect thread is the cancel signal, checked by isClosed together with stopped.
 */
package hob.rdpsound;

import app.fileio.AuthCallback;
import app.fileio.HostEntry;
import app.fileio.HostList;
import app.fileio.ConnectionProbe;
import app.fileio.StringUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class ProxyConnection extends ConnectionProbe implements AuthCallback, Runnable {
    /**
     * Read without a null check by attach, run and setupSocket, so it must be set before either is
     * called.
     */
    protected ConnectionParams config;
    boolean isHttp;
    /**
     * One-element array returned by startConnectThread; element 0 set to true cancels that
     * connect, and null means no connect is pending.
     */
    private boolean[] closedFlag;
    /**
     * True while a thread is blocked in awaitResponse; reset then leaves the socket open.
     */
    private boolean waiting;
    /**
     * Counts failures that move on to the next host, in either mode; at 3 the whole connection
     * fails.
     */
    int socksAttempts;
    /**
     * Counts rejected logins on the current host, in either mode; cleared whenever the next host
     * or a SOCKS 4 retry is started.
     */
    int httpAttempts;
    private final String prefix;
    /**
     * Non-null only while setupSocket negotiates, so reset and release can close it and break a
     * blocked read.
     */
    private Socket socket;
    boolean stopped;
    protected SessionUi channel;
    private DialogActions authenticator;

    protected ProxyConnection(boolean http) {
        super(0);
        this.isHttp = http;
        prefix = http ? "HTTP: " : "SOCKS: ";
    }

    /**
     * Fetches the shared monitor from channel on every call, so channel must already be set.
     */
    private Object close() { 
        return channel.getSyncObject(); 
    }

    /**
     * The first connect thread is started here, and its flag array becomes closedFlag; the receive
     * buffer defaults to 8192 bytes.
     */
    protected final void attach(SessionUi ui, DialogActions service) {
        channel = ui;
        authenticator = service;
        ui.setStatus(6);
        ui.setStatus(0);
        setStatus(0, isHttp ? HltcSettings.httpProxyConnecting : HltcSettings.socksProxyConnecting);
        ConnectionParams cfg = config;
        ConnectionRouter router = cfg.getRedirector();
        closedFlag = ConnectionRouter.startConnectThread(router.proxyList, this, close(), cfg.getInt("RECEIVEBUFFERSIZE", 8192));
    }

    /**
     * Sets stopped so isClosed reports true even while a waiter holds the socket open.
     */
    public final synchronized void reset() {
        stopped = true;
        if (!waiting) {
            Socket sock = socket;
            if (sock != null) {
                socket = null;
                try {
                    sock.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private synchronized void setWaiting(boolean w) {
        waiting = w;
    }

    /**
     * Cancels the pending connect, drops the flag so isClosed turns true, closes any negotiation
     * socket, then wakes threads in awaitResponse.
     */
    protected void release() {
        if (closedFlag != null) {
            closedFlag[0] = true;
            closedFlag = null;
        }
        Socket sock = socket;
        if (sock != null) {
            socket = null;
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
        synchronized (close()) {
            close().notifyAll();
        }
    }

    /**
     * Wakes a thread blocked in awaitResponse while a negotiation socket is open; always returns
     * 0.
     */
    public int saveSettings(ConnectionParams cfg, int flags) {
        if (socket != null) {
            synchronized (close()) {
                close().notifyAll();
            }
        }
        return 0;
    }

    protected abstract boolean promptUser(int flags, String msg, int attempts, String[] creds);

    /**
     * Fills creds[0] with the given user and clears creds[1] before prompting. Flags are 3 for a
     * first prompt and 4 after a rejection; with httpAttempts at 1 the message is prefixed with
     * the failure label and shows attempt 2. Returns promptUser's answer.
     */
    public final boolean getCredentials(String msg, String user, int attempts, String[] creds) {
        boolean ok;
        synchronized (close()) {
            String[] ret = creds;
            ret[0] = user;
            ret[1] = null;
            int flags = 3;
            // after a rejected login the prompt shows the failure and the attempt number
            if (httpAttempts != 0) {
                flags = 4;
                String label = isHttp ? HltcSettings.httpProxyFailed : HltcSettings.socksProxyFailed;
                msg = new StringBuffer().append(label).append("\n").append(msg).append(" (").append(StringUtil.format(HltcSettings.attemptFormat, new StringBuffer().append(httpAttempts + 1).toString())).append(")").toString();
            }
            channel.refresh();
            ok = promptUser(flags, msg, attempts, ret);
            if (ok) {
                setStatus(0, isHttp ? HltcSettings.httpProxyAuthenticating : HltcSettings.socksProxyAuthenticating);
            }
        }
        return ok;
    }

    /**
     * The caller must hold the monitor from close(), or Object.wait throws
     * IllegalMonitorStateException. An interrupt is printed and treated as a wake-up. Returns
     * false when the connection was cancelled during the wait.
     */
    protected final boolean awaitResponse() {
        setWaiting(true);
        try {
            close().wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            setWaiting(false);
        }
        if (isClosed()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null message falls back to the generic proxy failure text; release then cancels the
     * connect and closes the socket.
     */
    private void fail(String msg) {
        if (msg == null) {
            msg = (isHttp ? HltcSettings.httpProxyFailed : HltcSettings.socksProxyFailed);
        }
        setStatus(2, msg);
        this.channel.setStatus(9);
        release();
    }

    /**
     * True after reset, when no connect is pending, or when the current connect was cancelled.
     */
    protected final synchronized boolean isClosed() {
        return stopped || closedFlag == null || closedFlag[0];
    }

    public void run() {
        config.getRedirector();
        setupSocket(0, null);
    }

    public final int tryConnect(InetAddress inetaddress, int j, Socket[] asocket) throws IOException {
        return 0;
    }

    // Negotiates with the proxy once the socket is open; on a retryable failure a new connect is started and false is returned.
    public final boolean setupSocket(int errCode, Socket socket0) {
        // A nonzero code from the connect thread ends the connection at once, with no retry.
        if (errCode != 0) {
            fail(null);
            return false;
        }
        setStatus(1, isHttp ? HltcSettings.httpProxyConnecting : HltcSettings.socksProxyConnecting);
        String failMsg = null;
        int userResult;
        ConnectionParams params = config;
        ConnectionRouter router = params.getRedirector();
        HostList hosts = router.getRoutingList();
        // Kept locally because release nulls the field; element 0 can still be read after
        // negotiation.
        boolean[] flag = closedFlag;
        try {
            InputStream rawIn = socket0.getInputStream();
            OutputStream rawOut = socket0.getOutputStream();
            // Trace stream ids are 1 and 2 for HTTP, 3 and 4 for SOCKS.
            if (params.hasTraceWriter()) {
                rawIn = params.wrapInputStream(rawIn, (isHttp ? 1 : 3));
                rawOut = params.wrapOutputStream(rawOut, (isHttp ? 2 : 4));
            }
            // Only on the first host is the routing list rewound and advanced to its first entry;
            // an empty list fails immediately.
            if (socksAttempts == 0) {
                hosts.reset();
                if (!hosts.next()) {
                    fail(null);
                    return false;
                }
            }
            HostEntry entry = hosts.current;
            String host = entry.host;
            int port = entry.port;
            String addrText = ConnectionConfig.formatAddress(host, port);
            log(new StringBuffer().append(this.prefix).append(StringUtil.format(isHttp ? HltcSettings.httpProxyTargetFormat : HltcSettings.socksProxyTargetFormat, addrText)).toString());
            socket = socket0;
            int code = 0;
            boolean completed = false;
            boolean unmasked = false;
            if (isHttp) {
                // Credentials come from the _httpproxy keys, then PROXYUSER/PROXYPASSWORD, then
                // USERID/PASSWORD when PROXYUSER is absent; they are sent as user:pass only when
                // both are present.
                String user = params.getNonEmpty("_httpproxyuser", null);
                String pass = params.getNonEmpty("_httpproxypassword", null);
                if (user == null && pass == null) {
                    user = params.getNonEmpty("PROXYUSER", null);
                    pass = params.getNonEmpty("PROXYPASSWORD", null);
                    if (user == null) {
                        user = params.getNonEmpty("USERID", null);
                        pass = params.getNonEmpty("PASSWORD", null);
                    }
                }
                if (user != null && pass != null) {
                    user = new StringBuffer().append(user).append(":").append(pass).toString();
                }
                userResult = DialogActions.remoteSend(this.authenticator, close(), params, rawIn, rawOut, host, port, user, this);
                // 6 and 5 mark a rejected login; 0 is success; any other result is logged as an
                // error and counted as a host failure.
                switch (userResult) {
                    case 6: {
                        code = 1;
                        failMsg = "Authentication required";
                        break;
                    }
                    case 0: {
                        completed = true;
                        failMsg = null;
                        break;
                    }
                    case 5: {
                        code = 1;
                        failMsg = "Access denied by HTTP proxy.";
                        break;
                    }
                    default: {
                        failMsg = new StringBuffer("Error during HTTP proxy authentication: ").append(userResult).toString();
                        break;
                    }
                }
            } else {
                int version;
                String user = params.getNonEmpty("SOCKSPROXYUSER", null);
                String pass = params.getNonEmpty("SOCKSPROXYPASSWORD", null);
                if (user == null && pass == null) {
                    user = params.getNonEmpty("PROXYUSER", null);
                    pass = params.getNonEmpty("PROXYPASSWORD", null);
                    // The password is dropped when falling back to USERID.
                    if (user == null) {
                        user = params.getNonEmpty("USERID", null);
                        pass = null;
                    }
                }
                // 0 selects SOCKS 4, 1 selects SOCKS 5
                if (params.equalsValue("PROXYMODE", "socks4")) {
                    version = 0;
                } else {
                    version = 1;
                }
                // An explicit _socksproxyversion overrides PROXYMODE: 5 selects SOCKS 5 and any
                // other number selects SOCKS 4.
                if (params.hasText("_socksproxyversion")) {
                    version = (params.getInt("_socksproxyversion", 0) == 5 ? 1 : 0);
                }
                userResult = DialogActions.remoteTransfer(this.authenticator, close(), rawIn, rawOut, user, pass, this, host, port, version, null, params.getTable());
                switch (userResult) {
                    case 0: {
                        completed = true;
                        failMsg = null;
                        break;
                    }
                    // Counted as a host failure, but nothing is logged because failMsg stays null.
                    case 7: {
                        failMsg = null;
                        break;
                    }
                    case 1: {
                        // Storing 0 makes the check above pick version 0, so the retry uses SOCKS
                        // 4 on the same host.
                        params.putInt("_socksproxyversion", 0);
                        unmasked = true;
                        failMsg = "SOCKS4 response to SOCKS5 request";
                        break;
                    }
                    case 5:
                    case 6: {
                        failMsg = "Access denied by SOCKS proxy.";
                        code = 1;
                        break;
                    }
                    default: {
                        failMsg = new StringBuffer("Error during SOCKS proxy authentication: ").append(userResult).toString();
                        break;
                    }
                }
            }
            socket = null;
            // Cancellation is checked before the outcome, so even a completed negotiation is
            // discarded.
            if (flag[0] || isClosed()) {
                setStatus(2, isHttp ? HltcSettings.httpProxyCancelled : HltcSettings.socksProxyCancelled);
                return false;
            }
            if (completed) {
                // The router takes the socket; no further connect thread is started.
                router.socket = socket0;
                setStatus(1, isHttp ? HltcSettings.httpProxyConnected : HltcSettings.socksProxyConnected);
                channel.setStatus(1);
                channel.setStatus(2);
                return true;
            }
            if (code != 0) {
                log(new StringBuffer().append(this.prefix).append(isHttp ? HltcSettings.httpProxyFailed : HltcSettings.socksProxyFailed).toString());
                // The same host is retried because hosts is not advanced; the third rejection ends
                // the connection.
                httpAttempts++;
                if (httpAttempts >= 3) {
                    fail(null);
                    return false;
                }
                setStatus(4, isHttp ? HltcSettings.httpProxyFailed : HltcSettings.socksProxyFailed);
            } else if (unmasked) {
                if (failMsg != null) {
                    log(new StringBuffer().append(this.isHttp ? HltcSettings.httpProxyErrorPrefix : HltcSettings.socksProxyErrorPrefix).append(": ").append(failMsg).toString());
                }
                setStatus(0, new StringBuffer().append(isHttp ? HltcSettings.httpProxyConnecting : HltcSettings.socksProxyConnecting).append(" (SOCKS 4)").toString());
                // The downgrade retry leaves socksAttempts unchanged.
                httpAttempts = 0;
            } else {
                if (failMsg != null) {
                    log(new StringBuffer().append(this.isHttp ? HltcSettings.httpProxyErrorPrefix : HltcSettings.socksProxyErrorPrefix).append(": ").append(failMsg).toString());
                }
                socksAttempts++;
                // After 3 host failures the connection fails even if hosts remain; e.g. the third
                // failure fails at once.
                if (socksAttempts >= 3 || !hosts.next()) {
                    fail(null);
                    return false;
                } else {
                    setStatus(0, new StringBuffer().append(this.isHttp ? HltcSettings.httpProxyConnecting : HltcSettings.socksProxyConnecting).append(" (").append(StringUtil.format(HltcSettings.attemptFormat, new StringBuffer().append(socksAttempts).toString())).append(")").toString());
                    httpAttempts = 0;
                }
            }
        } catch (Throwable ex) {
            socket = null;
            StringUtil.logThrowable(ex);
            ex.printStackTrace();
            log(new StringBuffer().append(HltcSettings.errorLabel).append(": ").append(ex.getLocalizedMessage()).toString());
            socksAttempts++;
            if (socksAttempts >= 3 || !hosts.next()) {
                String[] badDetails = HltcSettings.failureLines;
                fail(new StringBuffer().append(badDetails[0]).append("\n").append(badDetails[1]).append("\n").append(ex.getLocalizedMessage()).toString());
                return false;
            }
        }
        // Each retry path reaches here and starts a fresh connect thread whose flag replaces
        // closedFlag; false tells the caller this socket was not used.
        log("");
        int bufSize = params.getInt("RECEIVEBUFFERSIZE", 8192);
        this.closedFlag = ConnectionRouter.startConnectThread(router.proxyList, this, close(), bufSize);
        return false;
    }

    protected void setStatus(int code, String msg) {
        // msg is ignored here; only codes 2, 3 and 4 refresh the channel.
        switch (code) {
            case 2:
            case 3:
            case 4:
                channel.refresh();
                return;
            default:
                return;
        }
    }

    /**
     * Returns 1 when closed and 0 otherwise, read under the shared monitor.
     */
    public final int getFlags() {
        synchronized (close()) {
            return isClosed() ? 1 : 0;
        }
    }

    public final void reportStatus(String msg, int logCode) {
        synchronized (close()) {
            log(msg);
        }
    }

    public final int chooseOption(String field, String[] info) {
        return -1;
    }
}
