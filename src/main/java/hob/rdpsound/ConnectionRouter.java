/*
 * Chooses how the client reaches its server from the configuration: through a SOCKS or HTTP proxy
 * list, a WSP gateway list, a wake-on-LAN relay list, or a single direct address. The constructor
 * builds these lists once from comma-separated host:port settings, each shuffled; in automatic
 * proxy mode the HTTP proxy list is filled later by loadProxies from platform detection.
 * startConnectThread hands a chosen list to a ConnectThread, negotiateProxy runs the HTTP tunnel
 * handshake over an opened stream pair, and wrapSocket layers SSL over the result, keeping it as
 * the socket that close shuts.
 */
package hob.rdpsound;

import app.awt.Widget;
import hob.comm.HttpProxyTunnel;
import app.fileio.AuthCallback;
import app.fileio.ConnectionProbe;
import app.fileio.EventSink;
import app.fileio.HostList;
import app.fileio.StringUtil;
import app.fileio.c_winjni;
import hob.tools.HobPlatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

final class ConnectionRouter {
    private ConnectionParams config;

    /**
     * Null unless a proxy list was parsed from PROXYLIST or produced by detection.
     */
    HostList proxyList;

    /** 1 = SOCKS proxy, 2 = HTTP proxy (or automatic detection) */
    int proxyType;

    /**
     * Set when the proxy list came from PROXYLIST, which makes loadProxies skip detection.
     */
    private boolean proxyFound;

    /**
     * Entries from the last detection, kept only to tell whether a new detection changed anything.
     */
    private Vector lastProxies;

    HostList wspList;

    HostList wakeList;

    Socket socket;

    /**
     * When set, close shuts this one instead of socket.
     */
    Socket wrappedSocket;

    ConnectionRouter(ConnectionParams config) {
        this.config = config;
        Random random = new Random();

        // Load balancing ignores all proxy settings, leaving proxyType at 0 and proxyList null.
        if (!config.equalsValue("CONNTYPE", "loadbalancing")) {
            String connectionType = config.getOrDefault("PROXYMODE", "no").toLowerCase();

            if (connectionType.equals("socks") || connectionType.equals("socks4")) {
                HostList list = createProxyList(config.getOrDefault("PROXYLIST", ""),
                        1080, random);

                if (list != null) {
                    proxyType = 1;
                    this.proxyList = list;
                    proxyFound = true;
                }
            } else if (connectionType.equals("http")) {
                HostList list = createProxyList(config.getOrDefault("PROXYLIST", ""), 8080, random);

                if (list != null) {
                    proxyType = 2;
                    this.proxyList = list;
                    proxyFound = true;
                }
            } else if (connectionType.equals("auto")) {
                // Automatic mode only marks the type; the list stays null until loadProxies
                // detects proxies.
                proxyType = 2;
            }
        }

        if (isWspConnection(config)) {
            HostList list;
            // WSP entries default to port 4095; when nothing parses, an empty list is used so the
            // WSP route stays selected.
            if ((list = createProxyList(config.getOrDefault("WSPLIST", ""),
                    4095, random)) == null) {
                list = new HostList(random);
                list.shuffle();
            }

            wspList = list;
        }

        if (config.equalsValue("WAKEONLANMODE", "relay")) {
            HostList list;
            // Relay entries default to port 9, with an empty list when nothing parses.
            if ((list = createProxyList(config.getOrDefault("WAKEONLANRELAYLIST", ""),
                    9, random)) == null) {
                list = new HostList(random);
                list.shuffle();
            }

            wakeList = list;
        }
    }

    /**
     * Returns true only when the proxy list changed: a new list was built, or detection found
     * nothing and an existing list was dropped. Example: detection yields 0 while proxyList is
     * set, so the list is cleared and true returned; with proxyList already null it returns false.
     */
    final boolean loadProxies(String proxyDirectory, int omProxyType) {
        if (proxyType == 2 && !proxyFound) {
            try {
                Vector entries = new Vector();
                // The return value is the number of proxies, while entries holds twice as many
                // elements.
                int i = HobPlatform.detectProxy(proxyDirectory, omProxyType, entries);

                if (i <= 0) {
                    boolean rc = proxyList != null;
                    this.proxyList = null;
                    lastProxies = null;
                    return rc;
                }

                // Do not reinitialize the proxy list if the same list exists.
                if (lastProxies != null && lastProxies.size() == entries.size()) {
                    // The comparison is positional, so the same proxies in another order count as
                    // a change.
                    boolean changed = false;
                    int c = lastProxies.size();
                    for (int j = 0; j < c; j++) {
                        if (!lastProxies.elementAt(j)
                                .equals(entries.elementAt(j))) {
                            changed = true;
                            break;
                        }
                    }

                    if (!changed)
                        return false;
                }

                // Entries alternate between host name and port.
                proxyList = new HostList(new Random());
                // Proxy j sits at elements 2j and 2j+1; for j = 1 that is elements 2 and 3.
                for (int j = 0; j < i; j++)
                    proxyList.addHost((String) entries.elementAt(j << 1),
                            ((Integer) entries.elementAt((j << 1) + 1)).intValue());

                proxyList.shuffle();

                lastProxies = entries;
                return true;
            } catch (Throwable t) {
                // Any failure is logged and reported as no change, leaving the previous list in
                // place.
                StringUtil.logThrowable(t);
            }
        }

        return false;
    }

