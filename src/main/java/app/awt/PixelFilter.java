/*
 * Filters rewrite, in place, the pixels from start up to but not including end.
 */
package app.awt;

/**
 * Base class for applying pixel adjustments to a range of ARGB pixels.
 */
public abstract class PixelFilter
  {
    public abstract void filterPixels(int[] pixelsARGB, int start, int end);
  }
