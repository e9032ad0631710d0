/*
 * Modal AWT message box with a wrapped message, an optional information icon on the left and a
 * single button. showMessage blocks in show until dismiss hides the dialog, then returns the
 * stored result: 1 when the button is clicked or Enter is released on it, 2 when the window is
 * closed. The dialog's size is read from the resource bundle in addNotify, enlarged by the window
 * insets, and the dialog is then centred on its parent.
 */
package hob.tools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MessageDialog extends Dialog implements ActionListener, KeyListener, WindowListener
{
private int result;
private ResourceBundle bundle = null;
private Panel buttonPanel;

public static final int showMessage(String caption, String msg)
	{
	MessageDialog gd = new MessageDialog(caption, msg);
	gd.show();
	gd.dispose();
	return gd.result;
	}

private MessageDialog(String caption, String msg)
	{
	this(caption, msg, null);
	}

private MessageDialog(String caption, String msg, URL url)
	{
	super(FrameUtil.getSharedFrame(), true);

	// determine caption
	if (caption == null)
		{
		// Without a caption, the title of the window found by FrameUtil is reused, falling back to
		// the shared frame, or a component name if it is neither a frame nor a dialog; any failure
		// leaves the caption null.
		Component parent = FrameUtil.getWindowAncestor(null);
		if (parent == null)
			{
			parent = FrameUtil.getSharedFrame();
			}

		try
			{
			if (parent instanceof Frame)
				{
				caption = ((Frame)parent).getTitle();
				}
			else if (parent instanceof Dialog)
				{
				caption = ((Dialog)parent).getTitle();
				}
			else
				{
				caption = parent.getName();
				}
			}
		catch (Exception ex)
			{
			}
		}
	super.setTitle(caption);
	setBackground(SystemColor.control);

	// load resource bundle
	try
		{
		// A missing bundle is only reported; bundle then stays null and the later label and size
		// lookups receive null.
		bundle = HobPlatform.getBundle("hob.tools.res.ResTools");
		}
	catch (MissingResourceException ex)
		{
		System.err.println("MessageDialog - " + ex.getLocalizedMessage());
		}

	// construct contents
	setLayout(new BorderLayout(5, 0));

	Panel p = new Panel();
	p.setLayout(new BorderLayout());
	this.add(p, BorderLayout.CENTER);

	p.add(new WrapLabel(msg), BorderLayout.CENTER);

	this.buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 5));
	this.add(this.buttonPanel, BorderLayout.SOUTH);

	Image image = null;
	String imageDir = (String)GlobalStore.get2("image.dir");
	if (imageDir != null)
		{
		StringBuffer resclsb = new StringBuffer();
		resclsb.append("md");
		resclsb.append("_");
		resclsb.append("info");
		resclsb.append(".png");
		// The icon file name is prefixed with the image.dir value from GlobalStore.
		resclsb.insert(0, imageDir);
		String resclsp = resclsb.toString();

		try
			{
			// The icon is tried as a class resource, then as an application URL, and only if both
			// give no URL is it loaded directly as an Image.
			url = getClass().getResource(resclsp);
			}
		catch (Throwable t)
			{
			}

		if (url == null)
			{
			url = HobPlatform.getApplicationUrl(resclsp);
			}
		if (url == null)
			{
			image = HobPlatform.loadImage(getClass(), resclsp);
			}
		}

	if (url != null || image != null)
		{
		ImagePanel ip = image != null ? new ImagePanel(image) : new ImagePanel(url);
		ip.padding = new Insets(0, 5, 0, 0);
		ip.resizeToPreferred();
		this.add(ip, BorderLayout.WEST);
		}

	String label = HobPlatform.getString(bundle, "\u0100"); // label of button for message box dialog
	if (label.length() == 0)
		{
		label = "  OK  ";
		}
	Button b = new Button(label);
	// The action command carries the result code, which actionPerformed and keyReleased parse back
	// into an int for dismiss.
	b.setActionCommand(Integer.toString(1));
	this.buttonPanel.add(b);

	b.addActionListener(this);
	b.addKeyListener(this);

	this.addWindowListener(this);
	} // end of constructor

public final void addNotify()
	{
	super.addNotify();

	Dimension d = HobPlatform.getDimension(bundle, "\u0105");
	Insets ins = getInsets();
	// The bundle dimension gives the content area; adding the insets makes the whole window large
	// enough to show it.
	int w = ins.left + ins.right + d.width, h = ins.top + ins.bottom + d.height;
	setSize(w, h);

	FrameUtil.centerOnParent(this);
	}

public final void actionPerformed(ActionEvent evt)
	{
	dismiss(Integer.parseInt(evt.getActionCommand()));
	}

private void dismiss(int result)
	{
	this.result = result;
	// Hiding the modal dialog ends the blocking show call in showMessage, which then reads result.
	this.setVisible(false);
	}

public final void windowOpened(WindowEvent e)
	{
	}

public final void windowClosing(WindowEvent e)
	{
	dismiss(2);
	}

public final void windowClosed(WindowEvent e)
	{
	}

public final void windowIconified(WindowEvent e)
	{
	}

public final void windowDeiconified(WindowEvent e)
	{
	}

public final void windowActivated(WindowEvent e)
	{
	}

public final void windowDeactivated(WindowEvent e)
	{
	}

public final void keyReleased(KeyEvent evt)
	{
	if (evt.getSource() instanceof Button)
		{
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
			{
			dismiss(Integer.parseInt(((Button)evt.getSource()).getActionCommand()));
			}
		}
	}

public final void keyTyped(KeyEvent evt)
	{
	}

public final void keyPressed(KeyEvent evt)
	{
	}

} // end of class MessageDialog
