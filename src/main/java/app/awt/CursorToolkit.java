package app.awt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
* Toolkit support for custom cursors and color models,
* together with defaults for optional AWT and Swing features.
*/

public class CursorToolkit extends DisplayHelper
{
private boolean needCursorAdjust;

public CursorToolkit()
	{
	super(2114473);
	}

protected CursorToolkit(int extraHints)
	{
	super(0x2043a9 | extraHints);
	}

// Returns true if no pixel in the given rectangle has any of the mask bits set.
private static boolean isRegionClear(int pArr[], int scanSpan, int compareMask,
									int xMin, int yMin, int xMax, int yMax)
	{
	for (int idx = scanSpan * yMin + xMin, lineLen = xMax - xMin + 1; yMin <= yMax; ++yMin)
		{
		for (int rowLim = idx + lineLen; idx < rowLim; ++idx) { if ((pArr[idx] & compareMask) != 0) return(false); }
		idx += scanSpan - lineLen;
		}
	return(true);
	}

// Returns true if every pixel in the given rectangle is fully transparent under the color model.
private static boolean isRegionTransparent(int pArr[], int scanSpan, ColorModel colmod,
									int xMin, int yMin, int xMax, int yMax)
	{
	if (colmod instanceof DirectColorModel)
		return(isRegionClear(pArr, scanSpan, ((DirectColorModel)colmod).getAlphaMask(), xMin, yMin, xMax, yMax));
	for (; yMin <= yMax; ++yMin)
		{
		for (int x = xMin; x <= xMax; ++x) { if (colmod.getAlpha(pArr[scanSpan * yMin + x]) != 0) return(false); }
		}
	return(true);
	}

private static final boolean isInBounds(int x, int y, int width, int height)
    { if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) return(false); return(true); }

// Builds a cursor image of the preferred size, trimming transparent edges or padding as needed.

private static Cursor buildCursor(int hotX, int hotY, int w, int h, int pArr[], ColorModel colmod,
									int extLft, int extRt, int extTop, int extBot)
    {
	int fullW = extLft + w + extRt;
	int fullH = extTop + h + extBot;

	Dimension prefer = Toolkit.getDefaultToolkit().getBestCursorSize(fullW, fullH);

	int lftW = extLft < 0 ? -extLft : 0;
	int rtW = extRt < 0 ? -extRt : 0;
	int topW = extTop < 0 ? -extTop : 0;
	int botW = extBot < 0 ? -extBot : 0;
	if (prefer.width < fullW)
		{
		int lastRow = h - botW - 1;
		// trim transparent columns off the right edge first
		while (fullW > prefer.width && isRegionTransparent(pArr, w, colmod, w - rtW - 1, topW, w - rtW - 1, lastRow))
			{
			++rtW;
			--fullW;
			}
		if (fullW > prefer.width)
			{
			// the remainder has to come off the left edge, which must be transparent
			int cropW = fullW - prefer.width;
			if ((hotX -= cropW) < 0)
				return(null);
			if (!isRegionTransparent(pArr, w, colmod, lftW, topW, lftW + cropW - 1, lastRow))
				return(null);
			lftW += cropW;
			fullW = prefer.width;
			}
		}
	else if (prefer.width > fullW)
		fullW = prefer.width;

	if (prefer.height < fullH)
		{
		int lastCol = w - rtW - 1;
		// trim transparent rows off the bottom edge first
		while (fullH > prefer.height && isRegionTransparent(pArr, w, colmod, lftW, h - botW - 1, lastCol, h - botW - 1))
			{
			++botW;
			--fullH;
			}
		if (fullH > prefer.height)
			{
			// the remainder has to come off the top edge, which must be transparent
			int cropH = fullH - prefer.height;
			if ((hotY -= cropH) < 0)
				return(null);
			if (!isRegionTransparent(pArr, w, colmod, lftW, topW, lastCol, topW + cropH - 1))
				return(null);
			topW += cropH;
			fullH = prefer.height;
			}
		}
	else if (prefer.height > fullH)
		fullH = prefer.height;

	if ((isInBounds(hotX, hotY, fullW, fullH)) == false) return(null);
    int intPixels[] = new int[fullW * fullH];
    int sourceIndex = topW * w + lftW;
    int destIndex = fullW * Math.max(extTop, 0) + Math.max(extLft, 0);
	int sourcePitch = w - lftW - rtW;
	for (int jj = h - topW - botW; jj > 0; --jj)
		{
		System.arraycopy(pArr, sourceIndex, intPixels, destIndex, sourcePitch);
		sourceIndex += w;
		destIndex += fullW;
		}
    Image img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(fullW, fullH, colmod, intPixels, 0, fullW));
    Cursor result = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(hotX, hotY), "CURSOR");
	img.flush();
    return(result);
    }

