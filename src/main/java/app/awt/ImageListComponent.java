package app.awt;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public interface ImageListComponent extends Widget {

  /** Lookup the indices of a collection of items and store them in the chosen indices collection.
   *
   * @param items   The list of items to lookup.
   * @param indices The indices of those items in the widget item array.
   * @return The number of items that were found in the lookup.
   */
  int lookupIndices(String[] items, int[] indices);

  void setSelectionIndices(String[] items, int[] indices);
  void setItemEnabled(String item, boolean enabled);
  int lookupItems(String[] items, Object data);
  int lookupItems(String[] items, Object value, int index);
  Image getImage(int index);
  void setImage(Image image, int index);
  int getImageCount();
  int getFirstVisible();
  String getItemText(int index);
  Object getItemData(int index);
  void removeItem(int index);
  void clearItems();
  int getLastVisible();
  void ensureVisible(int index);

  /** Sort the items, the same as {@link #ensureVisible(int)}. */
  void setItemDefault(int index);

  /** Copy the column order and widths, the same as {@link #lookupIndices(String[], int[])}. */
  int getImageList(String[] items, int[] indices);

  /** Return the sort column, with the highest bit set for descending order, the same as {@link #getLastVisible()}. */
  int getSortState();
  void addItemListener(ItemListener itemListener);

  /** Handle the list item event.
   * @param eventItem An item event.
   * @return A boolean flag indicating if this was a consumable item.
   */
  boolean handleItem(ItemEvent eventItem);
}
