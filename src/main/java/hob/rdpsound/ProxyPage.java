/*
 * A page that shows HTTP or SOCKS proxy connection progress, chosen by the isHttp flag passed to
 * ProxyConnection. loadSettings checks that the router's proxy type matches, takes the first
 * routing entry, loads its proxies and resets the attempt counters and stopped flag. writeHeader
 * then hands the ui and wizard to attach. The setStatus, log and promptUser overrides report
 * progress in the header row and log area. promptUser reveals the credential fields, blocks in
 * awaitResponse, and copies accepted input back into the caller's array. release and getFlags
 * return the header to its normal style.
 */
package hob.rdpsound;

final class ProxyPage extends ProxyConnection implements app.awt.TextFormatter, ConnectionModule
{
	private LabeledRow           headerPanel;
	private app.awt.NativeWidget credentialsPanel;
	private app.awt.ReadOnlyText logArea;
	private app.awt.TextComponent authUser;
	private app.awt.LabeledComponent     userLabel;
	private app.awt.LabeledComponent     passwordLabel;
	private app.awt.ReadOnlyText   authPassword;

	ProxyPage(boolean isHttp)
	{
		super(isHttp);
	}

	public final void paint(app.awt.NativeWidget parent, Object data, ConnectionParams params)
	{
		app.fileio.Messages.loadMessages();
		app.awt.ComponentBuilder builder = parent.getContainer();
		LabeledRow row = LabeledRow.create(parent, data, isHttp ? HltcSettings.httpProxyTitle : HltcSettings.socksProxyTitle, "/hob/hltc/proxy.jpg");
		// The header starts with empty text and the error icon.
		row.setTextAndHint("", "/hob/hltc/error.png");
		app.awt.NativeWidget inner = builder.addPanelAt(row.innerPanel, "Center", builder.sizedLayout(10, 10));
		app.awt.GridTrack none = new app.awt.GridTrack(0.0F, 0);
		app.awt.NativeWidget gridPanel =
				builder.addPanelEx(inner, "North",
								   builder.gridLayout(new app.awt.GridTrack[] {
															   none,
															   new app.awt.GridTrack(1.0F, 0)},
											  new app.awt.GridTrack[] { none, none }), null, 2);
		app.awt.CellConstraints labelCell = new app.awt.CellConstraints(0, 0, 17);
		app.awt.CellConstraints fieldCell = new app.awt.CellConstraints(1, 0, 81);
		app.awt.LabeledComponent label1 = builder.addLabel(gridPanel, labelCell, app.fileio.Messages.userLabel);
		app.awt.TextComponent field1 = builder.addTextField(gridPanel, fieldCell, 10, params.getAdjustmentValues("PROXYUSER"));
		++labelCell.row;
		++fieldCell.row;
		app.awt.LabeledComponent label2 = builder.addLabel(gridPanel, labelCell, app.fileio.Messages.passwordLabel);
		app.awt.ReadOnlyText field2 = builder.addPasswordField(gridPanel, fieldCell, 10);
		app.awt.ReadOnlyText area = builder.addTextArea(inner, "Center", 20);
		area.setReadOnly(false);
		headerPanel = row;
		credentialsPanel = gridPanel;
		logArea = area;
		userLabel = label1;
		authUser = field1;
		passwordLabel = label2;
		this.authPassword = field2;
		authUser.setFormatter(this, HltcSettings.requiredUserFormat);
		// The user field always uses the required user format; the password is required only when
		// PROXYPASSWORD is forced.
		if(params.isForced("PROXYPASSWORD"))
			authPassword.setFormatter(this, HltcSettings.requiredTextFormat);
	}

	public final boolean loadSettings(ConnectionParams params, boolean loadDefaults, int loadMode, int param3, int param4)
	{
		ConnectionRouter router = params.getRedirector();
		boolean hasConnectionType;
		// The HTTP page applies for proxyType 2, and the SOCKS page needs proxyType 1 and a
		// non-null proxyList.
		if(isHttp)
			hasConnectionType = router.proxyType == 2;
		else
			hasConnectionType = router.proxyType == 1 && router.proxyList != null;
		if(!hasConnectionType)
			return false;

		// loadMode 0 only asks whether the proxy type matches.
		if(loadMode == 0) return true;

		if(loadMode == 4 && loadDefaults) return false;

		// For loadMode 2 or 3 the router's proxyList must exist and be its current proxy.
		if((loadMode == 2 || loadMode == 3) &&
				(router.proxyList == null || !router.isCurrentProxy(router.proxyList)))
			return false;

		if(loadDefaults)
			return true;

		// pick the next proxy host and reset the connection state
		ConnectionRouter currentRouter = params.getRedirector();
		app.fileio.HostList hosts = currentRouter.getRoutingList();
		// The routing list is reset before next(), so only its first entry's host and port are
		// used to load proxies.
		hosts.reset();
		boolean ready;
		if(!hosts.next())
			ready = false;
		else
		{
			app.fileio.HostEntry entry = hosts.current;
			currentRouter.loadProxies(entry.host, entry.port);
			if(!currentRouter.hasProxy())
				ready = false;
			else
			{
				// Attempt counters and the stopped flag are reset only once a proxy was loaded.
				this.socksAttempts = 0;
				this.httpAttempts = 0;
				this.stopped = false;
				ready = true;
			}
		}
		if(!ready)
			return false;

		this.config = params;
		this.logArea.setText(null);
		// The credential widgets stay hidden until promptUser asks for input.
		this.userLabel.setVisible(false);
		this.authUser.setVisible(false);
		this.passwordLabel.setVisible(false);
		this.authPassword.setVisible(false);
		this.credentialsPanel.setVisible(false);
		// loadMode 2 also clears both stored proxy passwords.
		if(loadMode == 2)
		{
			params.putString("SOCKSPROXYPASSWORD", (String) null);
			params.putString("_httpproxypassword", (String) null);
		}
		return true;
	}

