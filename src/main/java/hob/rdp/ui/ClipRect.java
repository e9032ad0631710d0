/*
 * Models a screen rectangle with inclusive bounds, a type code, a PaintCost and flag bits, and
 * decides how overlapping rectangles in an area list should be painted. Subclasses override
 * reuseOrCreate and sameType, so copies made by intersect, subtract and the pool helpers keep
 * their type-specific data. getCost caches an estimate that setBounds and clear invalidate.
 * clipRegion walks the entries before a region in a RectListHead and prices four choices: keep
 * both, paint one slow union, merge same-type rects, or split the older area. It then rewires the
 * list through RectPools, whose per-type free lists supply and take back the rectangles.
 */
package hob.rdp.ui;

public class ClipRect {

    /**
     * Kind code: 0 for plain rects from the public constructor, 1 for FillClip, 2 for CopyClip and
     * -1 for RectListHead sentinels; RectPools uses it to index its per-type free lists.
     */
    protected int type;

    /**
     * Bounds are inclusive, so a one-pixel rect has left == right, and right < left or bottom <
     * top means empty.
     */
    protected int left, top, right, bottom;
    /**
     * Holds the result of getCost; -1 means it must be recomputed, so every change to the bounds
     * has to reset it.
     */
    protected long cachedCost = -1;
    /**
     * Paint-time model that getCost applies to this rect's size; reuseOrCreate passes it on to
     * derived rects.
     */
    private PaintCost cost;
    /**
     * clipRegion tests bit 8, which marks a rect that is not dropped or split while it is the
     * region, and bit 1 on a merged rect, which keeps its slow patches out of the area list.
     */
    private int flags;
    /**
     * Links in a RectListHead's circular list; free lists chain through next alone, and subtract
     * uses them to chain the pieces it returns.
     */
    public ClipRect next;
    public ClipRect prev;
    /**
     * Passed unchanged to every rect derived through copyMark.
     */
    char mark;
    /**
     * Plain-rect model with a large fixed per-call part and 76 per pixel; clipRegion also uses it
     * to price unions and pixels a merge paints needlessly.
     */
    public static final PaintCost SLOW_COST = new PaintCost(180000, 76);

    public static final PaintCost FAST_COST = new PaintCost(4374, 1);
    public static final PaintCost MEDIUM_COST = new PaintCost(5000, 6);
    public static final PaintCost FILL_COST;
    public static final PaintCost COPY_COST;

    static {
        new PaintCost(0, 0);
        FILL_COST = new PaintCost(5000, 5);
        COPY_COST = new PaintCost(5000, 1);
    }

    /**
     * Creates a plain type-0 rect with SLOW_COST and flag bit 1.
     */
    public ClipRect(int i, int j, int k, int l)
    {
        this(0, i, j, k, l, SLOW_COST, 1);
    }

    protected ClipRect(int type, int left, int top, int right, int bottom, PaintCost cost,
                       int flags)
    {
        this.type = type;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.cost = cost;
        this.flags = flags;
    }

