/*
 * Drives a native renderer for remote-desktop drawing orders: each public method clips its order
 * in Java against clipLeft/clipTop/clipRight/clipBottom, converts colors through palette when
 * usePalette is set, calls a native routine on nativeHandle, and then, when ready is set, reports
 * the touched area to ScreenUpdater through drawRect, fillRect2, fillRectColor, drawLine2 or
 * submit. The native context is created in the constructor by n_initui and released by close, so
 * every other call must fall between the two. Cached bitmaps, glyphs and brushes are TimeStamp
 * objects whose millis carries the handle a native create call returned; the create methods pass
 * the old handle back in, and the free methods zero it. The scratch arrays glyphHandles,
 * coordBuffer and pointBuffer are shared by many methods and grown on demand, so their contents
 * last only until the next drawing call.
 */
package hob.rdp.ui.sys;

import app.audio.AudioBuffer;
import app.fileio.PixelFormat;
import app.fileio.SystemInfo;
import net.jaldetra.Bitmap;
import net.jaldetra.CacheSlot;
import net.jaldetra.ControlFlags;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import net.jaldetra.Rect;
import net.jaldetra.Slot;
import net.jaldetra.Version;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.PolygonCommand;
import hob.rdp.ui.ScreenUpdater;
import hob.rdp.ui.pixels.ColorModels;

public class c_rdpui extends ScreenUpdater
{
	/**
	 * Handed to n_initui and again to n_close; no drawing call uses it.
	 */
	private long clientHandle;
	
	/**
	 * Bit 0 of uiFlags. When set, flushBuffers and setMode go to the native side, copyBitmap
	 * leaves ready false, and drawCompressed/drawCompressedEx report no damage.
	 */
	private boolean softwareMode;
	
	/**
	 * Context returned by n_initui; first argument of every native call after construction.
	 */
	private long nativeHandle;
	/**
	 * Taken from the glyphCacheRecord constructor argument and only returned by getHeightValue.
	 */
	private int depth;
	/**
	 * Handles for one n_draw_glyphs batch. It starts with 256 entries and is replaced in drawSlots
	 * when objc is larger.
	 */
	private long[] glyphHandles;
	/**
	 * Six ints per glyph for drawSlots (1536 = 256 * 6). copyBrushParams also overwrites its first
	 * eight slots, so it carries nothing between calls.
	 */
	private int[] coordBuffer;
	/**
	 * Scratch for polyline points, rectangle lists and polygon points; each user enlarges it when
	 * the needed size exceeds its length.
	 */
	private int[] pointBuffer;

	/**
	 * Converts the first len entries of srcdst in place with palette for colorModes 0 to 4; the
	 * caller's array is modified. In mode 0, entries from pos up to len then have their top byte
	 * cleared, e.g. a converted 0xAB112233 becomes 0x00112233.
	 */
	private void applyColorMask(int[] srcdst, int pos, int len)
	{
		switch (colorMode)
		{
			// dropping alpha channel
			case 0:
				palette.convertInts(srcdst, 0, len);
				for (; pos < len; pos++)
					srcdst[pos] &= 0x00ffffff;
			return;

			case 1: // fall through
			case 2: // fall through
			case 3: // fall through
			case 4:
				palette.convertInts(srcdst, 0, len);
			return;

			// Throws Error rather than an Exception, so handlers that catch only Exception do not
			// see it.
			default: throw new Error("unsupported color mode");
		}
	}

	/**
	 * Single-pixel counterpart of applyColorMask with the same mode rules; in mode 0 the top byte
	 * of the converted pixel is cleared.
	 */
	private int convertColor(int rgbcolor)
	{
		switch (colorMode)
		{
			// dropping alpha channel
			case 0:
				return palette.convertPixel(rgbcolor) & 0x00ffffff;

			case 1: // fall through
			case 2: // fall through
			case 3: // fall through
			case 4:
				return palette.convertPixel(rgbcolor);

			default: throw new Error("unsupported color mode");
		}
	}
	
	/**
	 * Set the UI internal color models for JNI-based renderers.
	 */
	private static native void n_set_uicm(long ctx, int idx, int bpp, int rmsk, int gmsk, int bmsk, int amsk);
	private static native void n_set_uicm_cmap(long ctx, int idx, int bpp, int[] cmap, int bpp2, int rmsk2, int gmsk2, int bmsk2, int amsk2, int num);

	/**
	 * Installs fmt as the surface format and then registers five color models with the native
	 * context at indices 0 to 4: index 0 is the palette format together with its parent's masks
	 * and palette length, and indices 1 to 4 are rgb555, rgb565, rgb888Copy and argb. It needs
	 * nativeHandle, so it can run only after n_initui.
	 */
	private void initPalette(PixelFormat fmt)
	{
		PixelFormat parent;
		// The alternate surface is a fixed 24-bit format with masks 0xff/0xff00/0xff0000 when
		// SystemInfo.isJava13OrLater is true; otherwise it is fmt itself.
		setSurfaces(fmt, false, SystemInfo.isJava13OrLater() ? new PixelFormat(24, 0xff, 0xff00, 0xff0000, 0) : fmt);
		n_set_uicm_cmap(nativeHandle, 0, ColorModels.paletteFormat.depth, ColorModels.paletteFormat.getPalette(), (parent = ColorModels.paletteFormat.parent).depth, parent.redMask, parent.greenMask, parent.blueMask, parent.alphaMask, ColorModels.paletteFormat.palette.length);
		n_set_uicm(nativeHandle, 1, ColorModels.rgb555.depth, ColorModels.rgb555.redMask, ColorModels.rgb555.greenMask, ColorModels.rgb555.blueMask, ColorModels.rgb555.alphaMask);
		n_set_uicm(nativeHandle, 2, ColorModels.rgb565.depth, ColorModels.rgb565.redMask, ColorModels.rgb565.greenMask, ColorModels.rgb565.blueMask, ColorModels.rgb565.alphaMask);
		n_set_uicm(nativeHandle, 3, ColorModels.rgb888Copy.depth, ColorModels.rgb888Copy.redMask, ColorModels.rgb888Copy.greenMask, ColorModels.rgb888Copy.blueMask, ColorModels.rgb888Copy.alphaMask);
		n_set_uicm(nativeHandle, 4, ColorModels.argb.depth, ColorModels.argb.redMask, ColorModels.argb.greenMask, ColorModels.argb.blueMask, ColorModels.argb.alphaMask);
	}
	
