/*
 * Base for frame-like containers that are attached to a parent, shown once and closed through
 * dispatchPending. WindowPredicate listeners are consulted in order, and the first that returns
 * true claims the event, which subclasses use as a veto. An optional filter, set by forEach,
 * decides in setState whether an action may close the component. Closing unpacks, may post a
 * TextChangeEvent, runs the base cleanup and finally removes this from its parent
 * ContainerWrapper.
 */
package container;

import app.awt.ChildContainer;
import app.awt.ContainerHandle;
import app.awt.ContainerNode;
import app.awt.IndexedVisitor;
import app.awt.NativeWidget;
import app.awt.TextChangeEvent;
import app.awt.WindowNode;
import app.awt.WindowPredicate;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

public abstract class ActivatableComponent extends ListenableContainer
	implements ContainerNode, Runnable
{
	private ChildContainer parentListener;
	private Vector listeners2;
	private IndexedVisitor filter;
	private Object filterArg;

	public ActivatableComponent(NativeWidget widget, Container component)
	{
		super(widget, component);

		listeners2 = new Vector();
	}

	public final void addChildContainer(ChildContainer listener)
	{
		parentListener = listener;
	}

	/**
	 * Returns true as soon as one listener claims the event type. The list stays locked during the
	 * loop, so it cannot change while listeners run.
	 */
	public final boolean fireListeners(int eventType)
	{
		synchronized (listeners2)
		{
			int index = 0, count = listeners2.size();

			for (;;)
			{
				if (index >= count)
					return false;

				WindowPredicate listener =
					(WindowPredicate) listeners2.elementAt(index);

				if (listener.test(this, eventType))
					return true;

				++index;
			}
		}
	}

	/**
	 * When the filter rejects, nothing changes and false is returned; otherwise the component is
	 * closed with dispatchPending(0).
	 */
	public final boolean setState(int eventType)
	{
		if (filter != null && !filter.accept(eventType, filterArg))
			return false;

		dispatchPending(0);

		return true;
	}

	protected final boolean hasListeners()
	{
		synchronized (listeners2)
		{
			return !listeners2.isEmpty();
		}
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addListener(WindowPredicate listener)
	{
		synchronized (listeners2)
		{
			if (!listeners2.contains(listener))
				listeners2.addElement(listener);
		}
	}

	public void removeListener(WindowPredicate listener)
	{
		synchronized (listeners2)
		{
			int index = listeners2.indexOf(listener);

			if (index != -1)
				listeners2.removeElementAt(index);
		}
	}

	public final void addFilter(WindowPredicate filter)
	{
		addListener(filter);
	}

	public final void removeFilter(WindowPredicate filter)
	{
		removeListener(filter);
	}

	public final void setContent(WindowPredicate filter)
	{
		addListener(filter);
	}

	public final void repaint()
	{
		ensurePacked();
	}

	public final void pack()
	{
		ensurePacked();
	}

	public final void setOpen(boolean open)
	{
		setVisible(open);
	}

	public final Dimension getMaxSize()
	{
		return getPreferredSize();
	}

	public final WindowNode[] getOwnedWindows()
	{
		return getChildren();
	}

	/**
	 * Registers with parentListener before the ContainerHandle; detach undoes the two steps in
	 * reverse order and hides in between.
	 */
	public final void attach(ContainerHandle parent)
	{
		if (parentListener != null)
			parentListener.addChild(this);

		if (parent != null)
			parent.addContainer(this);
	}

	public final void detach(ContainerHandle parent)
	{
		if (parent != null)
			parent.removeContainer(this);

		hide();

		if (parentListener != null)
			parentListener.removeChild(this);
	}

	/**
	 * Already showing means no repack; otherwise ensurePacked must run before the base show.
	 */
	public void show()
	{
		if (component.isShowing())
			return;

		ensurePacked();

		super.show();
	}

	/**
	 * The filter is stored only while the component is hidden, so calling this on a visible
	 * component keeps its current filter.
	 */
	public final void forEach(IndexedVisitor filter, Object filterArg)
	{
		if (component.isShowing())
			return;

		this.filter = filter;
		this.filterArg = filterArg;

		show();
	}

	public void dispatchPending(int flags)
	{
		unpack();

		// Flag bit 2 posts a TextChangeEvent to the system event queue before the base cleanup
		// runs.
		if ((flags & 2) != 0)
		{
			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

			queue.postEvent(new TextChangeEvent(this, this));
		}

		super.dispatchPending(flags);

		ContainerWrapper parent = (ContainerWrapper) this.parent;

		if (parent != null)
			parent.removeChild(this);
	}

	/**
	 * As a Runnable it fires event type 3 to the listeners, e.g. when posted to the event queue.
	 */
	public void run()
	{
		fireListeners(3);
	}
}
