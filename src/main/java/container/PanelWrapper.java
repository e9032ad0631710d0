/*
 * Wraps a panel that registers with a window-node parent and can be moved between containers with
 * setParent. setParent removes it from its current ContainerWrapper and adds it to the new one
 * with fresh layout constraints. Window-node child callbacks are ignored.
 */
package container;

import app.awt.ChildContainer;
import app.awt.ContainerNode;
import app.awt.NativeWidget;
import app.awt.WindowNode;

import java.awt.Container;

/**
 * An interface to an AWT panel.
 */

public class PanelWrapper extends ContainerWrapper implements ChildContainer
{
	public PanelWrapper(NativeWidget parent, Container component)
	{
		super(parent, component);
	
	// register with a window parent
	
		if(parent instanceof WindowNode)
			((ContainerNode)parent).addChildContainer(this);
	}
	
	public PanelWrapper(NativeWidget parent, Container component, byte blank)
	{
		// Passing null skips both adding the panel to the parent and registering with it; the
		// parent is only recorded afterwards.
		this(null, component);
		this.parent = parent;
	}

/**
 * Overrides the superclass method
 */
	
	public void addChild(WindowNode child)
	{
	}
	
/**
 * Overrides the superclass method
 */
	
	public void removeChild(WindowNode child)
	{
	}

/*
 * Overrides the superclass method.
 */

	public final void setParent(NativeWidget parent, Object layoutConstraints)
	{
	
	// remove from the current container
		
		ContainerWrapper w = (ContainerWrapper)this.parent;
		
		if(w != null)
			w.removeChild(this);

	// add to the parent
		
		w = (ContainerWrapper)parent;
		
		if(w != null)
		{
			// The constraints are stored before addChild, which reads them; with a null new parent
			// the panel stays detached with no parent.
			data = layoutConstraints;
			w.addChild(this);
		}
	}

/*
 * Moves the panel to another parent, the same as setParent.
 */

	public final void reparent(NativeWidget parent, Object layoutConstraints)
	{
		setParent(parent, layoutConstraints);
	}
}
