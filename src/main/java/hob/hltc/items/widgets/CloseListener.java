package hob.hltc.items.widgets;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

final class CloseListener implements MouseListener {

	private final TaskbarPanel owner;

	CloseListener(TaskbarPanel taskbarPanel) {
		owner = taskbarPanel;
	}

	public final void mouseClicked(MouseEvent me) { }

	public final void mousePressed(MouseEvent me) {
		try {
			TaskbarPanel.getHost(owner).closeSession(true);
		} catch (IOException ignored) {
		}
	}

	public final void mouseReleased(MouseEvent me) { }

	public final void mouseEntered(MouseEvent me) { }

	public final void mouseExited(MouseEvent me) { }

}
