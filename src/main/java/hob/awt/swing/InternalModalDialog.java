/*
 * Blocking dialog built on an internal frame. The calling thread, which must not be the event
 * thread, posts a TextChangeEvent tagged "s" with a three-slot array and then waits on that array
 * until slot 2 is filled. The event thread handles the event in accept(Object, Object): it packs
 * the frame, takes the listener from slot 0 and the filter argument from slot 1, and shows the
 * dialog filtered through itself with forEach. The result is set once, by accept(int, Object) when an action is
 * allowed or by hide with -1, and the first value wakes the waiter.
 */
package hob.awt.swing;

import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.IndexedVisitor;
import app.awt.TextChangeEvent;
import app.awt.TraversableNode;
import app.fileio.EventSink;

import javax.swing.Icon;

public final class InternalModalDialog extends InternalFrame
	implements TraversableNode, IndexedVisitor, EventSink
{
	private Object[] results;
	private IndexedVisitor listener;

	public InternalModalDialog(ContainerHandle parent, InternalFrameWindow component,
		Icon icon)
	{
		super(parent, component, icon);
	}

	// Shows the dialog from the event thread and blocks until a result is set.
	private int runModalLoop()
	{
		DisplayHelper helper = DisplayHelper.getInstance();

		if (helper.isOnEventThread())
		{
			String message = "internal modal dialogs are not supported";

			throw new IllegalStateException(message);
		}

		// Slots 0 and 1 are left null here, so the dialog is shown with no listener and a null
		// filter argument.
		Object[] results = new Object[] { null, null, null };
		Object[] eventArg = results;

		helper = DisplayHelper.getInstance();

		helper.postEvent(new TextChangeEvent("s", this, eventArg));

		int result;

		synchronized (results)
		{
			// The loop re-checks after every wake-up, and an interrupt is ignored so that the wait
			// goes on.
			while (results[2] == null)
			{
				try
				{
					results.wait();
				}
				catch (InterruptedException ex)
				{
					continue;
				}
			}

			result = ((Integer) results[2]).intValue();
		}

		// -2 is reported as -1, the same value hide produces.
		if (result == -2)
			return -1;

		return result;
	}

	public final int getDepth()
	{
		return runModalLoop();
	}

	public final int showModal()
	{
		return runModalLoop();
	}

	private void setResult(int result)
	{
		Object[] results = this.results;

		// Before the dialog has been shown there is no array, so results are dropped; once set,
		// later results are ignored.
		if (results == null)
			return;

		synchronized (results)
		{
			if (results[2] == null)
			{
				results[2] = new Integer(result);

				results.notifyAll();
			}
		}
	}

	public final void hide()
	{
		super.hide();

		setResult(-1);
	}

	/**
	 * Acts as the show filter called through setState, and returning true lets setState
	 * close the dialog. When the listener allows the action, the event type becomes the dialog's
	 * result.
	 */
	public final boolean accept(int eventType, Object args)
	{
		IndexedVisitor listener = this.listener;
		boolean result;

		if (listener != null && !listener.accept(eventType, args))
			result = false;
		else
		{
			setResult(eventType);

			result = true;
		}

		return result;
	}

	public final void accept(Object eventType, Object eventArg)
	{
		// Identity comparison works because runModalLoop passes the same interned literal.
		if (eventType == "s")
		{
			Object[] args = (Object[]) eventArg;

			ensurePacked();

			listener = (IndexedVisitor) args[0];
			results = args;

			forEach(this, args[1]);
		}
	}
}
