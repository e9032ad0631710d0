/*
 * Holds one cursor's shape data and caches its pixels converted for the last requested
 * PixelFormat. convertPixels copies sourcePixels into a reused array and converts that copy, and
 * clear drops the cache.
 */
package hob.rdp.ui.pixels;

import app.fileio.ColorConverter;
import app.fileio.PixelFormat;

import java.awt.Cursor;

public final class CursorCache {

    public int cursorType;
    public int hotspotX;
    public int hotspotY;
    public int width;
    public byte[] mask;

    // source data format
    public PixelFormat sourceFormat;
    public int[] sourcePixels;
    public int   pixelCount;
    public int   height;

    public Cursor cursor;

    public PixelFormat cachedFormat;
    public int[] cachedPixels;

    public final void clear() {
        cachedFormat = null;
        cachedPixels = null;
    }

    public final int[] convertPixels(final PixelFormat format) {
        // Formats are compared by identity, so an equal but distinct format such as rgb888Copy
        // still triggers a new conversion. After sourcePixels or sourceFormat change, clear must
        // be called, or the old pixels come back.
        if (cachedFormat == format) {
            return cachedPixels;
        }

        final ColorConverter converter = format.findConverter(sourceFormat);

        cachedFormat = format;

        // The returned array is shared: a call for another format converts over it in place when
        // the length already matches.
        if (cachedPixels == null || cachedPixels.length != pixelCount) {
            cachedPixels = new int[pixelCount];
        }

        System.arraycopy(sourcePixels, 0, cachedPixels, 0, pixelCount);
        converter.convertInts(cachedPixels, 0, pixelCount);

        return cachedPixels;
    }
}
