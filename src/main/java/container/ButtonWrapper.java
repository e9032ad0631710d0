/*
 * One wrapper class serves NinePatchPanel, JButton, JCheckBox, JRadioButton, JLabel and
 * StyledLabel components, chosen by constructor overload. Each operation casts the wrapped
 * component to the type it needs, so it works only for matching components. setText and
 * addActionListener need a JButton, selection calls need an AbstractButton, and setTooltip needs a
 * NinePatchPanel. Calling setText on a JCheckBox wrapper, for example, throws ClassCastException,
 * since JCheckBox is not a JButton.
 */
package container;

import app.awt.ActionComponent;
import app.awt.LabeledComponent;
import app.awt.NativeWidget;
import app.awt.SelectableComponent;
import app.awt.TooltipComponent;
import hob.awt.widget.NinePatchPanel;
import hob.awt.widget.StyledLabel;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Encapsulates a Java button or label.
 */

public final class ButtonWrapper extends WrappedComponent implements ActionComponent, SelectableComponent, TooltipComponent, LabeledComponent
{
	public ButtonWrapper(NativeWidget parent, NinePatchPanel panel, Object data)
	{
		super(parent, panel, data);
	}

/*
 * Sets the image of the panel from a named resource.
 */

	public final void setTooltip(String command)
	{
		NinePatchPanel panel = (NinePatchPanel)component;
		Image tooltip = null;
		
		// A null command clears the image, because setImage then receives null.
		if(command != null)
			tooltip = getContainer().loadImageResource(command);

		panel.setImage(tooltip);
	}

/*
 * Returns the panel holding this wrapper.
 */

	public final NativeWidget getOwnerPanel()
	{
		return(parent);
	}
	
	public ButtonWrapper(NativeWidget parent, JButton button, Object data)
	{
		super(parent, button, data);
	}

/*
 * Sets the action command of the button.
 */

	public final void setText(String action)
	{
		((JButton)component).setActionCommand(action);
	}

/*
 * Overrides the superclass method.
 */

	public final void addActionListener(ActionListener callback)
	{
		((JButton)component).addActionListener(callback);
	}
	
	public ButtonWrapper(NativeWidget parent, JCheckBox button, Object data)
	{
		super(parent, button, data);
	}
	
	public ButtonWrapper(NativeWidget parent, JRadioButton button, Object data)
	{
		super(parent, button, data);
	}
	
/*
 * Overrides the superclass method.
 */

	public final boolean isSelected()
	{
		return(((AbstractButton)component).isSelected());
	}

/*
 * Overrides the superclass method.
 */

	public final void setSelected(boolean flag)
	{
		((AbstractButton)component).setSelected(flag);
	}

/*
 * Overrides the superclass method.
 */

	public final void addItemListener(ItemListener callback)
	{
		((AbstractButton)component).addItemListener(callback);
	}

/*
 * Overrides the superclass method.
 */

	public final boolean handleItem(ItemEvent keyEvent)
	{
		// True only when the item event came from this wrapped button.
		Object source = keyEvent.getSource();

	// this component is receiving its selection
	
	 	if(component == source)
 			return(true);
		return(false);
	}

	public ButtonWrapper(NativeWidget parent, JLabel label, Object data)
	{
		super(parent, label, data);
	}
	
	public ButtonWrapper(NativeWidget parent, StyledLabel label, Object data)
	{
		super(parent, label, data);
	}

/*
 * Overrides the superclass method.
 */

	public final void setLabel(String text)
	{
		// Other component types are ignored; StyledLabel text is set through setText2.
		if(component instanceof JLabel)
			((JLabel)component).setText(text);
		else
		if(component instanceof StyledLabel)
			((StyledLabel)component).setText2(text);
	}
}
