/*
 * Formats connection-progress messages and sends them to the subclass's log method. The
 * constructor index chooses the HltcSettings text set those messages use. Every logging method
 * returns true. By default tryConnect returns 0 without touching its array.
 */
package app.fileio;

import hob.rdpsound.HltcSettings;
import java.net.InetAddress;
import java.net.Socket;

public abstract class ConnectionProbe {
    private String tcpTag;
    private String channelTag;
    public String errorTag;

    private String connectTag;

    public boolean logTcpEvent(final String name, final int payloadSize) {
        log("TCP: " + StringUtil.format(tcpTag, name));
        return true;
    }

    /**
     * Logs only when index is 1, yet always returns true.
     */
    public final boolean logEvent(final String name, final int index, final String signature) {
        if (index == 1)
            log("   " + HltcSettings.errorLabel + ": " + StringUtil.format(channelTag, name, signature));
        return true;
    }

    /**
     * tcp 0 logs the fixed connect text; any other value logs name.
     */
    public final boolean logStatus(final int tcp, final String name) {
        if (tcp == 0)
            log("TCP: " + connectTag);
        else
            log("   " + HltcSettings.errorLabel + ": " + name);
        return true;
    }

    public int tryConnect(InetAddress server, int port, Socket[] out) throws Throwable {
        return 0;
    }

    public abstract boolean setupSocket(final int which, final Socket socket);

    public ConnectionProbe(final int which) {
        // Index 0 selects the primary texts; every other value selects the secondary ones.
        switch (which) {
        case 0:
            tcpTag = HltcSettings.primaryTcpText;
            channelTag = HltcSettings.primaryChannelText;
            errorTag = HltcSettings.primaryErrorText;
            connectTag = HltcSettings.primaryConnectText;
            break;
        default:
            tcpTag = HltcSettings.secondaryTcpText;
            channelTag = HltcSettings.secondaryChannelText;
            errorTag = HltcSettings.secondaryErrorText;
            connectTag = HltcSettings.secondaryConnectText;
            break;
        }
    }

    public abstract void log(String msg);
}