    /**
     * Clearing the cache here makes the next getCost use the new size.
     */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        cachedCost = -1;
    }

    public final int getType()
    {
        return type;
    }

    static String clipTag(String s)
    {
        return (new StringBuffer("clip[")).append(s).append("]").toString();
    }

    public String toString()
    {
        // Width and height come from the inclusive bounds, e.g. left 0 and right 9 give w=10.
        return (new StringBuffer()).append(clipTag("U")).append(" x=").append(left).append(" y=").append(top).append(" w=").append((right - left) + 1).append(" h=").append((bottom - top) + 1).append(" time=").append(getCost()).toString();
    }

    /**
     * Builds a rect with this one's type, cost, flags and mark but new bounds, either fresh when
     * clip is null or by overwriting clip; subclasses override it to carry their own fields, and
     * createSub and allocSub rely on that dispatch.
     */
    protected ClipRect reuseOrCreate(ClipRect clip, int left, int top, int right, int bottom)
    {
        if(clip == null)
        {
            clip = new ClipRect(type, left, top, right, bottom, cost, flags);
        } else
        {
            clip.setBounds(left, top, right, bottom);
            clip.cost = cost;
            clip.flags = flags;
        }
        copyMark(clip);
        return clip;
    }

    protected final void copyMark(ClipRect clip)
    {
        clip.mark = mark;
    }

    private ClipRect createSub(int left, int top, int right, int bottom)
    {
        return reuseOrCreate(null, left, top, right, bottom);
    }

    /**
     * Takes a recycled rect from the pool's free list when acquire finds one, otherwise builds a
     * new one, then parks it on the pool's pending list; the caller later hands all pending rects
     * back with releaseAll or splices them into the area list with drainInto.
     */
    private ClipRect allocSub(RectPool sub, int left, int top, int right, int bottom)
    {
        ClipRect clip = reuseOrCreate(sub.acquire(), left, top, right, bottom);
        sub.release(clip);
        return clip;
    }

    /**
     * Like allocSub, but a fresh rect is plain (type 0, SLOW_COST), while a recycled one keeps its
     * type, cost and flags and only gets new bounds and c's mark.
     */
    private static ClipRect allocFrom(RectPool s, ClipRect c, int left, int top, int right, int bottom) {
        ClipRect sc;
        if ((sc = s.acquire()) == null)
            sc = new ClipRect(left, top, right, bottom);
        else
            sc.setBounds(left, top, right, bottom);
        c.copyMark(sc);
        s.release(sc);
        return sc;
    }

    /**
     * Clamps to the larger left/top and the smaller right/bottom and returns null when either span
     * is inverted, e.g. (0,0,9,9) with (5,5,20,20) gives (5,5,9,9), and with (10,0,20,9) gives
     * null.
     */
    public final ClipRect intersect(int left, int top, int right, int bottom)
    {
        int left2 = this.left >= left ? this.left : left;
        int right2 = this.right <= right ? this.right : right;
        if(left2 <= right2)
        {
            int top2 = this.top >= top ? this.top : top;
            int bottom2 = this.bottom <= bottom ? this.bottom : bottom;
            if(top2 <= bottom2)
                return createSub(left2, top2, right2, bottom2);
        }
        return null;
    }

    protected boolean sameType(ClipRect clip)
    {
        return type != clip.type ? false : true;
    }

    /**
     * Returns null without overlap; otherwise returns the overlap rect, whose next chain lists the
     * bands of this rect above, left of, right of and below it, and whose prev points at the last
     * link. A side gets a band only where this rect reaches at least as far as c. E.g. this
     * (0,0,9,9) and c (3,3,20,20) give the overlap (3,3,9,9), then top (0,0,9,2), then left
     * (0,3,2,9), with prev at the left band.
     */
    public final ClipRect subtract(ClipRect c) {
        ClipRect o, res = null;
        
        // create a clip representing the overlap
        int left2 = this.left >= c.left ? this.left : c.left;
        int right2 = this.right <= c.right ? this.right : c.right;
        if(left2 <= right2)
        {
            int top2 = this.top >= c.top ? this.top : c.top;
            int bottom2 = this.bottom <= c.bottom ? this.bottom : c.bottom;
            if(top2 <= bottom2)
                res = createSub(left2, top2, right2, bottom2);
        }
        
        // o only supplies the combined extent that each side test compares this rect's edges
        // against.
        if(res != null) { // i.e. overlap
            // create a clip representing the total extent
            // of this and c
            o = new ClipRect(this.left <= c.left ? this.left : c.left, // left
                    this.top <= c.top ? this.top : c.top, // top
                    this.right >= c.right ? this.right : c.right, // right
                    this.bottom >= c.bottom ? this.bottom : c.bottom); // bottom
        
            ClipRect rl = res;  // last region in the returned chain
            
            // Need top section?
            if(top == o.top) {
                // The top band spans this rect's full width down to the row above the overlap;
                // when the overlap starts at this.top, rectTop falls below this.top and no band is
                // made.
                int rectTop = res.top - 1;
                ClipRect top = rectTop >= this.top && rectTop <= bottom ? this.createSub(left, this.top, this.right, rectTop) : null;

                if(top != null) {
                    rl.next = top;
                    rl = top;
                }
            }
            // Need left section?
            if(left == o.left) {
                // Left and right bands cover only the overlap's rows, so the corners already taken
                // by the top and bottom bands are not repeated.
                int rectRight = res.left - 1;
                ClipRect left = res.top <= this.bottom && rectRight >= this.left && res.bottom >= this.top && res.top >= this.top && rectRight <= this.right && res.bottom <= this.bottom ? this.createSub(this.left, res.top, rectRight, res.bottom) : null;

                if(left != null) {
                    rl.next = left;
                    rl = left;
                }
            }
            
            // Need right section?
            if(this.right == o.right) {
                int rectLeft = res.right + 1;
                ClipRect right = rectLeft <= this.right && res.top <= this.bottom && res.bottom >= this.top && rectLeft >= this.left && res.top >= this.top && res.bottom <= this.bottom ? this.createSub(rectLeft, res.top, this.right, res.bottom) : null;

                if(right != null) {
                    rl.next = right;
                    rl = right;
                }
            }
            
            // Need bottom section?
            if(bottom == o.bottom) {
                // The bottom band spans the full width from the row below the overlap to
                // this.bottom.
                int rectBottom = res.bottom + 1;
                ClipRect bottom = rectBottom <= this.bottom && rectBottom >= this.top ? this.createSub(this.left, rectBottom, this.right, this.bottom) : null;

                if(bottom != null) {
                    rl.next = bottom;
                    rl = bottom;
                }
            }
            // Lets callers reach the tail of the chain without walking it; with no bands this is
            // res itself.
            res.prev = rl;
        }
        return res;
    }

    /**
     * Pixel count from the inclusive bounds, or 0 when empty; clipRegion uses it to find the
     * pixels a merge covers beyond both inputs.
     */
    private int area()
    {
        int w = (right - left) + 1;
        int h = (bottom - top) + 1;
        if(w > 0 && h > 0)
            return w * h;
        return 0;
    }

    /**
     * Computes cost.estimate(width, height) once and caches it. A zero width or height still costs
     * the per-call part, and a negative one costs 0. E.g. a 10x10 plain rect costs 76*100 + 180000
     * = 187600.
     */
    public final long getCost()
    {
        if(cachedCost < 0L)
        {
            int w = (right - left) + 1;
            int h = (bottom - top) + 1;
            if(w >= 0 && h >= 0)
                cachedCost = cost.estimate(w, h);
            else
                cachedCost = 0L;
        }
        return cachedCost;
    }

    public final int getLeft()
    {
        return left;
    }

    public final int getTop()
    {
        return top;
    }

    public final int getWidth()
    {
        return right - left + 1;
    }

    public final int getHeight()
    {
        return bottom - top + 1;
    }

    public final boolean isEmpty()
    {
        return right >= left && bottom >= top ? false : true;
    }

    /**
     * Setting left 0 and right -1 gives width 0 and makes isEmpty true; top and bottom stay, so a
     * later getCost yields only the per-call part if the height is not negative.
     */
    public final void clear()
    {
        left = 0;
        right = -1;
        cachedCost = -1;
    }

    /**
     * region must be linked in areas; each entry before it is checked, walking backwards to the
     * sentinel. For every area it prices keeping both, one slow union, merging same-type rects
     * plus slow patches for the pixels the merge adds, and cutting the area into the strips
     * outside region, then applies the cheapest. Removed rects go to the RectPools free lists, and
     * a union or merged rect becomes the region for the remaining earlier areas. Both exits return
     * null.
     */
    public static ClipRect clipRegion(RectListHead areas, ClipRect region, RectPools pools)
    {
        ClipRect a, nextArea;
        ClipRect merged = null;
        // set once a pending fill split was kept; no more merging afterwards
        boolean mergeBlocked = false;

        for (a = region.prev;
                a != areas;
                a = nextArea) {

            // Read before a can be unlinked; rects spliced in after a do not affect it, so the
            // walk resumes with the entry that preceded a.
            nextArea = a.prev;

            int cropLeft = a.left;
            int cropTop = a.top;
            int cropRight = a.right;
            int cropBottom = a.bottom;
            int type = a.type;
            int mayLeft = region.left;
            int mayTop = region.top;
            int mayRight = region.right;
            int mayBottom = region.bottom;
            // With bit 8 set on region, areas beneath it are neither dropped nor split.
            boolean regionFixed = (region.flags & 8) != 0;

            // The area is completely covered by the region
            if (!regionFixed && mayLeft <= cropLeft && mayTop <= cropTop && mayRight >= cropRight && mayBottom >= cropBottom) {
                // Nothing of a stays visible once region is painted, so a is unlinked and
                // recycled.
                pools.unlinkInto(a, areas);
                continue;
            }

            // maxLeft..minRight by maxTop..minBottom is the overlap, empty when either span is
            // inverted; minLeft..maxRight by minTop..maxBottom is the bounding box.
            int maxLeft;
            int minLeft;
            int maxTop;
            int minTop;
            int minRight;
            int maxRight;
            int minBottom;
            int maxBottom;

            // Get the extends
            if(cropLeft >= mayLeft) {
                maxLeft = cropLeft;
                minLeft = mayLeft;
            } else {
                maxLeft = mayLeft;
                minLeft = cropLeft;
            }
            if(cropTop >= mayTop) {
                maxTop = cropTop;
                minTop = mayTop;
            } else {
                maxTop = mayTop;
                minTop = cropTop;
            }
            if(cropRight <= mayRight) {
                minRight = cropRight;
                maxRight = mayRight;
            } else {
                minRight = mayRight;
                maxRight = cropRight;
            }
            if(cropBottom <= mayBottom) {
                minBottom = cropBottom;
                maxBottom = mayBottom;
            } else {
                minBottom = mayBottom;
                maxBottom = cropBottom;
            }

            RectPool extraPool = null;
            RectPool mergePool = null;
            // Cost of choice 0, painting both rects as they are.
            long bestCost = a.getCost() + region.getCost();
            int paintType = 0;

            // This is the cost if we merge into one slow rectangle
            long unionCost;
            // E.g. plain areas (0,0,9,9) and (10,0,19,9) cost 187600 each; the 20x10 union costs
            // 76*200 + 180000 = 195200, far below 375200, so choice 1 is taken.
            if(!mergeBlocked && (unionCost = SLOW_COST.estimate(maxRight - minLeft + 1, maxBottom - minTop + 1)) < bestCost) {
                bestCost = unionCost;
                paintType = 1;
            }

            // Calculate if both can be merged into one clip of the same kind
            copy: {
                // Merging applies only to non-plain rects that sameType accepts (fills must share
                // a colour). merged is the bounding box built like a and held on mergePool's
                // pending list.
                if(!mergeBlocked && type != 0 && a.sameType(region)) {
                    mergePool = pools.poolFor(type, 2);
                    long copyCost;
                    if((copyCost = (merged = a.allocSub(mergePool,
                            cropLeft <= mayLeft ? cropLeft : mayLeft,
                            cropTop <= mayTop ? cropTop : mayTop,
                            cropRight >= mayRight ? cropRight : mayRight,
                            cropBottom >= mayBottom ? cropBottom : mayBottom)).getCost()) < bestCost) {
                        // Inclusion-exclusion: the pixels of a plus those of region, minus their
                        // overlap counted twice.
                        int coveredArea = a.area() + region.area();
                        // Subtract the overlap
                        if(maxLeft <= minRight && maxTop <= minBottom) {
                            coveredArea -= (minRight - maxLeft + 1) * (minBottom - maxTop + 1);
                        }
                        // The area the merged clip covers beyond both rectangles
                        int extraArea;
                        // Pixels the merged rect paints but neither input covers are priced as
                        // slow pixels, extraArea*76 + 180000, on top of the merge.
                        if(((extraArea = merged.area() - coveredArea) != 0 ? SLOW_COST.estimate(extraArea, 1) : 0L) + copyCost < bestCost) {
                            // The part lying between both rectangles
                            int gapLeft = maxLeft;
                            // Starts as the overlap. If the rects are apart horizontally, the
                            // inverted span becomes the columns strictly between them over the
                            // shared rows, e.g. a (0,0,4,9) and region (8,0,12,9) give gap columns
                            // 5..7. If they are apart vertically, it becomes the rows between them
                            // across the whole bounding width.
                            int gapTop = maxTop;
                            int gapRight = minRight;
                            int gapBottom = minBottom;
                            boolean hasGap = false;
                            if(gapLeft > gapRight) {
                                int swap = gapLeft;
                                gapLeft = gapRight + 1;
                                gapRight = swap - 1;
                                hasGap = true;
                            }
                            if(gapTop > gapBottom) {
                                int swap = gapTop;
                                gapTop = gapBottom + 1;
                                gapBottom = swap - 1;
                                hasGap = true;
                                gapLeft = minLeft;
                                gapRight = maxRight;
                            }
                            // A non-empty gap is priced as a slow rect in shared pool 1, and each
                            // uncovered corner of the bounding box is priced the same way: above
                            // or below the gap rows, beside whichever rect starts further right or
                            // ends further left. The merge is abandoned through break copy once
                            // the running total reaches bestCost.
                            if(!hasGap || gapLeft > gapRight || gapTop > gapBottom
                                    || (copyCost += allocFrom(extraPool = pools.sharedPool(1), a, gapLeft, gapTop, gapRight, gapBottom).getCost()) < bestCost) {
                                // Corners of the merged clip that neither rectangle covers
                                if(cropLeft < mayLeft) {
                                    if(mayTop < cropTop && gapTop > minTop) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, minLeft, minTop, mayLeft - 1, gapTop - 1).getCost()) >= bestCost)
                                            break copy;
                                    }
                                    if(mayBottom > cropBottom && gapBottom < maxBottom) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, minLeft, gapBottom + 1, mayLeft - 1, maxBottom).getCost()) >= bestCost)
                                            break copy;
                                    }
                                } else if(mayLeft < cropLeft) {
                                    if(cropTop < mayTop && gapTop > minTop) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, minLeft, minTop, cropLeft - 1, gapTop - 1).getCost()) >= bestCost)
                                            break copy;
                                    }
                                    if(cropBottom > mayBottom && gapBottom < maxBottom) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, minLeft, gapBottom + 1, cropLeft - 1, maxBottom).getCost()) >= bestCost)
                                            break copy;
                                    }
                                }
                                if(mayRight > cropRight) {
                                    if(cropTop < mayTop && gapTop > minTop) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, cropRight + 1, minTop, maxRight, gapTop - 1).getCost()) >= bestCost)
                                            break copy;
                                    }
                                    if(cropBottom > mayBottom && gapBottom < maxBottom) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, cropRight + 1, gapBottom + 1, maxRight, maxBottom).getCost()) >= bestCost)
                                            break copy;
                                    }
                                } else if(cropRight > mayRight) {
                                    if(mayTop < cropTop && gapTop > minTop) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, mayRight + 1, minTop, maxRight, gapTop - 1).getCost()) >= bestCost)
                                            break copy;
                                    }
                                    if(mayBottom > cropBottom && gapBottom < maxBottom) {
                                        if(extraPool == null)
                                            extraPool = pools.sharedPool(1);
                                        if((copyCost += allocFrom(extraPool, a, mayRight + 1, gapBottom + 1, maxRight, maxBottom).getCost()) >= bestCost)
                                            break copy;
                                    }
                                }
                                // The merge becomes the choice only after every patch has been
                                // priced.
                                if(copyCost < bestCost) {
                                    bestCost = copyCost;
                                    paintType = 2;
                                }
                            }
                        }
                    }
                }
            }

            // Calculate if the area can be split into the parts outside the region
            RectPool fillPool = null;
            // A split requires overlap; fillCost is region's cost plus each strip of a outside it
            // (full-width top and bottom, left and right over the overlap rows), built like a in
            // fillPool.
            fill: {
                if(!regionFixed && maxLeft <= minRight && maxTop <= minBottom) {
                    long fillCost = region.getCost();
                    // Top
                    if(cropTop == minTop && mayTop > cropTop) {
                        fillPool = pools.poolFor(type, 3);
                        if((fillCost += a.allocSub(fillPool, cropLeft, cropTop, cropRight, mayTop - 1).getCost()) >= bestCost)
                            break fill;
                    }
                    // Left
                    if(cropLeft == minLeft && maxTop <= cropBottom && maxLeft > cropLeft && minBottom >= cropTop) {
                        if(fillPool == null)
                            fillPool = pools.poolFor(type, 3);
                        if((fillCost += a.allocSub(fillPool, cropLeft, maxTop, maxLeft - 1, minBottom).getCost()) >= bestCost)
                            break fill;
                    }
                    // Right
                    if(cropRight == maxRight && minRight < cropRight && maxTop <= cropBottom && minBottom >= cropTop) {
                        if(fillPool == null)
                            fillPool = pools.poolFor(type, 3);
                        if((fillCost += a.allocSub(fillPool, minRight + 1, maxTop, cropRight, minBottom).getCost()) >= bestCost)
                            break fill;
                    }
                    // Bottom
                    if(cropBottom == maxBottom && minBottom < cropBottom) {
                        if(fillPool == null)
                            fillPool = pools.poolFor(type, 3);
                        if((fillCost += a.allocSub(fillPool, cropLeft, minBottom + 1, cropRight, cropBottom).getCost()) >= bestCost)
                            break fill;
                    }
                    region.getCost();
                    // On a tie, splitting is chosen.
                    if(fillCost <= bestCost) {
                        paintType = 3;
                    }
                }
            }

            // Every branch returns unused rects from the pools it does not apply through
            // releaseAll, so they go back to the free lists.
            switch(paintType) {
            case 0:
                if(mergePool != null)
                    mergePool.releaseAll();
                if(extraPool != null)
                    extraPool.releaseAll();

                if(maxLeft <= minRight && maxTop <= minBottom) {
                    // If a fill pool was created and hasRects reports rects, the strips go back, a
                    // stays, and mergeBlocked rules out merges for the remaining areas.
                    if(fillPool != null && fillPool.hasRects()) {
                        fillPool.releaseAll();
                        mergeBlocked = true;
                        break;
                    }
                    // Otherwise a is dropped unless region is fixed, and the walk ends with null
                    // if either rect carries bit 8.
                    if(!regionFixed)
                        pools.unlinkInto(a, areas);
                    if((a.flags & 8) == 0 && !regionFixed)
                        break;
                    return null;
                }
                break;
            case 1: {
                if(mergePool != null)
                    mergePool.releaseAll();
                if(fillPool != null)
                    fillPool.releaseAll();
                if(extraPool != null)
                    extraPool.releaseAll();

                // The union comes from shared pool 0 and is spliced in right after a; a and region
                // are then recycled, so the union takes a's place and becomes the region for
                // earlier areas.
                RectPool tp = pools.sharedPool(0);
                ClipRect union = allocFrom(tp, a, minLeft, minTop, maxRight, maxBottom);
                tp.drainInto(a, areas);
                pools.unlinkInto(a, areas);
                pools.unlinkInto(region, areas);
                region = union;
                break;
            }
            case 2: {
                if(fillPool != null)
                    fillPool.releaseAll();
                // Patches are spliced in only when merged lacks bit 1; merged is spliced after
                // them, so it sits directly after a, ahead of any patches, and replaces region.
                if(extraPool != null && extraPool.hasRects() && (merged.flags & 1) == 0)
                    extraPool.drainInto(a, areas);
                mergePool.drainInto(a, areas);
                pools.unlinkInto(a, areas);
                pools.unlinkInto(region, areas);
                region = merged;
                break;
            }
            case 3:
                if(mergePool != null)
                    mergePool.releaseAll();
                if(extraPool != null)
                    extraPool.releaseAll();
                // The strips take a's place once a is unlinked; region is unchanged and continues
                // the walk.
                if(fillPool != null && fillPool.hasRects())
                    fillPool.drainInto(a, areas);
                pools.unlinkInto(a, areas);
                break;
            default:
                throw new Error("Not impl: "+paintType);
            }
        }

        return null;
    }
}
