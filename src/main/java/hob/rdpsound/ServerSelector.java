/*
 * Starts server discovery through the LoadBalancer held in the settings' state cache, then turns a
 * chosen host and optional application into connection parameters. connect takes one of three
 * paths: a WSP start over the redirector's wrapped socket, a start with hosts parsed from
 * SERVERLIST, or a broadcast on GATEPORT. Subclasses present text through reportStatus, which also
 * receives load-balancer errors.
 */
package hob.rdpsound;

import app.fileio.StringUtil;

import java.util.Vector;

public abstract class ServerSelector implements StatusListener {

protected ConnectionParams settings;

private boolean useSsl;

protected ServerSelector() {
}

/**
 * Settings are committed and credentials set before any path starts; an app name on the load
 * balancer picks which status text is shown.
 */
protected final void connect(final int n, final SessionUi sessionUi) {
    this.useSsl = this.settings.isSetToYes("SSL");
    this.setBusy(true);
    final ConnectionParams settings;
    (settings = this.settings).commit();
    final LoadBalancer loadBalancer;
    (loadBalancer = settings.getStateCache()).setCredentials(settings.get("USERID"), settings.get("DOMAIN"));
    this.reportStatus(2, loadBalancer.getAppName() != null ? HltcSettings.textAb : HltcSettings.textAa);
    if (ConnectionRouter.isWspConnection(settings)) {
        sessionUi.setStatus(9);
        loadBalancer.startWsp(this, settings.getRedirector().wrappedSocket, n);
        return;
    }
    // Outside unicast mode the comma-separated SERVERLIST is parsed into hosts and ports; if
    // nothing parses, messages are reported and nothing starts.
    if (!LoadBalancer.isUnicastMode(settings)) {
        final String[] split;
        final int[] array = new int[(split = StringUtil.split(settings.getOrDefault("SERVERLIST", ""), ',')).length];
        final int parsePorts = ConnectionRouter.parseHostPorts(split, 4095, split, array);
        if (parsePorts == 0) {
            this.reportMessages(HltcSettings.textAG);
            return;
        }
        // the standard RDP port is replaced by the gateway port
        for (int i = 0; i < parsePorts; ++i) {
            // For example ports [3389, 4000] become [4095, 4000].
            if (array[i] == 3389) {
                array[i] = 4095;
            }
        }
        // Only the first parsePorts entries of both arrays are passed on.
        loadBalancer.startWithHosts(this, StringUtil.join(split, parsePorts), StringUtil.truncateInts(array, parsePorts));
        return;
    }
    loadBalancer.startBroadcast(this, settings.getInt("GATEPORT", 4095));
}


public final void reset() {
}





protected void closeSession() {
    this.settings.getStateCache().cancel();
}





protected abstract void reportStatus(final int level, final String message);

/**
 * Joins the lines with newlines and reports them at level 1; the array needs at least one element,
 * e.g. {"a","b"} gives "a\nb".
 */
protected final void reportMessages(final String[] array) {
    String string = array[0];
    for (int i = 1; i < array.length; ++i) {
        string = string + "\n" + array[i];
    }
    this.reportStatus(1, string);
}

protected void setBusy(final boolean busy) {
}

@Override
public final void onError(final String s, final Throwable t) {
    // Writes into slot 2 of the shared static failureLines array, so the message stays there for
    // later reports.
    HltcSettings.failureLines[2] = s;
    this.reportMessages(HltcSettings.failureLines);
}





public void onHostUpdate(final RemoteHost serverEntry) {
}

public void onEntryUpdate(final RemoteEntry appEntry) {
}

@Override
public void onProgress(final LoadBalancer loadBalancer, final int n) {
}

/**
 * The port comes from the entry's mode field.
 */
protected final int selectPort(final RemoteHost serverEntry) {
    return serverEntry.mode;
}

protected final String formatAddress(final RemoteHost serverEntry) {
    return ConnectionConfig.formatAddress(serverEntry.hostId, this.selectPort(serverEntry));
}

/**
 * Always returns true. The target name falls back from displayName to getName, and the names list
 * keeps displayName, alias and hostId in that order, skipping nulls.
 */
protected final boolean applyTargetSettings(final RemoteHost serverEntry, final RemoteEntry appEntry, final ConnectionParams connectionParams) {
    connectionParams.putString("IPADDRESS", serverEntry.hostId);
    connectionParams.putInt("IPPORT", this.selectPort(serverEntry));
    connectionParams.putString("RDPTARGETNAME", serverEntry.displayName != null ? serverEntry.displayName : serverEntry.getName());
    // all known names of the target: RDP name, host name and address
    final Vector names = new Vector();
    if (serverEntry.displayName != null) {
        names.add(serverEntry.displayName);
    }
    if (serverEntry.alias != null) {
        names.add(serverEntry.alias);
    }
    if (serverEntry.hostId != null) {
        names.add(serverEntry.hostId);
    }
    connectionParams.putString("_rdp_target_names", StringUtil.joinList(names));
    String s;
    // The display target is alias or getName; with an application in seamless mode it stays so and
    // _applicationname is set, otherwise it becomes e.g. "Editor (srv1)" and _applicationname is
    // cleared.
    if ((s = serverEntry.alias) == null) {
        s = serverEntry.getName();
    }
    if (appEntry != null) {
        if (connectionParams.equalsValue("STARTUPMODE", "seamless")) {
            connectionParams.putString("APPNAME", appEntry.path);
            connectionParams.putString("WORKINGDIR", (String) null);
            connectionParams.putString("_applicationname", appEntry.name);
        }
        else {
            s = appEntry.name + " (" + s + ")";
            connectionParams.putString("APPNAME", appEntry.path);
            connectionParams.putString("WORKINGDIR", (String) null);
            connectionParams.putString("_applicationname", (String) null);
        }
    }
    connectionParams.putString("_displaytarget", s);
    return true;
}
}