	/**
	 * Perform native setup.
	 */
	private native long n_initui(long clientHandle, long nativeCtx, int colorDepth, int width, int height, int glyphCacheFlags);
	
	/**
	 * Each native create routine returns a long handle, which is stored in TimeStamp.millis and
	 * later passed back as nativeHandle for reuse, drawing or freeing.
	 */
	private static native int n_get_support_flags(long nativeCtx);
	private static native int n_get_bitmap_codec_id(long nativeCtx, byte[] header, byte[][] y);
	private static native void n_clearclip(long nativeCtx);
	private static native void n_setclip(long nativeCtx, int leftx, int topy, int rightx, int bottomy);
	private static native void n_close(long clientHandle, long nativeCtx);
	private static native void n_sync(long nativeCtx, int bcnt);
	private static native void n_set_frame_marker(long nativeCtx, int id);
	private static native long n_complete_xibrush(long nativeCtx, long scrbuf, int hstyle, int hatch, long xibrush);
	private static native long n_create_bitmap_black(long nativeCtx, int width, int height, long nativeHandle);
	private static native long n_create_bitmap(long nativeCtx, byte[] colors, int posx, int cnt, int width, int height, int bpp, long nativeHandle);
	private static native long n_create_bitmap_cmp(long nativeCtx, int width, int height, byte[] bcomp, int posx, int cnt, int bpp, int lineadj, long nativeHandle);
	private static native long n_create_brush(long nativeCtx, int bwidth, int bheight, int cx, int cy, int style, int bpp, byte[] xdata, int xpos, boolean update, int[] adata, long nativeHandle);
	private static native long n_create_glyph(long nativeCtx, int cx, int cy, byte[] gdata, int xpos, int cnt, long nativeHandle, int lineadj);
	private static native long n_create_ng_bitmap(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, byte[] pattern, int rowadj, int bpp, int[] rpos, long nativeHandle);
	private static native void n_dest_blt(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int rop);
	private static native void n_draw_glyph(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int left, int top, int color, long nativeHandle);
	private static native void n_draw_glyphs(long nativeCtx, int color, int cnt, long[] nativeHandle, int[] posdata);
	private static native void n_draw_line(long nativeCtx, int x0, int y0, int x1, int y1, int color, int rop);
	private static native void n_ellipse(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int op, int rop, boolean adata);
	private static native void n_ellipse_brush(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int hatch, long brush, int rop, int op);
	private static native void n_fill_polygon(long nativeCtx, int[] coords, int npos, int hatch, int rop, boolean adata);
	private static native void n_fill_polygon_brush(long nativeCtx, int[] coords, int npos, int npos2, long brush, int hatch, int rop, boolean adata);
	private static native void n_fill_rect(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int hatch);
	private static native void n_free_bitmap(long nativeCtx, long nativeHandle);
	private static native void n_free_brush(long nativeCtx, long nativeHandle);
	private static native void n_free_glyph(long nativeCtx, long nativeHandle);
	private static native void n_free_ng_bitmap(long nativeCtx, long nativeHandle);
	private static native long n_get_screen_buffer(long nativeCtx);
	private static native void n_mem3_blt(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int rop, long bitmap, int posx, int posy, long brush, int op, int op2);
	private static native void n_mem_blt(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int bpp, long bitmap, int posx, int posy);
	private static native void n_paint_bitmap(long nativeCtx, byte[] xdata, int posx, int cnt, int width, int height, int bpp, int dstx, int dsty, int dstwidth, int dstheight);
	private static native void n_paint_bitmap_cmp(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int left, int top, byte[] comped, int posx, int cnt, int bpp, int totallen);
	private static native void n_pat_blt(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, long brush, int bpp, int rop, int op);
	private static native void n_poly_rect(long nativeCtx, int[] coords, int bpp, int hatch);
	private static native void n_poly_line(long nativeCtx, int[] coords, int posx, int hatch, int rop);
	private static native void n_create_desksave(long nativeCtx, int size);
	private static native void n_restore_desktop(long nativeCtx, int odx, int ox, int oy, int cx, int cy, int idx);
	private static native void n_save_desktop(long nativeCtx, int offset, int left, int top, int right, int bottom);
	private static native boolean n_set_current_desktop(long nativeCtx, long nativeHandle, int depthScr, int xoff);
	private static native void n_screen_blt(long nativeCtx, int dstx, int dsty, int dstwidth, int dstheight, int copyflags, int srcx, int srcy);
	
	/**
	 * The order matters: n_initui must run before initPalette and drawBitmap, because both use the
	 * context it returns. uiFlags also goes to native code as glyphCacheFlags, besides setting
	 * softwareMode.
	 */
	public c_rdpui(DisplayDriver surfaceWrapper, OrderEncoder orderEncoder, int screenWidth, int screenHeight, int colorMode, long clientHandle, long nativeCtx, int glyphCacheRecord, int uiFlags)
	{
		super(surfaceWrapper, orderEncoder, screenWidth, screenHeight, colorMode);
		this.clientHandle = clientHandle;
		softwareMode = (uiFlags & 1) != 0;
		nativeHandle = n_initui(clientHandle, nativeCtx, colorMode, screenWidth, screenHeight, uiFlags);
		this.colorMode = colorMode;
		depth = glyphCacheRecord;
		PixelFormat cm;
		// The palette is set up only when ColorModels.formatFor yields a format for this
		// colorMode; otherwise no color models are registered here.
		if ((cm = ColorModels.formatFor(colorMode, ColorModels.channelCount(colorMode, true))) != null) initPalette(surfaceWrapper.createSurface(cm));
		// The native context is handed to the display driver boxed as a Long, together with the
		// screen size.
		surfaceWrapper.drawBitmap(new Long(nativeHandle), screenWidth, screenHeight);
		PixelFormat surface;
		if ((surface = surfaceWrapper.getSurface()) != null) setAlternateSurface(surface, false);
		// Initial scratch capacities are 256 glyphs, 256 * 6 glyph coordinates and 128 points.
		glyphHandles = new long[256];
		coordBuffer = new int[1536];
		pointBuffer = new int[256];
	}

	/**
	 * Merges the parent's flags with the native support flags; bit value 4 comes only from the
	 * native side in software mode and only from the parent otherwise. Example: parent 5 and
	 * native 2 give 1 | 2 = 3 in software mode and 5 | 2 = 7 otherwise.
	 */
	public final int getDepth()
	{
		int baseLevel = super.getDepth();
		if (softwareMode) baseLevel &= ~4;
		int flags = n_get_support_flags(nativeHandle);
		if (!softwareMode) flags &= ~4;
		return baseLevel | flags;
	}
	
