package app.awt;

/**
 * Traverse the contents of the window.
 *
 * @see ChildContainer
 * @see ContainerNode
 */
public interface TraversableNode extends WindowNode {
  /**
   * Shows the window modally and waits for the chosen action.
   *
   * @return the index of the chosen button, -1 when the window was closed
   */
  int getDepth();

  /** The same as {@link #getDepth()}. */
  int showModal();

  /** Pack the window, the same as {@link #ensurePacked()}. */
  void pack();

  /**
   * Shows the window without waiting; the visitor is asked about each chosen action.
   *
   * @param visitor   The visitor to traverse
   * @param arguments The arguments to pass into the visitor
   */
  void forEach(IndexedVisitor visitor, Object arguments);
}
