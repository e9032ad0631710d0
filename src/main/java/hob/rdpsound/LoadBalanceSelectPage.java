/*
 * Runs a load-balancer query and fills a list with one row per reported server or application
 * entry, so the user can pick the connection target. paint builds the list. loadSettings decides
 * whether the page applies. writeHeader resets the shared state and starts the inherited connect
 * with mode 0. The onHostUpdate and onEntryUpdate callbacks append to both entries and the list in
 * the same order, so list row i is entries element i. saveSettings maps the selected row back to a
 * host or entry and applies it to the parameters. selectedIndex also records that a connect step
 * has already started; closeSession puts it back to -1.
 */
package hob.rdpsound;

import app.awt.WindowNode;
import app.awt.ListComponent;
import app.awt.NativeWidget;
import app.awt.ComponentBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/** Lists the servers and applications reported by the load balancer for the user to choose from.
 */
final class LoadBalanceSelectPage extends ServerSelector implements
	ConnectionModule, ActionListener, ItemListener {
    
    /**
     * Header row built in paint; reportStatus and the wait/busy flow write their text into it.
     */
    private LabeledRow page;
    private ListComponent list;
    private SessionUi wizard;
    private DialogActions context;
    /**
     * Holds RemoteHost or RemoteEntry objects aligned by index with the list rows; it is rebuilt
     * in writeHeader.
     */
    private Vector entries;
    /**
     * -1 means nothing has been recorded; saveSettings stores its result argument here, and
     * onProgress mode 1 reads it.
     */
    private int selectedIndex;


    /**
     * Appends text as a new list row, whether it is an entry description or a status text, and
     * moves focus to the list when row 1 is the selected row.
     */
    private void showMessage(String msg) {
	list.addItem(msg);
	if (list.getSelectedIndex() == 1)
	    list.requestFocus();
    }
    
    /**
     * Type 1 shows the error icon and refreshes the wizard, type 2 shows the information icon, and
     * any other type shows the text alone; the outer panel is revalidated so the new text gets
     * laid out.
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
	// Builds the header row, then a sub-panel with 5-pixel border gaps holding a label above the
	// list; this page listens to the list so that selection and action events can call
	// wizard.setStatus.
	ComponentBuilder layouter = parent.getContainer();
	
	page = LabeledRow.create(parent, defpan, HltcSettings.textEy, null);

	NativeWidget panSub = layouter.addPanel(page.innerPanel, "Center", layouter.borderLayout(5, 5)); //NON-NLS
	layouter.addLabel(panSub, "North", HltcSettings.textG); //NON-NLS
	list = layouter.addList(panSub, "Center"); //NON-NLS
	list.addItemListener(this);
	list.addActionListener(this);
    }
    
    /**
     * Decides whether the page is shown. For sesId 0 only the load-balancing flag counts; 2 and 3
     * are skipped for a WSP connection; 1 and 4 are skipped when _skiplb is yes; other ids fall
     * through to the shared checks.
     */
    public final boolean loadSettings(ConnectionParams param,
	    boolean editOnly, int sesId, int sesType, int sesFlags) {
	switch (sesId) {
	
	case 0:
	    return param.isLoadBalancing();
	    
	case 2:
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
	
	// This page needs usesAdjustment to be true, the opposite of the wait page, so for a given
	// parameter set at most one of the two passes this check.
	if (!LoadBalancer.usesAdjustment(param))
	    return false;
	
	// In edit-only mode the check is answered without taking over the parameters.
	if (!editOnly)
	    settings = param;
	
	return true;
    }

    public final void writeHeader(SessionUi wizard,
	    DialogActions context) {
	this.wizard = wizard;
	this.context = context;
	
	// The list and entries are cleared together and before connect, because the host and entry
	// callbacks append to both and rely on matching indexes.
	list.clear();
	entries = new Vector();
	selectedIndex = -1;
	
	// Status codes are sent in the order 6, 10, 0, and then the wizard is refreshed before the
	// query starts.
	wizard.setStatus(6);
	wizard.setStatus(10);
	wizard.setStatus(0);
	
	wizard.refresh();
	connect(0, wizard);
    }
    
    /**
     * Builds "name | host | address | Load: N%", e.g. name Calc, host srv1 and fraction 40 give
     * "Calc | srv1 | <address> | Load: 40%", with "| disc." appended when sortOrder is above 0.
     */
    private String describeEntry(RemoteEntry round) {
	RemoteHost server = round.owner;
	String pref = server.getDisplayName();
	String desc = round.name + " | " + pref + " | " + formatAddress(server)
		+ " | Load: " + server.getFraction() + "%"; //NON-NLS
	
        if (round.sortOrder > 0)
            desc += "| disc."; //NON-NLS
        
        return desc;
    }
    
    /**
     * Same layout as describeEntry but without an entry name; the "| disc." suffix depends on
     * weight being above 0.
     */
    private String describeServer(RemoteHost server) {
	String pref = server.getDisplayName();
	String desc = pref + " | " + formatAddress(server) + " | Load: " 
		+ server.getFraction() + "%"; //NON-NLS
        
	if (server.weight > 0)
	    desc += "| disc."; //NON-NLS
	
        return desc;
    }
    
    /**
     * When the new entry's host has showHostId set, earlier rows whose hosts share that display
     * name are rebuilt in place at the same index. The cast expects entries to hold only
     * RemoteEntry objects during this run.
     */
    public final void onEntryUpdate(RemoteEntry round) {
	RemoteHost server = round.owner;
	if (server.showHostId) {
	    int size = entries.size();
	    String disp = server.displayName;
	    for (int i = 0; i < size; i++) {
		RemoteEntry other = (RemoteEntry) entries.elementAt(i);
		RemoteHost serv = other.owner;
		if (serv.showHostId
			&& disp.equals(serv.displayName))
		    list.replaceItem(describeEntry(other), i);
	    }
	}
	// Appended to entries before its row is added, keeping both sequences the same length.
	entries.addElement(round);
	showMessage(describeEntry(round));
    }
    
    /**
     * Host counterpart of onEntryUpdate; the cast expects entries to hold only RemoteHost objects
     * during this run.
     */
    public final void onHostUpdate(RemoteHost server) {
	if (server.showHostId) {
	    int size = entries.size();
	    String disp = server.displayName;
	    for (int i = 0; i < size; i++) {
		RemoteHost serv = (RemoteHost) entries.elementAt(i);
		if (serv.showHostId
			&& disp.equals(serv.displayName))
		    list.replaceItem(describeServer(serv), i);
	    }
	}
	entries.addElement(server);
	showMessage(describeServer(server));
    }
    
    public final void onMessage(String title, String message) {
        // Shows a dialog with one OK button, owned by the wizard context's window.
        WindowNode window = context.context;
	
	window.getContainer().showDialog(window,
		title, message, new String[] { HltcSettings.okButton }).getDepth();
    }
    
    public final void onProgress(LoadBalancer balancer, int mode) {
        SessionUi wizard = this.wizard;
	switch (mode) {
	
	// In mode 0, when no servers came back, a text row explains why (missing application or
	// missing server) and the session is closed; otherwise the header shows the matching
	// information text.
	case 0:
	    wizard.setStatus(9);
	    if (!balancer.hasServers()) {
		if (balancer.hasAppName())
		    showMessage(HltcSettings.joinLines(HltcSettings.textAH));
		else
		    showMessage(HltcSettings.joinLines(HltcSettings.textAG));
		closeSession();
		return;
	    }
	    reportStatus(2, balancer.hasAppName() ? HltcSettings.textFK : HltcSettings.textFJ);
	    break;
	    
	// Mode 1 advances only after saveSettings has recorded a result: a recorded 4 selects status
	// 3, and any other non-negative value selects status 2.
	case 1:
            final int index = selectedIndex;
            if (index >= 0) {
                wizard.setStatus(1);
                wizard.setStatus((index != 4) ? 2 : 3);
            }
	    break;
	}
    }

    public final int saveSettings(ConnectionParams param, int result) {
	// Returns 1 (stay) when no row is selected or the row's object is neither host nor entry; a
	// host row applies with a null entry, and an entry row applies with its owning host.
	int index = list.getSelectedIndex();
	if (index < 0)
	    return 1;
	
	Object ort = entries.elementAt(index);
	RemoteHost server;
	RemoteEntry appDesc;
	if (ort instanceof RemoteHost) {
	    appDesc = null;
	    server = (RemoteHost) ort;
	} else if (ort instanceof RemoteEntry) {
	    appDesc = (RemoteEntry) ort;
	    server = appDesc.owner;
	} else
	    return 1;
	
	applyTargetSettings(server, appDesc, param);
	// For WSP, the first call records result, disables the list and, when no session id exists
	// yet, sends a connect to IPADDRESS with IPPORT defaulting to 3389. Both outcomes return 1. On
	// success selectedIndex stays set, so a later call returns 0 at once; on failure a text row is
	// shown and closeSession clears it.
	if (ConnectionRouter.isWspConnection(param)) {
	    if (selectedIndex >= 0)
		return 0;
	    selectedIndex = result;
	    setBusy(false);
	    
	    LoadBalancer com = param.getStateCache();
	    if (com.getSessionId() == 0) {
		wizard.setStatus(0);
		if (!com.sendConnect(param.get("IPADDRESS"), //NON-NLS
    			param.getInt("IPPORT", 3389))) { //NON-NLS
		    showMessage(HltcSettings.connectFailedMessage);
		    closeSession();
		    return 1;
		}
		
		return 1;
	    }
	} else
	    closeSession();
	
	return 0;
    }

    public final int getFlags(ConnectionParams param, int cxResult) {
	// Clears _skiplb, closes the session and resets the cache, so the next loadSettings starts
	// from a fresh query state.
	param.putString("_skiplb", null); //NON-NLS
	closeSession();
	param.resetCache();
	return 0;
    }

    public final void close() {
	HltcSettings.showHelp("Content/PgStartLBSelect.html"); //NON-NLS
    }
    
    /**
     * Resetting selectedIndex lets the next saveSettings start a new connect instead of returning
     * 0 at once.
     */
    protected final void closeSession() {
	super.closeSession();
	selectedIndex = -1;
    }
    
    /**
     * The flag goes straight to setEnabled, so setBusy(false) disables the list.
     */
    protected final void setBusy(boolean busy) {
	list.setEnabled(busy);
    }
    
    /**
     * Acts only while the list has focus and a row is selected; it then sends status 2.
     */
    public final void actionPerformed(ActionEvent event) {
       if (!list.hasFocus())
	   return;
       
       if (list.getSelectedIndex() != -1)
           wizard.setStatus(2);
    }
    
    /**
     * Same guard as actionPerformed, but selection changes send status 1.
     */
    public final void itemStateChanged(ItemEvent event) {
	if (!list.hasFocus())
            return;
        
        if (list.getSelectedIndex() != -1)
            wizard.setStatus(1);
    }
}