	public final int getHeightValue()
	{
		return depth;
	}

	/**
	 * Both the result and any filling of y come from n_get_bitmap_codec_id.
	 */
	public final int findMatch(byte[] x, byte[][] y)
	{
		return n_get_bitmap_codec_id(nativeHandle, x, y);
	}

	/**
	 * Software mode syncs the native side with argument 3 instead of using the parent's flush.
	 */
	public final void flushBuffers()
	{
		if (softwareMode) n_sync(nativeHandle, 3);
		else super.flushBuffers();
	}

	/**
	 * Shuts down the parent first, then the native context. nativeHandle is not cleared, so no
	 * drawing call may follow.
	 */
	public final void close()
	{
		super.close();
		n_close(clientHandle, nativeHandle);
	}
	
	/**
	 * Draws one cached glyph of glyph.flags x glyph.state pixels at (x,y), clipped to the given
	 * bounds after they are clamped to the clip rectangle. Right and bottom overflow is trimmed
	 * first, then left and top overflow moves the destination and raises the source offset.
	 * Example: left 10, x 7, width 8 and a far right edge give diff 3, so width 5, srcx 3 and x
	 * 10.
	 */
	public final void drawSpanSlot(int left, int top, int right, int bottom, int x, int y, int color, Slot glyph)
	{
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;

		int cx = glyph.flags;
		int cy = glyph.state;
		int srcx = 0;
		int srcy = 0;

		if (x + cx - 1 > right)
			cx = right - x + 1;

		if (y + cy - 1 > bottom)
			cy = bottom - y + 1;

		if (x < left)
		{
			int diff = left - x;
			cx -= diff;
			srcx = diff;
			x = left;
		}

		if (y < top)
		{
			int diff = top - y;
			cy -= diff;
			srcy = diff;
			y = top;
		}

		// Nothing is left after clipping, so neither native drawing nor damage happens.
		if (cx <= 0 || cy <= 0) return;

		// The glyph's payload must be a TimeStamp made by createSurface, since its millis is
		// passed as the native glyph handle.
		TimeStamp res = (TimeStamp) glyph.payload;
		if (usePalette) color = convertColor(color);
		n_draw_glyph(nativeHandle, x, y, cx, cy, srcx, srcy, color, res.millis);
		// The damage is the whole clamped bounds, not just the glyph's clipped rectangle.
		if (ready) drawRect(left, top, right, bottom);
	}
	
	/**
	 * Batch form of drawSpanSlot. offsets holds an x,y pair per object and is always advanced by
	 * two, even for skipped glyphs. Each glyph that survives clipping adds its handle to
	 * glyphCache and six ints (x, y, width, height, srcx, srcy) to posData, and all of them go to
	 * one n_draw_glyphs call. The damage is the union of the kept glyphs, not the bounds.
	 */
	public final void drawSlots(int left, int top, int right, int bottom, int[] offsets, int color, Slot[] objv, int objc, boolean updateScreen)
	{
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;

		// The clamped bounds are empty, e.g. when the text box lies wholly outside the clip.
		if (right - left + 1 <= 0 || bottom - top + 1 <= 0) return;
	
		if (usePalette) color = convertColor(color);
		// Without ready, the bounding box is not collected and no damage is sent.
		if (!ready) updateScreen = false;
		
		// bounding box of the drawn glyphs
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		int offsetPos = 0;
		int count = 0;
		int dataPos = 0;
		
		long[] glyphCache = glyphHandles;
		int[] posData = coordBuffer;
		// Only glyphHandles' length is checked. Both arrays are replaced together so that
		// coordBuffer keeps six slots for each glyphHandles entry.
		if (objc > glyphCache.length)
		{
			glyphHandles = glyphCache = new long[objc];
			coordBuffer = posData = new int[objc * 6];
		}

		for (int s = 0; s < objc; s++)
		{
			int posx = offsets[offsetPos++];
			int posy = offsets[offsetPos++];
			Slot glyph = objv[s];
			int nwidth = glyph.flags;
			int nheight = glyph.state;
			int stampx = 0;
			int stampy = 0;

			if (posx + nwidth - 1 > right)
				nwidth = right - posx + 1;
			
			if (posy + nheight - 1 > bottom)
				nheight = bottom - posy + 1;
			
			if (posx < left)
			{
				int diff = left - posx;
				nwidth -= diff;
				stampx = diff;
				posx = left;
			}

			if (posy < top)
			{
				int diff = top - posy;
				nheight -= diff;
				stampy = diff;
				posy = top;
			}

			// A glyph clipped away takes no slot, so count can end below objc.
			if (nwidth <= 0 || nheight <= 0)
				continue;

			TimeStamp res = (TimeStamp) glyph.payload;
			glyphCache[count++] = res.millis;
			posData[dataPos++] = posx;
			posData[dataPos++] = posy;
			posData[dataPos++] = nwidth;
			posData[dataPos++] = nheight;
			posData[dataPos++] = stampx;
			posData[dataPos++] = stampy;
			if (updateScreen)
			{
				if (posx < minX) minX = posx;
				if (posy < minY) minY = posy;
				int n = posx + nwidth - 1;
				if (n > maxX) maxX = n;
				n = posy + nheight - 1;
				if (n > maxY) maxY = n;
			}
		}
		
		// With no glyph left, the native call and the damage are both skipped.
		if (count == 0) return;
		n_draw_glyphs(nativeHandle, color, count, glyphCache, posData);
		if (updateScreen && minX != Integer.MAX_VALUE) drawRect(minX, minY, maxX, maxY);
	}

