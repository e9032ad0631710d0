/*
 * Keeps a synchronized list of registered container nodes and reports each change in count to an
 * optional ResizeListener. dispatchPending drains that list by passing the view flags to every
 * node. Bounds can be fixed with setBounds; otherwise they come from the wrapper's location and
 * size.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.ContainerNode;
import app.awt.NativeWidget;
import app.awt.ResizeListener;
import app.awt.WindowNode;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A container that keeps a list of registered container nodes.
 */

public class ListenableContainer extends ContainerWrapper implements ContainerHandle
{
// the registered nodes

	private Vector listeners;	

// the listener

	private ResizeListener listener;

// the bounds, if any

	Rectangle bounds;
	
	public ListenableContainer(NativeWidget handle, Container component)
	{
		super(handle, component);
		listeners = new Vector();
	}

	public ListenableContainer(NativeWidget handle, Container component, byte blank)
	{
		super(handle, component, null);
		listeners = new Vector();
	}

/*
 * Passes the flags to the registered nodes.
 */

	public void dispatchPending(int view)
	{
	// process me
	
		if((view & 1) == 0)
			return;

	// flag 4 implies flag 2
		
		if((view & 4) != 0)
			view |= 2;

	// pass the flags to each node, removing it from the list
		
		synchronized(listeners)
		{
			// Each node leaves the list before it is called, so each registration receives the
			// flags once and the list ends up empty. Example: view 5 reaches the nodes as 7, since
			// bit 4 adds bit 2.
			while(listeners.size() > 0)
			{
				WindowNode container = (WindowNode)listeners.elementAt(0);
				listeners.removeElementAt(0);
				container.dispatchPending(view);
			}
		}
	}
	
/**
 * Adds a listener to the container.
 */

	public void addContainer(ContainerNode container)
	{
		// The listener is read once into a local, so the notification uses one listener even if
		// setLayout replaces it meanwhile.
		ResizeListener listener = this.listener;

		// A node already present is not added again, but the listener is still told the unchanged
		// count with code 0.
		synchronized(listeners)
		{
		// attach the group to this container listener
		
			if(!listeners.contains(container))
				listeners.addElement(container);
				
		// notify the resize listener, if any, of the new count
			
			if(listener != null)
				listener.onResize(0, listeners.size());
		}
	}
	
/**
 * Removes a listener from the container.
 */

	public void removeContainer(ContainerNode container)
	{
		ResizeListener listener = this.listener;

		synchronized(listeners)
		{
		// detach the container from this listener
	
			int sel = listeners.indexOf(container);
			
			// Only a node actually removed triggers the code 1 notification.
			if(sel != -1)
			{
				listeners.removeElementAt(sel);
				
			// notify the resize listener, if any, of the new count
		
				if(listener != null)
					listener.onResize(1, listeners.size());
			}
		}
	}
	
/**
 * Returns the registered nodes.
 */

	public final WindowNode[] getChildren()
	{
		synchronized(listeners)
		{
			// Copying under the lock gives callers a snapshot that later additions or removals do
			// not change.
			WindowNode[] ary = new WindowNode[listeners.size()];
			listeners.copyInto(ary);
			return(ary);
		}
	}

/**
 * Sets the listener notified when nodes are added or removed.
 */
	
	public final void setLayout(ResizeListener listener)
	{
		this.listener = listener;
	}

/**
 * Sets the bounds of the container.
 */

	public final void setBounds(Rectangle bounds)
	{
		this.bounds = bounds;
	}

/**
 * Overrides the superclass method.
 */

	public Rectangle getBounds()
	{
		Rectangle bounds = this.bounds;
		
		if(bounds != null)
			return(bounds);
		
		// Without explicit bounds the rectangle uses the wrapper's getLocation, a screen location
		// while the component is showing, plus the current size.
		return(new Rectangle(getLocation(), component.getSize()));
	}

/**
 * Returns the builder, the same as getContainer.
 */

	public final ComponentBuilder getFactory()
	{
		return(getContainer());
	}
}
