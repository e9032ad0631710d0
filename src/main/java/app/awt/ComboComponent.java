package app.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A text widget whose text can be picked from a list of items. */

public interface ComboComponent extends TextComponent {

  /** Add an item to the combo box.
   * @param item The item to add.
   */
  void addItem(String item);

  /** Select the given item.
   * @param item The item to select.
   */
  void setSelectedItem(String item);
  void setSelectedIndex(int index);

  /** Select the item at the given index, the same as {@link #setSelectedIndex(int)}. */
  void select(int index);

  /** Return the index of the currently selected item in the combo box.
   * @return An integer with the currently selected index.
   */
  int getSelectedIndex();
  String getSelectedItem();
  void clear();
  void addItemListener(ItemListener itemListener);

  /** Handle a combo box item.
   * @param itemEvent An event from a selectable item in the combo box.
   * @return A boolean flag indicating if this was a consumable item.
   */
  boolean handleItem(ItemEvent itemEvent);
}
