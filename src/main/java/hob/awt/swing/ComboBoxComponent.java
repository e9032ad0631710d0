/*
 * Adapts a JComboBox to ComboComponent. Text-change notice comes from item events when the box is
 * not editable, and from the editor's document, or from action events if the editor is no text
 * component, when it is. All of these go through fireTextChanged to a multicaster of
 * TextListeners. An optional TextFormatter and key supply formatted text and a validity check;
 * while one is set, the combo listens to itself, revalidates on each change and reports the
 * outcome through isValid.
 */
package hob.awt.swing;

import app.awt.ComboComponent;
import app.awt.NativeWidget;
import app.awt.TextFormatter;
import container.WrappedComponent;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public final class ComboBoxComponent extends WrappedComponent
	implements ComboComponent, ActionListener, ItemListener, KeyListener, TextListener, DocumentListener
{
	private final Color defaultBackground;

	private TextListener textListener;
	private TextFormatter valueSource;
	private Object valueKey;
	private boolean suppressed;
	private boolean updating;

	public ComboBoxComponent(NativeWidget widget, JComboBox comp, Object widgetData)
	{
		super(widget, comp, widgetData);

		// The colour is taken from the part that is visible, the editor when editable, so that
		// setBackground(null) can restore it. It is captured once, at construction.
		if (comp.isEditable())
			defaultBackground = comp.getEditor().getEditorComponent().getBackground();
		else
			defaultBackground = comp.getBackground();
	}

	public final void addItem(String text)
	{
		((JComboBox) component).addItem(text);
	}

	public final void setSelectedItem(String text)
	{
		((JComboBox) component).setSelectedItem(text);
	}

	public final void select(int index)
	{
		setSelectedIndex(index);
	}

	public final void setSelectedIndex(int index)
	{
		((JComboBox) component).setSelectedIndex(index);
	}

	public final int getSelectedIndex()
	{
		return ((JComboBox) component).getSelectedIndex();
	}

	public final String getSelectedItem()
	{
		return (String) ((JComboBox) component).getSelectedItem();
	}

	public final void clear()
	{
		((JComboBox) component).removeAllItems();
	}

	public final void addItemListener(ItemListener listener)
	{
		((JComboBox) component).addItemListener(listener);
	}

	public final boolean handleItem(ItemEvent event)
	{
		if (event.getSource() != component)
			return false;

		return true;
	}

	public final String getText()
	{
		JComboBox comp = (JComboBox) component;
		String text;

		// An editable box returns whatever the editor holds; a non-editable one returns the
		// selection, with no selection giving "".
		if (comp.isEditable())
			text = (String) comp.getEditor().getItem();
		else
		{
			text = getSelectedItem();

			if (text == null)
				text = "";
		}

		return text;
	}

	public final void setText(String text)
	{
		if (text == null)
			text = "";

		setSelectedItem(text);
	}

	public final void setFocusable(boolean focusable)
	{
		super.setFocusable(focusable);

		refreshState();
	}

	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);

		refreshState();
	}

	public final void setEditable(boolean enabled)
	{
		// Enabling is mapped onto focusability, which also triggers a revalidation.
		setFocusable(enabled);
	}

	public final boolean isEditable()
	{
		return component.isEnabled();
	}

	public final boolean isMandatory()
	{
		return component.isVisible() && component.isEnabled();
	}

	public final synchronized void addTextListener(TextListener listener)
	{
		if (listener == null)
			return;

		// The underlying source is hooked only when the first listener arrives, and which source
		// depends on whether the box is editable at that moment.
		if (textListener == null)
		{
			JComboBox comp = (JComboBox) component;

			if (!comp.isEditable())
				addItemListener(this);
			else
			{
				Component editorComponent = comp.getEditor().getEditorComponent();

				if (editorComponent instanceof JTextComponent)
					((JTextComponent) editorComponent).getDocument().addDocumentListener(this);
				else
					comp.addActionListener(this);
			}
		}

		textListener = AWTEventMulticaster.add(textListener, listener);
	}

	private synchronized void removeTextListener(TextListener listener)
	{
		if (listener == null)
			return;

		textListener = AWTEventMulticaster.remove(textListener, listener);

		// Unhooks only when the last listener is gone, choosing the source by the same editability
		// test as addTextListener.
		if (textListener == null)
		{
			JComboBox comp = (JComboBox) component;

			if (!comp.isEditable())
				((JComboBox) component).removeItemListener(this);
			else
			{
				Component editorComponent = comp.getEditor().getEditorComponent();

				if (editorComponent instanceof JTextComponent)
					((JTextComponent) editorComponent).getDocument().removeDocumentListener(this);
				else
					comp.removeActionListener(this);
			}
		}
	}

	public final void itemStateChanged(ItemEvent event)
	{
		fireTextChanged();
	}

	public final void actionPerformed(ActionEvent event)
	{
		fireTextChanged();
	}

	public final void changedUpdate(DocumentEvent event)
	{
		fireTextChanged();
	}

	public final void insertUpdate(DocumentEvent event)
	{
		fireTextChanged();
	}

	public final void removeUpdate(DocumentEvent event)
	{
		fireTextChanged();
	}

	private synchronized void fireTextChanged()
	{
		// The event's source is this wrapper, not the JComboBox.
		if (textListener != null)
			textListener.textValueChanged(new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED));
	}

	public final synchronized void keyPressed(KeyEvent e)
	{
		e.getKeyCode();
	}

	public final void keyReleased(KeyEvent e)
	{
	}

	public final void keyTyped(KeyEvent e)
	{
	}

	public final boolean isValid()
	{
		return !suppressed;
	}

	public final boolean hasValidValue()
	{
		return !suppressed;
	}

	public final String getSelection()
	{
		TextFormatter formatter = valueSource;
		String result;

		if (formatter == null)
			result = getText();
		else
			result = formatter.format(this, valueKey);

		return result;
	}

	public final void setFormatter(TextFormatter source, Object key)
	{
		TextFormatter prevSource = valueSource;
		Object prevKey = valueKey;

		// The same source and key is a no-op. Going from null to a source registers the
		// self-listener once, and going back to null removes it and clears suppressed. Swapping
		// one source for another keeps the listener and only revalidates.
		if (prevSource == source && prevKey == key)
			return;

		valueSource = source;
		valueKey = key;

		if (source == null)
		{
			if (prevSource == null)
				return;

			removeTextListener(this);
			suppressed = false;
		}
		else
		{
			if (prevSource == null)
				addTextListener(this);

			suppressed = !source.validate(this, key);
		}
	}

	public final void setProperty(TextFormatter source, Object key)
	{
		setFormatter(source, key);
	}

	public final TextFormatter getFormatter()
	{
		return valueSource;
	}

	public final Object getValue()
	{
		return valueKey;
	}

	public final void refreshState()
	{
		TextFormatter source = valueSource;

		// The updating flag stops re-entry: if validate changes the text and the change event
		// calls back here, the inner call returns at once.
		if (source == null || updating)
			return;

		updating = true;
		suppressed = !source.validate(this, valueKey);
		updating = false;
	}

	public final void selectAll()
	{
		refreshState();
	}

	public final void textValueChanged(TextEvent e)
	{
		refreshState();
	}

	public final void setForeground(Color c)
	{
		JComboBox comp = (JComboBox) component;
		Component target = comp;

		if (comp.isEditable())
			target = comp.getEditor().getEditorComponent();

		// Null restores the colour captured at construction.
		target.setBackground(c != null ? c : defaultBackground);
	}
}
