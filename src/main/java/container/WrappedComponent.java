/*
 * Adapts one AWT component to the Widget interface by forwarding size, position, visibility,
 * cursor, listener and binding calls to it. Construction stores the parent and any layout
 * constraints, then lets a ComponentVisitor component visit the wrapper. After that the component
 * is added to its parent ContainerWrapper. The flags field records visibility in bit 1 and two
 * enable conditions in bits 2 and 4, which setFocusable and setEnabled combine into the component's
 * enabled state.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ComponentVisitor;
import app.awt.DisplayHelper;
import app.awt.NativeWidget;
import app.awt.Widget;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A socket to a wrapped Java object.
 */

public class WrappedComponent implements Widget
{
	/**
	 * Bit 1 is set by show and cleared by hide; bits 2 and 4 both start set, so a first
	 * setFocusable(true) leaves the component enabled.
	 */
	public int flags = 6;
	
// the visual component being wrapped

	public Component component;
	
// the parent
	
	public NativeWidget parent;

// the layout constraints object (if any)
	
	protected Object data;

	public WrappedComponent(NativeWidget parent, Component component)
	{
	// associate the component with its parent

		this.parent = parent;
		attach(component);
	}

	public WrappedComponent(NativeWidget parent, Component target, Object data)
	{
		this.parent = parent;
		// The constraints must be stored before attach, because adding to the parent reads them
		// through getData.
		this.data = data;
		attach(target);
	}

	final Object getData()
	{
		return(data);
	}

/*
 * Overrides the superclass method
 */

	public final Object getNative()
	{
		return(component);
	}

/**
 * Obtains the Java component associated with this wrapper.
 */

	protected Component getPeer()
	{
		return(component);
	}

	/**
	 * A Window is never added to a parent container. Any other component with a parent is added
	 * through that parent, which must be a ContainerWrapper or the cast fails.
	 */
	private void attach(Component component)
	{
		this.component = component;

	// get the component to initialize itself

		if(component instanceof ComponentVisitor)
			((ComponentVisitor)component).visit(this);

	// add to the parent
	
		if((parent != null) && !(component instanceof Window))
		{
			ContainerWrapper c = (ContainerWrapper)parent;
			c.addChild(this);
		}
	}

/*
 * Overrides the superclass method.
 */

	public final NativeWidget getHandle()
	{
		return(parent);
	}

/*
 * Overrides the superclass method.
 */

	public ComponentBuilder getContainer()
	{
		// Delegates to the parent, so the parent must be set; WindowWrapper overrides this with
		// its own builder.
		return(parent.getContainer());
	}

/*
 * Overrides the superclass method.
 */

	public final ComponentBuilder getBuilder()
	{
		return(getContainer());
	}

/*
 * Overrides the superclass method.
 */

	public final Point getPosition()
	{
		return(component.getLocation());
	}

/*
 * Overrides the superclass method.
 */

	public Point getLocation()
	{
		// getLocationOnScreen throws IllegalComponentStateException while the component is not
		// showing. The fallback adds the component's offset to the parent's location: a parent at
		// (100, 50) and a child at (10, 20) give (110, 70).
		try
		{
			return(component.getLocationOnScreen());
		}
		catch(IllegalComponentStateException e)
		{
			Point p = parent.getLocation();
			Point o = component.getLocation();
			
			p.x += o.x;
			p.y += o.y;
			return(p);
		}
	}

/*
 * Overrides the superclass method.
 */

	public final Dimension getSize()
	{
		return(component.getSize());
	}

/*
 * Overrides the superclass method.
 */

	public void setPosition(Point p)
	{
		component.setLocation(p);
	}

/*
 * Overrides the superclass method.
 */

	public void setSize(Dimension size)
	{
		component.setSize(size);
	}

/*
 * Overrides the superclass method.
 */

	public final boolean isVisible()
	{
		return(component.isVisible());
	}

/*
 * Overrides the superclass method.
 */

	public void setVisible(boolean visible)
	{
		if(visible)
			show();
		else
			hide();
	}

/*
 * Shows the component.
 */

	protected void show()
	{
		flags |= 1;
		component.setVisible(true);
	}

/*
 * Hides the component.
 */

	public void hide()
	{
		flags &= ~1;
		component.setVisible(false);
	}

/*
 * Is the component showing?
 */

	public final boolean isEnabled()
	{
		return(component.isShowing());
	}

/*
 * Overrides the superclass method.
 */

	public final Dimension getPreferredSize()
	{
		return(component.getPreferredSize());
	}

/*
 * Sets the cursor of the component.
 */

	public final void setData(Object pointer)
	{
		component.setCursor((Cursor)pointer);
	}

/*
 * Is the component enabled?
 */

	public final boolean hasFocus()
	{
		return(component.isEnabled());
	}

/*
 * Sets the enable flag of the component.
 */

	public void setFocusable(boolean state)
	{
	
	// set the flag
	
		if(state)
			flags |= 2;
		else
			flags &= ~2;
					
	// the component is enabled only while both flags are set

		component.setEnabled((flags & 2) != 0 && (flags & 4) != 0);
	}

/*
 * Sets the second enable flag of the component.
 */

	public void setEnabled(boolean state)
	{
		if(state)
			flags |= 4;
		else
			flags &= ~4;

		component.setEnabled((flags & 2) != 0 && (flags & 4) != 0);
	}
	
/*
 * Overrides the superclass method.
 */
	
	public final void requestFocus()
	{
		DisplayHelper.getInstance().requestComponentFocus(getPeer(), false);
	}
	
/*
 * Overrides the superclass method.
 */

	public final void revalidate()
	{
		component.validate();
	}

/*
 * Overrides the superclass method.
 */

	public final void addKeyListener(KeyListener listener)
	{
		getPeer().addKeyListener(listener);
	}

/*
 * Overrides the superclass method.
 */

	public final boolean handleKey(KeyEvent keyEvent)
	{
		// True only when the key event came from this wrapper's own peer, so events from other
		// components are reported as not handled here.
		Object source = keyEvent.getComponent();

	// this component is receiving its key events
	
	 	if(getPeer() == source)
 		{
 			return(true);
		}

		return(false);
	}

/*
 * Overrides the superclass method.
 */

	public final void addFocusListener(FocusListener listener)
	{
		getPeer().addFocusListener(listener);
	}

/*
 * Overrides the superclass method.
 */

	public final void setProperty(Object action, Object data)
	{
		((ComponentFactory)getContainer()).putInputBinding(getPeer(), 1, action, data);
	}

/*
 * Overrides the superclass method.
 */

	public final void addAction(Object action, ActionListener callback, String command)
	{
		((ComponentFactory)getContainer()).putActionBinding(getPeer(), action, callback, command);
	}
}
