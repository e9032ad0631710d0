/*
 * Builds a bar with a stretching toolbar area in the center and a fixed 110-pixel panel on the
 * east holding minimize and close buttons and a clock label. A timer job calls runJob to refresh
 * the clock's short time text and its tooltip's full date text; cancelTimer stops it and closes
 * any open tooltip. Callers place components in the toolbar through addComponent and
 * removeComponent, and the first addComponent removes a placeholder button that addNotify inserts.
 * Pressing Escape hides the whole panel.
 */
package hob.hltc.items.widgets;

import app.awt.SingleComponentLayout;
import hob.awt.panel.AnchoredPanel;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.FileIoPlatform;
import app.fileio.SystemInfo;
import hob.rdpsound.KeyboardContext;
import hob.rdpsound.HltcSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class TaskbarPanel extends AnchoredPanel
	implements JobHandler {

	private Panel toolbar;
	private AnchoredPanel mainPanel;

	private ImageButton minimizeButton;
	private ImageButton closeButton;

	private Label timeLabel;
	private String currentTime;

	private ToolTip tooltip;

	private TimerJob timerHandle;

	private KeyboardContext host;

	private static final Dimension BUTTON_SIZE = new Dimension(150, 25);
	private ImageButton linkButton;

	public TaskbarPanel(KeyboardContext disp) {

		host = disp;

		Dimension screensize =
			Toolkit.getDefaultToolkit().getScreenSize();

		// Escape handling works only while this panel has keyboard focus.
		addKeyListener(new EscapeKeyListener(this));

		setBackground(SystemColor.control);

		setLayout(new BorderLayout(0, 0));
		disableFocus();
		Container containerPanel =
			new Panel();
		containerPanel.setLayout
		(new SingleComponentLayout(33));

		// The toolbar grid has 1 row, so added components share its width in equal columns.
		GridLayout gl = new GridLayout(1, 8);
		toolbar = new AnchoredPanel(gl);

		mainPanel = new SeparatorPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;

		gbc.insets = new Insets(2, 5, 0, 0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;

		// Each button is added only when its icon resource loads; a missing icon leaves that field
		// null.
		Image icon = loadIcon
			("/hob/hltc/twpj/tools/navigate_minus.png");
		if (icon != null) {
			minimizeButton =
				new ImageButton
				(icon, "", HltcSettings.minimizeText, null, 3, null, 0);
			minimizeButton.addMouseListener(new MinimizeListener(this));
			mainPanel.add(minimizeButton, gbc);
		}

		gbc.insets = new Insets(2, 0, 0, 0);

		icon= loadIcon("/hob/hltc/twpj/tools/delete2.png");
		if (icon != null) {
			closeButton =
				new ImageButton(icon, "", HltcSettings.closeText, null, 3, null, 0);
			closeButton.addMouseListener(new CloseListener(this));
			mainPanel.add(closeButton, gbc);
		}

		timeLabel = new Label();

		tooltip = new ToolTip
			(currentDateText(), timeLabel);

		timeLabel.setText(currentTimeText());

		// The handle is kept so cancelTimer can cancel the job; runJob is the callback.
		timerHandle = TimerThread.getInstance()
			.schedule(3000, -1, this, null);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		if (!SystemInfo.isMac())
			gbc.insets = new Insets(2, 5, 0, 5);
		else
			gbc.insets = new Insets(5, 5, 0, 5);

		// REMAINDER makes the clock label the last cell in the row after the buttons.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(timeLabel, gbc);
		// The east panel keeps a 110-pixel width and its preferred height.
		mainPanel.setFixedSize
			(new Dimension
				(110, mainPanel.getPreferredSize().height));
		containerPanel.add(toolbar);

		add(containerPanel, BorderLayout.CENTER);
		add(mainPanel, BorderLayout.EAST);
		setVisible(true);
	}

	/**
	 * Safe to call more than once: after the first call the handle is null and nothing happens.
	 */
	public final void cancelTimer() {
		if (timerHandle != null) {
			TimerThread.getInstance().cancel(timerHandle);
			timerHandle = null;
			tooltip.dismiss();
		}
	}

	/**
	 * The placeholder is created after super.addNotify() because Component.createImage returns
	 * null while the component has no peer. It is added whenever linkButton is null when the peer
	 * is created.
	 */
	public void addNotify() {
		super.addNotify();
		if (linkButton == null) {
			// placeholder button shown until the first component is added
			ImageButton b =
				new ImageButton
				(createImage(16, 16),
				 "Remote Desk Portal", "Remote Desk Portal",
				 BUTTON_SIZE, 1, null, 0);
			toolbar.add(b);
			// The toolbar's parent is the container panel, whose parent is this panel; validating
			// this panel relays out the whole bar.
			toolbar.getParent().getParent().validate();
			linkButton = b;
		}
	}

	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	/**
	 * Returns null when the resource is missing or cannot be read, so callers must check. The
	 * leading slash makes the path absolute on the classpath.
	 */
	static Image loadIcon(String fname) {
		try {
			InputStream is =
				TaskbarPanel.class.getResourceAsStream(fname);
			if (is == null) return null;
			byte b[] = FileIoPlatform.readAndClose(is);
			return Toolkit.getDefaultToolkit().createImage(b);
		} catch(IOException e) {
			System.err.println
				("c_taskbar.get_icon_from_file(): " +
				 "failed to read icon " + fname);
			return null;
		}
	}

	/**
	 * Removes the placeholder first, so only real components remain from then on.
	 */
	public final void addComponent(Component c) {

		// remove the placeholder button if it was present
		if (linkButton != null) {
			removeComponent(linkButton);
			linkButton = null;
		}
		toolbar.add(c);

		// re-validate the panel (will cause layout to redo)
		toolbar.getParent().getParent().validate();
	}

	public final void removeComponent(Component c) {
		toolbar.remove(c);

		// re-validate the panel (will cause layout to redo)
		toolbar.getParent().getParent().validate();
	}

	/**
	 * Refreshes both texts from the current clock using the default locale's formats.
	 */
	public final void runJob(TimerJob tj) {
		currentTime = currentTimeText();
		timeLabel.setText(currentTime);
		tooltip.setText(currentDateText());
	}

	private static String currentTimeText() {
		return
			DateFormat.getTimeInstance
			(DateFormat.SHORT).format(new Date());
	}

	private static String currentDateText() {
		return
			DateFormat.getDateInstance
			(DateFormat.FULL).format(new Date());
	}

	/**
	 * Static accessor giving classes in this package the KeyboardContext passed to the
	 * constructor.
	 */
	static KeyboardContext getHost(TaskbarPanel tp) {
		return tp.host;
	}
}
