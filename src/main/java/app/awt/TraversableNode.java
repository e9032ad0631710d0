package app.awt;

/**
 * Traverse the contents of the window.
 *
 * @see ChildContainer
 * @see ContainerNode
 */
public interface TraversableNode extends WindowNode {
  /**
   * The depth at which the traversable finds itself.
   *
   * @return int
   */
  int getDepth();

  /**
   * Traverse across a visitor.
   *
   * @param visitor   The visitor to traverse
   * @param arguments The arguments to pass into the visitor
   */
  void forEach(IndexedVisitor visitor, Object arguments);
}
