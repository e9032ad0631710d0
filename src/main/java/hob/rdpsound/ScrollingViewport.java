/*
 * A panel holding one child component. It lays the child out either stretched over the panel or
 * aligned at its preferred size, and moves it into an AWT ScrollPane when the child extends past
 * the panel and scrolling is enabled. Clip rectangles set from outside give both the alignment
 * area doLayout can use and the rectangle getVisibleArea reports. Mouse motion over the child is
 * passed to a ConnectionBar when it happens on that bar's base row.
 */
package hob.rdpsound;

import hob.awt.widget.LayoutPanel;
import net.jaldetra.ScreenSurface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class ScrollingViewport extends LayoutPanel implements MouseMotionListener
{
	private boolean scrollEnabled;
	// child fills the whole panel instead of being aligned
	private boolean fillView;
	/**
	 * When set and clipBounds is non-null, doLayout aligns the child within clipBounds instead of
	 * the panel's own area.
	 */
	private boolean useClipBounds;
	private Component child;
	private ScreenSurface childInfo;
	private ScrollPane scrollPane;
	private ConnectionBar pointerTarget;
	// drawing-coordinate offset of the child
	private Point origin;
	/**
	 * clipIndex selects which entry of clipRects is reported as current.
	 */
	private Rectangle[] clipRects;
	private int clipIndex;
	/**
	 * setClipRegions sets this to its viewport, and setClipIndexRegions to the union of its
	 * rectangles before they are shifted to zero.
	 */
	private Rectangle clipBounds;
	private String horizontalAlign;
	private String verticalAlign;

	public ScrollingViewport()
	{
		setLayout(null);
		setBackground(Color.black);

		opaque = true;
		scrollEnabled = true;
		horizontalAlign = "auto";
		verticalAlign = "auto";
	}

	public final Dimension preferredSize()
	{
		Component c;
		if ((c = child) != null)
			return c.getPreferredSize();
		return super.preferredSize();
	}

	public final void doLayout()
	{
		super.doLayout();

		Component comp;
		if ((comp = child) == null)
			return;

		// Get our own size.
		Dimension mySize = getSize();

		// Resize the child.
		Rectangle targetRect;
		if (fillView) {
			targetRect = new Rectangle(0, 0, mySize.width, mySize.height);
			child.setBounds(targetRect);
		} else {
			Rectangle worldRect;
			// The aligned location is clamped so the child never starts left of or above the
			// alignment area.
			if ((worldRect = useClipBounds ? clipBounds : null) == null)
				worldRect = new Rectangle(mySize);

			Dimension prefSize = child.getPreferredSize();

			// align the child in the destination rectangle
			Point loc;
			if ((loc = JwtSession.alignRect(horizontalAlign, verticalAlign, worldRect, worldRect, prefSize)).x < worldRect.x)
				loc.x = worldRect.x;
			if (loc.y < worldRect.y)
				loc.y = worldRect.y;

			child.setBounds(loc.x, loc.y, prefSize.width, prefSize.height);

			targetRect = new Rectangle(loc.x, loc.y, prefSize.width, prefSize.height);
		}

		// Adapt the scroll pane, as necessary.
		Container scroller = scrollPane;
		int viewWidth = mySize.width;
		int viewHeight = mySize.height;
		Rectangle bounds = targetRect;
		int scrollW = bounds.x + bounds.width;
		int scrollH = bounds.y + bounds.height;

		// Scrolling is decided by the child's right and bottom edges against the panel size: a
		// 1024x768 child at 0,0 in an 800x600 panel gets a scroll pane. In fill mode the child
		// never exceeds the panel, so any scroll pane is removed.
		if (scrollEnabled
		 && (scrollW > viewWidth || scrollH > viewHeight))
		{
			if (scroller == null) {
				remove(child);

				scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);

				Color color;
				if ((color = scrollPane.getBackground()) == null)
					color = getBackground();

				if (Color.black.equals(color))
					scrollPane.setBackground(Color.lightGray);

				scrollPane.add(child);

				add(scrollPane, "Center", 0);
			}
		} else {
			if (scroller != null) {
				remove(scroller);
				scroller.remove(child);

				add(child, "Center", 0);

				scrollPane = null;
			}
		}

		// A scroll pane, when present, covers the whole panel.
		if ((scroller = scrollPane) != null)
			scroller.setBounds(0, 0, mySize.width, mySize.height);
	}

	public final void reshape(int x, int y, int width, int height)
	{
		super.reshape(x, y, width, height);
	}

	final void requestChildFocus()
	{
		child.requestFocus();
	}

	final ScreenSurface getChildInfo()
	{
		return childInfo;
	}

	final void attachChild(Component comp, ScreenSurface screen)
	{
		// Re-attaching the current child changes nothing, not even childInfo. Otherwise the old
		// child loses this listener and is taken out of any scroll pane before removal.
		if (child != comp) {
			if (child != null) {
				child.removeMouseMotionListener(this);
				if (scrollPane != null) {
					remove(scrollPane);
					scrollPane.remove(child);
					scrollPane = null;
				}
				remove(child);
			}
			child = comp;
			childInfo = screen;

			if (comp.getParent() != this)
				add(comp, "Center", 0);

			comp.addMouseMotionListener(this);
		}
	}

	// allows a scroll pane when the child does not fit
	final void setScrollEnabled(boolean scrollEnabled)
	{
		this.scrollEnabled = scrollEnabled;
	}

	final void setFillView(boolean fillView)
	{
		this.fillView = fillView;
	}

	final Component getChild()
	{
		return child;
	}

	final ConnectionBar getPointerTarget()
	{
		return pointerTarget;
	}

	// mouse pointer event target
	final void setPointerTarget(ConnectionBar target)
	{
		pointerTarget = target;
	}

	public final void mouseDragged(MouseEvent event) { }

	public final void mouseMoved(MouseEvent event)
	{
		ConnectionBar target;
		if ((target = pointerTarget) == null)
			return;

		// Only moves whose Y equals the bar's base Y are passed on, and only their X coordinate.
		if (event.getY() == target.getBaseY())
			target.onMouseAt(event.getX());
	}

	/**
	 * Sets whether the child is aligned within the clip bounds, and
	 * the horizontal and vertical alignment.
	 */
	public final void setAlignment(boolean align, String hAlign, String vAlign)
	{
		useClipBounds = align;
		horizontalAlign = hAlign;
		verticalAlign = vAlign;
	}

	/**
	 * Sets a list of clipping rectangles, intersected with and made
	 * relative to the given viewport.
	 */
	public final void setClipRegions(Rectangle[] clipRects, Rectangle viewport,
	                                 Point origin)
	{
		Rectangle[] worldRects = clipRects;
		// Example: viewport (100,50,800,600) and clip (150,80,200,100) give (50,30,200,100).
		// Without a viewport or a clip list the array is stored as given. The index resets to 0.
		if (viewport != null && clipRects != null) {
			worldRects = new Rectangle[clipRects.length];

			for (int i = 0; i < clipRects.length; i++) {
				worldRects[i] = clipRects[i].intersection(viewport);
				worldRects[i].translate(-viewport.x, -viewport.y);
			}
		}
		this.origin = origin;
		this.clipRects = worldRects;
		this.clipIndex = 0;
		this.clipBounds = viewport;
	}

	/**
	 * Sets clipping rectangles given relative to the origin; they are
	 * stored relative to their common bounds.
	 */
	public final void setClipIndexRegions(Rectangle[] rects, int index)
	{
		Point origin;
		// Needs an origin from an earlier setClipRegions; without one the call is ignored.
		if ((origin = this.origin) == null)
			return;

		int count = rects.length;
		Rectangle[] copy = new Rectangle[count];
		// Rectangle.union treats a negative-size rectangle as empty, so bounds starts as the first
		// rectangle and grows. Example: origin (10,20) with rects (0,0,50,50) and (100,0,50,50)
		// gives bounds (10,20,150,50), and the rects are stored back at x 0 and 100.
		Rectangle bounds = new Rectangle(-1, -1);

		int x = origin.x;
		int y = origin.y;

		for (int i = 0; i < count; i++) {
			Rectangle dst = new Rectangle(rects[i]);
			dst.translate(x, y);
			copy[i] = dst;
			bounds = bounds.union(dst);
		}

		x = -bounds.x;
		y = -bounds.y;
		for (int i = 0; i < count; i++)
			copy[i].translate(x, y);

		this.clipRects = copy;
		this.clipIndex = index;
		this.clipBounds = bounds;
	}

	/**
	 * Returns a copy of the current clipping rectangle.
	 */
	public final Rectangle getCurrentClipRect()
	{
		Rectangle[] rects = this.clipRects;
		if (rects == null || child == null)
			return null;

		// A copy, so callers cannot move the stored rectangle.
		return new Rectangle(rects[clipIndex]);
	}

	/**
	 * Returns the current clipping rectangle or, if there are
	 * no clipping rectangles, the size of the child.
	 */
	public final Rectangle getVisibleArea()
	{
		Component comp;
		if ((comp = child) == null)
			return null;

		if (clipRects == null)
			return new Rectangle(comp.getSize());

		return getCurrentClipRect();
	}
}
