/*
 * Lightweight AWT component that draws one image centred inside its padding and sizes itself to
 * that image. Image dimensions arrive asynchronously: updateImage and paint ask for them,
 * imageUpdate receives them because this component is the image observer, and resizeToPreferred
 * then resizes the component and revalidates its window or parent. A width or height of -1 means
 * not yet known, and the preferred size stays 1x1 until both are known.
 */
package hob.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;

public final class ImagePanel extends Component
{
private URL url;
private Image image;

private int imageWidth = -1, imageHeight = -1;

private boolean allBitsLoaded = false;

Insets padding = new Insets(0, 0, 0, 0);

public ImagePanel()
	{
	}

public ImagePanel(URL url)
	{
	this.url = url;

	Image image = null;
	if (url != null)
		{
		try
			{
			image = getToolkit().getImage(url);
			}
		catch (Exception e)
			{
			}
		}
	// A new panel has no image yet, so this branch runs whenever the URL produced one; it resets
	// the cached size and asks the enclosing window to lay out again.
	if (image != this.image)
		{
		this.image = image;
		imageHeight = -1;
		imageWidth = -1;
		allBitsLoaded = false;
		updateImage(image);

		Container w = FrameUtil.getWindowAncestor(this);
		if (w == null)
			{
			w = getParent();
			}
		if (w != null)
			{
			w.validate();
			repaint();
			}
		}
	}

public ImagePanel(Image image)
	{
	updateImage(image);
	}

private void updateImage(Image image)
	{
	this.image = image;

	if (image == null)
		{
		return;
		}

	// Image.getWidth returns -1 while the size is still unknown and registers this panel as
	// observer, so imageUpdate fills the value in later.
	imageWidth = image.getWidth(this);
	imageHeight = image.getHeight(this);
	}

public final boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{
	if (img != image)
		{
		// Returning false once ALLBITS or ABORT is set stops further notifications for that image.
		return (infoflags & (ALLBITS | ABORT)) == 0;
		}

	if ((infoflags & (FRAMEBITS | ALLBITS)) != 0)
		{
		if (imageWidth == -1)
			{
			imageWidth = img.getWidth(null);
			}
		if (imageHeight == -1)
			{
			imageHeight = img.getHeight(null);
			}
		// Only repaint here when no resize happened, because resizeToPreferred already repaints
		// the window.
		if (!resizeToPreferred())
			{
			repaint();
			}
		}

	allBitsLoaded = (infoflags & ALLBITS) != 0;

	return (infoflags & (ALLBITS | ABORT)) == 0;
	}

public final void update(Graphics g)
	{
	paint(g);
	}

public final void paint(Graphics g)
	{
	Dimension d = this.getSize();
	g.setColor(getBackground());
	g.fillRect(0, 0, d.width, d.height);

	if (this.image == null)
		{
		try
			{
			this.image = getToolkit().getImage(url);
			}
		catch (Exception e)
			{
			}
		}
	if (this.image != null && !allBitsLoaded)
		{
		if (prepareImage(this.image, this))
			{
			allBitsLoaded = true;

			// update width/height
			boolean updated = false;
			if (imageWidth == -1)
				{
				imageWidth = this.image.getWidth(null);
				updated = true;
				}
			if (imageHeight == -1)
				{
				imageHeight = this.image.getHeight(null);
				updated = true;
				}

			if (updated && this.resizeToPreferred())
				{
				return;
				}
			}
		}

	// draw image
	if (this.image != null && imageWidth != -1 && imageHeight != -1)
		{
		// Centres the image in the area left after padding; with width 100, image width 40 and
		// left padding 5 the x position is ((100-40-5)>>1)+5 = 32.
		g.drawImage(this.image, 
			((d.width - imageWidth - padding.left - padding.right) >> 1) + padding.left, 
			((d.height - imageHeight - padding.top - padding.bottom) >> 1) + padding.top, 
			null);
		}
	}

public final Dimension getPreferredSize()
	{
	if (imageWidth == -1 || imageHeight == -1)
		{
		return new Dimension(1, 1);
		}
	return new Dimension(imageWidth + padding.left + padding.right, imageHeight + padding.top + padding.bottom);
	}

public final boolean isFocusTraversable()
	{
	return false;
	}

final boolean resizeToPreferred()
	{
	Dimension preferred = getPreferredSize();
	if (!getSize().equals(preferred))
		{
		setSize(preferred);
		invalidate();

		Container w = FrameUtil.getWindowAncestor(this);
		if (w == null)
			{
			w = getParent();
			}
		if (w != null)
			{
			w.validate();
			w.repaint();
			}

		return true;
		}
	return false;
	}

} // end of class ImagePanel
