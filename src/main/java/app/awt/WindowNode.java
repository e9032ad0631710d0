package app.awt;

import java.awt.Dimension;

/** A window node within a {@link ContainerHandle}.
 *
 * @see ChildContainer
 * @see ContainerHandle */

public interface WindowNode extends ContainerHandle {
  void addFilter(WindowPredicate filter);
  void removeFilter(WindowPredicate filter);
  void addListener(WindowPredicate listener);

  /** Forward the window's state changes (maximized, normal) to the filters. */
  void layout();

  /** Pack the window once, the same as {@link #ensurePacked()}. */
  void repaint();
  void ensurePacked();
  void unpack();

  /** Ask the filters in turn; true when one of them claims the event type. */
  boolean fireListeners(int eventType);
  void toFront();
  boolean isBlocking();

  /** Close the window with the given result; a filter set by a modal run may refuse it. */
  boolean setState(int state);

  /** Close the window and pass the flags to the registered nodes. */
  void dispatchPending(int flags);

  /** Set the window icon from an image resource. */
  boolean setIcon(String name);
  boolean iconify();
  boolean isIconified();

  /** Show or hide the window, the same as {@link Widget#setVisible(boolean)}. */
  void setOpen(boolean open);

  /** Add a filter, the same as {@link #addFilter(WindowPredicate)}. */
  void setContent(WindowPredicate filter);

  /** The size the window takes with its contents at their preferred sizes. */
  Dimension getMaxSize();

  /** The window nodes registered with this window, the same as {@link #getChildren()}. */
  WindowNode[] getOwnedWindows();
}
