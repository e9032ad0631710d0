/*
 * Text area whose focus-traversable answer is fixed once at construction instead of following the
 * default.
 */
package hob.awt.swing;

final class TraversableTextArea extends javax.swing.JTextArea
{
	TraversableTextArea(int rows, int columns, boolean traversable)
	{
		super(rows,columns);
		this.traversable = traversable;
	}
	private final boolean traversable;

	public final boolean isFocusTraversable()
	{
		return traversable;
	}
}
