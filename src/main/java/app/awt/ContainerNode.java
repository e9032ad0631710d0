package app.awt;

/**
 * A window node to which child containers can be added.
 */
public interface ContainerNode extends WindowNode {

  /**
   * Adds a child container.
   *
   * @param container The new container to add.
   */
  void addChildContainer(ChildContainer container);
}
