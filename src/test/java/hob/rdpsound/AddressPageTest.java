package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.awt.AppletFrame;
import app.awt.ComponentBuilder;
import app.awt.TextFormatter;
import hob.awt.swing.SwingFactory;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.Hashtable;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class AddressPageTest
{

	private static JTextField firstTextField(Container c)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JTextField)
				return (JTextField) k;
			if (k instanceof Container)
			{
				JTextField f = firstTextField((Container) k);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/** The address page is built as the wizard builds it; the fields validate only when shown. */
	@Test(timeout = 30000)
	public void emptyServerAddressIsRefusedAndGoodOneAccepted() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		HltcSettings.loadResourceStrings();
		ComponentBuilder b = new SwingFactory(new AppletFrame("Remote Desktop Client", new Applet()), null);
		Hashtable settings = new Hashtable();
		settings.put("IPADDRESS", "rdp1.example");
		ClientSession host = new ClientSession() {
			protected void onReady() {}
			protected void onEvent(int kind, long value) {}
		};
		ConnectionParams params = new ConnectionParams(settings, System.getProperty("java.io.tmpdir"), null, host, "test", false);
		ProgramStart.WizardState wizard = new ProgramStart.WizardState().paint(b, DialogActions::getTop, 1, params);
		wizard.frame.setSize(new Dimension(600, 400));
		wizard.frame.setVisible(true);

		wizard.enter();
		assertEquals(1, wizard.status);

		final JTextField address = firstTextField((Container) wizard.frame.getNative());
		assertEquals("the IPADDRESS parameter fills the field", "rdp1.example", address.getText());
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { address.setText(""); } });
		assertEquals(0, wizard.status);
		String message = ((TextFormatter) wizard.page).parse(HltcSettings.addressLabel, HltcSettings.requiredTextFormat);
		assertTrue(message, message.indexOf(HltcSettings.addressLabel) > 0);

		SwingUtilities.invokeAndWait(new Runnable() { public void run() { address.setText("rdp2.example"); } });
		assertEquals(1, wizard.status);
		wizard.frame.setState(0);
	}
}
