/*
 * Builds AWT layouts, grid-bag constraints and wrapped nine-patch panels, and runs a per-component
 * key-binding scheme. putInputBinding maps a key triple (event id, key code, modifiers) to an
 * action key in the component's "InputMap", and putActionBinding maps that action key to a
 * listener and command in its "ActionMap". The three KeyListener methods all feed dispatchKey,
 * which looks in the event's component first (scope 0) and then in each ancestor (scope 1). A key
 * fires only when both maps hold a matching entry; the order of the two put calls does not matter.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.GridTrack;
import app.awt.NativeWidget;
import app.awt.SingleComponentLayout;
import app.awt.Skinnable;
import app.awt.SpacedRowLayout;
import app.awt.TooltipComponent;
import app.awt.WeightedGridLayout;
import hob.awt.widget.LayoutPanel;
import hob.awt.widget.NinePatchPanel;
import app.fileio.Pair;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ComponentFactory extends ComponentBuilder implements KeyListener
{
	/**
	 * The image is loaded only when a resource name is given, otherwise the panel gets a null
	 * image. The panel is returned inside a ButtonWrapper together with the widget and handle.
	 */
	public final TooltipComponent createNinePatch(NativeWidget widget, Object handle,
		String imageResource, int flags, Dimension tileHint)
	{
		Image image = null;

		if (imageResource != null)
			image = ComponentBuilder.loadImage(getClass(), imageResource);

		NinePatchPanel panel = new NinePatchPanel(image, null, flags, tileHint);

		return new ButtonWrapper(widget, panel, handle);
	}

	/**
	 * Same as the other overload, except that the given insets are passed to the panel instead of
	 * null.
	 */
	public final TooltipComponent createNinePatch(NativeWidget widget, Object handle,
		String imageResource, Insets insets, int flags, Dimension tileHint)
	{
		Image image = null;

		if (imageResource != null)
			image = ComponentBuilder.loadImage(getClass(), imageResource);

		NinePatchPanel panel = new NinePatchPanel(image, insets, flags, tileHint);

		return new ButtonWrapper(widget, panel, handle);
	}

	public final Object createBorderLayout(int hgap, int vgap)
	{
		return new BorderLayout(hgap, vgap);
	}

	public final Object createSpacingLayout(int size)
	{
		return new SingleComponentLayout(size);
	}

	public final Object createCardLayout()
	{
		return new CardLayout(0, 0);
	}

	public final Object createGridBagLayout()
	{
		return new GridBagLayout();
	}

	/**
	 * Each argument is copied straight into the constraints, and flags becomes the fill mode. The
	 * insets are replaced only when non-null, so null keeps the GridBagConstraints default, and
	 * internal padding is always zero.
	 */
	public Object createConstraints(int gx, int gy, int gw, int gh, double weightx,
		double weighty, int anchor, int flags, Insets inset)
	{
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = gx;
		c.gridy = gy;
		c.gridwidth = gw;
		c.gridheight = gh;
		c.weightx = weightx;
		c.weighty = weighty;
		c.anchor = anchor;
		c.fill = flags;

		if (inset != null)
			c.insets = inset;

		c.ipadx = 0;
		c.ipady = 0;

		return c;
	}

	public final Object createWeightedGridLayout(GridTrack[] columns, GridTrack[] rows)
	{
		return new WeightedGridLayout(columns, rows);
	}

	public final Object createFlowLayout()
	{
		return new FlowLayout(FlowLayout.CENTER, 0, 0);
	}

	public final void showCard(NativeWidget widget, String name)
	{
		CardLayout layout = (CardLayout) widget.getHandleObject();
		Container container = (Container) widget.getNative();

		layout.show(container, name);
	}

	public final void setBorderGap(NativeWidget widget, int size)
	{
		BorderLayout layout = (BorderLayout) widget.getHandleObject();

		layout.setHgap(size);
		layout.setVgap(5);
	}

	public final NativeWidget createLayoutContainer(NativeWidget widget, Object handle, int spacing)
	{
		LayoutPanel panel = new LayoutPanel(new SpacedRowLayout(spacing, 5));

		return new ContainerWrapper(widget, panel, handle);
	}

	public final Object getCursor(int id)
	{
		return Cursor.getPredefinedCursor(id);
	}

	/**
	 * Builds the four-slot array that putInputBinding stores and findBinding matches, e.g.
	 * (VK_ENTER, 0) gives {KEY_PRESSED, VK_ENTER, 0, null}. Slot 0 is always KEY_PRESSED, so the
	 * binding only matches events with that id.
	 */
	public Object createKeyEventArgs(int id, int modifiers)
	{
		Object[] args = new Object[4];

		args[0] = new Integer(KeyEvent.KEY_PRESSED);
		args[1] = new Integer(id);
		args[2] = new Integer(modifiers);
		args[3] = null;

		return args;
	}

	/**
	 * Linear scan over Pairs whose first element is a key-args array, returning the first index
	 * where all three integers match, or -1. Only the first match matters, because putInputBinding
	 * removes any existing match before it adds.
	 */
	private static int findBinding(Vector bindings, int id, int key, int modifiers)
	{
		int index = 0, count = bindings.size();

		for (;;)
		{
			if (index >= count)
				return -1;

			Object ref = bindings.elementAt(index);
			Object[] args = (Object[]) ((Pair) ref).getFirst();

			if (((Integer) args[0]).intValue() == id && ((Integer) args[1]).intValue() == key
				&& ((Integer) args[2]).intValue() == modifiers)
			{
				return index;
			}

			++index;
		}
	}

	private static int findBindingByArray(Vector bindings, Object[] formattedInput)
	{
		return findBinding(
			bindings,
			((Integer) formattedInput[0]).intValue(),
			((Integer) formattedInput[1]).intValue(),
			((Integer) formattedInput[2]).intValue());
	}

	/**
	 * Non-Skinnable components are ignored silently. scope indexes a two-slot array, so it must be
	 * 0 or 1 or an ArrayIndexOutOfBoundsException is thrown. A binding for the same key triple is
	 * replaced, so the newest action key wins and moves to the end of the list.
	 */
	public void putInputBinding(Component component, int scope, Object formattedInput,
		Object actionKey)
	{
		if (!(component instanceof Skinnable))
			return;

		Skinnable skinObject = (Skinnable) component;
		Vector[] layers = (Vector[]) skinObject.getClientProperty("InputMap");

		if (layers == null)
		{
			// Both scope lists are created lazily: slot 0 holds the component's own bindings and
			// slot 1 the bindings it offers to its descendants.
			layers = new Vector[2];

			skinObject.putClientProperty("InputMap", layers);
		}

		Vector bindings = layers[scope];

		if (bindings == null)
		{
			bindings = new Vector();
			layers[scope] = bindings;
		}

		int bindingIndex = findBindingByArray(bindings, (Object[]) formattedInput);

		if (bindingIndex >= 0)
			bindings.removeElementAt(bindingIndex);

		bindings.addElement(new Pair(formattedInput, actionKey));
	}

	/**
	 * One table per component; a later call with the same action key overwrites the earlier
	 * listener and command.
	 */
	public void putActionBinding(Component component, Object actionKey,
		ActionListener listener, String command)
	{
		if (!(component instanceof Skinnable))
			return;

		Skinnable skinObject = (Skinnable) component;
		Hashtable bindings = (Hashtable) skinObject.getClientProperty("ActionMap");

		if (bindings == null)
		{
			bindings = new Hashtable();

			skinObject.putClientProperty("ActionMap", bindings);
		}

		Object[] target = new Object[] { listener, command };

		bindings.put(actionKey, target);
	}

	/**
	 * Resolves in two steps, key triple to action key through the InputMap and then action key to
	 * listener and command through the ActionMap. Any missing map, list or entry returns false so
	 * that the caller keeps searching.
	 */
	private static boolean dispatchKeyBinding(Component component, KeyEvent e, int scope)
	{
		if (!(component instanceof Skinnable))
			return false;

		Skinnable skinObject = (Skinnable) component;
		Vector[] layers = (Vector[]) skinObject.getClientProperty("InputMap");

		if (layers == null)
			return false;

		Vector bindings = layers[scope];

		if (bindings == null)
			return false;

		int bindingIndex =
			findBinding(bindings, e.getID(), e.getKeyCode(), e.getModifiers());

		if (bindingIndex < 0)
			return false;

		Hashtable actionBindings = (Hashtable) skinObject.getClientProperty("ActionMap");

		if (actionBindings == null)
			return false;

		Object actionKey = ((Pair) bindings.elementAt(bindingIndex)).getSecond();

		Object[] target = (Object[]) actionBindings.get(actionKey);

		if (target == null)
			return false;

		ActionListener listener = (ActionListener) target[0];
		String command = (String) target[1];

		// The source is the component that owns the binding, which may be an ancestor of the
		// focused one, and it carries the key event's modifiers.
		ActionEvent event =
			new ActionEvent(
				component,
				ActionEvent.ACTION_PERFORMED,
				command,
				e.getModifiers());

		listener.actionPerformed(event);

		return true;
	}

	// Scope 0 holds the bindings of the focused component, scope 1 those of its ancestors.
	private static void dispatchKey(KeyEvent e)
	{
		// Consumed events are skipped, so one key event fires at most one binding even when
		// several listeners see it.
		if (e.isConsumed())
			return;

		Component component = e.getComponent();

		if (dispatchKeyBinding(component, e, 0))
		{
			e.consume();

			return;
		}

		// The first ancestor with a match wins, so nearer ancestors take priority. The walk stops
		// after an Applet or Window has been checked, so containers above the top level are never
		// searched.
		while ((component = component.getParent()) != null)
		{
			if (dispatchKeyBinding(component, e, 1))
			{
				e.consume();
				return;
			}

			if (component instanceof Applet || component instanceof Window)
				break;
		}
	}

	public void keyPressed(KeyEvent e)
	{
		dispatchKey(e);
	}

	public void keyReleased(KeyEvent e)
	{
		dispatchKey(e);
	}

	public void keyTyped(KeyEvent e)
	{
		dispatchKey(e);
	}
}
