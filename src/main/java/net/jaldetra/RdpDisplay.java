/*
 * Abstract drawing target for a remote display. It holds the size, a lazily created OrderEncoder,
 * and a large set of abstract bitmap, brush, cache and drawing primitives that subclasses supply.
 * The concrete helpers reduce compound requests to those primitives: fillRect to drawFilledRect,
 * drawLine and drawPoints to drawPatchSimple, drawRects to drawLineFlagged, and drawSlots to
 * drawSpanSlot. SlotCache decodes and releases bitmaps through this class.
 */
package net.jaldetra;

/**
 * Common superclass for platform-specific bitmap providers, UI etc.
 */
public abstract class RdpDisplay {
    
    public static final byte[] SEED = {-71, 27, -115, -54, 15, 0, 79, 21, 88, -97, -82, 45, 26, -121, -30, -42};
    
    static {
        byte[] secondSeed = {18, 47, 119, 118, 114, -67, 99, 68, -81, -77, -73, 60, -100, 111, 120, -122};
    }
    public OrderEncoder cache;
    public int width;
    public int height;

  /**
   * Reports to standard error with a fixed prefix and does not stop the caller.
   */
  public static void warn(String message)
  {
    System.err.println(new StringBuffer("ca_rdpui.warning: ").append(message).toString());
  }
    /**
     * Fills a rectangle
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param cx the width
     * @param cy the height
     */
    public final void fillRect(int x, int y, int cx, int cy) {
        // Turns a size into inclusive corners: x 10 and cx 5 give x1 14, so a zero or negative
        // size yields a far corner before the start.
        drawFilledRect(x, y, x + cx - 1, y + cy - 1);
    }

    
    public RdpDisplay(OrderEncoder parent, int width, int height) {
        this.cache = parent;
        this.width = width;
        this.height = height;
    }

    public abstract boolean isActive();

    /**
     * Returns the order encoder, creating it on first use.
     */
    public final OrderEncoder getCache() {
        if (cache == null) {
            cache = new OrderEncoder();
        }
        return (cache);
    }

    /**
     * Goes through getCache, so the encoder exists before setOutput is called.
     */
    public void notifyListener(UpdateListener parent, int arg) {
        getCache().setOutput(parent, arg);
    }

    public abstract int getDepth();

    public abstract int getWidthValue();

    public abstract int getHeightValue();

    public abstract void setMode(int newMode);

    public abstract void flush();

    public abstract boolean isReady();

    public abstract void close();

    public void reset() {
        // do nothing by default
    }

    /** Called when an update of the screen begins. */
    public void startUpdating() {
        // do nothing by default
    }

    public abstract void clear();

    public abstract Object createSurface(int cx, int cy, byte[] data, int stride, int len, Object ci, int clientMode);

    public void setCursorShape(int idx) {
    }

    public abstract Object getBitmap();

    public abstract int getPixelCount();

    public abstract int getStride();

    public abstract void freeBitmap(Object fbuff);

    public abstract void copyBitmap(Object imageData, int rbase, int highWord);

    public abstract Object createBrushFromCodes(int[] codes);

    public abstract void flushBuffers();

    public abstract void releaseBitmap(Object fHeap);

    public abstract void clearRect(int x, int y, int cx, int cy);

    public abstract void drawFilledRect(int x0, int y0, int x1, int y1);

    public abstract void beginDraw();

    public abstract void drawRectOutline(int x0, int y0, int x1, int y1);

    public abstract void drawSpan(int y, int x, int y2, int c2, int len);

    public abstract void drawLineFlagged(int x0, int y0, int x1, int y1, int color, boolean flag);

    public abstract void drawSpanSlot(int clipLeft, int clipTop, int clipRight, int clipBottom, int flags, int extent, int slot, Slot offsets);

    public abstract void drawCompressed(byte[] compressed_buf, int compress_len, int xPos, int yPos, int destWidth, int destHeight, int clipStartX, int clipStartY, int clipEndX, int clipEndY);

    public abstract void drawCompressedEx(byte[] bitmap_buf, int bpp, int size, int width, int height, int next, int colcount, int rowcount, int srcx, int srcy, int dstLen, int height2, int bitCount);

    public abstract Object cacheBitmap(int srcIndex, int dstIndex, Object bitmap);

    public abstract Object decodeBitmap(byte[] bmpBuffer, int outputStart, int outputEnd, int mode, int rleMode, int rleCount,Object bitmap);

    public abstract Object decodeBitmapEx(byte[] bmpData, int srcOff, int bytesLeft, int srcWidth, int bytesPerLine, int format, int refType, int oldType, int isRle, Object out_stride);

    public abstract void releaseCached(Object srcoffset);

    public abstract Object createBitmapFrom(int srcX, int srcY, int x2, int y1, byte[] bitmap_buf, int clientRect, Bitmap data);

