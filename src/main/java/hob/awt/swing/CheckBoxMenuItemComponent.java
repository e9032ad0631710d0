/*
 * Exposes a JCheckBoxMenuItem's selected state as a ToggleItem by reading and writing the wrapped
 * item.
 */
package hob.awt.swing;

import app.awt.ToggleItem;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;

final class CheckBoxMenuItemComponent extends MenuItemWrapper
	implements ToggleItem
{
	CheckBoxMenuItemComponent(JCheckBoxMenuItem component)
	{
		super(component);
	}

	public final boolean isSelected()
	{
		return ((AbstractButton) item).isSelected();
	}

	public final void setSelected(boolean state)
	{
		((AbstractButton) item).setSelected(state);
	}
}