	public final void writeHeader(SessionUi ui, DialogActions wizard)
	{
		ui.setStatus(8);
		// Style 3 marks the header while connecting. release puts back style 0, and promptUser
		// switches to 0 while waiting for input and back to 3 afterwards.
		headerPanel.outerPanel.setData(headerPanel.outerPanel.getContainer().styleFor(3));
		attach(ui, wizard);
	}

	protected final void release()
	{
		super.release();
		headerPanel.outerPanel.setData(headerPanel.outerPanel.getContainer().styleFor(0));
	}

	public final int saveSettings(ConnectionParams params, int flags)
	{
		return super.saveSettings(params, flags);
	}

	protected final void setStatus(int mode, String message)
	{
		super.setStatus(mode, message);
		headerPanel.setTextAndHint(message, iconFor(mode));
		headerPanel.outerPanel.revalidate();
	}

	/**
	 * Status 1 to 4 map to icons, and any other value gives null.
	 */
	private static String iconFor(int proxyStatus)
	{
		switch(proxyStatus)
		{
		case 1:
			return "/hob/hltc/information2.png";
		case 2:
			return "/hob/hltc/error.png";
		case 3:
			return "/hob/hltc/lock.png";
		case 4:
			return "/hob/hltc/lock_error.png";
		}
		return null;
	}

	public final void log(String line)
	{
		String log = logArea.getText();
		// A newline goes only between lines: an empty log plus "a" gives "a", then adding "b"
		// gives "a\nb".
		if(log.length() > 0) log = log + "\n";
		logArea.setText(log + line);
	}

	/**
	 * Bit 1 of authReq shows the user field and bit 2 the password field, so 3 shows both and 2
	 * only the password. creds is filled into the fields first and overwritten only when the user
	 * accepts. Fields are editable only while waiting.
	 */
	protected final boolean promptUser(int proxyError, String errDesc, int authReq, String[] creds)
	{
		headerPanel.outerPanel.setData(headerPanel.outerPanel.getContainer().styleFor(0));
		authUser.setText(creds[0]);
		authPassword.setText(creds[1]);
		boolean showUser = (authReq & 1) != 0;
		boolean showPassword = (authReq & 2) != 0;
		userLabel.setVisible(showUser);
		authUser.setVisible(showUser);
		if(showUser) authUser.setEditable(true);

		passwordLabel.setVisible(showPassword);
		authPassword.setVisible(showPassword);
		if(showPassword) authPassword.setEditable(true);

		headerPanel.setTextAndHint(errDesc, iconFor(proxyError));
		credentialsPanel.setVisible(true);
		if(showUser)
			authUser.requestFocus();
		headerPanel.outerPanel.revalidate();
		// The channel status is set from the current field validity before blocking, so prefilled
		// valid credentials can be accepted at once.
		setWaiting(fieldsValid(null));
		boolean ok = awaitResponse();
		if(showUser) authUser.setEditable(false);
		if(showPassword) authPassword.setEditable(false);
		if(ok) {
			creds[0] = authUser.getSelection();
			creds[1] = authPassword.getSelection();
			channel.setStatus(0);
		}
		credentialsPanel.setVisible(false);
		headerPanel.outerPanel.setData(headerPanel.outerPanel.getContainer().styleFor(3));
		headerPanel.outerPanel.revalidate();
		return ok;
	}

	public final void close()
	{
		HltcSettings.showHelp(isHttp ? "Content/PgStartHttpProxy.html" : "Content/PgStartSocksProxy.html");
	}

	private boolean fieldsValid(app.awt.TextComponent exclude)
	{
		if((exclude != authUser && !authUser.isValid()) ||
				(exclude != authPassword && !authPassword.isValid()))
			return false;
		return true;
	}

	/**
	 * Sends 4 when valid and 0 otherwise, and does nothing once the connection is closed.
	 */
	private void setWaiting(boolean valid)
	{
		if(isClosed()) return;
		int state = valid ? 4 : 0;
		channel.setStatus(state);
	}

	public final String format(app.awt.TextComponent component, Object format)
	{
		return DialogActions.describe(component, format);
	}

	public final boolean validate(app.awt.TextComponent component, Object nextBtn)
	{
		boolean puValid = DialogActions.check(component, nextBtn);
		// The channel status is updated only while a channel exists, and it combines this
		// component's check with the other field's validity.
		if(channel != null)
			setWaiting((puValid && fieldsValid(component)));
		return puValid;
	}

	public final String parse(String text, Object flags)
	{
		return DialogActions.formatWith(text, flags);
	}

	public final int getFlags(ConnectionParams params, int flags)
	{
		// Clears _skiplb and releases the connection state, which also restores the header style.
		params.putString("_skiplb", (String) null);
		release();
		return 0;
	}
}
