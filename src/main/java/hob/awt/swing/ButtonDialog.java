/*
 * Shows a JOptionPane with caller-supplied buttons inside a panel wrapper and reports the chosen
 * button as a number. Each button carries its own index as its action command, so a click sets the
 * parent window node's state to that index. Child window nodes added under this container get it
 * as a filter.
 */
package hob.awt.swing;

public final class ButtonDialog extends container.PanelWrapper implements app.awt.WindowPredicate, app.awt.ChildContainer, java.awt.event.ActionListener
{
	protected ButtonDialog(app.awt.ContainerNode parent, Object[] message, int messageType, javax.swing.ImageIcon icon, javax.swing.JButton[] buttons, javax.swing.JButton defaultButton)
	{
		super(parent, new javax.swing.JOptionPane(message, messageType, -1, icon, buttons, defaultButton));
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				javax.swing.AbstractButton button = buttons[i];
				// The index becomes the command that actionPerformed parses. For example, the
				// third button sets state 2.
				button.setActionCommand(String.valueOf(i));
				button.addActionListener(this);
			}
		}
		parent.addChildContainer((app.awt.ChildContainer)this);
	}

	public final void addChild(app.awt.WindowNode child)
	{
		child.addFilter(this);
	}

	public final void removeChild(app.awt.WindowNode child)
	{
		child.removeFilter(this);
	}

	public final boolean test(app.awt.WindowNode child, int filterInfo)
	{
		// Code 2 is answered with the value -1 and reported as handled.
		if (filterInfo == 2)
		{
			child.setState(-1);
			return true;
		}
		return false;
	}

	public final void actionPerformed(java.awt.event.ActionEvent event)
	{
		String action = event.getActionCommand();
		if (action != null)
		{
			try
			{
				((app.awt.WindowNode)parent).setState(Integer.parseInt(action));
			}
			catch (NumberFormatException x)
			{
			}
		}
	}
}
