/*
 * An action item that also keeps a selected on/off state.
 */
package app.awt;

public interface ToggleItem extends ActionItem {
  boolean isSelected();
  void setSelected(boolean selected);
}
