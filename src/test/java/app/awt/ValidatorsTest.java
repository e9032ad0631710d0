package app.awt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hob.awt.swing.SwingFactory;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

public class ValidatorsTest
{
	/** The fields are shown in a frame, since the validators check only shown, editable fields. */
	@Test(timeout = 30000)
	public void validatorsRefuseEmptyAndOutOfRangeAndAcceptGoodText() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ComponentBuilder b = new SwingFactory(new AppletFrame("Remote Desktop Client", new Applet()), null);
		WindowNode frame = b.createItem(b.getOwner(), 1, "Fields");
		NativeWidget panel = b.addPanel(frame, "Center", b.flowLayout());
		ReadOnlyText port = b.addTextField(panel, null, 6);
		ReadOnlyText user = b.addTextField(panel, null, 10);
		ReadOnlyText text = b.addTextField(panel, null, 10);
		frame.setSize(new Dimension(400, 100));
		frame.setVisible(true);

		port.setFormatter(new IntegerRangeValidator("{0}", false, (byte) 0), new Integer[] { Integer.valueOf(0), Integer.valueOf(65535) });
		user.setFormatter(new AddressValidator("{0}", false, 0), null);
		text.setFormatter(new TextFieldValidator("{0}"), null);
		assertFalse(port.isValid());
		assertFalse(user.isValid());
		assertFalse(text.isValid());

		port.setText("65536");
		user.setText("user");
		assertFalse(port.isValid());
		assertFalse(user.isValid());

		port.setText("3389");
		user.setText("DOMAIN\\user");
		text.setText("value");
		assertTrue(port.isValid());
		assertTrue(user.isValid());
		assertTrue(text.isValid());
		frame.setState(0);
	}
}
