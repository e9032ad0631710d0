/*
 * A wizard page for typing a direct host address and port, with a list of earlier hosts to pick
 * from. paint builds the widgets and keeps them in fields, so it has to run before loadSettings,
 * which decides whether the page applies and, unless only defaults are asked for, fills the fields
 * and rebuilds historyEntries in step with the list items. writeHeader stores the SessionUi that
 * validate later sends status 1 or 0 to as the fields become valid or invalid. Picking a list item
 * copies its host and port into the fields, and saveSettings writes them back into params with a
 * combined _DIRECT_IP value.
 */
package hob.rdpsound;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

final class AddressPage implements app.awt.TextFormatter, ConnectionModule, ActionListener, ItemListener
{
	private app.awt.ReadOnlyText     addressText;
	private app.awt.TextComponent ipPortField;
	private app.awt.ListComponent addressList;
	// each entry is { host, port }, in the order of the list items
	private Vector               historyEntries;
	/**
	 * Null until writeHeader runs, and validate skips status updates while it is null.
	 */
	private SessionUi   wizardHost;
	/**
	 * The status last sent to wizardHost, so validate only calls setStatus when the value changes.
	 */
	private int                  lastStatus;
	
	public final void paint(app.awt.NativeWidget parent, Object data, ConnectionParams params)
	{
		app.awt.ComponentBuilder builder = parent.getContainer();
		app.awt.GridTrack fixed = new app.awt.GridTrack(0.0F, 5);
		app.awt.GridTrack fill = new app.awt.GridTrack(1.0F, 0);
		app.awt.NativeWidget panel =
				builder.addPanel(parent, data,
								 builder.gridLayout(
											  new app.awt.GridTrack[] { fixed, fill },
											  new app.awt.GridTrack[] { fixed, fill }),
						   HltcSettings.directTitle);
		builder.addImage(panel, new app.awt.CellConstraints(0, 0, 9), "/hob/hltc/server_from_client.png");
		app.awt.GridTrack none = new app.awt.GridTrack(0.0F, 0);
		app.awt.NativeWidget fieldPanel = builder.addSubPanel(panel, new app.awt.CellConstraints(1, 0, 73),
														builder.gridLayout(new app.awt.GridTrack[] { none, fill },
											  new app.awt.GridTrack[] { none, none }));
		app.awt.CellConstraints labelCell = new app.awt.CellConstraints(0, 0, 17);
		app.awt.CellConstraints fieldCell = new app.awt.CellConstraints(1, 0, 81);
		builder.addLabel(fieldPanel, labelCell, HltcSettings.addressLabel);
		app.awt.ReadOnlyText field1 = builder.addInputField(fieldPanel, fieldCell, 10);
		++labelCell.row;
		++fieldCell.row;
		builder.addLabel(fieldPanel, labelCell, HltcSettings.portLabel);
		app.awt.TextComponent field2 = builder.addTextField(fieldPanel, fieldCell, 10, params.getAdjustmentValues("IPPORT"));
		app.awt.NativeWidget listPanel =
				builder.addSubPanel(panel, new app.awt.CellConstraints(1, 1, 201),
															  builder.defaultLayout());
		builder.addLabel(listPanel, "North", HltcSettings.historyLabel);
		app.awt.ListComponent list = builder.addList(listPanel, "Center");
		addressText = field1;
		ipPortField = field2;
		addressList = list;
		list.addItemListener(this);
		list.addActionListener(this);
		field1.setFormatter(this, HltcSettings.requiredTextFormat);
		// The port format is the required variant only when IPPORT is forced; either way it is
		// paired with the port range.
		field2.setFormatter(this,
												DialogActions.pair(params.isForced("IPPORT") ? HltcSettings.requiredPortFormat : HltcSettings.portFormat,
																		 HltcSettings.portRange));
	}

