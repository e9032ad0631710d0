/*
 * Provides a bar anchored above the display that is either pinned open or slides down and back up.
 * Sliding runs as timer jobs whose payload letter picks the step: O makes the bar visible and
 * starts D, D moves down until baseY and then queues C after closeDelay, C starts U unless hover
 * is held, and U moves up until hidden. The animation field holds the one current job, and every
 * job compares itself to it under this object's monitor so replaced jobs stop. Position and pin
 * state are read from the connbar registry key and written back by saveSettings. Drags move the
 * bar horizontally within the minX to maxX range set by placeAt.
 */
package hob.rdpsound;

import app.awt.BevelBorder;
import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.IndexedVisitor;
import app.awt.WindowNode;
import hob.awt.panel.AnchoredPanel;
import hob.awt.widget.DualImagePanel;
import hob.awt.widget.ImageSlotPanel;
import hob.awt.widget.TextLabel;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
  * sliding connection bar panel
  * 
  * @threading class is multi-threaded
  * 
  */
final class ConnectionBar extends AnchoredPanel implements IndexedVisitor, JobHandler, ActionListener, DispatchTarget {
	
	/** parent display */
	private KeyboardContext owner;
	/** pin button (dynamic appearance) */
	private DualImagePanel pinButton;
	/** title label */
	private TextLabel titleBar;
	/** help button */
	private DualImagePanel helpButton;
	/** help popup menu */
	private PopupMenu menu;
	/** hide bar menu entry (shows hotkey) */
	private MenuItem hotkeyItem;
	
