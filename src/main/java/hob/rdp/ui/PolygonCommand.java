/*
 * Queued drawing command for a polygon or polyline, tagged type 6: an inclusive bounding rectangle
 * plus color, line width, a closed flag and a flat x,y point array. The array is stored by
 * reference, so instances built by reuseOrCreate or reset share it with the caller.
 */
package hob.rdp.ui;

public final class PolygonCommand extends ClipRect
{
	private int color;
	private int lineWidth;
	private boolean closed;
	private int[] points;

	public PolygonCommand(int left, int top, int right, int bottom, int color, int lineWidth, boolean closed, int[] points)
	{
		super(6, left, top, right, bottom, ClipRect.COPY_COST, 1 << 4 | 1 << 3 | 1 << 1);

		this.color = color;
		this.lineWidth = lineWidth;
		this.closed = closed;
		this.points = points;
	}

	public final void reset(int left, int top, int right, int bottom, int color, int lineWidth, boolean closed, int[] points)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.cachedCost = -1;

		this.color = color;
		this.lineWidth = lineWidth;
		this.closed = closed;
		this.points = points;
	}

	protected final ClipRect reuseOrCreate(ClipRect clip, int left, int top, int right, int bottom)
	{
		// A null target gets a new command and a pooled type 6 is overwritten; any other type
		// throws an Error.
		if (clip == null)
			clip = new PolygonCommand(left, top, right, bottom, this.color, this.lineWidth, this.closed, this.points);
		else if (clip.type == 6)
			((PolygonCommand) clip).reset(left, top, right, bottom, this.color, this.lineWidth, this.closed, this.points);
		else
			throw new Error("wrong type: " + clip.type);

		copyMark(clip);
		return clip;
	}

	protected final boolean sameType(ClipRect clip)
	{
		return false;
	}

	public final String toString()
	{
		// Points come in x,y pairs, so 10 ints are 5 points and the count shown is 4.
		return clipTag("POLYGON") + " l=" + this.left + " t=" + this.top + " r=" + this.right + " b=" + this.bottom + " im_color=0x" + Integer.toHexString(this.color) + " lines=" + ((this.points.length >> 1) - 1) + " time=" + getCost();
	}

	public final int area()
	{
		return this.color;
	}

	public final int getLineWidth()
	{
		return this.lineWidth;
	}

	public final boolean isClosed()
	{
		return this.closed;
	}

	public final int[] getPoints()
	{
		return this.points;
	}
}
