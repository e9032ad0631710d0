/*
 * Panel that holds one child container in the centre of a BorderLayout and redirects every later
 * add and remove to that child, so the wrapper itself always holds exactly that one component.
 * Painting can be gated by a predicate, set through visitWith, that is given the owner and the
 * Graphics.
 */
package container;

import app.awt.ComponentPredicate;
import app.awt.TypedVisitor;
import app.awt.Widget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

public final class WrapperPanel extends Panel implements TypedVisitor
{
	private Widget owner;
	private ComponentPredicate paintFilter;

	public WrapperPanel(Container child)
	{
		super(new BorderLayout());

		// This calls super.addImpl directly because the overridden addImpl forwards to component
		// 0, which does not exist yet.
		super.addImpl(child, BorderLayout.CENTER, -1);
	}

	public final void visit(Widget owner)
	{
		this.owner = owner;
	}

	/**
	 * Always forwards to component 0, so the constraints and index apply to the child's layout,
	 * not to this panel's BorderLayout.
	 */
	protected final void addImpl(Component comp, Object constraints, int index)
	{
		Container child = (Container) getComponent(0);

		child.add(comp, constraints, index);
	}

	public final void remove(int index)
	{
		Container child = (Container) getComponent(0);

		child.remove(index);
	}

	public final void remove(Component comp)
	{
		Container child = (Container) getComponent(0);

		child.remove(comp);
	}

	public final void removeAll()
	{
		Container child = (Container) getComponent(0);

		child.removeAll();
	}

	public final void visitWith(ComponentPredicate filter)
	{
		paintFilter = filter;
	}

	public final void show()
	{
		super.show();

		// Validates after showing so that the child is laid out when the panel appears.
		validate();
	}

	public final void paint(Graphics g)
	{
		ComponentPredicate filter = paintFilter;
		Rectangle clip = g.getClipBounds();

		if (clip == null)
			clip = new Rectangle(getSize());

		// With no filter the panel always paints; when the filter rejects, nothing is painted,
		// children included. owner stays null until visit is called.
		if (filter == null || filter.accept(owner, g))
			super.paint(g);
	}
}