	/** show always? */
	private boolean fixed;
	/** bar enabled by server? */
	private boolean enabledFlag;
	/** bar suppressed by user? */
	private boolean suppressed;
	/** display mode */
	private int showMode;
	/** horizontal offset */
	private int xCoord;
	/** user movement constraints */
	private int minX, maxX;
	/** vertical offset when closed */
	private int baseY;
	/** scrolling animation step */
	private int scrollStep;
	/** opening delay (ms) */
	private int openDelay;
	/** closing delay (ms) */
	private int closeDelay;
	/** mouse drag state */
	private boolean dragging;
	/** hover state */
	private boolean hovered;
	/** x location where the drag started */
	private int dragStartX;
	/** current user drag x location */
	private int dragX = Integer.MIN_VALUE;
	/** hover flag */
	private boolean hoverSuppressed;
	/** animation timer */
	private TimerJob animation;
	/** options dialog window */
	private WindowNode helpWindow;
	
	
	/**
	  * create image button 
	  */
	private DualImagePanel createButton(Image releaseImg, Image hoverImg, String actionCommand) {
		DualImagePanel button;
		(button = new DualImagePanel(releaseImg, hoverImg))
			.setStates(ImageSlotPanel.stateOrder, null);
		// Buttons given a command send their events to actionPerformed, where the command's first
		// character selects the action.
		button.setFlag(256, false);
		if (actionCommand != null) {
			button.addActionListener(this);
			button.setText(actionCommand);
		}
		return button;
	}
	
	
	/**
	  * create panel
	  */
	public ConnectionBar(KeyboardContext all, ConnectionParams params) throws IOException {
		Class res;
		Image pinIcon = ComponentBuilder.loadRequiredImage(res = getClass(), "icon_pin.gif");
		Image pinHover = ComponentBuilder.loadRequiredImage(res, "icon_pin_rollover.gif");
		Image pinActive = ComponentBuilder.loadRequiredImage(res, "icon_pinned.gif");
		Image pinAct_HoverIcon = ComponentBuilder.loadRequiredImage(res, "icon_pinned_rollover.gif");
		Image helpIcon = ComponentBuilder.loadRequiredImage(res, "icon_hilfe.gif");
		Image helpHover = ComponentBuilder.loadRequiredImage(res, "icon_hilfe_rollover.gif");
		Image reduceIcon = ComponentBuilder.loadRequiredImage(res, "icon_mini.gif");
		Image reduceHover = ComponentBuilder.loadRequiredImage(res, "icon_mini_rollover.gif");
		Image windowIcon = ComponentBuilder.loadRequiredImage(res, "icon_fenster.gif");
		Image windowHover = ComponentBuilder.loadRequiredImage(res, "icon_fenster_rollover.gif");
		Image closeIcon = ComponentBuilder.loadRequiredImage(res, "icon_schliessen.gif");
		Image closeHover = ComponentBuilder.loadRequiredImage(res, "icon_schliessen_rollover.gif");
		DualImagePanel pinButton = createButton(pinIcon, pinHover, "P");
		pinButton.setFlag(512, true);
		pinButton.setStateImage(0, pinIcon);
		pinButton.setStateImage(1, pinHover);
		pinButton.setStateImage(4, pinActive);
		pinButton.setStateImage(5, pinAct_HoverIcon);
		pinButton.setStateImage(6, pinActive);
		pinButton.setStateImage(7, pinAct_HoverIcon);
		DualImagePanel helpButton = createButton(helpIcon, helpHover, "Q");
		String connName = params.getDisplayName();
		String titleString = params.get("TITLE");
		if (titleString != null)
			connName = (connName != null ? connName + " - " + titleString : titleString);
		if (connName == null)
			connName = "Terminal Client";
		TextLabel titleBar = new TextLabel(connName, 36);
		titleBar.setWideWidth();
		titleBar.opaque = true;
		DualImagePanel reduceButton = createButton(reduceIcon, reduceHover, "M");
		DualImagePanel closeButton = createButton(windowIcon, windowHover, "F");
		DualImagePanel termButton = createButton(closeIcon, closeHover, "C");
		MenuItem button;
		PopupMenu menu = new PopupMenu();
		menu.add(new MenuItem(HltcSettings.textBd));
		(button = new MenuItem(HltcSettings.textBg)).setActionCommand("o");
		button.addActionListener(this);
		menu.add(button);
		MenuItem hotkeyItem;
		(hotkeyItem = new MenuItem(StringUtil.format(HltcSettings.textBf, "Ctrl+Alt+K")))
				.setActionCommand("d");
		hotkeyItem.addActionListener(this);
		menu.add(hotkeyItem);
		(button = new MenuItem(HltcSettings.textQ + "..."))
				.setActionCommand("k");
		button.addActionListener(this);
		menu.add(button);
		(button = new MenuItem(HltcSettings.textBe + "..."))
				.setActionCommand("a");
		button.addActionListener(this);
		menu.add(button);
		
		// Defaults apply when the registry cannot be read; if a read fails part way, the values
		// already read are kept.
		fixed = true;
		xCoord = -1;
		scrollStep = 1;
		openDelay = 150;
		closeDelay = 800;
		showMode = 1;
		owner = all;
		border = new BevelBorder(2, null, null, 224);
		setBackground(new Color(249, 253, 255));
		setCursor(Cursor.getDefaultCursor());
		setLayout(new FlowLayout());
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		disableFocus();
		add(pinButton);
		add(helpButton);
		add(titleBar);
		add(reduceButton);
		add(closeButton);
		add(termButton);
		add(menu);
		
		RegistryBase registry = null;
		try {
			registry = ConnectionParams.getDefaultInstance(true);
			RegistryHandle handle = registry.openKey(registry.getRootKey(7), "connbar");
			fixed = registry.getBoolean(handle, "FIXED", false);
			showMode = registry.getInt(handle, "SHOWING", 0);
			xCoord = registry.getInt(handle, "XCOORD", -1);
			// Negative steps are clamped to 0, and a step of 0 makes every slide jump straight to
			// its end position.
			scrollStep = Math.max(registry.getInt(handle, "SCROLLING", 2), 0);
			openDelay = registry.getInt(handle, "OPENDELAY", 150);
			closeDelay = registry.getInt(handle, "CLOSEDELAY", 800);
			registry.closeKey(handle);
		} catch (RegistryAccessException ignored) {
		} catch (Exception ex) {
			System.err.println("failed to read connection bar settings: " + ex);
			StringUtil.logThrowable(ex);
		} finally {
			if (registry != null)
				registry.dispose();
		}
		
		// Fields are set before setHotkeyLabel, which needs hotkeyItem.
		pinButton.setPressed(fixed);
		this.pinButton = pinButton;
		this.helpButton = helpButton;
		this.titleBar = titleBar;
		this.menu = menu;
		this.hotkeyItem = hotkeyItem;
		// prevent startup animation if explicitly suppressed
		suppressed = params.isSetToYes("CONNBAR");
		setHotkeyLabel(all.getKeyHandler().getHotkeyString());
	}
	
	
	/**
	 * @see Component#addNotify
	 */
	public final void addNotify() {
		super.addNotify();
		Dimension pref;
		setSize(pref = getPreferredSize());
		int realY = baseY;
		// A pinned bar sits at baseY; an unpinned one starts a full height above it, out of view.
		if (fixed)
			setLocation(xCoord, realY);
		else
			setLocation(xCoord, realY - pref.height);
	}
	
