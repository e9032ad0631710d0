/*
 * Wraps an AWT Frame as a titled window node. iconify passes the frame to
 * DisplayHelper.applyFrameAction with 1. setIcon treats its argument as an image resource
 * name, loads it through the builder and installs it as the frame icon.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ContainerNode;
import app.awt.DisplayHelper;
import app.awt.TitledNode;

import java.awt.Frame;
import java.awt.Image;

/**
 * Encapsulates an AWT frame.
 */

public final class FrameWrapper extends WindowWrapper implements TitledNode
{
	public FrameWrapper(ContainerNode parent, Frame component, ComponentBuilder context)
	{
		super(parent, component, context);
	}
	
/*
 * Overrides the superclass method.
 */

	public final boolean iconify()
	{
		return(DisplayHelper.getInstance().applyFrameAction((Frame)component, 1));
	}
	
/*
 * Sets the icon image of the frame.
 */

	public final boolean setIcon(String command)
	{
		Image image = context.loadImageResource(command);
		
		// A resource that does not load leaves the icon unchanged and reports false.
		if(image == null)
			return(false);

		((Frame)component).setIconImage(image);
		return(true);
	}
	
/*
 * Overrides the superclass method.
 */

	public final void setTitle(String title)
	{
		((Frame)component).setTitle(title);
	}
}