    public abstract void drawBitmapRects(Bitmap bitmapIn, int height, int width, int srcOffset, int dsttop, int y, int x, int flags, int mode, Rect[] rect, int srcBytesPerRow);

    public abstract void freeCache(Object data);

    public abstract void flushOutput();

    public abstract void setClipOrigin(int x_org, int y_org);

    public abstract void resetState();

    public abstract Object createCachedBrush(int bsInt, int i_inout, int sentWinScale, int startX, int startY, int endX, int endY, byte[] datagram, int win_scale, Object inetSocketAddress);

    public abstract void destroyBrush(Object brush);

    public abstract void destroyCursor(Object ci);

    public abstract void discard();

    public abstract void drawBitmapOrder(int startX, int startY, int nRepeats, int left, int top);

    public abstract void drawRectOrder(int nRepeats, int left, int top, int width, int height);

    public abstract Object createPattern(int bitsInt, int selIn, int cbDegraded, int startPos, int total_threads, byte[] bmbits, int lm, boolean flag, int[] clipRect, Object doneData, int[] payload);

    public abstract Object createPatternFromFlags(ControlFlags fState,  int[] stride, ControlFlags miscFlags, int[] module);

    public abstract void selectControl(ControlFlags flags);

    public abstract void drawControlled( int endX, int endY, int rop, int heightSelected, int counter, ControlFlags controlFlags, int nonBlock,int contolled);

    public abstract void drawCacheSlot( int sourceChannel, int slotValue, int signum, int nLevels, int mode, CacheSlot slot, int leftRect, int topRect);

    public abstract void drawCacheSlotEx(int bitsInt, int j, int cbLen, int frame_rate, int rop, CacheSlot slot, int leftRect, int topRect, ControlFlags sendBuffer,int vbitmap,int need);

    public abstract void drawPatch(int j, int cb, int rop, int a, int b, int c, int d);

    public abstract void drawPatchSimple(int flags, int startPos1, int w, int total_threads, int rop, int numWorkItems);

    // Draws through drawPatchSimple, warning about modes it cannot render.
    public final void drawLine(int opcode, int startX, int startY, int endX, int width, int total_threads, int payload, int rop, int module) 
    {
      
      // Unsupported settings only produce a warning; the line is still drawn with those arguments
      // dropped.
      if (width != 1 || payload != 0 || module > 1) 
      {
         warn("ca_rdpui.draw_line(): Mode not supported");
      }

      // Only opcode, the three start and end values, rop and total_threads reach the primitive, in
      // this order.
      drawPatchSimple(opcode, startX, startY, endX, rop, total_threads);
    }

    public abstract void drawOpaque(int range, int step, int endX, int incr, int invert, int rop);

    public abstract void drawShadow(int b, int a, int negb,int negrej, int offsetX, int width);

    public abstract void drawCachedControl(int startX, int startY, int width, int height, int opcode, ControlFlags slot, int offsetX, int nLevels);

    public abstract void drawPointsPatterned(int length, int thresh, Version[] my_magic_n, int flags, int rop, int guard, int clipLen);

    public abstract void drawPointsControlled(int start,int len, Version[] array, int totalSize, int width, int height,ControlFlags conf, int autoLockId, int bitsInt);

    // Connects the points, each given as an offset from the previous one.
    public void drawPoints(int x, int y, Version[] points, int count, int color, int mode) 
    {         
        // Each Version supplies a delta, major for x and minor for y. Starting at (0,0) with
        // deltas (3,4) and (1,-2), the segments drawn are (0,0)-(3,4) and (3,4)-(4,2).
        for (int i = 0; i < count; i++) 
        {
            Version delta = points[i];
            int nextX = x + delta.major;
            int nextY = y + delta.minor;
            
            drawPatchSimple(x, y, nextX, nextY, color, mode);
            x = nextX;
            y = nextY;
        }
    }

    public void drawRects(Rect[] grs, int n_grs, int color) {
        for (int i = 0; i < n_grs; i++) {
            Rect rect = grs[i];
            // Passes the rectangle's x, y, width and height as the four coordinates, with the flag
            // always true.
            drawLineFlagged(rect.x, rect.y, rect.width, rect.height, color, true);
        }
    }

    public void drawSlots(int segmentIndex, int extent2, int prdi, int unexp, int[] segment, int mode, Slot[] slots, int extent, boolean flag) {
    // segment holds two values for each slot
    int nextIntIdx = 0;
        // Each slot consumes two consecutive values in evaluation order, so segment needs at least
        // 2 * extent entries and slots at least extent.
        for (int currentSegment = 0; currentSegment < extent; currentSegment++) {
         drawSpanSlot(segmentIndex, extent2, prdi, unexp, segment[nextIntIdx++], segment[nextIntIdx++], mode, slots[currentSegment]);
        }
    }

    /**
     * Default reports no match; subclasses may override it.
     */
    public int findMatch(byte[] what, byte[][] where) {
        return -1;
    }

}
