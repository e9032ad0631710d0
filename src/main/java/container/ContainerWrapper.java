/*
 * Wraps an AWT Container so that wrapped children can be added to it and removed from it with
 * their layout constraints. A container keeps its own list of child widgets only when its parent
 * does, which isNative reports. That list starts with two slots and doubles as children are added.
 * getHandleObject exposes the container's layout manager.
 */
package container;

import app.awt.NativeWidget;
import app.awt.Widget;
import app.fileio.StringUtil;

import java.awt.Component;
import java.awt.Container;

/**
 * An interface to an AWT container.
 */
	
public class ContainerWrapper extends WrappedComponent implements NativeWidget
{
	private Widget[] children;
	private int childCount;
	
	public ContainerWrapper(NativeWidget parent, Container component)
	{
		super(parent, component);
		// init runs after the superclass constructor, so the child list is set up only once this
		// wrapper has already been added to its parent.
		init(parent);
	}
	
	public ContainerWrapper(NativeWidget parent, Container component, Object data)
	{
		super(parent, component, data);
		init(parent);
	}
	
	public ContainerWrapper(NativeWidget parent, Container component, Object data, byte blank)
	{
		super(parent, component, data);
		init(parent);
	}
	
/*
 * Sets up the container to track its children if the parent tracks its children. 
 */
	
	private void init(NativeWidget parent)
	{
		children = null;
		childCount = 0;
		
		if(parent != null)
		{
			if(parent.isNative())
				getDepth();
		}
	}
	
/*
 * Starts tracking children.
 */
	
	private void getDepth()
	{
		children = new WrappedComponent[2];
		childCount = 0;
	}

/**
 * Implements the superclass method
 */

	public final Object getHandleObject()
	{
		return(((Container)component).getLayout());
	}
	
/*
 * Adds a widget to this container.
 */
	
	void addChild(Widget child)
	{
		WrappedComponent w = (WrappedComponent)child;
 
	// Put the component in the AWT depth list.
	
		Container container = (Container)component;
		// The child's stored layout constraints go to Container.add, and the child's parent
		// becomes this container whatever it was before.
		container.add((Component)child.getNative(), w.getData());
		
	// set the parent of the child to this container
		
		w.parent = this;

	// track the child if this container tracks its children
		
		if(children != null)
		{
			// When full, the array doubles: the third child grows it from 2 to 4 slots, the fifth
			// from 4 to 8.
			if(children.length == childCount)
			{
				Widget[] ary = children;
		
				children = new WrappedComponent[childCount << 1];
				System.arraycopy(ary, 0, children, 0, ary.length);
			}
		
			children[childCount++] = child;
		}
	}

/*
 * Overrides the superclass method.
 */
	
	public final void removeChild(Widget child)
	{
		WrappedComponent w = (WrappedComponent)child;
	
	// remove the component
		
		Container g = (Container)component;
		g.remove((Component)w.component);

	// clear the parent of the child
		
		w.parent = null;
	
	// update the tracked children, if any
	
		if(children != null)
		{
			// removeElement reports a negative index when the child was not tracked, so the count
			// drops only for a tracked child.
			int p = StringUtil.removeElement(children, childCount, child);
			
			if(p >= 0)
				childCount--;
		}
	}

/**
 * Does this container track its children?
 */

	public final boolean isNative()
	{
		if(children != null)
			return(true);
		return(false);
	}
}
