package app.awt;

import java.awt.event.ActionListener;

/** Generalised interface for {@link Widget}s with a text and action listeners. */

public interface ActionComponent extends Widget {

  /** Set the text on action component.
   * @param text The text to set on the action component.
   */
  void setText(String text);

  /** Add an action listener.
   * @param actionListener The {@link ActionListener} to add to the component.
   */
  void addActionListener(ActionListener actionListener);
}
