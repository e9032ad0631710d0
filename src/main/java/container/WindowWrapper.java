/*
 * Wraps an AWT Window with packing, automatic centering, close handling and event-thread disposal.
 * The positioned and sized flags record explicit placement, so ensurePacked and show keep it. The
 * first show packs the window, centers it on the parent's bounds or the primary screen, and then
 * counts as positioned. The object is its own window listener, attached with the first
 * WindowPredicate and removed with the last. It routes a close request to the listeners as code 2
 * and disposes the window when none handles it, and accept maps other window events to codes 4 and
 * 5.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.ContainerNode;
import app.awt.DisplayHelper;
import app.awt.TextChangeEvent;
import app.awt.WindowPredicate;
import app.fileio.EventSink;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Encapsulates an AWT window.
 */

public class WindowWrapper extends ActivatableComponent implements EventSink, WindowListener, Runnable
{
// the owner
	
	ComponentBuilder context;

// flags to ensure that programmatic positioning overrides this

	private boolean positioned;
	private boolean sized;
	/**
	 * packed records whether attach has run, so ensurePacked attaches once and unpack detaches
	 * only after that.
	 */
	private boolean packed;

// the handle registered for the window

	private Object closeHandle;
	
// register the close handle flag
	
	private boolean autoClose;
	
	public WindowWrapper(ContainerNode parent, Window component, ComponentBuilder context)
	{
		super(parent, component);
		this.context = context;
		packed = false;
	}

/**
 * Obtains the AWT component handle.
 */

	final Window getWindow()
	{
		return((Window)component);
	}

/**
 * Overrides the superclass method.
 */

	public final void setPosition(Point location)
	{
		super.setPosition(location);
		// Marking the position lets show skip centering; show itself calls this method, so a
		// window is centered at most once.
		positioned = true;
	}

/**
 * Overrides the superclass method.
 */

	public final void setSize(Dimension size)
	{
		super.setSize(size);
		// ensurePacked also calls this, so after the first pack the window always counts as sized.
		sized = true;
	}
	
/*
 * Returns false; subclasses override this.
 */

	public boolean iconify()
	{
		return(false);
	}

/*
 * Overrides the superclass method.
 */

	public final void dispatchPending(int type)
	{
		super.dispatchPending(type);

		// With bit 8 set and a caller off the event thread, disposal is posted as a WindowCloser
		// and this returns at once. Otherwise the window is disposed on the calling thread, which
		// includes every call with bit 8 clear.
		if((type & 8) != 0)
		{
		// dispose on the event thread
	
			if(!DisplayHelper.getInstance().isOnEventThread())
			{
				DisplayHelper.getInstance().postEvent2(new TextChangeEvent(this, new WindowCloser(this)));
				return;
			}
		}

		((Window)component).dispose();
	}

/*
 * Overrides the superclass method.
 */

	public final ComponentBuilder getContainer()
	{
		return(context);
	}

/**
 * Obtains the global location of the component, for relative calculations.
 */

	public final Point getLocation()
	{
		try
		{
		// an iconified frame reports its plain location
		
			Component parent = component;
			
			if((parent instanceof Frame) && (((Frame)parent).getState() == Frame.ICONIFIED))
				return(component.getLocation());
	
			// A screen point below -8192 on either axis is treated as off screen, and the plain
			// location is returned instead.
			Point p = component.getLocationOnScreen();

		// fall back when the point is far off screen
			
			if((p.x < -8192) || (p.y < -8192))
				return(component.getLocation());

			return(p);
		}
		catch(IllegalComponentStateException e)
		{
		// return the last known position

			return(component.getLocation());
		}
	}

/*
 * Attaches and packs the window once.
 */

	public final void ensurePacked()
	{
		if(!packed)
		{
			// The parent node is cast to ContainerHandle for attach, so a non-null parent must
			// implement it.
			attach((ContainerHandle)(ContainerNode)parent);
			packed = true;
	    
	// keep an explicitly set size, otherwise use the preferred size
	
			Dimension size = (sized) ? component.getSize() : null;
			((Window)component).pack();
			
			// Example: after setSize(400, 300) the window is packed and then set back to 400 by
			// 300; without an earlier setSize it takes its preferred size after packing.
			if(size == null)
				size = component.getPreferredSize();
			setSize(size);
		}
	}

/**
 * Shows the component.
 */

