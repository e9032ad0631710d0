/*
 * Validates a text component by its trimmed text: a mandatory, editable field left empty fails and
 * turns yellow. parse passes the string through StringUtil.format with the stored resource key.
 */
package app.awt;

import app.fileio.StringUtil;

import java.awt.Color;

// ignores value

public final class TextFieldValidator implements TextFormatter {
  private final String resourceKey;

  public TextFieldValidator(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public final String format(TextComponent fx, Object value){
    String str = fx.getText().trim();
    if(fx.isMandatory() && fx.isEditable() && str.length() == 0) return null;
    return str;
  }

  public final boolean validate(TextComponent fx, Object value){
    if(format(fx, value) == null) {
      fx.setForeground(Color.yellow);
      return false;
    } else fx.setForeground(null);
    return true;
  }

  public final String parse(String str, Object value) {
    return StringUtil.format(resourceKey, str);
  }

}