	/**
	 * @see Component#removeNotify
	 */
	public final void removeNotify() {
		super.removeNotify();
	}
	
	/**
	  * mouse event handler
	  */
	protected final void processMouseEvent(MouseEvent evt) {
		super.processMouseEvent(evt);
		switch (evt.getID()) {
		  case MouseEvent.MOUSE_PRESSED:
			// The press position inside the bar is the reference that dragTo subtracts from later
			// drag positions.
			dragging = true;
			dragStartX = evt.getX();
			return;
		  case MouseEvent.MOUSE_CLICKED:
			// double click adjusts layout
			if (evt.getClickCount() == 2)
				owner.updateLayout();
			break;
		  case MouseEvent.MOUSE_RELEASED:
			// undo hover if not over component anymore
			if (dragging && !hovered)
				setHover(false);
			dragging = false;
			// The drop position becomes the remembered x that placeAt, dragTo and saveSettings
			// use.
			xCoord = getLocation().x;
			return;
		  case MouseEvent.MOUSE_ENTERED:
			hovered = true;
			if (!dragging && isActive())
				setHover(true);
			break;
		  case MouseEvent.MOUSE_EXITED:
			hovered = false;
			if (!dragging) {
				Dimension size = getSize();
				int x = evt.getX(), y = evt.getY();
				// Only an exit at or beyond the bar's edge clears hover; for a width of 200, x =
				// 199 counts, while x = 100 does not.
				if (x <= 0 || x >= size.width - 1 || y <= 0 || y >= size.height - 1)
					setHover(false);
			}
			break;
		}
	}
	
	
	/**
	  * mouse motion handler
	  */
	protected final void processMouseMotionEvent(MouseEvent evt) {
		super.processMouseMotionEvent(evt);
		if (evt.getID() != MouseEvent.MOUSE_DRAGGED)
			return;
		// dragX equal to Integer.MIN_VALUE means no dispatch is pending. Only the first drag since
		// the last dragTo posts an event, and later drags just update dragX until dragTo resets
		// it.
		boolean first = (dragX == Integer.MIN_VALUE);
		dragX = evt.getX();
		// no drag action if a drag is already pending
		if (first) {
			DisplayHelper.getInstance();
			DisplayHelper.postEvent(new DispatchEvent(this, xCoord));
		}
	}
	
