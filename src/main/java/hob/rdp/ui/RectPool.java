/*
 * Pairs a shared free list with a private pending list: rects taken with acquire and configured
 * are parked with release until releaseAll returns them to the free list or drainInto splices them
 * into an area list.
 */
package hob.rdp.ui;

public final class RectPool
{

    private final RectList list;
    private final RectListHead sentinel;

    public RectPool(RectList list)
    {
        this.list = list;
        sentinel = new RectListHead();
    }

    /**
     * Returns null when the free list is empty, and callers then build a new rect.
     */
    public final ClipRect acquire()
    {
        ClipRect r = list.pop();
        if(r == null)
            return null;
        else
            return r;
    }

    final void releaseAll() {
        sentinel.moveTo(list);
    }

	public final void release(ClipRect r)
	{
		sentinel.linkLast(r);
	}

	/** Move all pooled rects into among, right after c. */
	final int drainInto(ClipRect c, RectListHead among)
	{
		among.spliceFrom(c, sentinel);
		return 0;
	}

	final boolean hasRects()
	{
		if(!sentinel.isEmpty())
		{
			return true;
		} else
		{
			return false;
		}
	}

}