	/**
	 * Reports the damage of a line from (x0,y0) to (x1,y1). The endpoint is left out along the
	 * axis chosen by AudioBuffer.isSteep, the result is clipped, and then it is sent as a plain
	 * rectangle or, when rop is 12, as a color fill or line. Example: if isSteep is false for
	 * (10,5)-(2,5), then dx 1, x 3, cx 10, and y and cy both 5.
	 */
	private void addDamage(int x0, int y0, int x1, int y1, int color, int rop)
	{
		// leave out the end point along one axis
		int dx;
		int dy;
		if (!AudioBuffer.isSteep(Math.abs(x1 - x0), Math.abs(y1 - y0)))
		{
			dx = 1;
			dy = 0;
		}
		else
		{
			dx = 0;
			dy = 1;
		}

		int x;
		int cx;
		if (x0 > x1)
		{
			x = x1 + dx;
			cx = x0;
		}
		else
		{
			x = x0;
			cx = x1 - dx;
		}

		int y;
		int cy;
		if (y0 > y1)
		{
			y = y1 + dy;
			cy = y0;
		}
		else
		{
			y = y0;
			cy = y1 - dy;
		}

		if (x < clipLeft) x = clipLeft;
		if (y < clipTop) y = clipTop;
		if (cx > clipRight) cx = clipRight;
		if (cy > clipBottom) cy = clipBottom;

		// The line lies wholly outside the clip after the endpoint trim.
		if (x > cx || y > cy) return;
		if (rop != 12)
		{
			drawRect(x, y, cx, cy);
			return;
		}
		// An axis-aligned line is damaged as a solid rectangle. A diagonal one passes the clipped
		// box and the original endpoints to drawLine2.
		if ((x0 == x1) || (y0 == y1)) fillRectColor(x, y, cx, cy, color);
		else drawLine2(x, y, cx, cy, color, x0, y0, x1, y1);
	}

	/**
	 * Draws a single line natively, then records its damage through addDamage with the converted
	 * color.
	 */
	public final void drawPatchSimple(int x0, int y0, int x1, int y1, int color, int rop)
	{
		if (usePalette) color = convertColor(color);
		n_draw_line(nativeHandle, x0, y0, x1, y1, color, rop);
		if (ready) addDamage(x0, y0, x1, y1, color, rop);
	}

	/**
	 * Turns a start point plus count relative steps into count + 1 absolute points, using major as
	 * the x step and minor as the y step. Example: start (5,5) with steps (3,0) and (0,4) gives
	 * (5,5), (8,5), (8,9). No clipping is done in Java.
	 */
	public final void drawPoints(int x, int y, Version[] points, int count, int color, int rop)
	{
		int[] coords;
		// Needs (count + 1) * 2 ints, e.g. 8 for count 3.
		if ((coords = pointBuffer).length < ((count + 1) << 1)) pointBuffer = coords = new int[(count + 1) << 1];
		
		int pos = 0;
		coords[pos++] = x;
		coords[pos++] = y;
		
		for (int n = 0; n < count; n++)
		{
			Version point = points[n];
			x += point.major;
			y += point.minor;
			coords[pos++] = x;
			coords[pos++] = y;
		}

		if (usePalette) color = convertColor(color);
		n_poly_line(nativeHandle, coords, count + 1, color, rop);
		// Damage is reported per segment, so each consecutive pair of points goes through
		// addDamage.
		if (ready)
		{
			int endX = coords[0];
			int endY = coords[1];
			for (int n = 2; n < pos; n += 2)
			{
				int startX = endX;
				int startY = endY;
				endX = coords[n];
				endY = coords[n + 1];
				addDamage(startX, startY, endX, endY, color, rop);
			}
		}
	}

	/**
	 * Clips each rectangle to the clip rectangle and packs survivors as x,y,width,height into
	 * pointBuffer; pos ends at four times the number kept. Example: clipRight 99, x 90 and width
	 * 20 give width 10. Only the first pos ints are meaningful, and entries beyond them may be
	 * left over from earlier calls.
	 */
	public final void drawRects(Rect[] rects, int count, int color)
	{
		int pos = 0;
		int[] p;
		
		if ((p = pointBuffer).length < count << 2) pointBuffer = p = new int[count << 2];

		if (usePalette) color = convertColor(color);
		
		for (int n = 0; n < count; n++)
		{
			Rect rect = rects[n];
			int x = rect.x;
			int y = rect.y;
			int w = rect.width;
			int h = rect.height;

			if (x + w - 1 > clipRight) w = clipRight - x + 1;
			if (y + h - 1 > clipBottom) h = clipBottom - y + 1;

			if (x < clipLeft)
			{
				w -= clipLeft - x;
				x = clipLeft;
			}

			if (y < clipTop)
			{
				h -= clipTop - y;
				y = clipTop;
			}

			if (w <= 0 || h <= 0) continue;
			p[pos++] = x;
			p[pos++] = y;
			p[pos++] = w;
			p[pos++] = h;
		}

		n_poly_rect(nativeHandle, p, pos, color);
		if (ready)
		{
			int i = 0;
			while (i < pos)
			{
				int x = p[i++];
				int y = p[i++];
				// Width and height are turned back into inclusive right and bottom edges for
				// fillRectColor.
				fillRectColor(x, y, x + p[i++] - 1, y + p[i++] - 1, color);
			}
		}
	}

	/**
	 * Fills the rectangle (x,y,cx,cy) with one color after clipping; left and top are handled
	 * before the right and bottom trim. Example: clipLeft 0, x -4 and cx 10 give x 0 and cx 6.
	 * Damage is sent only when both updateScreen and ready are set.
	 */
	public final void drawLineFlagged(int x, int y, int cx, int cy, int color, boolean updateScreen)
	{
		if (x < clipLeft)
		{
			cx -= clipLeft - x;
			x = clipLeft;
		}
		
		if (y < clipTop)
		{
			cy -= clipTop - y;
			y = clipTop;
		}
		
		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (y + cy - 1 > clipBottom) cy = clipBottom - y + 1;
		
		if (cx <= 0 || cy <= 0) return;
		
		if (usePalette) color = convertColor(color);
		n_fill_rect(nativeHandle, x, y, cx, cy, color);
		if (updateScreen && ready) fillRectColor(x, y, x + cx - 1, y + cy - 1, color);
	}

	/**
	 * Completes a brush from recType's native handle and the first two ints of y, which is
	 * palette-converted in place first. If obj is given, its owner must already be a TimeStamp,
	 * which is reused; otherwise a new one is made. The returned handle replaces the old one in
	 * millis.
	 */
	public final Object createPatternFromFlags(ControlFlags recType, int[] y, ControlFlags obj, int[] recTemp)
	{
		TimeStamp res;
		
		if (obj != null) res = (TimeStamp) obj.owner;
		else res = new TimeStamp();
		
		if (usePalette) applyColorMask(y, 0, y.length);
		
		res.millis = n_complete_xibrush(nativeHandle, ((TimeStamp) recType.owner).millis, y[0], y[1], res.millis);
		
		return res;
	}
	
	/**
	 * Palette conversion edits colors in place before the native call. bytesPerPixel comes from
	 * the parent class, and the previous handle is passed in so the native side gets the old
	 * brush.
	 */
	public final Object createPattern(int bwidth, int bheight, int cx, int cy, int style, byte[] data, int pos, boolean update, int[] colors, Object obj, int[] extra)
	{
		if (colors != null && usePalette) applyColorMask(colors, 0, colors.length);
		
		TimeStamp res;
		if (obj != null) res = (TimeStamp) obj;
		else res = new TimeStamp();
		
		res.millis = n_create_brush(nativeHandle, bwidth, bheight, cx, cy, style, bytesPerPixel, data, pos, update, colors, res.millis);
		return res;
	}

