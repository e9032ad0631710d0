/*
 * A solid-colour rectangle of type 1 priced with FAST_COST; its colour travels into derived rects
 * and is part of sameType, so clipRegion merges fills only of one colour.
 */
package hob.rdp.ui;

public final class FillClip extends ClipRect
{

    private int color;

    public FillClip(int left, int top, int right, int bottom, int color)
    {
        super(1, left, top, right, bottom, ClipRect.FAST_COST, 2);
        this.color = color;
    }

    /**
     * Resets the cached cost together with the bounds, so getCost reflects the new size.
     */
    final void setBoundsAndColor(int l, int t, int r, int b, int c)
    {
        super.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        this.cachedCost = -1;
        color = c;
    }

    /**
     * A reused rect must have type 1, otherwise an Error reports the type it found; it receives
     * this rect's bounds and colour.
     */
    protected final ClipRect reuseOrCreate(ClipRect clip, int left, int top, int right, int bottom)
    {
        if(clip == null)
        {
            clip = new FillClip(left, top, right, bottom, color);
        } else
        {
            if(clip.type != 1)
                throw new Error((new StringBuffer("wrong type: ")).append(clip.type).toString());
            ((FillClip)clip).setBoundsAndColor(left, top, right, bottom, color);
        }
        copyMark(clip);
        return clip;
    }

    protected final boolean sameType(ClipRect clip)
    {
        if(!super.sameType(clip))
            return false;
        return color == ((FillClip)clip).color;
    }

    public final String toString()
    {
        return (new StringBuffer()).append(ClipRect.clipTag("FR")).append(" x=").append(left).append(" y=").append(top).append(" w=").append((right - left) + 1).append(" h=").append((bottom - top) + 1).append(" im_color=0x").append(Integer.toHexString(color)).append(" time=").append(getCost()).toString();
    }

    public final int getColor()
    {
        return color;
    }
}
