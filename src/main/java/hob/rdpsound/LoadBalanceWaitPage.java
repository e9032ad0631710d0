/*
 * Chooses the load-balanced target without user input when LoadBalancer.usesAdjustment is false,
 * showing only a wait text meanwhile. writeHeader starts the inherited connect with mode 3.
 * onProgress, in mode 0 or 1, picks either an application entry or a bare host and stores it in
 * the server and entry fields. saveSettings then applies that stored pair to the parameters and
 * closes the session. Until a host has been stored, saveSettings returns 1.
 */
package hob.rdpsound;

import app.awt.WindowNode;
import app.awt.NativeWidget;

/** Shows a wait message while the load balancer answers and picks the target automatically.
 */
final class LoadBalanceWaitPage extends ServerSelector implements
	ConnectionModule {
    
    private LabeledRow page;
    private DialogActions context;
    private SessionUi wizard;
    private RemoteHost server;
    private RemoteEntry entry;

    
    /**
     * Same mapping as on the select page: type 1 shows the error icon and refreshes the wizard,
     * type 2 the information icon, and anything else no icon.
     */
    protected final void reportStatus(int msgType, String msg) {
        final String icon;

        switch (msgType) {
        
        case 1:
    	icon = "/hob/hltc/error.png";
    	wizard.refresh();
    	break;
    	
        case 2:
    	icon = "/hob/hltc/information2.png";
    	break;
    	
        default:
    	icon = null;
    	break;
        }
        
	page.setTextAndHint(msg, icon);
	page.outerPanel.revalidate();
    }

    public final void paint(NativeWidget parent, Object defpan,
	    ConnectionParams param) {
	// Only a header row is built, because no controls are needed.
	page = LabeledRow.create(parent, defpan, HltcSettings.textAc, null);
    }
    
    public final boolean loadSettings(ConnectionParams param,
	    boolean editOnly, int sesId, int sesType, int sesFlags) {
	// Same gate as the select page except that sesId 2 is always skipped and usesAdjustment must
	// be false. In edit-only mode sesId 4 is rejected; otherwise the parameters are kept and the
	// header switches to the wait text.
	switch (sesId) {
	
	case 0:
	    return param.isLoadBalancing();
	    
	case 2:
	    return false;
	    
	case 3:
	    if (ConnectionRouter.isWspConnection(param))
		return false;
	    break;
	    
	case 1:
	case 4:
	    if (param.isSetToYes("_skiplb")) //NON-NLS
		return false;
	}

	if (param.getPendingFlags() == 1)
	    return false;
	
	if (param.getStateCache() == null)
	    return false;
	
	if (LoadBalancer.usesAdjustment(param))
	    return false;
	
	if (editOnly) {
	    if (sesId == 4)
		return false;
	} else {
	    settings = param;
	    page.setTextAndHint(HltcSettings.textAa, null);
	}
	
	return true;
    }

    public final void writeHeader(SessionUi wizard,
	    DialogActions context) {
	this.wizard = wizard;
	this.context = context;
	
	// Sends status 6 and then 0 before starting the inherited connect with mode 3.
	wizard.setStatus(6);
	wizard.setStatus(0);
	connect(3, wizard);
    }
    
    public final void onMessage(String title, String message) {
        WindowNode window = context.context;
	
	window.getContainer().showDialog(window,
		title, message, new String[] { HltcSettings.okButton }).getDepth();
    }
    
    public final void onProgress(LoadBalancer balancer, int mode) {
	switch (mode) {
	
	case 0:
	case 1:
	    final RemoteHost[] vis = balancer.getServers();
	    // NOSHAREDEVIATION is scaled by 100, and a result of zero, below zero or above 10000
	    // becomes 10000; e.g. 15 gives 1500 and 0 gives 10000.
	    int shoStd = this.settings.getInt("NOSHAREDEVIATION", 0) * 100; //NON-NLS
	    if ((shoStd <= 0) || (shoStd > 10000))
		shoStd = 10000;
	    if (balancer.hasAppName()) {
		// avail is sized by host count, and collectApps reports how many slots it filled;
		// selectApp only looks at that many.
		final RemoteEntry[] avail = new RemoteEntry[vis.length];
		int count = LoadBalancer.collectApps(vis, balancer.getAppName(), 
			avail);
		final RemoteEntry ac = entry = LoadBalancer.selectApp(avail, count);
		if (ac == null) {
		    reportMessages(HltcSettings.textAH);
		    closeSession();
		    return;
		}
		
		// In seamless mode prefer an entry whose host the profile accepts,
		// as long as its load stays within the allowed deviation
		if (settings.equalsValue("STARTUPMODE", "seamless") //NON-NLS
			&& (ac.sortOrder <= 0)) {
		    // Matching entries are compacted to the front of avail in place; ins never passes i,
		    // so no unread slot is overwritten.
		    ClientSession source = settings.getServiceHost();
		    int i, ins = 0;
		    for (i = 0; i < count; i++) {
		        RemoteEntry round = avail[i];
			RemoteHost server = round.owner;
			if (source.hasHandler(server.hostId, selectPort(server)))
				avail[ins++] = round;
		    }
		    RemoteEntry serv = LoadBalancer.selectApp(avail, ins);
		    // The filtered pick wins only if its host's percent minus the allowance does not
		    // exceed the first pick's; e.g. 6000 - 1500 = 4500 <= 5000 switches, but with the
		    // first pick at 4000 it keeps the first.
		    if ((serv != null) && ((serv.owner.percent - shoStd) <= ac.owner.percent))
			entry = serv;
		}
		server = entry.owner;
	    } else {
	        // Without an application name, any host from the full list may be chosen; entry is set
	        // to null so saveSettings applies the host alone.
	        server = LoadBalancer.selectServer(vis);
		if (server == null) {
		    reportMessages(HltcSettings.textAG);
		    closeSession();
		    return;
		}
		entry = null;
	    }
	    // Status 1 and then 2 are sent only after a target has been stored.
	    wizard.setStatus(1);
	    wizard.setStatus(2);
	    break;
	}
    }

    public final int saveSettings(ConnectionParams param, int result) {
	final RemoteHost server = this.server;
	// Returns 1 while onProgress has not stored a host yet.
	if (server == null)
	    return 1;
	applyTargetSettings(server, entry, param);
	closeSession();
	return 0;
    }

    public final int getFlags(ConnectionParams param, int cxResult) {
	closeSession();
	return 0;
    }

    public final void close() {
	HltcSettings.showHelp("Content/PgStartLBWait.html"); //NON-NLS
    }
}
