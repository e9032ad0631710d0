/*
 * Hides the owning taskbar panel when Escape is pressed; typed and released key events are
 * ignored.
 */
package hob.hltc.items.widgets;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class EscapeKeyListener implements KeyListener {

	private final TaskbarPanel owner;

	EscapeKeyListener(TaskbarPanel taskbarPanel) {
		owner = taskbarPanel;
	}

	public final void keyTyped(KeyEvent ke) { }

	public final void keyPressed(KeyEvent ke) {
		if (KeyEvent.VK_ESCAPE == ke.getKeyCode())
			owner.setVisible(false);
	}

	public final void keyReleased(KeyEvent ke) { }

}
