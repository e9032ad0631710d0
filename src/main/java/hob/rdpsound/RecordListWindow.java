package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComponentBuilder;
import app.awt.DisplayHelper;
import app.awt.ImageListComponent;
import app.awt.ActionItem;
import app.awt.NativeWidget;
import app.awt.SwingWrapper;
import app.awt.TitledNode;
import app.awt.ToggleItem;
import app.awt.Widget;
import app.awt.WindowNode;
import app.awt.WindowPredicate;
import app.fileio.Pair;
import app.fileio.ReadBuffer;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Window listing the records of the store in a table, with menu and buttons
 * for the record commands; column, sort and window settings are kept in the
 * "twam" registry key.
 *
 * @see hob.rdpsound.SourceEditor
 */
final class RecordListWindow
	implements WindowPredicate, ActionListener, ItemListener {

	private TitledNode frame;
	private ClientSession settings;
	private JSSEWIC1 recordStore;
	private ActionItem nextMenuItem;
	private ActionItem openMenuItem;
	private ToggleItem[] columnChecks;
	private ImageListComponent recordTable;
	private ActionComponent nextButton;
	private ActionComponent openButton;
	private boolean running;
	private boolean showDetails;
	private boolean showThumbnails;
	private long pollTick;
	private SourceEditor sourceDialog;
	
	static RecordListWindow create(WindowNode owner, ClientSession settings) {
		ComponentBuilder xwc = owner.getBuilder();
		TitledNode frame = (TitledNode)
			xwc.createTitledNode(owner, 1, HltcSettings.textDk);
		
		try {
			return new RecordListWindow(frame, settings);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private RecordListWindow(TitledNode frame, ClientSession settings)
	throws Exception {
		JSSEWIC1 store;
		if ((store = JSSEWIC1.load(settings)) == null) {
			throw new Exception("True windows is not supported");
		}
		this.frame = frame;
		this.settings = settings;
		this.recordStore = store;

		ComponentBuilder xwc = frame.getBuilder();
		SwingWrapper menuFrame = xwc.createMenuBar(frame);

		SwingWrapper fileMenu = xwc.createSubMenu(menuFrame, HltcSettings.textDn);
		ActionItem nextMenuItem =
			xwc.createMenuItem(fileMenu, HltcSettings.textDm + "...");
		nextMenuItem.setAccelerator(KeyEvent.VK_N);
		nextMenuItem.setActionCommand("N");
		nextMenuItem.addActionListener(this);
		ActionItem openMenuItem =
			xwc.createMenuItem(fileMenu, HltcSettings.textDl);
		openMenuItem.setAccelerator(KeyEvent.VK_K);
		openMenuItem.setActionCommand("K");
		openMenuItem.addActionListener(this);
		ActionItem exitMenuItem = 
			xwc.createMenuItem(fileMenu, HltcSettings.textDo);
		exitMenuItem.setAccelerator(KeyEvent.VK_X);
		exitMenuItem.setActionCommand("X");
		exitMenuItem.addActionListener(this);
		
		SwingWrapper viewMenu =
			xwc.createSubMenu(xwc.createSubMenu(menuFrame, HltcSettings.textDp), HltcSettings.textDq);
		String[] columnItems = HltcSettings.textDv;
		ToggleItem[] columnChecks =
			new ToggleItem[8];
		String[] columnMappings = new String[8];
		for (int i = 0, j = 0; j < 8; i += 2, j += 1) {
			String header = columnItems[i + 1];
			columnMappings[j] = header;
			ToggleItem item =
				xwc.createCheckItem(viewMenu, header);
			item.setActionCommand("V_" + j);
			item.addActionListener(this);
			columnChecks[j] = item;
		}

		NativeWidget dialogPanel =
			xwc.createBorderPanel(frame, "Center", xwc.createSpacer(10, 10), new Insets(5, 5, 5, 5), 0);
		ImageListComponent columnTable =
			xwc.createImageList(dialogPanel, "Center", columnMappings);
		columnTable.setSelectionIndices(columnMappings, new int[] {200, 100, 50, 200, 100, 50, 100, 50});
		NativeWidget dialogPanelLower =
			xwc.createRowPanel(dialogPanel, "South",
				FlowLayout.RIGHT);
		ActionComponent nextButton =
			xwc.createButton(dialogPanelLower, null, HltcSettings.textDm + "...");
		nextButton.setText("N");
		nextButton.addActionListener(this);
		ActionComponent openButton =
			xwc.createButton(dialogPanelLower, null, HltcSettings.textDl);
		openButton.setText("K");
		openButton.addActionListener(this);
		ActionComponent closeButton =
			xwc.createButton(dialogPanelLower, null, HltcSettings.textDo);
		closeButton.setText("X");
		closeButton.addActionListener(this);

		RegistryBase registry = null;
		
		int sortColumn = 0;
		frame.setSize(new Dimension(566, 350));
		
		try {
			registry = ClientSession.createRegistry(true);
			
			RegistryHandle key =
				registry.openKey(registry.getRootKey(7), "twam");
			String columnHeaders =
				registry.getString(key, "COLUMNVIEW", null);
			if (columnHeaders != null) {
				Pair records = DialogActions.parseIntPairs(columnHeaders, null);

				String[] headers = (String[]) records.getFirst();
				int[] visibleFlags = (int[]) records.getSecond();
				for (int i = 0; i < headers.length; i++) {
					int columnNumber = StringUtil.indexOf(HltcSettings.textDv, headers[i]);
					if (columnNumber >= 0) {
						boolean visible = (visibleFlags[i] != 0);
						columnChecks[columnNumber >> 1].setSelected(visible);
						columnTable.setItemEnabled(
							HltcSettings.textDv[columnNumber + 1], visible);
					}
				}
			}
			
			columnHeaders =
				registry.getString(key, "HEADINGS", null);
			if (columnHeaders != null) {
				Pair records = DialogActions.parseIntPairs(columnHeaders, HltcSettings.textDv);

				String[] headers = (String[]) records.getFirst();
				int[] columnWidths = (int[]) records.getSecond();

				columnTable.setSelectionIndices(headers, columnWidths);
			}
			
			sortColumn = registry.getInt(key, "SORTCOL", 0);
			
			if (!registry.getBoolean(key, "SORTASC", true)) {
				sortColumn |= 0x80000000;
			}
			
			int x = registry.getInt(key, "WINDOWX", Integer.MAX_VALUE);
			int y = registry.getInt(key, "WINDOWY", Integer.MAX_VALUE);
			int w = registry.getInt(key, "WINDOWW", 566);
			int h = registry.getInt(key, "WINDOWH", 350);
			frame.setSize(new Dimension(w, h));

			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				Rectangle bb = new Rectangle(x, y, w, h);
				
				// only restore the position if it lies on a screen
				if (DisplayHelper.getBestMonitor(bb,
					DisplayHelper.getInstance().getScreens()).contains(x, y)) {
					frame.setPosition(bb.getLocation());
				}
			}

			registry.closeKey(key);
			
		} catch (RegistryAccessException e) {
			
		} catch (Exception e) {
			System.err.println("failed to read TWAM options: " + e);
			
		} finally {
			if (registry != null) {
				registry.dispose();
			}
		}
		
		columnTable.setItemDefault(sortColumn);
		
		this.nextButton = nextButton;
		this.openButton = openButton;
		this.recordTable = columnTable;
		this.nextMenuItem = nextMenuItem;
		this.openMenuItem = openMenuItem;
		this.columnChecks = columnChecks;
		updateButtons();
		
		frame.setIcon("/hob/hltc/oszillograph.png");
		frame.addListener(this);
		columnTable.addItemListener(this);
	}
	
	static Image decodeImage(ComponentBuilder xwc, byte[] dib) {
		try {
			int dibLength = ReadBuffer.getIntLE(dib, 0, dib.length);
			ByteArrayInputStream dibIn =
				new ByteArrayInputStream(dib, 4, dibLength);
			int offset = dibLength + 4;
			int mskLength =
				ReadBuffer.getIntLE(dib, offset, dib.length);
			offset += 4;
			ByteArrayInputStream mskIn =
				new ByteArrayInputStream(dib, offset, mskLength);

			return xwc.createFilteredImage(dibIn, mskIn);

		} catch (Error e) {
			StringUtil.logThrowable(e);
			
		} catch (IOException e) {
			// intentionally ignored
		}
		
		return null;
	}
	
	public final synchronized void startUpdates() {
 		if (running) return;
 		
 		running = true;
		
		int startFlags =
			settings.getFlags();
 		showDetails =
 			(startFlags & 0x20000) != 0;
 		showThumbnails =
 			(startFlags & 0x40000) != 0;

		RecordListWindow x = this;
		JSSEWIC1 store = x.recordStore;
		ImageListComponent recordTable = x.recordTable;

 		BROWSE_LOOP:
		while (true) {
			long recordId = 0;
			x.pollTick += 1;

			if (!x.running) break;
 			
			try {
	 			while ((recordId = store.m_00_0011(recordId)) != 0) {
					 if (!x.updateRecord(recordId, x.pollTick)) {
					 	 // a record vanished, restart the pass
						 continue BROWSE_LOOP;
					 }
	 			}
			} catch (IllegalArgumentException e) {
				continue;
			}
			
			// drop the records not seen in this pass
			int i = 0;
			int n = recordTable.getImageCount();
			while (i < n) {
				long[] idt = (long[]) recordTable.getItemData(i);
				if (idt[1] != x.pollTick) {
					Image image = recordTable.getImage(i);
					if (image != null) image.flush();
					recordTable.removeItem(i);
					n -= 1;
				}  else {
					i += 1;
				}
			}
			
			recordTable.setItemDefault(-1);
			x.updateButtons();
			break;
		}
 		
		frame.setVisible(true);
	}
	
	private synchronized void saveSettings() {
		if (!running) return;

		running = false;
		
		RecordListWindow x = this;
		Widget frame = x.frame;
		RegistryBase registry = null;
		
		try {
			registry = ClientSession.createRegistry(false);
			RegistryHandle key =
				registry.openKey(registry.getRootKey(7), "twam");

			int columnCount = x.columnChecks.length;
			String[] headers = new String[columnCount];
			int[] visibleFlags = new int[columnCount];
			String[] columnItems = HltcSettings.textDv;
			for (int i = 0; i < columnCount; i++) {
				headers[i] = columnItems[i << 1];
				visibleFlags[i] = x.columnChecks[i].isSelected() ? 1 : 0;
			}
			
			registry.setString(key, "COLUMNVIEW",
				DialogActions.joinPairs(columnCount, headers, visibleFlags, null));
			
			int headingCount =
				x.recordTable.getImageList(headers, visibleFlags);
			
			registry.setString(key, "HEADINGS",
				DialogActions.joinPairs(headingCount, headers, visibleFlags, columnItems));

			int sortDefault =
				x.recordTable.getSortState();
			
			registry.setInt(key, "SORTCOL", sortDefault & 0x7FFFFFFF);
			registry.setBoolean(key, "SORTASC", (sortDefault & 0x80000000) == 0);
			
			Point position = frame.getLocation();
			Dimension size = frame.getSize();
			registry.setInt(key, "WINDOWX", position.x);
			registry.setInt(key, "WINDOWY", position.y);
			registry.setInt(key, "WINDOWW", size.width);
			registry.setInt(key, "WINDOWH", size.height);
			
			registry.closeKey(key);
			registry.flush();
			
		} catch (RegistryAccessException e) {
			
		} catch (Exception e) {
			System.err.println("failed to write TWAM options: " + e);
			
		} finally {
			if (registry != null) {
				registry.dispose();
			}
		}
		
		this.frame.setVisible(false);
	}
	
	public final synchronized void onRecordEvent(int eventType, long recordId) {
 		if (!running) return;
		
		switch (eventType) {
			case 0:
			case 1: {
					if (updateRecord(recordId, pollTick)) {
						// record updated
						recordTable.setItemDefault(-1);
						return;
					}
				}
			/* no break: the record is gone */
			case 2: {
					int row = indexOfRecord(recordId);
					if (row >= 0) {
						recordTable.removeItem(row);
					}
				}
				break;
			default: break;
		}
	}
	
	private boolean updateRecord(long recordId, long pollTick) {
		JSSEWIC1 store = recordStore;
		String[] record = new String[8];
		ImageListComponent recordTable = this.recordTable;
		
		Image image = null;

		try {
			String uri =
				store.m_00_0012(recordId, 0);
			record[1] = (uri != null) ? uri : "";
			
			String name =
				store.m_00_0012(recordId, 1);
			record[3] = (name != null) ? name : "";

			String display =
				store.m_00_0012(recordId, 2);
			record[0] = (display != null) ? display : "";
			
			String fqn =
				store.m_00_0012(recordId, 3);
			record[4] = (fqn != null) ? fqn : "";
			
			record[2] = Integer.toString(
				store.m_00_0013(recordId, 0));

			int porType =
				store.m_00_0013(recordId, 1);
			record[5] = Integer.toString(porType);
			
			if (porType > 0) {
				long porTime =
					store.m_00_0013(recordId, 2) * 1000L;

				DateFormat fmt;
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int day = cal.get(Calendar.DAY_OF_YEAR);
				Date date = new Date(porTime);
				cal.setTime(date);
				
				if (year == cal.get(Calendar.YEAR) && day == cal.get(Calendar.DAY_OF_YEAR)) {
					fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM);

				} else {
					fmt = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM);
				}
				record[6] = fmt.format(date);

			} else {
				record[6] = "";
			}
			
			record[7] = Long.toHexString(recordId);

			byte[] bytes =
				store.m_00_0017(recordId, 0);
			if (bytes != null) {
				image = decodeImage(recordTable.getBuilder(), bytes);
			}
			
		} catch (IllegalArgumentException e) {
			// may have already been deleted
			return false;
		}
		
		int row = indexOfRecord(recordId);
		if (row >= 0) {
			long[] itemData = (long[]) recordTable.getItemData(row);
			itemData[1] = pollTick;
			Image oldImage = recordTable.getImage(row);
			if (oldImage != null) oldImage.flush();
			
			recordTable.setImage(image,
				recordTable.lookupItems(record, itemData, row));
		} else {
			int newRow = recordTable.lookupItems(record,
				new long[] { recordId, pollTick });
			
			if (image != null) {
				recordTable.setImage(image, newRow);
			}
		}
		
		return true;
	}
	
	private int indexOfRecord(long recordId) {
		int i = 0;
		int n = recordTable.getImageCount();
		while (i < n) {
			long[] idt = (long[]) recordTable.getItemData(i);
			if (idt[0] == recordId) {
				return i;
			}
			i += 1;
		}
		return -1;
	}
	
	private long recordIdAt(int i) {
		long[] itemData = (long[]) recordTable.getItemData(i);
		return itemData[0];
	}

	public final void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		if (actionCommand.startsWith("V_")) {
			int column = StringUtil.parseInt(actionCommand.substring(2), -1);
			if (column == -1) {
				return;
			}

			recordTable.setItemEnabled(HltcSettings.textDv[(column << 1) + 1],
				columnChecks[column].isSelected());

		} else if (actionCommand.equals("N")) {
			SourceEditor sourceDialog = this.sourceDialog;
			if (sourceDialog != null && sourceDialog.getDialog().isEnabled()) {
				sourceDialog.getDialog().toFront();
				return;
			}
			
			Hashtable sessions = new Hashtable();
			JwtSession[] sources;
			String[] sourceNames;
			int sourceIndex = 0;
			int selectIndex = -1;
			
			synchronized (this) {
				int row = recordTable.getFirstVisible();
	
				int actualCount = recordTable.getImageCount();
				sources = new JwtSession[actualCount];
				sourceNames = new String[actualCount];
				
				for (int i = 0; i < actualCount; i++) {
					long recordId = recordIdAt(i);
					
					// list every source only once
					JSSEWIC1 store =
						recordStore.m_00_0014(recordId, 0);
					if (sessions.get(store) == null) {
						
						// skip sources without a session
						JwtSession session =
							settings.findActiveHandler(store);
						if (session == null) {
							continue;
						}
						
						sessions.put(store, session);
						sources[sourceIndex] = session;
						sourceNames[sourceIndex] =
							store.m_00_0012(recordId, 0);
						sourceIndex += 1;
					}
					
					// map the selected row onto its source entry
					if (row == i) {
						selectIndex = sourceIndex - 1;
					}
				}
			}
			
			if (sourceDialog == null) {
				WindowNode owner =
					frame.getBuilder().createTitledNode(frame, 0, HltcSettings.textDm);
				this.sourceDialog = sourceDialog =
					new SourceEditor(owner, "Center");
			}
			
			sourceDialog.showSources(sources, sourceNames, sourceIndex, selectIndex);
			sourceDialog.getDialog().setVisible(true);

		} else if (actionCommand.equals("K")) {
			long recordId;
			synchronized (this) {
				int row = recordTable.getFirstVisible();
				if (row < 0) {
					return;
				}
	
				recordId = recordIdAt(row);
			}
			recordStore.m_00_0015(recordId);

		} else if (actionCommand.equals("X")) {
			saveSettings();
		}
	}

	public final void itemStateChanged(ItemEvent event) {
		updateButtons();
	}

	public final boolean test(WindowNode target, int messageId) {
		switch (messageId) {
			case 2:
			case 3: break;
			default: return false;
		}

		saveSettings();
		return true;
		
	}

	private void updateButtons() {
		int firstVisible = recordTable.getFirstVisible();

		boolean activeRecord = (firstVisible != -1);
		openMenuItem.setEnabled(activeRecord && showDetails);
		openButton.setEnabled(activeRecord && showDetails);

		activeRecord = (recordTable.getImageCount() > 0);
		nextMenuItem.setEnabled(activeRecord && showThumbnails);
		nextButton.setEnabled(activeRecord && showThumbnails);
	}
}