	/**
	  * move widget to the current drag position.
	  */
	final void dragTo(int baseX) {
		int x, parentWidth, myWidth;
		// E.g. base 100, press at 10, drag at 40 gives x = 130. The right limit is the smaller of
		// parent width and maxX, and minX is applied last, so it wins when the bar is wider than
		// the range.
		x = baseX + (dragX - dragStartX);
		parentWidth = DisplayHelper.getComponentWidth(getParent());
		myWidth = getWidth();
		if (parentWidth > maxX)
			parentWidth = maxX;
		if (x + myWidth > parentWidth)
			x = parentWidth - myWidth;
		if (x < minX)
			x = minX;
		setLocation(x, baseY);
		Toolkit.getDefaultToolkit().sync();
		xCoord = x;
		dragX = Integer.MIN_VALUE;
	}
	
	/**
	  * @see DispatchTarget#handleEvent
	  */
	public final void handleEvent(int baseX) {
		dragTo(baseX);
	}
	
	
	/**
	  * @see JobHandler#runJob
	  */
	public final void runJob(TimerJob job) {
		boolean scanning;
		switch (((String) job.payload).charAt(0)) {
		  case 'D':
			// slide down
			Point current = getLocation();
			int realY = baseY;
			// Each tick moves down by scrollStep up to baseY; from y = -30 with step 8 the bar
			// goes to -22, -14, -6 and 0.
			int step = realY;
			if (scrollStep != 0)
				step = Math.min(current.y + scrollStep, step);
			setLocation(current.x, step);
			if (step == realY)
				// finished sliding,
				// escalate to close
				synchronized (this) {
					// Only the current job may queue the close, so an open sequence replaced
					// meanwhile does not start one.
					if (animation == job) {
						TimerThread.getInstance().cancel(job);
						animation = TimerThread.getInstance()
								.schedule(closeDelay, 1, this, "C");
					}
				}
			break;
		  case 'C':
			int parts = 0;
			if (scrollStep != 0)
				parts = (getHeight() + scrollStep - 1) / scrollStep;
			synchronized (this) {
				if (animation != job)
					// no longer current job
					return;
				// While hover is held the bar stays open and no job stays current, so the next
				// setHover(false) can start a new close.
				if (!hoverSuppressed)
					animation = TimerThread.getInstance().schedule(15,
							parts, this, "U");
				else
					// cleanup animation field
					animation = null;
			}
			break;
		  case 'U':
			// scroll out
			current = getLocation();
			int height = getHeight();
			// The end position is a full height above baseY, where the bar is hidden.
			realY = step = baseY - height;
			if (scrollStep != 0)
				step = Math.max(current.y - scrollStep, step);
			setLocation(current.x, step);
			scanning = (step != realY);
			if (scanning)
				break;
			TimerThread.getInstance().cancel(job);
			synchronized (this) {
				if (animation != job)
					return;
				animation = null;
				// Hiding happens only if no other job replaced this one while it ran.
				setVisible(false);
			}
			break;
		  case 'O':
			/* slide open with hover */
			parts = 0;
			if (scrollStep != 0)
				parts = (getHeight() + scrollStep - 1) / scrollStep;
			setVisible(true);
			synchronized (this) {
				if (animation != job)
					return;
				animation = null;
				// A pinned bar stays open after O, and animation is left null.
				if (!fixed)
					animation = TimerThread.getInstance().schedule(15,
							parts, this, "D");
			}
			break;
		}
	}
	
	
	/**
	  * show hover state
	  */
	private void scheduleAnimation(String firstJob, String secondJob, int millis) {
		// When the current job already belongs to the requested sequence it keeps running, so
		// repeated hover or mouse calls do not restart it. Callers hold this object's monitor,
		// which makes the replace atomic with runJob's checks.
		if (animation != null) {
			String currentJob = (String) animation.payload;
			if (firstJob.equals(currentJob) || secondJob.equals(currentJob))
				return;
			TimerThread.getInstance().cancel(animation);
		}
		animation = TimerThread.getInstance().schedule(millis, 1, this, firstJob);
	}
	
	/**
	  * set scrolling animation step
	  */
	final void setScrollStep(int parts) {
		scrollStep = parts;
	}
	
	/**
	  * set hover opening delay (ms)
	  */
	final void setOpenDelay(int millis) {
		openDelay = millis;
	}
	
