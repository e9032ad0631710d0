/*
 * A copy rectangle (type 2, MEDIUM_COST, flags 2) with a source origin srcX, srcY that moves
 * together with its destination, so derived rects still read the matching source pixels.
 */
package hob.rdp.ui;

public final class CopyClip extends ClipRect
{

    private int srcX;
    private int srcY;

    private CopyClip(int left, int top, int right, int bottom, int sx, int sy)
    {
        super(2, left, top, right, bottom, ClipRect.MEDIUM_COST, 2);
        srcX = sx;
        srcY = sy;
    }

    /**
     * Shifts the source by as much as the top-left corner moves, e.g. left 10 with srcX 100 and a
     * new left of 15 gives srcX 105; a reused rect must already be type 2, or an Error is thrown.
     */
    protected final ClipRect reuseOrCreate(ClipRect clip, int left, int top, int right, int bottom)
    {
        int dX = left - super.left;
        int dY = top - super.top;
        if(clip == null)
            clip = new CopyClip(left, top, right, bottom, srcX + dX, srcY + dY);
        else
        if(clip.type != 2)
            throw new Error("wrong type");
        else
        {
            clip.left = left;
            clip.top = top;
            clip.right = right;
            clip.bottom = bottom;
            ((CopyClip)clip).srcX = srcX + dX;
            ((CopyClip)clip).srcY = srcY + dY;
        }
        copyMark(clip);
        return clip;
    }

    public final String toString()
    {
        return (new StringBuffer()).append(ClipRect.clipTag("COPY")).append(" dstx=").append(left).append(" dsty=").append(top).append(" w=").append((right - left) + 1).append(" h=").append((bottom - top) + 1).append(" srcx=").append(srcX).append(" srcy=").append(srcY).toString();
    }

    public final int getSrcX()
    {
        return srcX;
    }

    public final int getSrcY()
    {
        return srcY;
    }

    public final int getOffsetX()
    {
        // Destination minus source, i.e. the shift the copy applies.
        return left - srcX;
    }

    public final int getOffsetY()
    {
        return top - srcY;
    }
}
