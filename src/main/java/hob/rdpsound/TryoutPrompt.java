/*
 * Shows the trial-version prompt, made of a page with a message area and order and extend buttons,
 * and decides while settings load whether that prompt is pending. paint builds the widgets first.
 * loadSettings then runs the license check with this object as its message sink, so showMessage
 * fills the widgets, stores the button links and sets started, which loadSettings returns. Button
 * presses reach actionPerformed, which opens the link stored by the last showMessage call.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.AwtUtils;
import app.awt.ComponentBuilder;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.fileio.TraceWriter;
import eval.license.LicenseCheck;
import eval.license.MessageSink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
  * callback handler instance for trial version
  * 
  * @threading real life object is not multi-thread safe
  * 
  */
final class TryoutPrompt implements MessageSink, ConnectionModule, ActionListener {
	
	/** page panel */
	private LabeledRow page;
	/** message text area */
	private ReadOnlyText textArea;
	/** order button */
	private ActionComponent okButton;
	/** extend button */
	private ActionComponent cancelButton;
	/** message prompt displayed? */
	private boolean started;
	/** license file check returned error */
	private boolean relFileMissing;
	/** ssl support disabled? */
	private boolean sslDisabled;
	/** order page link */
	private String okTarget;
	/** extend time link */
	private String cancelTarget;
	
	
	public final void paint(NativeWidget container, Object layout, ConnectionParams params) {
		ComponentBuilder builder = container.getBuilder();
		
		AwtUtils.loadMessages();
		page = LabeledRow.create(container, layout, AwtUtils.title, null, 1);
		page.setTextAndHint(AwtUtils.title, "/hob/hltc/key1.png");
		
		NativeWidget holder = builder.placeIn(page.innerPanel, "Center",
				 builder.createSpacer(5, 5));
		
		// create text area with a width dependent on the longest text line
		String all = LabeledRow.joinLines(AwtUtils.tryoutMessages);
		int lines = 1;
		int longest = 0;
		for (StringTokenizer iter = new StringTokenizer(all, "\n", true); iter.hasMoreTokens(); ) {
			String line;
			if ((line = iter.nextToken()).equals("\n"))
				++lines;
			longest = Math.max(longest, line.length());
		}
		// Integer scaling to 50% when the builder version is nonzero, else 80%: a longest line of
		// 45 becomes 22 or 36 columns.
		longest = (builder.getVersion() != 0 ? 50 : 80) * longest / 100;
		ReadOnlyText textArea = builder.createTextArea(holder, "Center",
				lines, longest, 4, 1);
		textArea.setReadOnly(false);
		
		NativeWidget region = builder.placeRegion(holder, "South");
		ActionComponent okButton;
		(okButton = builder.createButton(region, null, AwtUtils.orderMessage))
			.setText("O");
		okButton.addActionListener(this);
		ActionComponent cancelButton;
		(cancelButton = builder.createButton(region, null, AwtUtils.extendMessage))
			.setText("E");
		cancelButton.addActionListener(this);
		
		// The fields are assigned only here, and showMessage uses them, so paint must run before
		// any message is shown.
		this.textArea = textArea;
		this.okButton = okButton;
		this.cancelButton = cancelButton;
	}
	
	public final boolean loadSettings(ConnectionParams params, boolean refresh, int launchMode,
			int serverVersion, int procVersion) {
		// Launch mode 0 accepts without a check, a nonzero connection mode or launch mode 3
		// rejects, and a refresh returns true without checking again.
		if (launchMode == 0)
			return true;
		if (params.getPendingFlags() != 0 || launchMode == 3)
			return false;
		
		if (!refresh) {
			// Reset before the check because only showMessage, reachable through the sink passed
			// to checkLicense, sets it back to true.
			started = false;
			// check access to license information
			String[] info = LicenseCheck.checkLicense(params.getConfigUrl(), "/lib/", this);
			// A null result marks the license information as missing, which stops writeHeader from
			// setting status 1.
			relFileMissing = (info == null);
			if (info != null) {
				TraceWriter tracer;
				if ((tracer = params.getTraceWriter()) != null) {
					tracer.writeKeyValue("hltc.relfile.version", info[0]);
					tracer.writeKeyValue("hltc.relfile.release", info[1]);
					tracer.writeKeyValue("hltc.relfile.serialno", info[2]);
					tracer.writeKeyValue("hltc.relfile.components", info[4]);
					tracer.writeKeyValue("hltc.relfile.productid", info[5]);
				}
				if (info[4] != null) {
					// ssl is disabled unless component bit 0x10 is set
					try {
						sslDisabled = ((Integer.parseInt(info[4]) & 0x10) == 0);
					} catch (NumberFormatException ignored) {}
				}
				// A prompt already raised is dropped when the TRYOUTINFO option is present, so the
				// method then returns false.
				if (started && params.isSetToYes("TRYOUTINFO"))
					started = false;
			}
			// With a missing or unparsable components value, sslDisabled keeps its earlier value.
			if (!started)
				params.putBoolean("_nossl", sslDisabled);
			return started;
		}
		return true;
	}
	
	
	public final void writeHeader(SessionUi uiControl, DialogActions state) {
		// status label
		if (!relFileMissing)
			uiControl.setStatus(1);
	}
	
	public final int saveSettings(ConnectionParams params, int status) {
		params.putBoolean("_nossl", sslDisabled);
		return 0;
	}
	
	public final void reset() {
	}
	
	public final int getFlags(ConnectionParams params, int def) {
		return 0;
	}
	
	public final void close() {
		HltcSettings.showHelp("Content/PgStartTryout.html");
	}
	
	// implementation of MessageSink
	/**
	 * @see MessageSink#showMessage
	 */
	public final void showMessage(String title, String[] lines, String action1, String action2) {
		started = true;
		page.setTextAndHint(title, "/hob/hltc/key1.png");
		textArea.setText(LabeledRow.joinLines(lines));
		// A null action disables its button and leaves its target null.
		okButton.setEnabled(action1 != null);
		cancelButton.setEnabled(action2 != null);
		okTarget = action1;
		cancelTarget = action2;
	}
	
	/**
	 * @see ActionListener#actionPerformed
	 */
	public final void actionPerformed(ActionEvent evt) {
		String target;
		// O and E are the texts given to the order and extend buttons in paint; any other command
		// is ignored.
		if ((target = evt.getActionCommand()).equals("O"))
			target = okTarget;
		else if (target.equals("E"))
			target = cancelTarget;
		else
			return;
		HltcSettings.showUrl(target);
	}
	
}