	/**
	  * closing delay (ms) after
	  * hover ends
	  */
	final void setCloseDelay(int millis) {
		closeDelay = millis;
	}
	
	/**
	  * set display mode
	  */
	final void setShowMode(int mode) {
		showMode = mode;
	}
	
	
	/**
	  * enable keyhandler dialog entry.
	  * hotkey may be null.
	  */
	final void setHotkeyLabel(String hotkey) {
		// A null hotkey disables the entry and keeps its previous label.
		hotkeyItem.setEnabled(hotkey != null);
		if (hotkey != null)
			hotkeyItem.setLabel(StringUtil.format(HltcSettings.textBf, hotkey));
	}
	
	
	/**
	  * set constraints.
	  * @param left left position
	  * @param baseHeight panel base offset
	  * @param width available width
	  */
	final synchronized void placeAt(int left, int baseHeight, int width) {
		Dimension pref = getPreferredSize();
		int w = pref.width;
		int myX = xCoord;
		// An x left of the area, such as the default -1, centres the bar: left 0, width 800 and
		// bar width 300 give 250. The right edge is then clamped, and the left edge is clamped
		// last.
		if (myX < left)
			myX = left + ((width >> 1) - (w >> 1));
		int right = left + width;
		if (myX + w > right)
			myX = right - w;
		if (myX < left)
			myX = left;
		// The y shift equals the change of baseY, so an open or partly hidden bar keeps its
		// offset: baseY 0 to 20 moves y -30 to -10.
		int delta = baseHeight - baseY;
		xCoord = myX;
		minX = left;
		maxX = right;
		baseY = baseHeight;
		setBounds(myX, DisplayHelper.getComponentY(this) + delta, w, pref.height);
	}
	
	/**
	  * get vertical origin
	  */
	final int getBaseY() {
		return baseY;
	}
	
	
	/**
	  * clear user suppression and show
	  * or hide the bar according to its state
	  */
	final synchronized void toggle() {
		// Clearing the suppression from the 'd' menu entry lets isActive depend only on
		// enabledFlag.
		suppressed = false;
		if (isActive()) {
			if (fixed) {
				setVisible(true);
				return;
			}
			// launch 'O' job, which schedules the 'D' slide after the delay
			scheduleAnimation("O", "D", openDelay);
		} else if (fixed)
			setVisible(false);
		else
			scheduleAnimation("C", "U", closeDelay);
	}
	
	/**
	  * update enabled flag
	  */
	final void setVisibleState(boolean status) {
		enabledFlag = status;
		// An unpinned bar stays hidden here until hover or onMouseAt opens it.
		setVisible(fixed && isActive());
	}
	
	final boolean isEnabledFlag() {
		return enabledFlag;
	}
	
	/**
	  * show bar again if active
	  */
	final synchronized void reopen() {
		if (isActive()) {
			if (fixed) {
				setVisible(true);
				return;
			}
			scheduleAnimation("O", "D", openDelay);
		}
	}
	
	/**
	  * check flags whether active
	  */
	private boolean isActive() {
		if (enabledFlag && !suppressed)
			return true;
		return false;
	}
	
	
	/**
	  * set title text
	  */
	public final void setTitle(String text) {
		titleBar.setText(text);
		int parentWidth = DisplayHelper.getComponentWidth(getParent());
		Dimension size = getPreferredSize();
		Point current = getLocation();
		int myX = xCoord;
		if (parentWidth > maxX)
			parentWidth = maxX;
		if (myX + size.width > parentWidth)
			myX = parentWidth - size.width;
		setBounds(myX, current.y, size.width, size.height);
		validate();
	}
	
	/**
	  * set hover flag. run enter job
	  * if state is raised, escalate to leave
	  * job otherwise
	  */
	public final synchronized void setHover(boolean flag) {
		hoverSuppressed = flag;
		if (fixed)
			return;
		if (flag)
			scheduleAnimation("O", "D", 0);
		else {
			if (animation != null)
				return;
			scheduleAnimation("C", "U", closeDelay);
		}
	}
	
