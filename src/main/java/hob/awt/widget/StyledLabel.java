/*
 * Supplies the Swing pieces for WrappedTextPanel: a LayoutPanel as the container and left-aligned
 * JLabels for the lines. A passed label is reused by resetting its text and alignment.
 */
package hob.awt.widget;

import hob.awt.panel.WrappedTextPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JLabel;

/**
 * A wrapped text panel built from Swing labels.
 */

public final class StyledLabel extends WrappedTextPanel
{
	public StyledLabel(String text, int flags, int procId)
	{
		super(text, flags, procId);
	} 
	
	protected final Container createContainer(LayoutManager layout)
	{
		return(new LayoutPanel(layout));
	}

	protected final Component makeLabel(Component recycledLabel, String text, int procId)
	{
		// Empty text is replaced with one space, so an empty line still gets a label holding text.
		if(text.length() == 0)
			text = " ";

		if(recycledLabel != null)
		{
			// A recycled label must be a JLabel, such as one made by this method, or the cast
			// fails.
			JLabel label = (JLabel)recycledLabel;
	
			label.setText(text);
			label.setHorizontalAlignment(JLabel.LEFT);
			return(label);
		}
		
		return(new JLabel(text, JLabel.LEFT));
	}

	protected final void setLabelText(Component label, String text)
	{
		((JLabel)label).setText(text);
	}
}