	/**
	 * Returns a new array with the same values, so later in-place palette conversion of either
	 * array does not affect the other.
	 */
	public final Object createBrushFromCodes(int[] res)
	{
		int length;
		int[] copy = new int[length = res.length];
		System.arraycopy(res, 0, copy, 0, length);
		return copy;
	}

	/**
	 * Creates the native desktop save store with a fixed size of 230400; the clip and damage are
	 * untouched.
	 */
	public final void clear()
	{
		n_create_desksave(nativeHandle, 230400);
	}

	/**
	 * Builds a native glyph from count bytes of data starting at pos, reusing obj's TimeStamp when
	 * given.
	 */
	public final Object createSurface(int cx, int cy, byte[] data, int pos, int count, Object obj, int lineadj)
	{
		TimeStamp res;
		
		if (obj != null) res = (TimeStamp) obj;
		else res = new TimeStamp();
		
		res.millis = n_create_glyph(nativeHandle, cx, cy, data, pos, count, res.millis, lineadj);
		
		return res;
	}

	/**
	 * Clips the area and then acts on the raster operation: 0 fills with blackPixel, 255 fills
	 * with maxColor, 85 calls n_dest_blt with 5, and 170 draws nothing. Any other value only logs
	 * a warning and draws nothing.
	 */
	public final void drawSpan(int x, int y, int cx, int cy, int rop)
	{
		if (x < clipLeft)
		{
			cx -= clipLeft - x;
			x = clipLeft;
		}
		
		if (y < clipTop)
		{
			cy -= clipTop - y;
			y = clipTop;
		}
		
		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (y + cy - 1 > clipBottom) cy = clipBottom - y + 1;
		
		if (cx <= 0 || cy <= 0) return;

		switch (rop)
		{
			case 0:
				n_fill_rect(nativeHandle, x, y, cx, cy, blackPixel);
				if (ready) fillRectColor(x, y, x + cx - 1, y + cy - 1, blackPixel);
			return;
			case 85:
				n_dest_blt(nativeHandle, x, y, cx, cy, 5);
				if (ready) fillRect2(x, y, cx, cy);
			return;
			case 170:
			return;
			case 255:
				n_fill_rect(nativeHandle, x, y, cx, cy, maxColor);
				if (ready) fillRectColor(x, y, x + cx - 1, y + cy - 1, maxColor);
			return;
			default:
				RdpDisplay.warn(new StringBuffer("Unknown ROP ").append(rop).append(" in dest blt.").toString());
		}
	}

	/**
	 * Accepts null. Zeroing millis keeps the freed handle from being passed again to native code
	 * by a later create or free.
	 */
	public final void releaseCached(Object obj)
	{
		if (obj == null) return;
		TimeStamp res = (TimeStamp) obj;
		n_free_bitmap(nativeHandle, res.millis);
		res.millis = 0L;
	}

	/**
	 * Same pattern as releaseCached, but frees a handle made by createBitmapFrom.
	 */
	public final void freeCache(Object obj)
	{
		if (obj == null) return;
		TimeStamp res = (TimeStamp) obj;
		n_free_ng_bitmap(nativeHandle, res.millis);
		res.millis = 0L;
	}

	/**
	 * Frees the brush held in obj.owner; a null obj or a null owner is ignored.
	 */
	public final void selectControl(ControlFlags obj)
	{
		TimeStamp res;
		if (obj == null || (res = (TimeStamp) obj.owner) == null) return;
		n_free_brush(nativeHandle, res.millis);
		res.millis = 0L;
	}

	public final void flush() {}

	/**
	 * Unlike the other release methods, obj must not be null.
	 */
	public final void freeBitmap(Object obj)
	{
		TimeStamp res = (TimeStamp) obj;
		n_free_glyph(nativeHandle, res.millis);
		res.millis = 0L;
	}

	/**
	 * Wraps the native screen buffer handle in a new TimeStamp on every call.
	 */
	public final Object getBitmap()
	{
		long shm = n_get_screen_buffer(nativeHandle);
		TimeStamp res = new TimeStamp();
		res.millis = shm;
		return res;
	}

	/**
	 * Copies part of the cached bitmap res (res.key wide, res.generation high) to (x,y) with a
	 * brush. The destination is clipped on the right and bottom, the source is bounded by the
	 * bitmap size, and left/top clipping moves the source along with it. Example: clipLeft 0, x
	 * -3, srcx 2, cx 10 give x 0, srcx 5, cx 7; a negative srcx -2 with x 10 and cx 8 gives srcx
	 * 0, x 12, cx 6.
	 */
	public final void drawCacheSlotEx(int x, int y, int cx, int cy, int rop, CacheSlot res, int srcx, int srcy, ControlFlags brush, int brushX, int brushY)
	{
		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (y + cy - 1 > clipBottom) cy = clipBottom - y + 1;

		int r = res.key;
		int b = res.generation;
		
		if (srcx + cx > r) cx = r - srcx;
		if (srcy + cy > b) cy = b - srcy;
		if (x < clipLeft)
		{
			int xdiff = clipLeft - x;
			x = clipLeft;
			srcx += xdiff;
			cx -= xdiff;
		}
		
		if (y < clipTop)
		{
			int ydiff = clipTop - y;
			y = clipTop;
			srcy += ydiff;
			cy -= ydiff;
		}

		if (srcx < 0)
		{
			int xdiff = -srcx;
			srcx = 0;
			x += xdiff;
			cx -= xdiff;
		}
		
		if (srcy < 0)
		{
			int ydiff = -srcy;
			srcy = 0;
			y += ydiff;
			cy -= ydiff;
		}

		if (cx <= 0 || cy <= 0) return;
		
		// A brush whose width is 1 causes the order to be skipped.
		if (brush.width == 1) return;
		
		TimeStamp refbmp = (TimeStamp) res.value;
		TimeStamp refPat = (TimeStamp) brush.owner;
		
		n_mem3_blt(nativeHandle, x, y, cx, cy, rop, refbmp.millis, srcx, srcy, refPat.millis, brushX, brushY);
		if (ready) fillRect2(x, y, cx, cy);
	}