/**
* Creates a custom cursor from the given pixels, adapting the image
* to the preferred cursor size when the toolkit requires it.
*/

public final Cursor createCustomCursor2(int hotX, int hotY, int w, int h, int pArr[], ColorModel colmod)
	{
	Dimension prefer;
	prefer = Toolkit.getDefaultToolkit().getBestCursorSize(w, h);
	if (prefer.width == w && prefer.height == h && (!needCursorAdjust || isInBounds(hotX, hotY, w, h) ))
		{
		Image image = null;
		try {
	    MemoryImageSource imgSource = new MemoryImageSource(w, h, colmod, pArr, 0, w);
	    image = Toolkit.getDefaultToolkit().createImage(imgSource);
	    Cursor result = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(hotX, hotY), "CURSOR");
		image.flush();
		return(result);
		} catch (IndexOutOfBoundsException ex) { if (image != null) image.flush(); if (isInBounds(hotX, hotY, w, h) || !colmod.hasAlpha()) return(null); needCursorAdjust = true; }
		}
	// a hot spot outside the image is reached by padding the image on that side
	int lftW, rtW, topW, botW;
	lftW = hotX < 0 ? -hotX : 0;
	rtW = hotX >= w ? hotX - w + 1 : 0;
	topW = hotY < 0 ? -hotY : 0;
	botW = hotY >= h ? hotY - h + 1 : 0;

	if (hotX < 0) hotX = 0;
	if (hotY < 0) hotY = 0;
	return(buildCursor(hotX, hotY, w, h, pArr, colmod, lftW, rtW, topW, botW));
	}

public final boolean isOnEventThread()
    { return(EventQueue.isDispatchThread()); }

/**
* Returns the maximum number of colors supported in custom cursors.
@return the maximum cursor color count reported by the toolkit
*/

public final int getDefaultColorBits()
	{
	return(Toolkit.getDefaultToolkit().getMaximumCursorColors());
	}

/**
* Creates a DirectColorModel in the sRGB color space from the specified arguments.
@return an affirmative ColorModel object
*/

public final DirectColorModel createDirectColorModel(int width, int redMask, int greenMask, int blueMask, int alphaMask, boolean alphaPremult, int dataType)
	{
	return(new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), width, redMask, greenMask, blueMask, alphaMask, alphaPremult, dataType));
	}

/**
* Creates an opaque indexed colormodel from the specified color map.
@return an affirmative IndexColorModel object
*/

public final IndexColorModel createIndexColorModel(int width, int mapSize, int[] ints)
	{
	return(new IndexColorModel(width, mapSize, ints, 0, false, -1, 0));
	}

/**
* Copies the color map of an indexed-color model into the specified array.
*/

public final void readColorMap(IndexColorModel cmod, int[] pixels)
	{
	cmod.getRGBs(pixels);
	}

public final int mapInputEvent(InputEvent iev)
	{
	return(iev.isAltGraphDown() ? 1 : 0);
	}

public int getFocusIndex(Component comp)
	{
	return(comp.hasFocus() ? 1 : 0);
	}

public boolean registerAction(JComponent jcom, Object actionKey, ActionListener alis, String actionKeyName)
	{
	return(false);
	}

public final boolean isComponentTransparent(Component pan)
	{
	pan.enableInputMethods(false);
	return(true);
	}

public boolean handleKeyBinding(JComponent jcom, int conditions, KeyStroke keystroke, Object actionKey)
	{
	return(false);
	}

public JTabbedPane createTabbedPane(int activationKey)
	{
	return(new JTabbedPane(JTabbedPane.TOP));
	}

public boolean applyFrameAction(Frame frame, int actionKey)
	{
	if (super.applyFrameAction(frame, actionKey))
		return(true);
	switch (actionKey)
		{
		case 0:
			frame.setState(Frame.NORMAL);
			return(true);

		case 1:
			frame.setState(Frame.ICONIFIED);
			return(true);
		}
	return(false);
	}

public Object[] getFlavorHandlers()
	{
	return(null);
	}

public String toDisplayString(Object flavor)
	{
	return(null);
	}

public boolean addFlavorNative(SystemFlavorMap flavorMap, DataFlavor so, String[] nativeOpt)
	{
	return(false);
	}

public List getNativesForFlavor(SystemFlavorMap flavorMap, DataFlavor so)
	{
	return(null);
	}

public Object getPrintSettings(PrinterJob pjob)
	{
	return(null);
	}

public Object getPrinterAttributes()
	{
	return(null);
	}

public boolean printPage(PrinterJob pjob, Object rendered) throws PrinterException
	{ return(false); }

}
