package net.jaldetra;

/**
 * A stretchable ("nine-grid") bitmap: pixels with four margins that keep their size while the
 * middle is stretched or tiled, together with the bounds and pattern rectangles handed to native
 * displays.
 */
public final class Bitmap {
    /** Decoded pixels in the display's buffer type. */
    public Object pixels;
    /** Object a display keeps for this bitmap. */
    public Object cache;
    public int width;
    public int height;
    /** Bit 0 tile, bit 1 no scaling at all, bit 2 32-bit pixels with alpha, bit 3 transparent color, bit 5 copy once unstretched. */
    public int flags;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    /** The transparent color, used when bit 3 of the flags is set. */
    public int color;
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public int patternLeft;
    public int patternTop;
    public int patternRight;
    public int patternBottom;
}
