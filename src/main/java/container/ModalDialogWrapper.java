/*
 * Runs a dialog modally and returns the index of the action that closed it. getDepth calls
 * showModalBlocking, which runs the dialog directly on the event thread. From another thread it
 * posts "s" and "t" events and waits until accept(Object, Object) has run the dialog on the event
 * thread and stored the result. accept(int, Object) records the chosen action, after an optional
 * veto by the listener, and hides the dialog. A window close arrives through test as action -1.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ContainerNode;
import app.awt.DisplayHelper;
import app.awt.IndexedVisitor;
import app.awt.TextChangeEvent;
import app.awt.TraversableNode;
import app.awt.WindowNode;
import app.awt.WindowPredicate;
import app.fileio.EventSink;

import java.awt.Dialog;
import java.awt.Window;

/**
 * A modal dialog.
 */

public final class ModalDialogWrapper extends DialogWrapper implements TraversableNode, IndexedVisitor, WindowPredicate, EventSink
{
// the result designator
	
	private int result;
	
// the alternate listener
	
	private IndexedVisitor listener2;
	
	public ModalDialogWrapper(ContainerNode parent, Dialog component, ComponentBuilder context)
	{
		// Registering itself as a WindowPredicate makes WindowWrapper attach its window listener,
		// so closing the window reaches test.
		super(parent, component, context);
		
	// let the dialog itself trap window close events
	
		addListener(this);
	}

/**
 * Displays this dialog as a modal window.
 */

	private int runModal(IndexedVisitor listener, Object data)
	{
	// Pack the dialog.
	
		ensurePacked();
	
	// Reset the result.
	
		result = -2;

	// make the dialog modal while it is shown
	
		setModal2(true);
				
		// result was reset to -2 before the run, so a run that ends without accept keeps -2, which
		// showModalBlocking reports as -1.
		listener2 = listener;
		
		forEach(this, data);
		
	// now we are not modal
		
		setModal2(false);

	// return the stored result
	
	 	int r = result;

	// dispose the dialog
 
		dispatchPending(0);

		return(r);
	}

/*
 * Shows this dialog as a modal window.
 */

	private int showModalBlocking()
	{
	// run directly
	
		int resultCode;
		
		if(DisplayHelper.getInstance().isOnEventThread())
			resultCode = runModal(null, null);
	
		else
		{
			// The shared array holds the listener, the data and the result. Index 2 stays null
			// until the event thread stores an Integer, which is what the wait loop below tests.
			final Object[] userdata = new Object[3];
	
	// queue the handler
	
			DisplayHelper.getInstance().postEvent2(new TextChangeEvent("s", this, userdata));
			DisplayHelper.getInstance().postEvent2(new TextChangeEvent("t", this, userdata));
	
	// block until the result is entered
	
			synchronized(userdata)
			{
				while(userdata[2] == null)
				{
					try
					{
						// An interrupt is swallowed and the loop waits again, so this call returns
						// only once a result exists.
						userdata.wait();
					}
					catch(InterruptedException e)
					{
					}
				}
			
				resultCode = ((Integer)userdata[2]).intValue();
			}
		}

	// convert "cancel close" to negative index
	
		if(resultCode == -2)
			resultCode = -1;

		return(resultCode);
	}
	
/*
 * Overrides the superclass method.
 */

	public final int getDepth()
	{
		return(showModalBlocking());
	}

/*
 * Implements the superclass method.
 */

	public final int showModal()
	{
		return(showModalBlocking());
	}
	
/*
 * Implements the superclass method.
 */

	public final boolean accept(int action, Object data)
	{
		IndexedVisitor listener;

		if((listener = listener2) != null)
		{
			// A listener returning false vetoes the action, leaving the dialog shown and the
			// result unchanged.
			if(!listener.accept(action, data))
				return(false);
		}
			
		result = action;	
		hide();
		return(true);
	}

/*
 * Implements the superclass method.
 */

	public final boolean test(WindowNode container, int action)
	{
	// behave like the close button was clicked
		
		if(action == 2)
			return(setState(-1));

		return(false);
	}

/*
 * Overrides the superclass method.
 */

	public final void accept(Object action, Object data)
	{
		// Action strings are compared by identity, matching the literals passed to TextChangeEvent
		// in showModalBlocking.
		if(action == "s")
		{
			final Object[] userdata = (Object[])data;

		// run the dialog with the passed listener and data
	
			int r = runModal((IndexedVisitor)userdata[0], userdata[1]);
		
		// store the result 	
		
			synchronized(userdata)
			{
				userdata[2] = new Integer(r);
				userdata.notifyAll();
			}
		}
		else
		if(action == "t")
			((Window)component).toFront();
		else
			super.accept(action, data);
	}
}
