package app.awt;

/** A window node within a {@link ContainerHandle}.
 *
 * @see ChildContainer
 * @see ContainerHandle */

public interface WindowNode extends ContainerHandle {
  void addFilter(WindowPredicate filter);
  void removeFilter(WindowPredicate filter);
  void layout();
  void repaint();
  void dispose();
  boolean isVisibleAt(int index);
  void toFront();
  boolean isActive();
  void setState(int state);
  boolean hasName(String name);
  boolean isResizable();
}
