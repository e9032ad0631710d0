/*
 * Wraps an InternalFrameWindow as an ActivatableComponent. ensurePacked attaches the frame to its
 * parent, packs it and then applies either the size set earlier or the preferred size, and show
 * centres the frame in its parent unless a position was set. A closing request asks the listeners
 * with event type 2 and closes unless one of them claims it. dispatchPending disposes the window
 * before the base cleanup, which unpacks and so detaches the frame.
 */
package hob.awt.swing;

import app.awt.AwtUtils;
import app.awt.ContainerHandle;
import app.awt.TitledNode;
import container.ActivatableComponent;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class InternalFrame extends ActivatableComponent
	implements TitledNode, InternalFrameListener
{
	private Icon icon;
	private boolean positioned;
	private boolean sized;
	private boolean packed;

	public InternalFrame(ContainerHandle parent, InternalFrameWindow component,
		Icon icon)
	{
		super(parent, component);

		this.icon = icon;

		component.addInternalFrameListener(this);
	}

	public final void setPosition(Point position)
	{
		super.setPosition(position);

		positioned = true;
	}

	public final void setSize(Dimension size)
	{
		super.setSize(size);

		sized = true;
	}

	/**
	 * Returns false when a vetoable-change listener refuses the iconify.
	 */
	public final boolean iconify()
	{
		try
		{
			((InternalFrameWindow) component).setIcon(true);
		}
		catch (PropertyVetoException e)
		{
			return false;
		}

		return true;
	}

	public final void ensurePacked()
	{
		if (packed)
			return;

		ContainerHandle parent = (ContainerHandle) this.parent;

		attach(parent);

		// packed is set before pack so that a re-entrant call returns early. The final setSize
		// marks the frame as sized, so after unpack and a later ensurePacked the current size is
		// kept instead of the preferred size.
		packed = true;

		Dimension size = null;

		// The explicit size is read before pack, which would otherwise overwrite it.
		if (sized)
			size = component.getSize();

		((InternalFrameWindow) component).pack();

		if (size == null)
			size = component.getPreferredSize();

		setSize(size);
	}

	public final void show()
	{
		if (!positioned)
		{
			ContainerHandle parent = (ContainerHandle) this.parent;

			ensurePacked();

			// Center the frame within the parent's bounds
			Rectangle viewportRect = parent.getBounds();
			// The offset is relative to the parent's bounds and is then moved by their origin;
			// this positioning happens only once, since setPosition marks the frame as positioned.
			Point position = AwtUtils.centerOffset(viewportRect.getSize(), component.getSize());

			position.translate(viewportRect.x, viewportRect.y);

			setPosition(position);
		}

		super.show();
	}

	public final void toFront()
	{
		((InternalFrameWindow) component).toFront();
	}

	/**
	 * Does nothing unless packed; detach also hides the frame.
	 */
	public final void unpack()
	{
		if (!packed)
			return;

		ContainerHandle parent = (ContainerHandle) this.parent;

		detach(parent);

		packed = false;
	}

	public final void dispatchPending(int flags)
	{
		((InternalFrameWindow) component).dispose();

		super.dispatchPending(flags);
	}

	final void setImage(Image image)
	{
		// A custom image is scaled to the default icon's height; with no image the default icon is
		// used.
		if (image != null && icon != null)
		{
			icon.getIconWidth();

			int height = icon.getIconHeight();

			image = AwtUtils.scaleImage(image, height);
		}

		Icon newIcon;

		if (image == null)
			newIcon = icon;
		else
			newIcon = new ImageIcon(image);

		((InternalFrameWindow) component).setFrameIcon(newIcon);
	}

	public final boolean setIcon(String name)
	{
		if (name == null)
		{
			setImage(null);

			return true;
		}

		// A failed load returns false and leaves the current icon as it is.
		Image image = getContainer().loadImageResource(name);

		if (image == null)
			return false;

		setImage(image);

		return true;
	}

	public final void setTitle(String title)
	{
		((InternalFrameWindow) component).setTitle(title);
	}

	public final void layout()
	{
	}

	public final boolean isBlocking()
	{
		return true;
	}

	public final boolean isIconified()
	{
		return ((InternalFrameWindow) component).isIcon();
	}

	public void internalFrameActivated(InternalFrameEvent event)
	{
	}

	public void internalFrameClosed(InternalFrameEvent event)
	{
	}

	public void internalFrameClosing(InternalFrameEvent event)
	{
		// A listener that returns true for type 2 keeps the frame open.
		if (fireListeners(2))
			return;

		dispatchPending(0);
	}

	public void internalFrameDeactivated(InternalFrameEvent event)
	{
	}

	public void internalFrameDeiconified(InternalFrameEvent event)
	{
	}

	public void internalFrameIconified(InternalFrameEvent event)
	{
	}

	public void internalFrameOpened(InternalFrameEvent event)
	{
	}
}
