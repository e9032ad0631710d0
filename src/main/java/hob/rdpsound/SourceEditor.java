package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.ImageListComponent;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.WindowNode;
import app.awt.WindowPredicate;
import app.fileio.EventSink;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Dialog listing the entries of one or all sources, loaded asynchronously
 * from their sessions, and letting the user update or add an entry by name
 * and value.
 *
 * @see hob.rdpsound.RecordListWindow
 */
final class SourceEditor implements WindowPredicate, EventSink, ActionListener,
 ItemListener, TextListener {

	private WindowNode dialog;
	private boolean ready;
	private String[] sourceNames;
	private JwtSession[] sources;
	private int sourceCount;
	private boolean[] pendingFlags;
	private int pendingCount;
	private ComboComponent itemList;
	private ImageListComponent columnTable;
	private ReadOnlyText nameField;
	private ReadOnlyText valueField;
	private ActionComponent okButton;
	
	SourceEditor(WindowNode dialog, Object constraint) {
		this.dialog = dialog;
		ready = true;
		
		ComponentBuilder xwc = dialog.getBuilder();
		NativeWidget panel = xwc.createBorderPanel(dialog,
			constraint, xwc.createSpacer(10, 10), new Insets(5, 5, 5, 5), 0);
		
		NativeWidget gridPanel = xwc.createRow(panel, "Center", xwc.createGridLayout(), HltcSettings.textDr);
		xwc.createLabel(gridPanel, xwc.createConstraints(0, 0, 1, 1,
			GridBagConstraints.WEST), HltcSettings.textDj + ':');
		ComboComponent itemList =
			xwc.createCombo(gridPanel, xwc.createConstraints(1, 0, 0, 1,
			0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		
		String[] columnItems = new String[] {
			HltcSettings.textDi, HltcSettings.textDt
		};
		
		ImageListComponent columnTable =
			xwc.createImageList(gridPanel,
				xwc.createConstraints(0, 1, 0, 1,
					1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(10, 0, 10, 0)), columnItems);
		columnTable.setSelectionIndices(columnItems, new int[] { 200, 100 });
		
		xwc.createLabel(gridPanel, xwc.createConstraints(0, 2, 1, 1,
			GridBagConstraints.WEST), HltcSettings.textDi + ':');
		ReadOnlyText nameField =
			xwc.createTextField(gridPanel,
				xwc.createConstraints(1, 2, 0, 1,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 30);
		nameField.setEditable(true);
		
		xwc.createLabel(gridPanel, xwc.createConstraints(0, 3, 1, 0,
			GridBagConstraints.WEST), HltcSettings.textDs);
		ReadOnlyText valueField =
			xwc.createTextField(gridPanel,
				xwc.createConstraints(1, 3, 0, 0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 30);
		valueField.setEditable(true);
		
		NativeWidget buttonPanel = xwc.createFlowPanel(panel, "South");
		ActionComponent okButton =
			xwc.createButton(buttonPanel, null, HltcSettings.okButton);
		okButton.setText("O");
		ActionComponent cancelButton =
			xwc.createButton(buttonPanel, null, HltcSettings.cancelButton);
		cancelButton.setText("C");
		
		this.itemList = itemList;
		this.columnTable = columnTable;
		this.nameField = nameField;
		this.valueField = valueField;
		this.okButton = okButton;

		itemList.addItemListener(this);
		columnTable.addItemListener(this);
		nameField.addTextListener(this);
		valueField.addTextListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		dialog.addListener(this);

		updateButtonStates();
	}
	
	final synchronized void showSources(JwtSession[] sources, String[] sourceNames, int sourceCount,
		int sourceSelect) {
		ComboComponent itemList = this.itemList;
		
		this.sourceCount = 0;
		itemList.clear();
		itemList.addItem("<" + HltcSettings.textDu + '>');

		for (int i = 0; i < sourceCount; i++) {
			itemList.addItem(sourceNames[i]);
		}
		
		itemList.setSelectedIndex((sourceSelect < 0) ? 0 : sourceSelect + 1);
		
		this.sourceNames = sourceNames;
		this.sources = sources;
		this.sourceCount = sourceCount;

		loadSourceItems(itemList.getSelectedIndex() - 1);
		updateButtonStates();
	}

	public final void itemStateChanged(ItemEvent event) {

		if (itemList.handleItem(event)) {
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			updateButtonStates();

			int index = itemList.getSelectedIndex();
			if (index < 0) {
				return;
			}

			loadSourceItems(index - 1);

		} else if (columnTable.handleItem(event)) {
			int index = columnTable.getFirstVisible();
			String text = (index >= 0) ? columnTable.getItemText(index) : null;
			nameField.setText(text);
			valueField.setText(null);
			updateButtonStates();
		}
	}

	WindowNode getDialog() {
		return dialog;
	}

	public final void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();

		if (action.equals("O")) {
			int index = itemList.getSelectedIndex();
			if (index < 0) return;
			
			ImageListComponent columnTable = this.columnTable;
			if (index == 0) {
				int selected = columnTable.getFirstVisible();
				if (selected < 0) return;

				JwtSession session = (JwtSession) columnTable.getItemData(selected);
				String name = columnTable.getItemText(selected);
				session.updateEntry(name, null);
				return;
			}

			JwtSession session = sources[index - 1];
			String name = nameField.getText();
			int rowCount = columnTable.getImageCount();
			for (int i = 0; i < rowCount; i++) {
				if (columnTable.getItemData(i) == session &&
					name.equals(columnTable.getItemText(i))) {

					session.updateEntry(name, null);
					dialog.setVisible(false);
					return;
				}
			}

			String value = valueField.getText().trim();

			session.addEntry(name, value);

			dialog.setVisible(false);

		} else if (action.equals("C")) {
			dialog.setVisible(false);
		}
	}

	public final void textValueChanged(TextEvent event) {
		updateButtonStates();
	}

	public final boolean test(WindowNode target, int messageId) {
		switch (messageId) {
			case 2:
			case 3: break;
			default: return false;
		}

		target.setVisible(false);
		return true;
	}
	
	private synchronized void loadSourceItems(int sourceSelect) {
		if (!itemList.isEnabled()) return;
		
		columnTable.clearItems();

		if (sourceCount <= 0) {
			return;
		}
		
		// disable the controls while the entries load
		itemList.setEnabled(false);
		columnTable.setEnabled(false);
		nameField.setEnabled(false);
		valueField.setEnabled(false);
		nameField.setText(null);
		valueField.setText(null);
		okButton.setEnabled(false);
		
		pendingFlags = new boolean[sourceCount];
		pendingCount = 0;
		for (int j = 0; j < sourceCount; j++) {
			if (sourceSelect >= 0 && j != sourceSelect) {
				continue;
			}
			
			JwtSession session = sources[j];

			pendingCount += 1;
			if (!session.requestEntries(this, new Integer(j))) {
				pendingCount -= 1;
			}
		}
		
		if (pendingCount <= 0) {
			itemList.setEnabled(true);
			columnTable.setEnabled(true);
			nameField.setEnabled(true);
			valueField.setEnabled(true);
		}
	}
	
	private void updateButtonStates() {
		int selectedItem = itemList.getSelectedIndex();

		boolean multiItem = (selectedItem > 0) && ready;
		nameField.setEditable(multiItem);
		valueField.setEditable(multiItem);

		okButton.setEnabled((selectedItem >= 0) &&
			nameField.getText().trim().length() > 0);
	}
	
	public final synchronized void accept(Object userData, Object tag) {
		int sourceIndex = ((Integer) tag).intValue();
		if (sourceIndex < 0 || sourceIndex >= pendingFlags.length) {
			return;
		}
		if (pendingFlags[sourceIndex]) {
			// already loaded
			return;
		}
		pendingFlags[sourceIndex] = true;
		pendingCount -= 1;

		Object[] document = (Object[]) userData;
		if (document != null) {
			String[] recordKey = new String[2];
			String sourceName = sourceNames[sourceIndex];
			JwtSession session = sources[sourceIndex];
			recordKey[1] = sourceName;

			ImageListComponent columnTable = this.columnTable;

			for (int i = 0; i < document.length; i++) {
				Object[] record = (Object[]) document[i];
				recordKey[0] = (String) record[0];
				byte[] thumbnail = (byte[]) record[1];
				
				int row = columnTable.lookupItems(recordKey, session);
				if (thumbnail != null) {
					Image image = RecordListWindow.decodeImage(columnTable.getBuilder(), thumbnail);
					if (image != null) {
						columnTable.setImage(image, row);
					}
				}
			}

			columnTable.setItemDefault(-1);
		}

		if (pendingCount <= 0) {
			itemList.setEnabled(true);
			columnTable.setEnabled(true);
			nameField.setEnabled(true);
			valueField.setEnabled(true);
		}
	}
}
