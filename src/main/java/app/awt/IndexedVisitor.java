package app.awt;

/**
 * Visitor with an integer index and an argument object.
 *
 * @see TraversableNode
 */
public interface IndexedVisitor {
  /**
   * @param index      The index from the caller
   * @param components The components to handle in the implementation
   * @return boolean
   */
  boolean accept(int index, Object components);
}