	public final void show()
	{
	// center the window unless a position was set

		if(!positioned)
		{
			ensurePacked();
						
	// compute the position

			Point p;
			ContainerNode parent;
			
			// A parent is packed first so that its bounds are set; the window is centered on the
			// parent's bounds or, with no parent, on the primary screen bounds.
			if((parent = (ContainerNode)this.parent) != null)
			{
				parent.ensurePacked();
				Rectangle b = parent.getBounds();
				p = DisplayHelper.getInstance().computeCenteredLocation(b, component.getSize());
			}
			else
			{
				Rectangle b = DisplayHelper.getInstance().getPrimaryBounds();
				p = DisplayHelper.getInstance().computeCenteredLocation(b, component.getSize());
			}
			
			setPosition(p);
		}
		
		super.show();
	}

/*
 * Overrides the superclass method.
 */

	public final void toFront()
	{
		((Window)component).toFront();
	}
	
/**
 * Detaches the window if it was packed.
 */

	public final void unpack()
	{
		if(!packed)
			return;

		// detach runs only for a packed window, and clearing the flag lets a later ensurePacked
		// attach again.
		detach((ContainerHandle)parent);
		packed = false;
	}
	
/*
 * Sets the window icon; returns false, subclasses override this.
 */

	public boolean setIcon(String command)
	{
		return(false);
	}

/*
 * Adds a listener to the container.
 */

	public final synchronized void addListener(WindowPredicate listener)
	{
	// attach the window listener with the first listener
	
		if(!hasListeners())
		{
			((Window)component).addWindowListener(this);

		// register the close handle if enabled
		
			if(autoClose)
				getDepth();
		}

		super.addListener(listener);
	}

/*
 * Removes a listener from the container.
 */

	public final synchronized void removeListener(WindowPredicate listener)
	{
		super.removeListener(listener);
	
	// detach the last listener
	
		if(!hasListeners())
		{
			((Window)component).removeWindowListener(this);

		// release the close handle
		
			if(autoClose)
			{
				if(closeHandle != null)
				{
					// The stored close handle is passed back to setWindowData when the last
					// listener goes. It is then cleared, so the next first listener registers
					// again.
					DisplayHelper.getInstance().setWindowData((Window)this.component, closeHandle);
					closeHandle = null;
				}
			}
		}
	}

/*
 * Registers the close handle once.
 */

	private void getDepth()
	{
		// Registration happens once: while a handle is stored, later calls leave it alone.
		if(closeHandle == null)
			closeHandle = DisplayHelper.getInstance().getWindowData((Window)component, this);
	}

/**
 * Enables the close handle for this window, which forwards its state changes.
 */

	public final synchronized void layout()
	{
		autoClose = true;
		getDepth();
	}

/**
 * Is this window blocking?
 */

	public final boolean isBlocking()
	{
		return(false);
	}

/**
 * Is this window an iconified frame?
 */

	public final boolean isIconified()
	{
		return((component instanceof Frame) && ((((Frame)component).getExtendedState() & Frame.ICONIFIED) != 0));
	}
	
/*
 * Disposes the window unless a listener handles the close.
 */

	public void windowClosing(WindowEvent e)
	{
		// fireListeners reports whether a listener handled code 2; if none did, the window is
		// disposed right away.
		if(!fireListeners(2))
			dispatchPending(0);
	}

/*
 * Implements the superclass method.
 */

	public void windowActivated(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void windowClosed(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void windowDeactivated(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void windowDeiconified(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void windowIconified(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void windowOpened(WindowEvent e)
	{
	}

/*
 * Implements the superclass method.
 */

	public void accept(Object event, Object data)
	{
		int type = DisplayHelper.getInstance().mapWindowEvent((WindowEvent)event);
		int commandCode;

		// Example: a mapped type of 6 or 7 gives code 4, type 0 gives code 5, and any other type,
		// such as 2, fires nothing.
		if((type & 6) == 6)
			commandCode = 4;
		else
		{
			if(type == 0)
				commandCode = 5;
			else
				return;
		}
		
		fireListeners(commandCode);
	}
}
