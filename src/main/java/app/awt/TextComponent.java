package app.awt;

import java.awt.Color;
import java.awt.event.TextListener;

/** Interface class for text components. */

public interface TextComponent extends Widget {

  /**
   * Retrieve the current contents of the text widget.
   */
  String getText();

  /**
   * Set the contents of the text component.
   */
  void setText(String text);

  /**
   * Set the text widget to be editable.
   */
  void setEditable(boolean flag);

  /**
   * Determine if the text can be edited.
   */
  boolean isEditable();

  /**
   * Determine if the text must be filled in: the widget is shown and enabled.
   */
  boolean isMandatory();

  /**
   * Adds a change listener to the component.
   */
  void addTextListener(TextListener textListener);

  /**
   * Attach a formatter to the text component.
   */
  void setFormatter(TextFormatter mask, Object value);

  /**
   * Attach a formatter to the text component, the same as {@link #setFormatter}.
   */
  void setProperty(TextFormatter mask, Object value);

  /**
   * Retrieve the formatter.
   */
  TextFormatter getFormatter();

  /**
   * Get the value of the text component.
   */
  Object getValue();

  /**
   * Determine if the text component holds a valid value.
   */
  boolean hasValidValue();

  /**
   * Determine if the text component holds a valid value, the same as {@link #hasValidValue()}.
   */
  boolean isValid();

  /** Retrieve the currently selected text.
   * @return The currently selected text.
   */
  String getSelection();

  /**
   * Set the textfield foreground color.
   */
  void setForeground(Color fg);

  /**
   * Select all of the text in the text element.
   */
  void selectAll();
}
