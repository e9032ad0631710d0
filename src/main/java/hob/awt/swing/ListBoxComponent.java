/*
 * Adapts a RefreshingList inside a JScrollPane to ListComponent. Selection changes become
 * ItemEvents from this wrapper, sent to a multicaster, and a double click or Enter sends the
 * chosen item's text as the command of an ActionEvent. The listeners on the list itself are added
 * only when the first wrapper listener registers.
 */
package hob.awt.swing;

import app.awt.ListComponent;
import app.awt.NativeWidget;
import container.WrappedComponent;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListBoxComponent extends WrappedComponent
	implements ListComponent, ItemSelectable, KeyListener, MouseListener,
	ListSelectionListener
{
	private RefreshingList list;
	private ItemListener itemListener;
	private ActionListener actionListener;

	public ListBoxComponent(NativeWidget widget, JScrollPane component, Object widgetData,
		RefreshingList list)
	{
		super(widget, component, widgetData);

		this.list = list;
	}

	/**
	 * Returns the inner list, not the scroll pane held in component.
	 */
	protected final Component getPeer()
	{
		return list;
	}

	public final void addItem(String item)
	{
		list.addItem(item);
	}

	public final void replaceItem(String text, int index)
	{
		list.setItemAt(text, index);
	}

	public final void clear()
	{
		list.clearItems();
	}

	public final int getSelectedIndex()
	{
		return list.getSelectedIndex();
	}

	public final int getCount()
	{
		return list.getModel().getSize();
	}

	public final void select(int index)
	{
		list.setSelectedIndex(index);
	}

	public final synchronized void addSelectionListener(ItemListener listener)
	{
		if (listener == null)
			return;

		// The wrapper listens to the list only while at least one item listener exists;
		// removeSelectionListener detaches it when the last one leaves.
		if (itemListener == null)
			list.addListSelectionListener(this);

		itemListener = AWTEventMulticaster.add(itemListener, listener);
	}

	private synchronized void removeSelectionListener(ItemListener listener)
	{
		if (listener == null)
			return;

		itemListener = AWTEventMulticaster.remove(itemListener, listener);

		if (itemListener == null)
			list.removeListSelectionListener(this);
	}

	public final synchronized void addActionListener(ActionListener listener)
	{
		if (listener == null)
			return;

		// Mouse and key listeners are attached to the list only for the first action listener.
		if (actionListener == null)
		{
			list.addMouseListener(this);
			list.addKeyListener(this);
		}

		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	public final synchronized void valueChanged(ListSelectionEvent event)
	{
		if (itemListener != null)
		{
			// Fired for every selection event with a null item and -1 as state change, so
			// listeners must ask for the selection themselves.
			itemListener.itemStateChanged(new ItemEvent(
				this, ItemEvent.ITEM_STATE_CHANGED, null, -1));
		}
	}

	public final void addItemListener(ItemListener listener)
	{
		addSelectionListener(listener);
	}

	public final Object[] getSelectedObjects()
	{
		return list.getSelectedValues();
	}

	public final void removeItemListener(ItemListener listener)
	{
		removeSelectionListener(listener);
	}

	public final boolean handleItem(ItemEvent event)
	{
		// Matches this wrapper, the source of the ItemEvents built here.
		if (event.getSource() != this)
			return false;

		return true;
	}

	public final void mouseClicked(MouseEvent event)
	{
		// Only exactly two clicks count; a negative index from locationToIndex or a null element
		// stops dispatch.
		if (event.getClickCount() != 2)
			return;

		Point point = event.getPoint();
		int index = list.locationToIndex(point);

		if (index < 0)
			return;

		ActionListener listener = actionListener;
		ListModel model = list.getModel();
		String command = (String) model.getElementAt(index);

		if (listener == null || command == null)
			return;

		// The event's source is the scroll pane, while the command is the clicked item's text.
		listener.actionPerformed(new ActionEvent(
			component, ActionEvent.ACTION_PERFORMED, command, event.getModifiers()));
	}

	public final void mouseEntered(MouseEvent e)
	{
	}

	public final void mouseExited(MouseEvent e)
	{
	}

	public final void mousePressed(MouseEvent e)
	{
	}

	public final void mouseReleased(MouseEvent e)
	{
	}

	public final void keyPressed(KeyEvent event)
	{
		if (event.getKeyCode() != KeyEvent.VK_ENTER)
			return;

		String command = (String) list.getSelectedValue();

		if (command == null)
			return;

		ActionListener listener;

		if ((listener = actionListener) == null)
			return;

		listener.actionPerformed(new ActionEvent(
			component, ActionEvent.ACTION_PERFORMED, command, event.getModifiers()));

		// Enter is consumed only after an action has been sent, so with no selection or no
		// listener it passes on.
		event.consume();
	}

	public final void keyReleased(KeyEvent e)
	{
	}

	public final void keyTyped(KeyEvent e)
	{
	}
}