	/**
	 * Same clipping as drawCacheSlotEx, without a brush.
	 */
	public final void drawCacheSlot(int x, int y, int cx, int cy, int rop, CacheSlot res, int srcx, int srcy)
	{
		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (y + cy - 1 > clipBottom) cy = clipBottom - y + 1;

		int r = res.key;
		int b = res.generation;
		
		if (srcx + cx > r) cx = r - srcx;
		if (srcy + cy > b) cy = b - srcy;
		if (x < clipLeft)
		{
			int xdiff = clipLeft - x;
			x = clipLeft;
			srcx += xdiff;
			cx -= xdiff;
		}
		
		if (y < clipTop)
		{
			int ydiff = clipTop - y;
			y = clipTop;
			srcy += ydiff;
			cy -= ydiff;
		}

		if (srcx < 0)
		{
			int xdiff = -srcx;
			srcx = 0;
			x += xdiff;
			cx -= xdiff;
		}
		
		if (srcy < 0)
		{
			int ydiff = -srcy;
			srcy = 0;
			y += ydiff;
			cy -= ydiff;
		}

		if (cx <= 0 || cy <= 0) return;

		// Only the low four bits of rop reach native code, e.g. 0xCC becomes 0x0C.
		rop &= 0x0F;
		n_mem_blt(nativeHandle, x, y, cx, cy, rop, ((TimeStamp) res.value).millis, srcx, srcy);
		if (ready) fillRect2(x, y, cx, cy);
	}

	/**
	 * Clips like drawLineFlagged, then fills with the brush in recData after mapping rop through
	 * AudioBuffer.normalizeRop. A brush of width 1 causes a skip once clipping is done.
	 */
	public final void drawControlled(int x, int y, int cx, int cy, int rop, ControlFlags recData, int brushX, int brushY)
	{
		if (x < clipLeft)
		{
			cx -= clipLeft - x;
			x = clipLeft;
		}

		if (y < clipTop)
		{
			cy -= clipTop - y;
			y = clipTop;
		}

		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (y + cy - 1 > clipBottom) cy = clipBottom - y + 1;

		if (cx <= 0 || cy <= 0) return;
		if (recData.width == 1)
			return;

		int mappedRop = AudioBuffer.normalizeRop(rop);
		TimeStamp res = (TimeStamp) recData.owner;

		n_pat_blt(nativeHandle, x, y, cx, cy, res.millis, mappedRop, brushX, brushY);
		if (ready) fillRect2(x, y, cx, cy);
	}

	/**
	 * Restores a saved block into left..right, top..bottom. stride is the original width, so left
	 * clipping advances offset by pixels and top clipping by whole rows. Example: left 10 and
	 * right 29 give stride 20; clipTop 5 with top 2 adds 60 to offset.
	 */
	public final void drawRectOrder(int offset, int left, int top, int right, int bottom)
	{
		int stride = right - left + 1;
		
		if (left < clipLeft)
		{
			offset += clipLeft - left;
			left = clipLeft;
		}
		
		if (top < clipTop)
		{
			offset += (clipTop - top) * stride;
			top = clipTop;
		}
		
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;
		
		if (left > right || top > bottom) return;

		n_restore_desktop(nativeHandle, offset, left, top, right, bottom, stride);
		if (ready) drawRect(left, top, right, bottom);
	}

	/**
	 * Saves the region unclipped, with no damage.
	 */
	public final void drawBitmapOrder(int offset, int left, int top, int right, int bottom)
	{
		n_save_desktop(nativeHandle, offset, left, top, right, bottom);
	}

	/**
	 * Screen-to-screen copy: x/cy is the destination corner and cx/cheight the size. The source
	 * srcx/srcy is bounded by width x height and moved together with the destination during
	 * clipping, as in drawCacheSlot. Only the low four bits of rop are passed on.
	 */
	public final void drawPatch(int x, int cy, int cx, int cheight, int rop, int srcx, int srcy)
	{
		int r = width;
		int b = height;
		
		if (x + cx - 1 > clipRight) cx = clipRight - x + 1;
		if (cy + cheight - 1 > clipBottom) cheight = clipBottom - cy + 1;
		if (srcx + cx > r) cx = r - srcx;
		if (srcy + cheight > b) cheight = b - srcy;
		if (x < clipLeft)
		{
			int xdiff = clipLeft - x;
			x = clipLeft;
			srcx += xdiff;
			cx -= xdiff;
		}
		
		if (cy < clipTop)
		{
			int ydiff = clipTop - cy;
			cy = clipTop;
			srcy += ydiff;
			cheight -= ydiff;
		}
		
		if (srcx < 0)
		{
			int xdiff = -srcx;
			srcx = 0;
			x += xdiff;
			cx -= xdiff;
		}
		
		if (srcy < 0)
		{
			int ydiff = -srcy;
			srcy = 0;
			cy += ydiff;
			cheight -= ydiff;
		}
		
		if (cx <= 0 || cheight <= 0) return;

		n_screen_blt(nativeHandle, x, cy, cx, cheight, rop & 0x0F, srcx, srcy);

		if (ready) fillRect2(x, cy, cx, cheight);
	}

	private static native void n_draw_ng_bitmap(long ctx, int x, int y, int cx, int cy, int left, int top, int right, int bottom, long image, int[] rmid, int[] pointer, int count);
	
	/**
	 * Draws obj's native image once for a list of rectangles. The eight bounds and pattern values
	 * go into coordBuffer, and the rectangles go unclipped into pointBuffer as x,y,width,height.
	 * Damage is each rectangle clamped to left..right, top..bottom, not to the clip rectangle.
	 */
	public final void drawBitmapRects(Bitmap obj, int x, int y, int cx, int cy, int left, int top, int right, int bottom, Rect[] m, int count)
	{
		int[] dimensions = coordBuffer;
		copyBrushParams(obj, dimensions);
		int[] pointer;
		
		if ((pointer = pointBuffer).length < (count << 2)) pointBuffer = pointer = new int[count << 2];
		
		int i = 0;

		for (int n = 0; n < count; n++)
		{
			Rect rect = m[n];
			pointer[i++] = rect.x;
			pointer[i++] = rect.y;
			pointer[i++] = rect.width;
			pointer[i++] = rect.height;
		}

		TimeStamp refbmp = (TimeStamp) obj.cache;
		n_draw_ng_bitmap(nativeHandle, x, y, cx, cy, left, top, right, bottom, refbmp.millis, dimensions, pointer, count);
		if (ready)
		{
			for (int n = 0; n < count; n++)
			{
				Rect rect = m[n];
				int rectLeft = rect.x;
				int rectTop = rect.y;
				int rectRight = rectLeft + rect.width - 1;
				int rectBottom = rectTop + rect.height - 1;
				if (rectLeft < left) rectLeft = left;
				if (rectRight > right) rectRight = right;
				if (rectLeft > rectRight) continue;
				if (rectTop < top) rectTop = top;
				if (rectBottom > bottom) rectBottom = bottom;
				if (rectTop > rectBottom) continue;
				drawRect(rectLeft, rectTop, rectRight, rectBottom);
			}
		}
	}

