/*
 * Abstract drawing backend behind ScreenUpdater. ScreenUpdater calls process from its worker
 * thread for each queued clip command, builds brush images with createImage2 and putImage, and
 * brackets output with beginFrame and endFrame. getOffset, probe, setMode and onStart have
 * do-nothing defaults that subclasses may override.
 */
package hob.rdp.ui;

import app.fileio.PixelFormat;

public abstract class DisplayDriver
{
	public abstract int getCapabilities();

	public abstract void drawBitmap(Object image, int x, int y);

	public int getOffset()
	{
		return 0;
	}

	public int probe(int x, int y)
	{
		return 0;
	}

	public void setMode(int i)
	{
	}

	public abstract PixelFormat getSurface();

	public abstract PixelFormat createSurface(PixelFormat model);

	public abstract void process(ClipRect clip, ScreenUpdater raster);

	public void onStart()
	{
	}

	public abstract Object createImage2(int i, int width, int height, int imageWidth, int imageHeight, byte[] mask, int[] data, int maskLen, int dataLen, Object reuse);

	public abstract void putImage(Object image);

	public abstract void setOrigin(int x, int y);

	public abstract void beginFrame();

	public abstract void freeImage(Object image);

	public abstract void endFrame();

	public abstract void reset();
}
