package app.awt;

/** TextField formatter interface. */

public interface TextFormatter {

  /** Parse a string against a mask.
   * @param text   The text to parse.
   * @param mask   The mask to parse the text against.
   * @return string
   */
  String parse(String text, Object mask);

  /** Validate a text component.
   * @param component The text component to validate.
   * @param object    A structure or value used for the validation.
   * @return boolean
   */
  boolean validate(TextComponent component, Object object);

  /** Format a value for the text component.
   * @param component The text component.
   * @param object    A structure or value used for the formatting.
   * @return The formatted text.
   */
  String format(TextComponent component, Object object);
}
