package app.awt;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A widget which shows a list of items. */

public interface ListComponent extends Widget {

  /** Add an item to the list.
   * @param item The item to add to the list.
   */
  void addItem(String item);

  /** Replace the item at an index of the list.
   * @param item  The item that takes the place of the old one.
   * @param index The index of the item replaced.
   */
  void replaceItem(String item, int index);

  /** Clear the entire list presently shown in the component.
   */
  void clear();

  /** Return the number of items in the list.
   * @return The number of items in the list as an integer.
   */
  int getCount();

  /** Return the index of the selected item.
   * @return The selected index.
   */
  int getSelectedIndex();

  /** Select the item of the list at the given index.
   * @param index The item to select
   */
  void select(int index);

  /** Add a listener for state changes of the widget.
   * @param itemListener The listener to add.
   */
  void addItemListener(ItemListener itemListener);

  /** Add an action listener.
   * @param actionListener The action listener
   */
  void addActionListener(ActionListener actionListener);

  /** Handle the list item event.
   * @param eventItem An item event.
   * @return A boolean flag indicating if this was a consumable item.
   */
  boolean handleItem(ItemEvent eventItem);
}
