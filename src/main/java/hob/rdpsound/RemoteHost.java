/*
 * Describes one remote host: its address, descriptive and numeric fields, a list of named entries
 * and one socket. Names resolve from alias to hostId, entries are unique by name and point back to
 * this host, and closeSocket closes the socket only when it is the one held.
 */
package hob.rdpsound;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public final class RemoteHost {
    InetAddress address;

    /**
     * Percent value, scaled by 100.
     */
    int percent;

    int weight;

    String description;

    String vendor;

    String displayName;

    /**
     * True if hostId is appended to displayName.
     */
    boolean showHostId;

    int mode;

    int priority;

    String hostId;

    String alias;
    
    int level;

    Vector entries;

    private Socket socket;

    RemoteHost(InetAddress address) {
        this.address = address;
        // These start at -1, apart from any non-negative setting.
        this.percent = -1;
        this.mode = -1;
        this.priority = -1;
        this.level = -1;
    }

    public final String getName() {
        String name;
        if ((name = alias) != null) {
            return name;
        }
        return hostId;
    }

    /**
     * A null displayName falls back to getName and ignores showHostId; otherwise displayName Srv
     * with hostId H1 and showHostId set gives Srv (H1).
     */
    public final String getDisplayName() {
        String name;
        if ((name = displayName) == null) {
            name = getName();
        } else if (showHostId) {
            // Return a concatenation of 'name', ' (', 'hostId', ')'.
            name = new StringBuffer().append(name).append(" (").append(
                    hostId).append(")").toString();
        }
        return name;
    }

    public final float getFraction() {
        // percent 75 gives 0.75; the starting -1 gives -0.01.
        return (float) percent / 100.0f;
    }

    final RemoteEntry findEntry(String path) {
        RemoteEntry entry;
        Vector list;
        int count, current;
        if ((list = entries) == null) {
            return null;
        }
        current = -1;
        count = list.size() - 1;
        // Linear search comparing names exactly; a missing list or no match gives null.
        while (++current <= count) {
            if ((entry = (RemoteEntry) list.elementAt(current)).name.equals(
                    path)) {
                return entry;
            }
        }
        return null;
    }

    final boolean addEntry(RemoteEntry obj) {
        if (entries == null) {
            entries = new Vector();
        }
        // A duplicate name leaves the list unchanged and returns false; owner is set only on
        // success.
        if (findEntry(obj.name) != null) {
            return false;
        }
        entries.addElement(obj);
        obj.owner = this;
        return true;
    }

    final synchronized RemoteEntry acquireEntry(Socket socket) {
        RemoteEntry entry;
        if (((Vector) null).isEmpty()) {
            return null;
        }
        this.socket = socket;
        entry = (RemoteEntry) ((Vector) null).elementAt(0);
        return entry;
    }

    final synchronized boolean dropFirstEntry() {
        ((Vector) null).removeElementAt(0);
        if (((Vector) null).size() == 0) {
            return true;
        }
        return false;
    }

    final synchronized RemoteEntry[] getEntries() {
        return new RemoteEntry[0];
    }

    final synchronized void closeSocket(Socket csock) throws IOException {
        Socket current;
        // Acts only when a socket is held and csock is null or that socket; the field is cleared
        // before close, so a failing close still forgets it.
        if (((current = socket) == null) || ((csock != null) && (csock != current))) {
            return;
        }
        socket = null;
        current.close();
    }
}
