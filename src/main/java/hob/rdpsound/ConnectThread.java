/*
 * Walks a shared host list on a background thread, resolving each host's addresses and trying them
 * one by one until the callback accepts a connected socket or the search is stopped. The list
 * cursor, the cancel flag and every callback call are touched only while holding the external
 * lock, so another thread can stop the search by setting element 0 of the cancel array under that
 * lock. Address resolution runs outside that lock, locked only on the host entry. The callback
 * steers each attempt through the result code of tryConnect and decides through setupSocket
 * whether a socket is kept or a finished pass over the list is repeated.
 */
package hob.rdpsound;

import app.fileio.ConnectionProbe;
import app.fileio.FileIoPlatform;
import app.fileio.HostEntry;
import app.fileio.HostList;
import app.fileio.StringUtil;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/** The thread to connect to the server. */
final class ConnectThread extends Thread {
    /** external lock */
    private final Object lock;

    /** flag set by external 'stop' function */
    private final boolean[] cancelled;

    /** list of hosts to connect to */
    private final HostList hosts;

    /** callback to the hosts container */
    private final ConnectionProbe callback;

    /** socket creation flags */
    private final int flags;

    /**
     * Creates an instance of this class.
     *
     * @param name      the thread name
     * @param lock      the external lock
     * @param cancelled the flag set by an external Thread to 'stop' us
     * @param hosts     the list of hosts to connect to
     * @param callback  the callback to the hosts container
     * @param flags     the socket creation flags
     */
    ConnectThread(String name, Object lock, boolean[] cancelled,
                  HostList hosts, ConnectionProbe callback, int flags) {
        super(name);
        this.lock = lock;
        // The array is shared with the starting thread, so a true written to element 0 is seen
        // here at the next locked check.
        this.cancelled = cancelled;
        this.hosts = hosts;
        this.callback = callback;
        this.flags = flags;
    }

    /** The thread code. */
    public final void run() {
        // 1 until a host name could be resolved, 2 afterwards
        int state = 1;

        // Each pass handles one host entry; the loop ends only by returning.
        for (; ; ) {
            String host;
            int port;
            HostEntry current;
            synchronized (lock) {
                if (cancelled[0])
                    return;

                if (!hosts.next()) {
                    // With the list exhausted the callback gets the current state and a null
                    // socket; false ends the thread, otherwise the list is rewound and all cached
                    // addresses are dropped so each host is resolved again on the next pass.
                    if (!callback.setupSocket(state, (Socket) null))
                        return;

                    // Go through the list again.
                    hosts.reset();

                    // Clear DNS entry addresses and reset all pointers.
                    Vector v = hosts.hosts;
                    for (int i = 0, c = v.size(); i < c; i++) {
                        HostEntry entry = (HostEntry) v.elementAt(i);
                        entry.startIndex = -1;
                        entry.index = -1;
                        entry.addresses = null;
                    }

                    // Ends the thread when the rewound list has no entry to visit.
                    if (!hosts.hasNext())
                        return;

                    continue;
                }

                current = hosts.current;

                host = current.host;
                port = current.port;

                // A false result aborts the search before this host is resolved.
                if (!callback.logTcpEvent(host, port))
                    return;
            }

            boolean proxyConnect;

            // The lookup holds only this entry's monitor, not the shared lock; the nested lock
            // below is taken just to report a failure.
            synchronized (current) {
                if (!current.hasAddress()) {
                    try {
                        hosts.resolveAddresses(current);
                    } catch (UnknownHostException e) {
                        System.err.println("Unable to reach server '" + host
                                + "': " + e.getMessage());

                        synchronized (lock) {
                            if (cancelled[0])
                                return;

                            callback.logEvent(host,
                                    1, e.getMessage());
                        }
                        // An unresolvable host is reported with code 1 and skipped, and the outer
                        // loop moves to the next host.
                        continue;
                    }
                }

                // Reaching here means this host has addresses, so any later exhausted pass reports
                // state 2 instead of 1.
                state = 2;
                proxyConnect = false;
            }

            // Tries the resolved addresses of this host in turn; a break returns to the outer loop
            // for the next host.
            for (; ; ) {
                InetAddress address;
                synchronized (lock) {
                    if (cancelled[0])
                        return;

                    // Once per host: report it with code 0 and clear startIndex before the first
                    // address is taken.
                    if (!proxyConnect) {
                        callback.logEvent(host, 0, null);

                        current.startIndex = -1;
                        proxyConnect = true;
                    }

                    if (!current.nextAddress())
                        break;

                    address = current.currentAddress();
                    callback.log("TCP: "
                            + StringUtil.format(callback.errorTag,
                            address.toString()));
                }

                // Ok, try the address
                Throwable error;
                attempt:
                {
                    Socket[] socketConstruct;
                    int connectState;
                    try {
                        socketConstruct = new Socket[1];
                        synchronized (lock) {
                            if (cancelled[0])
                                return;

                            ConnectionProbe callback = this.callback;
                            hosts.hasNext();
                            if (current.addresses != null && current.addresses.length > 0
                                    && current.startIndex != -1) {
                                int index = current.index;
                                Object[] addresses = current.addresses;
                                int startIndex = current.startIndex;
                            }

                            // Code 1 ends the thread, 3 skips to the next address, 4 skips to the
                            // next host, 2 means the callback filled socketConstruct[0], and any
                            // other value makes this thread open the socket itself.
                            connectState = callback.tryConnect(address, port,
                                    socketConstruct);
                        }

                        if (connectState == 1)
                            return;
                    } catch (Throwable t) {
                        // An exception from tryConnect skips the connect step and is reported
                        // below like a failed connection.
                        error = t;
                        break attempt;
                    }

                    if (connectState == 3)
                        continue;

                    if (connectState == 4)
                        break;

                    // The platform connect uses a timeout value of 10000 and the stored creation
                    // flags.
                    try {
                        Socket socket;
                        // 2: the callback already supplied the socket
                        if (connectState == 2)
                            socket = socketConstruct[0];
                        else
                            socket = FileIoPlatform.getInstance().connect(address, port,
                                    10000, flags);

                        // If the search was cancelled or setupSocket declines the socket, it is
                        // closed and the thread ends without trying another address.
                        synchronized (lock) {
                            if (!cancelled[0]) {
                                callback.logStatus(0, (String) null);

                                if (callback.setupSocket(0, socket))
                                    return;
                            }
                        }

                        if (socket != null)
                            socket.close();

                        return;
                    } catch (Throwable t) {
                        error = t;
                    }
                }

                System.err.println("Unable to connect to server '" + address
                        + ":" + port + "': " + error.getMessage());

                // A failure is reported through logStatus with code 1 and the next address is
                // tried, unless the search was cancelled.
                synchronized (lock) {
                    if (!cancelled[0]) {
                        callback
                                .logStatus(1, error.getMessage());
                        continue;
                    }
                }
                return;
            }
        }
    }
}
