/*
 * Lets a Swing Border act as a BorderPainter. Insets and painting both go to the wrapped border,
 * which always paints from the origin.
 */
package hob.awt.swing;

public final class BorderAdapter extends app.awt.BorderPainter
{
	public BorderAdapter(javax.swing.border.Border border)
	{
		super(null);
		this.border = border;
	}

	javax.swing.border.Border border;

	public final java.awt.Insets getBorderInsets(java.awt.Component owner)
	{
		return border.getBorderInsets(owner);
	}

	public final void paintBorder(java.awt.Component owner, java.awt.Graphics g, int width, int height)
	{
		border.paintBorder(owner,g,0,0,width,height); 
	}
}