	/**
	 * The argument must be an int[] of colors; it is forwarded to updatePalette.
	 */
	public final void releaseBitmap(Object palette)
	{
		updatePalette((int[]) palette);
	}
	
	/**
	 * In colorMode 0 the palette converter is reset and a new palette format is built from colors
	 * over rgb888 and installed again through initPalette. The parent's updatePalette runs in
	 * every mode.
	 */
	public final void updatePalette(int[] colors)
	{
		if (colorMode == 0)
		{
			// synchronize surface palette
			palette = monoConverter;
			PixelFormat parent;
			PixelFormat pf = new PixelFormat(ColorModels.rgb888, colors, 0, colors.length);
			initPalette(backend.createSurface(pf));
			// initPalette has just registered ColorModels.paletteFormat at index 0; index 0 is now
			// sent again with pf's palette, its parent's masks and its length.
			n_set_uicm_cmap(nativeHandle, 0, pf.depth, pf.getPalette(), (parent = pf.parent).depth, parent.redMask, parent.greenMask, parent.blueMask, parent.alphaMask, pf.palette.length);
		}
		
		super.updatePalette(colors);
	}

	/**
	 * Switches native drawing to the surface handle in obj. Damage tracking (ready) turns on only
	 * if the native side accepts it and software mode is off. width2/height2 must be set before
	 * resetState, which builds the full-surface clip from them.
	 */
	public final void copyBitmap(Object obj, int src_width, int src_height)
	{
		TimeStamp res = (TimeStamp) obj;
		boolean flags = n_set_current_desktop(nativeHandle, res.millis, src_width, src_height);
		ready = flags && !softwareMode;
		width2 = src_width;
		height2 = src_height;
		resetState();
	}

	/**
	 * Creates a black native bitmap of cx x cy, reusing obj's TimeStamp when given.
	 */
	public final Object cacheBitmap(int cx, int cy, Object obj)
	{
		TimeStamp res;
		
		if (obj != null) res = (TimeStamp) obj;
		else res = new TimeStamp();
		
		res.millis = n_create_bitmap_black(nativeHandle, cx, cy, res.millis);
		return res;
	}

	/**
	 * Passes the bytes from start up to end, so end - start is the byte count.
	 */
	public final Object decodeBitmap(byte[] res, int start, int end, int cx, int cy, int bpp, Object obj)
	{
		TimeStamp result;
		
		if (obj != null) result = (TimeStamp) obj;
		else result = new TimeStamp();
		
		result.millis = n_create_bitmap(nativeHandle, res, start, end - start, cx, cy, bpp, result.millis);
		
		return result;
	}

	public final Object decodeBitmapEx(byte[] message, int start, int end, int cx, int cy, int bpp, int unused, int lineLow, int lineHigh, Object obj)
	{
		TimeStamp result;
		
		if (obj != null) result = (TimeStamp) obj;
		else result = new TimeStamp();
		
		// lineHigh fills the upper 16 bits and the low 16 bits of lineLow fill the rest; shift
		// binds tighter than &, and & tighter than |. Example: lineHigh 2 and lineLow 0x10003 give
		// 0x20003. The unused argument is ignored.
		result.millis = n_create_bitmap_cmp(nativeHandle, cx, cy, message, start, end - start, bpp, lineHigh << 16 | lineLow & 0xFFFF, result.millis);
		
		return result;
	}

	/**
	 * img must hold at least eight ints: bounds left/top/right/bottom, then pattern
	 * left/top/right/bottom.
	 */
	private static void copyBrushParams(Bitmap hdr, int[] img)
	{
		img[0] = hdr.boundsLeft;
		img[1] = hdr.boundsTop;
		img[2] = hdr.boundsRight;
		img[3] = hdr.boundsBottom;
		img[4] = hdr.patternLeft;
		img[5] = hdr.patternTop;
		img[6] = hdr.patternRight;
		img[7] = hdr.patternBottom;
	}

	/**
	 * Reuses the TimeStamp in bitmap.cache when present; the native call gets row adjustment 0 and
	 * the eight values from copyBrushParams.
	 */
	public final Object createBitmapFrom(int x, int y, int cx, int cy, byte[] pattern, int bpp, Bitmap bitmap)
	{
		int[] dimensions = coordBuffer;
		copyBrushParams(bitmap, dimensions);
		TimeStamp res;
		if ((res = (TimeStamp) bitmap.cache) == null) res = new TimeStamp();
		res.millis = n_create_ng_bitmap(nativeHandle, x, y, cx, cy, pattern, 0, bpp, dimensions, res.millis);
		return res;
	}

	/**
	 * Draws with an outline flag of false; width and height come from inclusive bounds, e.g. left
	 * 10 and right 19 give 10. The native call gets the unclipped box, and only the damage is
	 * clipped.
	 */
	public final void drawOpaque(int left, int top, int right, int bottom, int color, int rop)
	{
		if (usePalette) color = convertColor(color);
		n_ellipse(nativeHandle, left, top, right - left + 1, bottom - top + 1, color, rop, false);
		if (!ready) return;
		
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;
		if (left > right || top > bottom) return;
		
		drawRect(left, top, right, bottom);
	}

	/**
	 * Same as drawOpaque but passes true to n_ellipse.
	 */
	public final void drawShadow(int left, int top, int right, int bottom, int color, int rop)
	{
		if (usePalette) color = convertColor(color);
		n_ellipse(nativeHandle, left, top, right - left + 1, bottom - top + 1, color, rop, true);
		if (!ready) return;
		
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;
		if (left > right || top > bottom) return;
		
		drawRect(left, top, right, bottom);
	}

	/**
	 * Brush version of the ellipse; a brush of width 1 skips the order before any drawing.
	 */
	public final void drawCachedControl(int left, int top, int right, int bottom, int rop, ControlFlags dstdata, int brushX, int brushY)
	{
		if (dstdata.width == 1) return;
		TimeStamp res = (TimeStamp) dstdata.owner;

		n_ellipse_brush(nativeHandle, left, top, right - left + 1, bottom - top + 1, rop, res.millis, brushX, brushY);
		if (!ready) return;
		
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;
		if (left > right || top > bottom) return;
		
		drawRect(left, top, right, bottom);
	}

