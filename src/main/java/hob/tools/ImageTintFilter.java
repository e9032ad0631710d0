/*
 * Image filter that recolours pixels using a snapshot of the given image's pixels, grabbed once in
 * the constructor.
 */
package hob.tools;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

public final class ImageTintFilter extends RGBImageFilter
{
private int keyColor;
private int width;
private int[] pixels;

public ImageTintFilter(Image image, Color keyColor)
	{
	this.keyColor = keyColor.getRGB();
	canFilterIndexColorModel = true;

	width = image.getWidth(null);
	int height = image.getHeight(null);
	int[] pixels = new int[width * height];

	PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
	try
		{
		pg.grabPixels();
		}
	catch (InterruptedException e)
		{
		}
	this.pixels = pixels;
	}

public final int filterRGB(int x, int y, int rgb)
	{
	// Where the snapshot is black, the pixel is kept and made opaque; otherwise black input
	// becomes fully transparent and any other colour is XORed with the key colour, so key 0xFFFFFF
	// turns 0x102030 into opaque 0xEFDFCF.
	if ((pixels[y * width + x] & 0xffffff) == 0)
		{
		return rgb | 0xff000000;
		}
	else if ((rgb & 0xffffff) == 0)
		{
		return 0;
		}

	return keyColor ^ rgb | 0xff000000;
	}

} // end of class ImageTintFilter
