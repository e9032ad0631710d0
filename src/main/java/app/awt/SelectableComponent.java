package app.awt;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Generalised interface for {@link Widget}s with a selected state. */

public interface SelectableComponent extends Widget {

  /** Is the {@link Widget} selected?
   * @return A boolean flag indicating that the {@link Widget} is selected.
   */
  boolean isSelected();

  /** Select or deselect the widget.
   * @param selected A boolean state flag.
   */
  void setSelected(boolean selected);

  /** Add a listener for state changes of the widget.
   * @param itemListener The listener to add.
   */
  void addItemListener(ItemListener itemListener);

  /** Handle a selectable item
   * @param itemEvent An event from a selectable item
   * @return A boolean flag indicating if this was a consumable item.
   */
  boolean handleItem(ItemEvent itemEvent);
}
