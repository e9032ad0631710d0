/*
 * Linear paint-time model: estimate returns pixels*w*h + calls, e.g. pixels 1 and calls 4374 give
 * 4474 for 10x10.
 */
package hob.rdp.ui;

public final class PaintCost
{

    public PaintCost(int calls, int pixels)
    {
        this.calls = calls;
        this.pixels = pixels;
    }

    public final String toString()
    {
        return (new StringBuffer("calltime=")).append(calls).append(" pixeltime=").append(pixels).toString();
    }

    public final long estimate(int w, int h)
    {
        return (long)pixels * (long)(w * h) + (long)calls;
    }

    public int pixels;
    public int calls;
}
