package app.awt;

import java.awt.Rectangle;

/** A container handle with child window nodes.
 *
 * @see ChildContainer
 * @see WindowNode
 */

public interface ContainerHandle extends NativeWidget {
  void addContainer(ContainerNode container);
  void removeContainer(ContainerNode container);
  void setLayout(ResizeListener layout);
  WindowNode[] getChildren();

  /**
   * Sets the bounds.
   */
  void setBounds(Rectangle rect);
  Rectangle getBounds();

  /** Return the {@link ComponentBuilder} of this handle, the same as {@link #getContainer()}. */
  ComponentBuilder getFactory();
}
