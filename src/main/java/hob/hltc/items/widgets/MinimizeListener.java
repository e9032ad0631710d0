package hob.hltc.items.widgets;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class MinimizeListener implements MouseListener {

	private final TaskbarPanel owner;

	MinimizeListener(TaskbarPanel taskbarPanel) {
		owner = taskbarPanel;
	}

	public final void mouseClicked(MouseEvent me) { }

	public final void mousePressed(MouseEvent me) {
		TaskbarPanel.getHost(owner).hideWindow();
	}

	public final void mouseReleased(MouseEvent me) { }

	public final void mouseEntered(MouseEvent me) { }

	public final void mouseExited(MouseEvent me) { }

}
