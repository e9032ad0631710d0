/*
 * Queued drawing command for a line, tagged type 4: an inclusive bounding rectangle plus a color
 * and two endpoints. reuseOrCreate copies the line data into another instance with new bounds.
 */
package hob.rdp.ui;

import java.awt.Rectangle;

public final class LineCommand extends ClipRect
{
	private int color;
	private int x1;
	private int y1;
	private int x2;
	private int y2;

	public LineCommand(int left, int top, int right, int bottom, int color, int x1, int y1, int x2, int y2)
	{
		// Type 4 is the tag reuseOrCreate checks and the pool index ScreenUpdater.drawLine2 uses.
		super(4, left, top, right, bottom, ClipRect.FILL_COST, 1 << 3 | 1 << 1);

		this.color = color;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	final void reset(int left, int top, int right, int bottom, int color, int x1, int y1, int x2, int y2)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		// Clears the cached cost so a pooled command does not keep the value from its previous
		// bounds.
		this.cachedCost = -1;

		this.color = color;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	protected final ClipRect reuseOrCreate(ClipRect clip, int left, int top, int right, int bottom)
	{
		// A null target gets a new command and a pooled line command is overwritten; any other
		// type is rejected with an Error.
		if (clip == null)
			clip = new LineCommand(left, top, right, bottom, this.color, this.x1, this.y1, this.x2, this.y2);
		else if (clip.type == 4)
			((LineCommand) clip).reset(left, top, right, bottom, this.color, this.x1, this.y1, this.x2, this.y2);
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
		return clipTag("LINE") + " l=" + this.left + " t=" + this.top + " r=" + this.right + " b=" + this.bottom + " im_color=0x" + Integer.toHexString(this.color) + " p1(" + this.x1 + "," + this.y1 + ") p2(" + this.x2 + "," + this.y2 + ") time=" + getCost();
	}

	/**
	 * Returns the line color, not a size.
	 */
	public final int area()
	{
		return this.color;
	}

	public final int getX1()
	{
		return this.x1;
	}

	public final int getY1()
	{
		return this.y1;
	}

	public final int getX2()
	{
		return this.x2;
	}

	public final int getY2()
	{
		return this.y2;
	}

	public final void toRectangle(Rectangle rectangle)
	{
		int i = this.left;
		int i1 = this.top;
		int i2 = this.right;
		int i3 = this.bottom;
		rectangle.x = i;
		rectangle.y = i1;
		// Bounds are inclusive, so left 10 and right 19 give width 10.
		rectangle.width = i2 - i + 1;
		rectangle.height = i3 - i1 + 1;
	}
}