	public final boolean loadSettings(ConnectionParams params, boolean loadDefaults, int loadMode, int param3, int param4)
	{
		String ipAddr = params.getOrDefault("IPADDRESS", "");
		int rdr = params.getPendingFlags();
		// Any pending flags make the page not apply, as does an address already set when loadMode
		// is 3 or 4 or AUTOCON is yes.
		if(rdr != 0)
			return false;

		if(ipAddr.length() != 0 &&
				(loadMode == 3 || loadMode == 4 ||
				 params.isSetToYes("AUTOCON")))
			return false;

		// Unless SOCKS goes through WSP, both a WSP connection and an existing state cache also
		// make the page not apply.
		if(!params.isSetToYes("_socks_through_wsp"))
		{
			if(ConnectionRouter.isWspConnection(params))
				return false;
			if(params.getStateCache() != null)
				return false;
		}

		// With loadDefaults the method only reports that the page applies and leaves the widgets
		// untouched.
		if(loadDefaults)
			return true;

		addressText.setText(ipAddr);
		ipPortField.setText(params.getOrDefault("IPPORT", String.valueOf(3389)));

		// The list and historyEntries are cleared and refilled together, so a list index is also
		// an index into historyEntries.
		this.historyEntries = new Vector();

		this.addressList.clear();

		boolean ipFound = true;

		String[] ips = params.getAdjustmentValues("IPADDRESS");
		if(ips != null)
		{
			ipFound = ips.length > 0 && ips[0] == null;
			addressText.setEditable(ipFound);
		}
		else
		{
			String lastHosts = params.getOrDefault("_DIRECT_HISTORY", "");
			// Without adjustment values, the hosts come from the comma-separated _DIRECT_HISTORY
			// string.
			ips = app.fileio.StringUtil.split(lastHosts, ',');
		}
		String[] hosts = new String[ips.length];
		int[] ports = new int[ips.length];
		// parseHostPorts returns how many entries it filled, and the loop walks them from last to
		// first. With three parsed hosts the list shows entries 2, 1, 0, and historyEntries gets
		// them in that same order.
		for(int i = ConnectionRouter.parseHostPorts(ips, 3389, hosts, ports) - 1; i >= 0; --i)
		{
			String host = hosts[i];
			int port = ports[i];

			if(!ipFound && host.equals(ipAddr)) ipFound = true;

			this.historyEntries.addElement(new String[] { host, Integer.toString(port) });
			// Only the list label gets the port, and only when it is not 3389, e.g. "srv on port
			// 3390". The history entry keeps host and port apart.
			if(port != 3389) host = host + " on port " + port;

			this.addressList.addItem(host);
		}

		if(!ipFound) addressText.setText(null);

		return true;
	}

	public final void writeHeader(SessionUi ui, DialogActions wizard)
	{
		wizardHost = ui;

		// Status 6 is sent first, then 1 or 0 depending on whether both fields are valid.
		boolean canNext = fieldsValid(null);
		lastStatus = canNext ? 1 : 0;
		ui.setStatus(6);
		ui.setStatus(lastStatus);
		ui.refresh();
		addressText.requestFocus();
	}

	/**
	 * The excluded component is not checked, so validate can pass its own fresh check result for
	 * that component instead.
	 */
	private boolean fieldsValid(app.awt.TextComponent exclude)
	{
		if((exclude != addressText && !addressText.isValid()) ||
				(exclude != ipPortField && !ipPortField.isValid()))
			return false;
		return true;
	}

	public final void itemStateChanged(ItemEvent evt)
	{
		int idx = addressList.getSelectedIndex();
		if(idx >= 0)
		{
			String[] entry = (String[]) historyEntries.elementAt(idx);
			addressText.setText(entry[0]);
			ipPortField.setText(entry[1]);
		}
	}

	public final void actionPerformed(ActionEvent evt)
	{
		// Status 3 is sent only when the host's current status is not 0.
		if(wizardHost.getStatus() != 0)
			wizardHost.setStatus(3);
	}

	public final String format(app.awt.TextComponent component, Object format)
	{
		return DialogActions.describe(component, format);
	}

	public final boolean validate(app.awt.TextComponent component, Object nextBtn)
	{
		boolean valid = DialogActions.check(component, nextBtn);
		if(wizardHost != null)
		{
			int newStatus = (valid && fieldsValid(component)) ? 1 : 0;
			if(newStatus != lastStatus)
			{
				lastStatus = newStatus;
				wizardHost.setStatus(newStatus);
			}
		}
		return valid;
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
		HltcSettings.showHelp("Content/PgStartDirect.html");
	}

	public final int getFlags(ConnectionParams params, int flags)
	{
		// Clears _DIRECT_IP and reports no flags.
		params.putString("_DIRECT_IP", (String) null);
		return 0;
	}

	public final int saveSettings(ConnectionParams params, int flags)
	{
		params.putString("_displaytarget", (String) null);
		params.putString("IPADDRESS", addressText.getText());
		params.putString("IPPORT", ipPortField.getText());
		params.putString("RDPTARGETNAME", (String) null);
		params.putString("_rdp_target_names", (String) null);

		// The values are read back from params, with IPPORT parsed and defaulting to 3389. The
		// port is appended only when it is not the default: 3390 gives portStr "3390", while 3389
		// leaves it null.
		String addressValue = params.get("IPADDRESS");
		int port = params.getInt("IPPORT", 3389);
		String portStr = null;
		if(port != 3389) portStr = Integer.toString(port);
		params.putString("_DIRECT_IP", ConnectionConfig.joinAddress(addressValue, portStr));

		return 0;
	}
}