	/**
	  * show connection bar if a mouse
	  * hovering at nPos (screen coords)
	  * fully hits it.
	  * 
	  * @return AWT event was reacted on
	  */
	public final synchronized boolean onMouseAt(int nPos) {
		// In show mode 1 the position must fall within the bar's span: for x 250 and width 300,
		// 549 hits and 550 misses. Other modes open on any position.
		if (!fixed && isActive()) {
			switch (showMode) {
			  case 1:
				if (nPos < xCoord)
					return false;
				if (nPos >= xCoord + getWidth())
					return false;
				break;
			}
			scheduleAnimation("O", "D", openDelay);
			return true;
		}
		return false;
	}
	
	/**
	  * hide bar and clear hover flag
	  */
	private synchronized void hideDelayed() {
		hoverSuppressed = false;
		if (fixed)
			setVisible(false);
		else
			scheduleAnimation("C", "U", closeDelay);
	}
	
	
	/**
	  * persist current settings (x location, ...)
	  */
	final void saveSettings(RegistryBase registry) throws IOException {
		// Only FIXED and XCOORD are written; the other values read in the constructor are left
		// unchanged.
		if (!enabledFlag)
			return;
		RegistryHandle handle = registry.openKey(registry.getRootKey(7), "connbar");
		registry.setBoolean(handle, "FIXED", fixed);
		registry.setInt(handle, "XCOORD", xCoord);
		registry.closeKey(handle);
		registry.flush();
	}
	
	
	/**
	  * handle menu and button events
	  */
	public final void actionPerformed(ActionEvent evt) {
		String key;
		if ((key = evt.getActionCommand()).length() <= 0)
			// invalid command - filter out
			return;
		switch (key.charAt(0)) {
		  case 'Q':
			// show popup menu beside the help button
			Rectangle box = helpButton.getBounds();
			try {
				// The menu opens at the help button's lower right corner, in the coordinates of
				// the button's parent.
				menu.show(helpButton.getParent(), box.x + box.width, box.y + box.height);
			} catch (Exception ex) {
				System.err.println("c_connbar show popupmenu: " + ex);
			}
			break;
		  case 'P':
			// pinning opens the bar
			boolean newFlag = pinButton.isTriggered();
			fixed = newFlag;
			if (newFlag)
				synchronized (this) {
					scheduleAnimation("O", "D", openDelay);
				}
			break;
		  case 'F':
			// adjust layout
			owner.updateLayout();
			break;
		  case 'M':
			// minimize window
			owner.hideWindow();
			break;
		  case 'C':
			// close user session
			try {
				owner.closeSession(true);
			} catch (IOException ignored) {
			}
			break;
		  case 'k':
			owner.showKeypadDialog();
			break;
		  case 'a':
			owner.showSettingsDialog();
			break;
		  case 'o':
			// bar options dialog
			if (helpWindow != null) {
				helpWindow.toFront();
				return;
			}
			
			ContainerHandle handle = owner.getDisplayWindow();
			helpWindow = handle.getBuilder().createItem(handle,
					0, HltcSettings.textBh);
			// dialog destroyed by close callback
			new ConnBarOptionsDialog(helpWindow, "Center", this,
					"o", owner.config, this);
			helpWindow.setOpen(true);
			break;
		  case 'd':
			// suppress bar display during session
			suppressed = true;
			hideDelayed();
			break;
		}
	}
	
	
	/**
	 * @see IndexedVisitor#accept
	 */
	public final boolean accept(int unused, Object obj) {
		// Only the options dialog's "o" key resets helpWindow, after which the 'o' entry creates a
		// new dialog.
		if (obj.equals("o")) {
			if (helpWindow != null)
				helpWindow.setState(0);
			helpWindow = null;
		}
		return true;
	}
	
}
