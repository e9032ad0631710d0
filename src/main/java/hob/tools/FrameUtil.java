package hob.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * FrameUtil includes useful small functions for AWT/Swing programs
 */
public final class FrameUtil {

	/**
	 * Center a dialog or frame on its parent component. If the parent
	 * component has not been set, center it on the screen.
	 * <br>
	 * <strong>Use this method instead of JDialog.setLocationRelativeTo(null)
	 * !!!</strong>
	 * 
	 * @param child
	 *            the window to center on its parent
	 */
	public static void centerOnParent(Component child) {
		Rectangle gbounds;
		Component parent = child.getParent();
		if (parent == null) {
			Toolkit tk = child.getToolkit();
			if (tk == null)
				tk = Toolkit.getDefaultToolkit();
			gbounds = new Rectangle(tk.getScreenSize());
		} else
			gbounds = parent.getBounds();
		final Rectangle abounds = child.getBounds();

		child.setLocation(Math.max(gbounds.x + (gbounds.width - abounds.width)
				/ 2, 0), Math.max(gbounds.y
				+ (gbounds.height - abounds.height) / 2, 0));
	}

	private static Frame sharedFrame = null;

	/**
	 * Get a shared hidden Frame instance
	 * 
	 * @return a hidden Frame instance
	 */
	public static Frame getSharedFrame() {
		if (sharedFrame == null) {
			sharedFrame = new Frame();
			centerOnParent(sharedFrame);
		}
		return sharedFrame;
	}

	/**
	 * Returns c itself if it is a java.awt.Window, otherwise the first ancestor
	 * of c which is an instance of java.awt.Window, or null if there is none.
	 * 
	 * @param c
	 *            The component whose window is desired.
	 */
	public static Window getWindowAncestor(Component c) {
		Component p = (c instanceof Container) ? c : c.getParent();
		while (true) {
			if (p == null || (p instanceof Window))
				return (Window) p;
			p = p.getParent();
		}
	}
}
