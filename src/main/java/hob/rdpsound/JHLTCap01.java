/*
 * Applet entry point for the remote desktop client. start collects the applet parameters, builds
 * the window host and an AppletSession, opens the connection profile and hands everything to
 * JwtSession.load. When handlers are still active, stop shows a stop dialog and blocks. It stays
 * blocked until one of the accept callbacks clears stopDialog under the applet's monitor, forming
 * a wait/notify handshake.
 */
package hob.rdpsound;

import app.awt.AppletFrame;
import app.awt.AwtUtils;
import app.awt.ComponentBuilder;
import app.awt.IndexedVisitor;
import app.awt.TraversableNode;
import hob.awt.swing.SwingFactory;
import app.fileio.EventSink;
import app.fileio.ParamMap;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.net.sec.SecureReplyOpener;
import hob.tools.GlobalStore;
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * <p>Definiert das Applet</p>
 * 
 */
public class JHLTCap01
	extends Applet
	implements IndexedVisitor, EventSink
{
	private AppletSession controller;
	/**
	 * Non-null while stop waits on the dialog; the accept callbacks set it to null and notify.
	 */
	private TraversableNode stopDialog;

	public JHLTCap01()
	{
		setLayout(new BorderLayout());
	}

	static ComponentBuilder createWindowHost(Applet applet)
	{
		// Reuses the enclosing frame when there is one; otherwise the applet is wrapped in its own
		// frame.
		Frame root = AwtUtils.findAncestorFrame(applet);
		if (root == null) {
			root = new AppletFrame("Remote Desktop Client 3.3.0669", applet);
		}
		String lookFeel = applet.getParameter("LOOKANDFEEL");
		SwingFactory factory = new SwingFactory(root, lookFeel);
		factory.getOwner().setIcon("/hob/hltc/jwt33_32.png");
		return factory;
	}

	/**
	 * A SECPROFILEURL resolved against the code base is fetched with the comma-separated
	 * SECPROFILEPARAMS. Otherwise a resource under configs/ is opened, so PROFILE "default"
	 * becomes "configs/default.xml".
	 */
	static InputStream openProfileStream(ClientSession session, Applet applet)
		throws Exception
	{
		InputStream profile;
		String profileName = applet.getParameter("PROFILE");
		if (profileName == null) {
			profileName = "default";
		}
		URL base = applet.getCodeBase();
		String secureProfileUrl = applet.getParameter("SECPROFILEURL");
		URL profileUrl = null;
		if (secureProfileUrl != null)
		{
			try
			{
				profileUrl = new URL(base, secureProfileUrl);
			}
			catch (Exception ex)
			{
				// A malformed URL is only logged, and the local profile is used instead.
				System.err.println(
						"invalid parameter SECPROFILEURL - "
						+ ex);
			}
		}

		if (profileUrl != null)
		{
			String secureProfileParams = applet.getParameter("SECPROFILEPARAMS");
			if (secureProfileParams == null)
			{ // mandatory
				throw new Exception("missing parameter SECPROFILEPARAMS");
			}
			String[] pairs = StringUtil.split(secureProfileParams, ',');
			ParamMap params = new ParamMap(8);
			StringUtil.fillParams(pairs, params);
			profile = SecureReplyOpener.open(profileUrl, params);
		}
		else
		{
			if (!profileName.endsWith(".xml")) {
				profileName = profileName + ".xml";
			}
			profileName = ("configs/" + profileName);
			profile =
				session.getConfig().openResourceFrom(session.getBaseUrl(), profileName);
		}
		return profile;
	}

	public void start()
	{
		SystemInfo.initialize();
		HltcSettings.loadResourceStrings();
		GlobalStore.put2("applet", this);
		Hashtable parms = new Hashtable();
		
		String key;
		// Copies only those parameters named in configKeys that the page actually sets.
		for (int i = 0; i < HltcSettings.configKeys.length; ++i) {
			if ((key = getParameter(HltcSettings.configKeys[i])) != null) {
				parms.put(HltcSettings.configKeys[i], key);
			}
		}
		
		// convert PRTFILE parameter with ';' separators in RFC822 string (lines separated by CR + LF)
		key = (String) parms.get("PRTFILE");
		// Only a single-line value starting with "[" is converted; for example "[a];x=1" becomes
		// "[a]\r\nx=1".
		if (key != null && key.indexOf('\n') == -1
				&& key.trim().startsWith("["))
		{
			String[] pairs = StringUtil.split(key, ';');
			StringBuffer rfc822 = new StringBuffer();
			for (int i = 0; i < pairs.length; ++i) {
				if (i > 0) rfc822.append("\r\n");
				rfc822.append(pairs[i]);
			}
			parms.put("PRTFILE", rfc822.toString());
		}

		if ((key = getParameter("PROFILE")) == null) {
			key = "default";
		}
		ComponentBuilder host = createWindowHost(this);
		controller = new AppletSession(this, host, null);
		
		controller.initResources();
		try {
			InputStream profile = openProfileStream(controller, this);
			JHLTCap01 view = null;
			
			Dimension size = getSize();
			// The applet is used as the view only when it has a real area; at 1x1 or smaller, null
			// is passed and no layout constraint is given.
			if (size.width > 1 && size.height > 1) {
				view = this;
			}
			JwtSession.load(
				profile,
				key,
				parms,
				controller,
				null,
				host.getOwner(),
				view,
				view != null? BorderLayout.CENTER : null,
				null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stop() {
		AppletSession sess = controller;
		if (sess != null && sess.hasHandlers()) {
			ComponentBuilder host = sess.hasActiveHandlers();
			stopDialog = host.createDialog(
				host.getOwner(),
				1,
				HltcSettings.stopTitle,
				HltcSettings.stopMessage,
				new String[] { HltcSettings.stopButton },
				0);
			sess.setPendingCallback(this, stopDialog);
			try
			{
				// stopDialog is checked again under the monitor because a callback may already
				// have cleared it.
				synchronized (this) {
					if (stopDialog == null) { return; }
					wait(1000); // 1 sec
					if (stopDialog == null) { return; }
					// After a one-second grace period, the dialog is traversed with this object as
					// visitor and the tag "D"; accept(int, Object) clears stopDialog when it sees
					// that tag.
					stopDialog.forEach(this, "D");
					// Loops because wait can return spuriously; only the callbacks end it.
					while(stopDialog != null) { // invoke/monitor protocol
						wait();
					}
				}
			}
			catch (InterruptedException ex)
			{ // unexpected, continue on next step
			}
		}
	}

	public final boolean accept(int i, Object value) {
		// Compared by reference, so only the interned literal "D" matches.
		if (value == "D") {
			synchronized (this) {
				stopDialog = null;
				notifyAll();
			}
		}
		return true;
	}

	/**
	 * Dialog result callback: sets the result node's state to -1, then releases the thread blocked
	 * in stop.
	 */
	public final void accept(Object tag, Object result) {
			((TraversableNode) result).setState(-1);
			synchronized(this) { //invoke/monitor protocol
				stopDialog = null;
				notifyAll();
			}
	}


	public void destroy() {
	}

	/**
	 * @see java.awt.Component#getLocationOnScreen()
	 */
	public Point getLocationOnScreen() {
		try
		{
			return super.getLocationOnScreen();
		}
		catch (IllegalComponentStateException ex)
		{
			// super throws when the applet is not on screen; the fallback uses
			// AwtUtils.centerOffset with the screen size and the applet size.
			Dimension d = getSize();
			Dimension wndSize = getToolkit().getScreenSize();
			return AwtUtils.centerOffset(wndSize, d);
		}
	}

	public boolean isFocusTraversable() {
		return false;
	}
}
