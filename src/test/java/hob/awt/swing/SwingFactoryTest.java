package hob.awt.swing;

import static org.junit.Assert.assertEquals;

import app.awt.AppletFrame;
import app.awt.ComponentBuilder;
import app.awt.TraversableNode;
import app.awt.WindowNode;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class SwingFactoryTest
{
	private static JButton findButton(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container)
			{
				JButton b = findButton((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The choice dialog runs modally on the event thread; the pressed button's index comes back. */
	@Test(timeout = 30000)
	public void choiceDialogReturnsPressedButton() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ComponentBuilder factory = new SwingFactory(new AppletFrame("Remote Desktop Client", new Applet()), null);
		WindowNode frame = factory.createItem(factory.getOwner(), 1, "Session");
		frame.setVisible(true);
		final TraversableNode dialog = factory.createChoiceDialog(frame, 4, "Choice", "Disconnect?",
			new String[] { "Yes", "No", "Cancel" }, 1);
		final int[] result = { -9 };
		Thread caller = new Thread() { public void run() { result[0] = dialog.getDepth(); } };
		caller.start();
		final Dialog[] shown = new Dialog[1];
		while (shown[0] == null)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && findButton(w, "Cancel") != null)
						shown[0] = (Dialog) w;
			} });
		}
		assertEquals("Choice", shown[0].getTitle());
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { findButton(shown[0], "Cancel").doClick(); } });
		caller.join(10000);
		assertEquals(2, result[0]);
		frame.setState(0);
	}
}
