package app.awt;

/**
 * A text component which can be set to read only.
 *
 * @see TextComponent
 */
public interface ReadOnlyText extends TextComponent {
  /**
   * Retrieve the text of the component.
   *
   * @return The text.
   */
  String getText();

  /**
   * Set the text on the widget.
   *
   * @param text The text.
   */
  void setText(String text);

  /**
   * Set the text to read only.
   *
   * @see TextComponent
   */
  void setReadOnly(boolean state);

  /**
   * Retrieve the component that takes the typed text.
   *
   * @return The text component.
   */
  Object getComponent();
}
