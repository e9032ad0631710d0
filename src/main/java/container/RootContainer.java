/*
 * A top-level listenable container that registers itself with a window-node handle and inserts
 * each added child at index 0 of its AWT container. Unlike ContainerWrapper.addChild, its addChild
 * neither tracks the child nor changes the child's parent. Window-node children are ignored, and a
 * filter is handed to a TypedVisitor component. Bounds default to the component size at the
 * origin.
 */
package container;

import app.awt.ContainerNode;
import app.awt.FilteredContainer;
import app.awt.NativeWidget;
import app.awt.TypedVisitor;
import app.awt.ChildContainer;
import app.awt.ComponentPredicate;
import app.awt.WindowNode;
import app.awt.Widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

/**
 * A listenable container that inserts its children at the front.
 */

public final class RootContainer extends ListenableContainer implements FilteredContainer, ChildContainer
{
	public RootContainer(NativeWidget handle, Container component)
	{
		// The byte argument selects the ListenableContainer constructor that passes no layout
		// constraints.
		super(handle, component, (byte)0);
		
	// register with a window parent
	
		if(handle instanceof WindowNode)
			((ContainerNode)handle).addChildContainer(this);
	}
	
	final void addChild(Widget child)
	{
		Container container = (Container)component;
		WrappedComponent w = (WrappedComponent)child;
		// Index 0 puts the new child first in the container's list, ahead of children added
		// earlier.
		container.add((Component)child.getNative(), w.getData(), 0);
	}
	
/**
 * Overrides the superclass method.
 */

	public final void addContainer(ContainerNode container)
	{
		super.addContainer(container);
	}
	
/**
 * Overrides the superclass method.
 */

	public final void removeContainer(ContainerNode container)
	{
		super.removeContainer(container);
	}
	
/**
 * Overrides the superclass method.
 */

	public final void addChild(WindowNode container)
	{
	}
	
/**
 * Overrides the superclass method.
 */

	public final void removeChild(WindowNode container)
	{
	}

/**
 * Overrides the superclass method.
 */

	public final void setFilter(ComponentPredicate p)
	{
		if(component instanceof TypedVisitor)
			((TypedVisitor)component).visitWith(p);
	}
		
/**
 * Implements the superclass method
 */

	public final Rectangle getBounds()
	{
		Rectangle r = bounds;
		
		if(r != null)
			return(r);
			
		// Without explicit bounds the rectangle sits at (0, 0) with the component's size, unlike
		// ListenableContainer, which uses the location.
		return(new Rectangle(component.getSize()));
	}
}
