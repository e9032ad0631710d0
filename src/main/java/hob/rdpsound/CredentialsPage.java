/*
 * A logon page for load-balanced connections that collects user, password, domain and gateway
 * port. paint builds the four fields and sets their formats and editability from params, and it
 * sets domainRequired, which loadSettings refreshes and validate reads. loadSettings decides by
 * loadMode and the redirect state whether the page shows, and if so fills the fields and the
 * header message. saveSettings reads each field through DialogActions.sendError and stops with 2
 * on the first null; otherwise it stores the password, gateway port, _skiplb and, when both user
 * and password are given, the auto-logon settings.
 */
package hob.rdpsound;

final class CredentialsPage implements app.awt.TextFormatter, ConnectionModule
{
	private LabeledRow           headerPanel;
	private app.awt.TextComponent userField;
	private app.awt.ReadOnlyText passwordField;
	private app.awt.TextComponent domainField;
	private app.awt.TextComponent gatewayPortField;
	private boolean              domainRequired;

	public final void paint(app.awt.NativeWidget parent, Object data, ConnectionParams params)
	{
		app.awt.ComponentBuilder builder = parent.getContainer();
		// The row is kept as headerPanel so loadSettings can later set its message and icon.
		LabeledRow row = LabeledRow.create(parent, data, HltcSettings.lbLogonTitle, null, 2);
		app.awt.GridTrack none = new app.awt.GridTrack(0.0F, 0);
		app.awt.NativeWidget gridPanel =
				builder.addPanelAt(row.innerPanel, "Center",
								   builder.gridLayout(new app.awt.GridTrack[] {
															   none,
															   new app.awt.GridTrack(1.0F, 0)},
											  new app.awt.GridTrack[] { none, none, none, none }));
		app.awt.CellConstraints labelCell = new app.awt.CellConstraints(0, 0, 17);
		builder.addLabel(gridPanel, labelCell, HltcSettings.userLabel);
		app.awt.CellConstraints fieldCell = new app.awt.CellConstraints(1, 0, 81);
		app.awt.TextComponent field1 = builder.addTextField(gridPanel, fieldCell, 10, params.getAdjustmentValues("USERID"));
		++labelCell.row;
		++fieldCell.row;
		builder.addLabel(gridPanel, labelCell, HltcSettings.passwordLabel);
		app.awt.ReadOnlyText field2 = builder.addPasswordField(gridPanel, fieldCell, 10);
		++labelCell.row;
		++fieldCell.row;
		builder.addLabel(gridPanel, labelCell, HltcSettings.domainLabel);
		String[] domainList = params.getAdjustmentValues("DOMAIN");
		app.awt.TextComponent field3 = builder.addTextField(gridPanel, fieldCell, 10, domainList);
		++labelCell.row;
		++fieldCell.row;
		builder.addLabel(gridPanel, labelCell, HltcSettings.gatePortLabel);
		app.awt.TextComponent field4 = builder.addTextField(gridPanel, fieldCell, 5, params.getAdjustmentValues("GATEPORT"));
		headerPanel = row;
		userField = field1;
		passwordField = field2;
		domainField = field3;
		gatewayPortField = field4;
		app.awt.TextComponent[] fields = { field1, field2, field3, field4 };
		domainRequired = params.isEnabled("DOMAIN");
		boolean hasUserId = params.isForced("USERID");
		// isDomainAlsoValid is 0 only when DOMAIN is enabled but its adjustment values are not a
		// valid list. Together with a forced USERID it picks one of four user formats: a forced
		// USERID with an enabled DOMAIN and an invalid list gives requiredUserFormat.
		int isDomainAlsoValid = domainRequired && !ConnectionParams.isValidList(domainList) ? 0 : 1;
		field1.setFormatter(this, hasUserId ? (isDomainAlsoValid != 0 ? HltcSettings.requiredDomainUserFormat : HltcSettings.requiredUserFormat) : (isDomainAlsoValid != 0 ? HltcSettings.domainUserFormat : HltcSettings.userFormat));

		// Password and domain are marked required only when they are forced, while the gateway
		// port always gets the port format and range.
		if(params.isForced("PASSWORD"))
			field2.setProperty(HltcSettings.requiredTextFormat, null);

		if(params.isForced("DOMAIN"))
			field3.setProperty(HltcSettings.requiredTextFormat, null);

		field4.setProperty(HltcSettings.portFormat, HltcSettings.portRange);

		userField.setEditable(params.isEnabled("USERID"));
		passwordField.setEditable(params.isEnabled("PASSWORD"));
		domainField.setEditable(domainRequired);
	}

