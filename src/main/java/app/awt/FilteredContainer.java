package app.awt;

/** A container handle whose contents can be filtered.
 * @see ContainerHandle
 */

public interface FilteredContainer extends ContainerHandle {

  /** Set the filter of the container.
   * @param filter The filter to use on the container.
   */
  void setFilter(ComponentPredicate filter);
}
