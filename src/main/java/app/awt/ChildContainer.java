package app.awt;

/**
 * A {@link NativeWidget} to which window nodes can be added and removed.
 *
 * @see ContainerHandle
 */
public interface ChildContainer extends NativeWidget {
  /**
   * Add a child.
   *
   * @param handle The child to add.
   */
  void addChild(WindowNode handle);

  /**
   * Remove the child.
   *
   * @param handle The child to remove.
   */
  void removeChild(WindowNode handle);
}