	public final boolean loadSettings(ConnectionParams params, boolean loadDefaults, int loadMode, int param3, int param4)
	{
		// loadMode 0 only reports whether load balancing is on and touches no widgets.
		if(loadMode == 0) return params.isLoadBalancing();

		// The page is skipped for loadMode 1 when param3 is below param4, and for loadMode 2 or 3
		// over WSP.
		if((loadMode == 1 && param3 < param4) ||
				((loadMode == 2 || loadMode == 3) && ConnectionRouter.isWspConnection(params)))
			return false;

		int redirectMode = params.getPendingFlags();
		boolean hasDynamicEnv = params.getRedirectEnabled();
		// Pending flag 1 needs redirect enabled, and a missing state cache also skips the page.
		if(redirectMode == 1 && !hasDynamicEnv)
			return false;

		if(params.getStateCache() == null)
			return false;

		// The page shows only for loadMode 2, an enabled redirect, or auto balance. Otherwise the
		// method returns false.
		if(loadMode == 2 || hasDynamicEnv || LoadBalancer.isAutoBalance(params))
		{
			if(!loadDefaults)
			{
				userField.setText(params.get("USERID"));
				passwordField.setText(params.get("PASSWORD"));
				domainField.setText(params.get("DOMAIN"));
				domainRequired = params.isEnabled("DOMAIN");
				// The gateway port defaults to 4095. It is editable only in unicast mode with
				// GATEPORT enabled.
				gatewayPortField.setText(Integer.toString(params.getInt("GATEPORT", 4095)));
				gatewayPortField.setEditable(LoadBalancer.isUnicastMode(params) && params.isEnabled("GATEPORT"));

				// This runs after the unicast check, so it overrides it and a WSP connection
				// always locks the gateway port.
				if(ConnectionRouter.isWspConnection(params))
					gatewayPortField.setEditable(false);

				// While redirect is still enabled the header shows the error message with the
				// lock_error icon; otherwise it shows the plain logon message.
				if(!params.getRedirectEnabled())
					headerPanel.setTextAndHint(HltcSettings.lbLogonMessage, "/hob/hltc/lock.png");
				else
					headerPanel.setTextAndHint(HltcSettings.lbLogonErrorMessage, "/hob/hltc/lock_error.png");
			}
			return true;
		}
		return false;
	}

	public final void writeHeader(SessionUi ui, DialogActions wizard)
	{
		// Unlike the field-driven status on other pages, status 1 is sent here regardless of what
		// the fields hold.
		ui.refresh();
		ui.setStatus(6);
		ui.setStatus(1);
		userField.requestFocus();
	}

	public final String format(app.awt.TextComponent component, Object format)
	{
		return DialogActions.describe(component, format);
	}

	public final boolean validate(app.awt.TextComponent component, Object nextBtn)
	{
		boolean puValid = DialogActions.check(component, nextBtn);
		if(component == userField)
			domainField.setEditable((domainRequired && !DialogActions.hasBackslash(userField.getText())));
		return puValid;
	}

	public final String parse(String text, Object flags)
	{
		return DialogActions.formatWith(text, flags);
	}

	public final void reset()
	{
	}

	public final void close()
	{
		HltcSettings.showHelp("Content/PgStartLBLogon.html");
	}

	public final int getFlags(ConnectionParams params, int flags)
	{
		return 0;
	}

	public final int saveSettings(ConnectionParams params, int flags)
	{
		String user;
		// Fields are read in order, and the first null returns 2 before anything is written to
		// params.
		if((user = DialogActions.sendError(userField, HltcSettings.userLabel, null, null)) == null)
		{
			return 2;
		}
		String pass;
		if((pass = DialogActions.sendError(passwordField, HltcSettings.passwordLabel, null, null)) == null)
		{
			return 2;
		}
		String domain;
		if((domain = DialogActions.sendError(domainField, HltcSettings.domainLabel, null, null)) == null)
		{
			return 2;
		}
		String gatePort;
		if((gatePort = DialogActions.sendError(gatewayPortField, HltcSettings.gatePortLabel, null, null)) == null)
		{
			return 2;
		}
		// hasCredentials is given the entered user and domain before PASSWORD is stored. _skiplb
		// becomes true only when redirect is enabled and that check is false.
		boolean isCredChange = params.hasCredentials(user, domain);
		params.putString("PASSWORD", pass);
		params.putString("GATEPORT", gatePort);
		params.putBoolean("_skiplb", (params.getRedirectEnabled() && !isCredChange));
		// Redirect is switched off only after _skiplb has been computed from it, so this order
		// matters. The block runs only when both user and password are non-empty.
		if(user.length() > 0 && pass.length() > 0)
		{
			params.putBoolean("AUTOLOGON", true);
			params.setRedirectEnabled(false);
			params.putString("_credssp_loginerr", (String) null);
		}
		return 0;
	}
}