    /**
     * Compares by identity with the active list, proxies taking precedence over WSP; with neither
     * set, any list counts as current.
     */
    final boolean isCurrentProxy(HostList list) {
        if (proxyList != null)
            return proxyList == list;
        else if (wspList != null)
            return wspList == list;
        else
            return true;
    }

    final boolean hasProxy() {
        return proxyList != null;
    }

    /**
     * WSP gateways take precedence over the direct address; a proxy list plays no part here.
     */
    final HostList getRoutingList() {
        if (wspList != null)
            return wspList;

        return createDirectList();
    }

    /**
     * Builds a one-entry list from IPADDRESS and IPPORT, defaulting to port 3389, and throws an
     * Error when no address is configured.
     */
    final HostList createDirectList() {
        HostList directList = new HostList(new Random());
        String dip = config.getOrDefault("IPADDRESS", "");
        if (dip.length() == 0) {
            String msg = "No IP address. Error Code 76.";
            if (config.hasTraceWriter())
                config.traceLine(msg);
            throw new Error(msg);
        }
        int port = config.getInt("IPPORT", 3389);
        directList.addHost(dip, port);

        directList.shuffle();
        return directList;
    }

    final boolean isDirect() {
        return proxyList == null && wspList == null;
    }

    /**
     * If close throws, the fields keep their values because the exception is swallowed before they
     * are cleared.
     */
    public final void close() {
        try {
            if (wrappedSocket != null) {
                wrappedSocket.close();
                wrappedSocket = null;
                socket = null;
            } else if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ioe) {
            // ignored
        }
    }

    /** True when no connection is open: neither the wrapped nor the plain socket. */
    final boolean isClosed() {
        Socket s = wrappedSocket != null ? wrappedSocket : socket;
        return s == null || s.isClosed();
    }

    static boolean isWspConnection(ConnectionParams config) {
        // Matches the connection type case-insensitively; an absent value matches nothing.
        String connectionType = config.getOrDefault("CONNTYPE", "").toLowerCase();
        return connectionType.equals("wspdirect")
                || connectionType.equals("wspsocks")
                || connectionType.equals("wsplb");
    }

    static boolean isWspSocks(ConnectionParams config) {
        return config.equalsValue("CONNTYPE", "wspsocks");
    }

    /**
     * SOCKS through WSP takes precedence over the old RDP protocol, with HOB-RDP-EXT1 otherwise.
     */
    static String getWspProtocol(ConnectionParams config) {
        if (config.isSetToYes("_socks_through_wsp")) {
            return "SOCKS";
        } else if (config.isSetToYes("WSPOLD")) {
            return "RDP";
        } else {
            return "HOB-RDP-EXT1";
        }
    }

    /**
     * Writes valid entries packed to the front of the result arrays and returns their count. The
     * result arrays may be the input array, since index c never passes index h. Example: if the
     * second of three entries parses to null, the third lands at index 1 and 2 is returned.
     */
    static int parseHostPorts(String[] hostPorts, int defaultPort,
                              String[] resultHosts, int[] resultPorts) {
        int c = 0;
        for (int h = 0; h < hostPorts.length; h++) {
            Object[] info = ConnectionConfig.parseHostPort(hostPorts[h], defaultPort);
            if (info != null) {
                resultHosts[c] = (String) info[0];
                resultPorts[c++] = ((Integer) info[1]).intValue();
            }
        }
        return c;
    }

    /**
     * Returns null when no entry parses, so callers can tell that nothing was configured.
     */
    private static HostList createProxyList(String address, int defaultPort, Random random) {
        String[] proxies = StringUtil.split(address,
                ',');

        int[] ports = new int[proxies.length];
        int count = parseHostPorts(proxies, defaultPort, proxies, ports);

        if (count == 0)
            return null;

        HostList resultHosts = new HostList(random);
        for (int i = 0; i < count; i++)
            resultHosts.addHost(proxies[i], ports[i]);

        resultHosts.shuffle();
        return resultHosts;
    }

    /**
     * Appends to the given vectors without clearing them, adding hosts and boxed ports at matching
     * positions.
     */
    static void fillWspLists(ConnectionParams config,
                             Vector entryHosts,
                             Vector entryPorts) {
        String[] hostEntries = StringUtil.split(config.getOrDefault("WSPLIST", ""), ',');
        int[] ports = new int[hostEntries.length];
        int count = parseHostPorts(hostEntries, 4095, hostEntries,
                ports);

        for (int i = 0; i < count; i++) {
            entryHosts.addElement(hostEntries[i]);
            entryPorts.addElement(new Integer(ports[i]));
        }
    }