	/**
	 * Builds count + 1 absolute points as drawPoints does and tracks their bounding box. If the
	 * box is empty after clipping, the native fill is skipped too. fillMode 1 selects the complex
	 * fill both natively and in the queued PolygonCommand.
	 */
	public final void drawPointsPatterned(int x, int y, Version[] points, int count, int color, int rop, int fillMode)
	{
		int minX = x;
		int maxX = x;
		int minY = y;
		int maxY = y;

		// Shift binds looser than +, so this is (count + 1) * 2, e.g. 8 ints for count 3.
		int size = count + 1 << 1;
		int[] posData = pointBuffer;
		
		// a queued command keeps the array, so it must not be the shared buffer
		if (ready) posData = new int[size];
		else if (posData.length < size) pointBuffer = posData = new int[size];
		
		int pos = 0;
		posData[pos++] = x;
		posData[pos++] = y;

		for (int n = 0; n < count; n++)
		{
			Version point = points[n];
			x += point.major;
			y += point.minor;
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
			posData[pos++] = x;
			posData[pos++] = y;
		}

		// From here count is the number of points, not steps.
		count++;
		if (minX < clipLeft) minX = clipLeft;
		if (minY < clipTop) minY = clipTop;
		if (maxX > clipRight) maxX = clipRight;
		if (maxY > clipBottom) maxY = clipBottom;
		if (minX > maxX || minY > maxY) return;
		
		if (usePalette) color = convertColor(color);
		n_fill_polygon(nativeHandle, posData, count, color, rop, fillMode == 1);
		if (ready)
		{
			boolean complex = fillMode == 1;
			ClipRect command;
			// A recycled command from acquireCommand(6) is reset and submitted; a new
			// PolygonCommand is made only when none is available.
			if ((command = super.acquireCommand(6)) != null)
			{
				((PolygonCommand) command).reset(minX, minY, maxX, maxY, color, rop, complex, posData);
				submit(command);
				return;
			}
			submit(new PolygonCommand(minX, minY, maxX, maxY, color, rop, complex, posData));
		}
	}

	/**
	 * Brush form of drawPointsPatterned. The shared pointBuffer is enough here because the damage
	 * is sent as a rectangle and no command keeps the array. A brush of width 1 skips the order
	 * only after the empty-box check.
	 */
	public final void drawPointsControlled(int x, int y, Version[] points, int count, int rop, int fillMode, ControlFlags bottomy, int brushX, int brushY)
	{
		int minX = x;
		int maxX = x;
		int minY = y;
		int maxY = y;

		int size = count + 1 << 1;
		int[] posData;
		
		if ((posData = pointBuffer).length < size) pointBuffer = posData = new int[size];
		
		int pos = 0;
		posData[pos++] = x;
		posData[pos++] = y;

		for (int n = 0; n < count; n++)
		{
			Version point = points[n];
			x += point.major;
			y += point.minor;
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
			posData[pos++] = x;
			posData[pos++] = y;
		}

		count++;

		if (minX < clipLeft)
			minX = clipLeft;
		if (minY < clipTop)
			minY = clipTop;
		if (maxX > clipRight)
			maxX = clipRight;
		if (maxY > clipBottom)
			maxY = clipBottom;
		if (minX > maxX || minY > maxY)
			return;

		if (bottomy.width == 1)
			return;
		TimeStamp res = (TimeStamp) bottomy.owner;

		n_fill_polygon_brush(nativeHandle, posData, count, rop, res.millis, brushX, brushY, fillMode == 1);
		if (!ready) return;
		drawRect(minX, minY, maxX, maxY);
	}

	/**
	 * Paints end - start bytes straight to the screen. Damage depends on softwareMode rather than
	 * ready.
	 */
	public final void drawCompressed(byte[] data, int start, int end, int cx, int cy, int bpp, int dstx, int dsty, int dstwidth, int dstheight)
	{
		n_paint_bitmap(nativeHandle, data, start, end - start, cx, cy, bpp, dstx, dsty, dstwidth, dstheight);

		if (!softwareMode) fillRect2(dstx, dsty, dstwidth, dstheight);
	}

	public final void drawCompressedEx(byte[] message, int start, int end, int cx, int cy, int bpp, int unused, int lineLow, int lineHigh, int dstx, int dsty, int dstwidth, int dstheight)
	{
		// The line value is packed as in decodeBitmapEx.
		n_paint_bitmap_cmp(nativeHandle, dstx, dsty, cx, cy, dstwidth, dstheight, message, start, end - start, bpp, lineHigh << 16 | lineLow & 0xFFFF);
		
		if (!softwareMode) fillRect2(dstx, dsty, dstwidth, dstheight);
	}

	/**
	 * Replaces the clip rectangle with the given inclusive bounds, clamped to the current surface,
	 * and mirrors it to native code. Example: width2 1024 and right 2000 give clipRight 1023.
	 */
	public final void drawFilledRect(int left, int top, int right, int bottom)
	{
		if (right >= width2) right = width2 - 1;
		if (bottom >= height2) bottom = height2 - 1;
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
		n_setclip(nativeHandle, left, top, right, bottom);
	}

	/**
	 * Sets the clip to the whole surface width2 x height2 and clears the native clip.
	 */
	public final void resetState()
	{
		clipLeft = 0;
		clipTop = 0;
		clipRight = width2 - 1;
		clipBottom = height2 - 1;
		n_clearclip(nativeHandle);
	}

	/**
	 * Intersects the given bounds with the current clip, so the clip can only shrink. Example:
	 * clip 0..1023 and left 100, right 2000 give 100..1023. An empty result is not checked and
	 * still goes to native code.
	 */
	public final void drawRectOutline(int left, int top, int right, int bottom)
	{
		if (left > clipLeft) clipLeft = left;
		if (top > clipTop) clipTop = top;
		if (right < clipRight) clipRight = right;
		if (bottom < clipBottom) clipBottom = bottom;
		n_setclip(nativeHandle, clipLeft, clipTop, clipRight, clipBottom);
	}

	/**
	 * Software mode sends the value to native code as a frame marker; otherwise the parent handles
	 * it.
	 */
	public final void setMode(int y)
	{
		if (softwareMode) n_set_frame_marker(nativeHandle, y);
		else super.setMode(y);
	}
}
