/*
 * Declares point containment, visibility and emptiness tests for a region.
 */
package hob.rdp.ui;

public interface RegionTest
{
	public abstract boolean containsPoint(int x, int y);

	public abstract boolean isVisible(int i, int j);

	public abstract boolean isEmpty();
}