    /**
     * Negotiates a tunnel through an HTTP proxy, asking for credentials when
     * the proxy requires them.
     *
     * @return 0 on success, 5 or 6 on an authentication failure, 4 on any
     *         other proxy response
     */
    static int negotiateProxy(ConnectionParams config, InputStream in, OutputStream out,
                              String destAddress, int destPort, String proxyAuthentication,
                              AuthCallback callback)
            throws Throwable {
        Hashtable properties = new Hashtable();

        // Computer and domain names are sent only when a native helper is available; any failure
        // is reported and the tunnel still proceeds.
        c_winjni nr = config.getWinJni();
        if (nr != null) {
            try {
                properties.put("CN", nr.getComputerName());
                String dn = nr.getUsernameEx(2);
                // Keeps the part before the backslash; a name without one throws and lands in the
                // catch, after CN was already stored.
                dn = dn.substring(0, dn.indexOf('\\'));
                properties.put("DN", dn);
            } catch (Exception e) {
                config
                        .reportError("could not obtain computer and domain", e);
            }
        }

        properties.put("HOST", destAddress.trim() + ':' + destPort);
        if (proxyAuthentication != null)
            properties.put("UP", proxyAuthentication);

        // Each pass starts a new tunnel handshake over the same streams with the current
        // properties, repeating after credentials were entered or for code 2.
        for (; ; ) {
            HttpProxyTunnel tunnel = new HttpProxyTunnel();
            int code = tunnel.connect(new DataInputStream(in), new DataOutputStream(
                    out), properties);

            switch (code) {
                case 1:
                case 2: {
                    String realm = null;
                    if (proxyAuthentication != null)
                        realm = StringUtil.substringBefore(proxyAuthentication, ':');

                    // Code 1 asks the user for credentials and maps to failure 5; code 2 retries
                    // without prompting and maps to failure 6.
                    int failure = code == 1 ? 5 : 6;
                    if (code == 1) {
                        String[] col = new String[3];
                        // Declining the prompt returns failure 5; otherwise the user name and
                        // password replace UP and are also stored in the configuration.
                        if (!callback.getCredentials(HltcSettings.proxyAuthPrompt, realm,
                                3, col)) {
                            return failure;
                        } else {
                            properties.put("UP", col[0] + ":" + col[1]);
                            config.putString("_httpproxyuser", col[0]);
                            config.putString("_httpproxypassword", col[1]);
                        }
                        // A proxy that closed the connection cannot be retried on these streams,
                        // so the failure code is returned.
                        if (tunnel.getConnectionClosed())
                            return failure;

                        break;
                    }
                    if (tunnel.getConnectionClosed())
                        return failure;

                    break;
                }
                case 0:
                    return 0;
                default:
                    return 4;
            }
        }
    }

    /**
     * Rewinds the list before the thread starts so the search begins at its first entry. The
     * returned array is the thread's cancel flag, which the thread reads while holding lock.
     */
    static boolean[] startConnectThread(HostList hosts,
                                        ConnectionProbe callback, Object lock, int p) {
        boolean[] cancelledFlag = new boolean[1];

        hosts.reset();
        (new ConnectThread("JWT - socket connect", lock, cancelledFlag, hosts,
                callback, p)).start();
        return cancelledFlag;
    }

    /**
     * SSL stays on unless SSLDUMMY is set to yes.
     */
    final boolean isSslEnabled() {
        return !config.isSetToYes("SSLDUMMY");
    }

    /**
     * Any previously wrapped socket is closed first. Without SSL the plain socket itself becomes
     * the wrapped one; when _nossl is set an SslException is thrown; otherwise the SSL provider
     * wraps the socket, checking against serverName as the single alternative name when given.
     */
    final Socket wrapSocket(Socket socket, String address, String serverName,
                            Widget source, EventSink sink)
            throws Throwable {
        if (wrappedSocket != null) {
            try {
                wrappedSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            wrappedSocket = null;
        }

        ConnectionParams lConfig = config;
        if (!isSslEnabled()) {
            wrappedSocket = socket;
            return socket;
        }

        if (lConfig.isSetToYes("_nossl"))
            throw new SslException(0, "SSL not activated");

        SslProvider ssl = SslProvider.createProvider();
        ssl.init(address, lConfig, false);

        String[] altServerNames = null;
        if (serverName != null)
            altServerNames = new String[]{
                    serverName
            };

        socket = ssl.connectSsl(null, 0, socket,
                altServerNames, lConfig, source, sink, false);

        wrappedSocket = socket;
        return socket;
    }
}
