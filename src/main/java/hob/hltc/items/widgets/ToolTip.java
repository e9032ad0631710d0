/*
 * Shows a small popup window with text near the mouse while it rests over an anchor component.
 * Entering the anchor records the mouse point and schedules a timer job; runJob then posts a
 * TextChangeEvent carrying this tooltip and the job to DisplayHelper, and accept, the EventSink
 * callback, opens the popup. Leaving the anchor or pressing a mouse button cancels the pending job
 * and closes the popup. The same component is the content painted inside the popup window.
 */
package hob.hltc.items.widgets;

import app.awt.AwtUtils;
import app.awt.DisplayHelper;
import app.awt.TextChangeEvent;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.EventSink;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class ToolTip
	extends Component
	implements JobHandler,
	           EventSink,
	           MouseListener,
	           MouseMotionListener
{

	private String text;
	private Component anchor;

	private Point mousePoint;
	private TimerJob timerHandle;
	private Window popup;
	private static final Color BACKGROUND_COLOR =
		new Color(255, 255, 220);

	public ToolTip(String timeString, Component c) {
		super();
		text = timeString;
		anchor = c;
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
	}

	public final void setText(String newText) {
		text = newText;
	}

	/**
	 * Text width plus 6 leaves 3 pixels of padding on each side.
	 */
	public final Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		return
			new Dimension
			(fm.stringWidth(text) + 6,
			 fm.getHeight());
	}

	public final void paint(Graphics g) {
		FontMetrics fm = getFontMetrics(getFont());
		if (fm == null) return;

		Dimension dim = getPreferredSize();
		g.setColor(Color.black);
		g.drawRect(0, 0, dim.width - 1, dim.height - 1);

		int desc = fm.getDescent();
		// Draws the text with its baseline one descent above the bottom edge.
		g.drawString(text, 3, dim.height - desc);
	}

	private void hidePopup() {
		if (popup == null) return;
		popup.dispose();
		popup = null;
	}

	private void cancelTimer() {
		if (timerHandle == null) return;
		TimerThread.getInstance().cancel(timerHandle);
		timerHandle = null;
	}

	public final void mouseEntered(MouseEvent me) {
		mousePoint = me.getPoint();

		cancelTimer();
		// Any earlier pending job is cancelled first, so only the latest entry can open the popup.
		timerHandle =
			TimerThread.getInstance()
			.schedule(100,
			          1,
			          this,
			          null);
	}

	public final void mouseExited(MouseEvent me) {
		cancelTimer();
		hidePopup();
	}

	public final void mousePressed(MouseEvent me) {
		cancelTimer();
		hidePopup();
	}

	public final void mouseClicked(MouseEvent me) { }

	public final void mouseReleased(MouseEvent me) { }

	/**
	 * Tracks the pointer so the popup opens at its latest position, not where it entered.
	 */
	public final void mouseMoved(MouseEvent me) {
		mousePoint = me.getPoint();
	}

	public final void mouseDragged(MouseEvent me) { }
	public final void runJob(TimerJob tj) {
		DisplayHelper.getInstance().postEvent2
			(new TextChangeEvent(this, this, tj));
	}

	/**
	 * Ignores jobs other than the current one, so a job cancelled after posting opens nothing, and
	 * opens no second popup while one is shown.
	 */
	public final void accept(Object os, Object obj) {
		if (timerHandle != obj) return;
		ToolTip t = this;
		if (t.popup != null) return;
		Component tooltip = t.anchor;
		Window ancestorWindow =
			AwtUtils.findAncestorWindow(tooltip);
		if (ancestorWindow == null) return;
		Window w = new Window(ancestorWindow);

		w.add(t);
		t.setFont(tooltip.getFont());

		w.setSize(t.getPreferredSize());

		Dimension popupSize =
			t.getSize();
		Dimension screenSize =
			Toolkit.getDefaultToolkit().getScreenSize();
		// The mouse point is relative to the anchor, so the offsets of the anchor and each
		// ancestor up to the first Applet or Window are added to it to place the popup.
		int pos = t.mousePoint.x;
		int pis = t.mousePoint.y;
		int dx = DisplayHelper.getComponentX(tooltip);
		int dy = DisplayHelper.getComponentY(tooltip);
		// sum the offsets up to and including the top-level container
		Component parent = tooltip.getParent();
		while (true)
		{
			dx += DisplayHelper.getComponentX(parent);
			dy += DisplayHelper.getComponentY(parent);
			if (parent instanceof Applet ||
			    parent instanceof Window)
				break;
			parent = parent.getParent();
		}

		// Opens below the pointer when it is near the top, otherwise above it: with a tooltip 20
		// pixels high, a pointer at y 15 gives 15 + 10 = 25, while one at y 100 gives 100 - 10 -
		// 19 = 71.
		if ((dy + pis) <=
		    (popupSize.height - 1))
		{
			pis += dy + 10;
		} else {
			pis += dy - 10 - (popupSize.height - 1);
		}

		// Opens to the right unless it would pass the screen's right edge: on a 1024-pixel screen
		// with a tooltip 120 wide at x 950, 950 + 119 exceeds 1024, so it opens at 950 - 3 - 119 =
		// 828.
		if (((dx + pos) + popupSize.width - 1) <=
			screenSize.width)
		{
			pos += dx + 3;
		} else {
			pos +=
				dx - 3 - (popupSize.width - 1);
		}

		// The tooltip component paints no background, so the window's background shows behind the
		// text.
		w.setBackground(BACKGROUND_COLOR);

		w.setLocation(pos, pis);
		w.setVisible(true);
		t.popup = w;
	}

	public final void dismiss() {
		hidePopup();
	}

}
