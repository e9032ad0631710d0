/*
 * Keeps an int[] background image for a remote display and draws protocol orders into whichever
 * int[] target copyBitmap last selected, which is either that background or another buffer of
 * width2 × height2. Most drawing methods clip against the inherited
 * clipLeft/clipTop/clipRight/clipBottom rectangle, convert colours through the inherited palette
 * when usePalette is set, and write rows with a pitch of width2. When ready says the target is the
 * background, they report the touched area through inherited calls such as fillRect2, drawRect or
 * fillRectColor. Bitmap data is decoded by AudioBuffer routines and then passed through one of the
 * inherited colour converters, chosen by bit depth. Scratch, codec, tile, point and row buffers
 * are fields reused across calls, so arrays returned by prepareTile, decodeTile and createBuffer
 * can share storage with later calls.
 */
package hob.rdp.ui.bitmap;

import app.audio.AudioBuffer;
import app.fileio.ColorConverter;
import net.jaldetra.CacheSlot;
import net.jaldetra.ControlFlags;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import net.jaldetra.Slot;
import net.jaldetra.Version;
import hob.rdp.ui.DisplayDriver;

/**
 * Pixel storage is int[] throughout, so each Object that carries an image is cast to or returned
 * as int[]. The one exception is the 1 bpp pointer mask from createPattern, which is a byte[].
 */
public final class IndexedSurface extends PixelSurface2
{
    private int[] pixels;      // background image
    private int[] target;      // target image
    /**
     * Created by clear with a fixed length; drawBitmapOrder writes saved blocks into it and
     * drawRectOrder reads them back, so clear must run before either of them.
     */
    private int[] scratch;     // saved screen regions
    /**
     * Shared by decodeTile, drawCompressed, drawCompressedEx, prepareTile and createBuffer. It
     * only grows, so its length can exceed the area in use, and each of those calls overwrites
     * what another left in it.
     */
    private int[] codecBuffer; // decode buffer in user color depth
    private int[] tileBuffer;  // brush tile aligned to the brush origin
    /**
     * Width and height of the layout of the array last returned by prepareTile; callers read them
     * right after that call, because the next prepareTile call replaces them.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Holds count+1 absolute x,y vertex pairs built by the polygon fills; grown when too small,
     * never shrunk.
     */
    private int[] pointBuffer; // polygon corner coordinates
    /**
     * Sized to at least the widest blended row seen so far; only the first width entries are used
     * for each row.
     */
    private int[] rowBuffer;   // one row for alpha blending

    /**
     * Allocates the background at w*h entries, which Java fills with zeros, and hands it to the
     * display only when the inherited surface field is non-null.
     */
    public IndexedSurface(DisplayDriver display, OrderEncoder window, int w, int h, int bpp)
    {
        super(display, window, w, h, bpp, 3);
        pixels = new int[w * h];

        if (surface != null)
            display.drawBitmap(pixels, w, h);
    }

    /**
     * Maps one colour through the palette; every caller invokes it only when usePalette is set.
     */
    private int convertColor(int color) {
        return palette.convertPixel(color);
    }

    /**
     * Returns the live background array, not a copy, so changes made through it show up in later
     * draws.
     */
    public final Object getBitmap()
    {
        return pixels;
    }

    /**
     * Allocates a new scratch array of fixed length on every call, which drops any saved blocks.
     * The fill is skipped when blackPixel is 0, because a new Java int array already holds zeros.
     */
    public final void clear()
    {
        scratch = new int[230400];
        int bgColor;
        if ((bgColor = blackPixel) != 0)
            AudioBuffer.fill(scratch, 0, scratch.length, bgColor);
    }

    /**
     * Switches the drawing target; width2 and height2 become its pitch and height for all later
     * index math, so they must match the real dimensions of the array. ready is true only when the
     * new target is the background itself, and it gates every area report below.
     */
    public final void copyBitmap(Object target, int width, int height)
    {
        this.target = (int[]) target;
        width2 = width;
        height2 = height;
        ready = (this.target == pixels);
        resetState();
    }

    /**
     * Applies a destination-only rop to a clipped rectangle of the target: 0x00 writes blackPixel,
     * 0x55 inverts each entry and sets the stride bits, 0xAA leaves the target unchanged and 0xFF
     * writes -1. Any other value only logs a warning.
     */
    public final void drawSpan(int x, int y, int width, int height, int rop)
    {
        // A left or top overhang shrinks the size by that amount, e.g. x=-3 and width=10 with
        // clipLeft 0 become x=0 and width=7. Right and bottom are then cut so the last column and
        // row lie on the clip edge at most.
        if (x < clipLeft) { width  -= (clipLeft - x); x = clipLeft; }
        if (y < clipTop)  { height -= (clipTop  - y); y = clipTop;  }
        if (x+width -1 > clipRight)   { width  = clipRight - x + 1; }
        if (y+height-1 > clipBottom)  { height = clipBottom- y + 1; }

        // An empty or fully clipped rectangle exits here, before any array index is computed.
        if (width <= 0 || height <= 0)
            return;

        int[] img = target;
        int w = width2;
        // offset walks the target row-major; step skips the columns outside the rectangle so each
        // row starts at x again, e.g. width2 100 and width 30 give a step of 70.
        int offset = y * w + x;
        int step = w - width;
        int rows = height;
        switch (rop)
        {
        case 0x00:
        {
            int black = blackPixel;
            while (--rows >= 0)
            {
                for (int end = offset + width; offset < end; )
                    img[offset++] = black;
                offset += step;
            }
            // When the target is the background, the filled area is reported as a solid block of
            // the colour just written.
            if (ready)
                fillRectColor(x, y, x+width-1, y+height-1, black);
            break;
        }

        case 0x55:
        {
            // stride is ORed into every inverted entry, as in the other rops in this class that
            // combine with the destination.
            int mask = stride;
            while (--rows >= 0)
            {
                for (int end = offset+width; offset < end; offset++)
                    img[offset] = ~img[offset] | mask;
                offset += step;
            }
            if (ready)
                fillRect2(x, y, width, height);
            break;
        }

        case 0xAA:
            /* leave destination as it is */
            break;

        case 0xFF:
            while (--rows >= 0)
            {
                for (int end = offset + width; offset < end; )
                    img[offset++] = -1;
                offset += step;
            }
            if (ready)
                fillRectColor(x, y, x+width-1, y+height-1, maxColor);
            break;

        default:
            RdpDisplay.warn("Unknown ROP " + rop + " in dest blt.");
        }
    }

    /**
     * Fills a clipped rectangle with one colour. The dirty flag lets a caller skip the area report
     * even when ready is set; drawControlled uses this method for solid brushes.
     */
    public final void drawLineFlagged(int x, int y, int width, int height, int color, boolean dirty)
    {
        if (x < clipLeft) { width  -= (clipLeft - x); x = clipLeft; }
        if (y < clipTop)  { height -= (clipTop  - y); y = clipTop;  }
        if (x+width -1 > clipRight)   { width  = clipRight - x + 1; }
        if (y+height-1 > clipBottom)  { height = clipBottom- y + 1; }

        if (width <= 0 || height <= 0)
            return;

        // The colour is converted only after clipping, so an empty rectangle converts nothing.
        if (usePalette)
            color = palette.convertPixel(color);

        int[] img = target;
        int w = width2;
        int rows = height;
        int offset = y * w + x;
        int step = w - width;
        while (--rows >= 0)
        {
            for (int end = offset + width; offset < end; offset++)
                img[offset] = color;
            offset += step;
        }

        if (dirty && ready)
            fillRectColor(x, y, x+width-1, y+height-1, color);
    }

    /**
     * Draws a 1-bit mask (pattern.payload, pattern.flags pixels wide, pattern.state rows, each row
     * padded to whole bytes) at x,y. It sets fg where a bit is 1 and leaves other pixels alone,
     * inside the box left..right × top..bottom. When ready, the box is reported rather than the
     * mask extent.
     */
    public final void drawSpanSlot(int left, int top, int right, int bottom, int x, int y, int fg, Slot pattern)
    {
        // The box is clipped first and the mask is then cut against the clipped box, so the clip
        // rectangle bounds both.
        if (left < clipLeft)      left = clipLeft;
        if (top < clipTop)        top = clipTop;
        if (right > clipRight)    right = clipRight;
        if (bottom > clipBottom)  bottom = clipBottom;

        if (left > right || top > bottom)
            return;

        int w = pattern.flags, h = pattern.state;
        int xMod = 0, yMod = 0;
        // Cutting the left or top records xMod and yMod, the mask columns and rows to skip, e.g.
        // x=2 with left=5 gives xMod=3 and a width 3 smaller.
        if (x+w-1 > right)   w = right - x + 1;
        if (y+h-1 > bottom)  h = bottom - y + 1;
        if (x < left)        { int d = left - x; w -= d; xMod = d; x = left; }
        if (y < top)         { int d = top - y;  h -= d; yMod = d; y = top; }
        if (w > 0 && h > 0)
        {
            // A 10-pixel-wide mask uses 2 bytes per row; i starts at the byte that holds bit xMod
            // of row yMod.
            int bytesPerLine = (pattern.flags+7) >> 3;
            int i = yMod * bytesPerLine + (xMod >> 3);
            int d = y * width2 + x;

            int[] img = target;
            byte[] mask = (byte[]) pattern.payload;
            // A row reads bytes xMod>>3 through (xMod+w-1)>>3, and i_end moves i from just past
            // them to the start column of the next row. For flags=10, xMod=0 and w=10 it is
            // 2-2+0=0.
            int i_end = bytesPerLine - ((xMod+w+7) >> 3) + (xMod>>3);
            int d_end = width2 - w;
            if (usePalette)
                fg = palette.convertPixel(fg);

            while (--h >= 0)
            {
                int end = d + w;
                // the set high byte marks when the current mask byte is used up
                int maskBits = (mask[i++] & 0xFF | 0xFF000000) << (xMod & 7);
                for (; d < end; d++)
                {
                    if (maskBits >= 0)
                        maskBits = mask[i++] & 0xFF | 0xFF000000;
                    // Casting to byte tests bit 7, so each byte is read from its most significant
                    // bit down.
                    if ((byte) maskBits < 0)
                        img[d] = fg;
                    maskBits <<= 1;
                }
                i += i_end;
                d += d_end;
            }
        }

        if (ready) drawRect(left, top, right, bottom);
    }

    /**
     * Draws glyphCount masks in colour fg, each at an x,y pair taken in turn from positions, all
     * clipped to the same box. It reports the union of the parts actually drawn instead of the
     * box.
     */
    public final void drawSlots(int left, int top, int right, int bottom, int[] positions, int fg, Slot[] patterns, int glyphCount, boolean destClip)
    {
        if (left < clipLeft)      left = clipLeft;
        if (top < clipTop)        top = clipTop;
        if (right > clipRight)    right = clipRight;
        if (bottom > clipBottom)  bottom = clipBottom;

        int glyphIndex = 0;
        int[] img = target;
        int pitch = width2;

        if (usePalette)
            fg = palette.convertPixel(fg);

        // With a target other than the background, no bounds are gathered and nothing is reported.
        if (!ready)
            destClip = false;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int glyphIndex2 = 0; glyphIndex2 < glyphCount; glyphIndex2++)
        {
            // Both coordinates are read before any skip below, so positions stays in step with
            // patterns even when a glyph is fully clipped.
            int x2 = positions[glyphIndex++];
            int y2 = positions[glyphIndex++];

            Slot pattern;
            int width = (pattern = patterns[glyphIndex2]).flags, height = pattern.state;
            int xMod = 0, yMod = 0;
            if (x2+width-1 > right)    width = right - x2 + 1;
            if (y2+height-1 > bottom)  height = bottom - y2 + 1;
            if (x2 < left)             { int d = left - x2; width -= d;  xMod = d; x2 = left; }
            if (y2 < top)              { int d = top - y2;  height -= d; yMod = d; y2 = top; }
            if (width <= 0 || height <= 0)
                continue;

            int bytesPerLine = (pattern.flags+7) >> 3;
            int i = yMod * bytesPerLine + (xMod >> 3);
            int d = y2 * pitch + x2;

            byte[] mask = (byte[]) pattern.payload;
            int i_end = bytesPerLine - ((xMod+width+7) >> 3) + (xMod>>3);
            int d_end = pitch - width;

            // Bounds use the clipped glyph area, so the reported rectangle covers only painted
            // glyph cells.
            if (destClip)
            {
                if (x2 < minX)
                    minX = x2;
                if (y2 < minY)
                    minY = y2;
                int x3;
                if ((x3 = x2+width-1) > maxX)
                    maxX = x3;
                int y3;
                if ((y3 = y2+height-1) > maxY)
                    maxY = y3;
            }

            while (--height >= 0)
            {
                int end = d + width;
                int maskBits = (mask[i++] & 0xFF | 0xFF000000) << (xMod & 7);
                for (; d < end; d++)
                {
                    if (maskBits >= 0)
                        maskBits = mask[i++] & 0xFF | 0xFF000000;
                    if ((byte) maskBits < 0)
                        img[d] = fg;
                    maskBits <<= 1;
                }
                i += i_end;
                d += d_end;
            }
        }

        // minX still at MAX_VALUE means no glyph survived clipping, so nothing is reported.
        if (destClip && minX != Integer.MAX_VALUE)
            drawRect(minX, minY, maxX, maxY);
    }

/************************************** IMAGE ****************************************/

    public final Object cacheBitmap(int w, int h, Object old)
    {
        // Returns an int[] of exactly w*h entries filled with blackPixel, and reuses old only when
        // its length matches exactly.
        boolean created = false;
        int size = w * h;
        int[] buffer = (int[]) old;
        if (buffer == null || buffer.length != size)
        {
            buffer = new int[size];
            created = true;
        }

        // A freshly allocated array already holds zeros, so the fill is skipped only when the
        // array is new and blackPixel is 0.
        if (!created || blackPixel != 0)
            AudioBuffer.fill(buffer, 0, size, blackPixel);
        return buffer;
    }

    /**
     * Passes width and height both as the result size and the decode size, so the buffer holds
     * exactly the decoded area.
     */
    public final Object decodeBitmap(byte[] buf, int offset, int end, int width, int height, int bpp, Object old)
    {
        return decode(buf, offset, end, width, height, width, height, bpp, old);
    }

    /**
     * Decodes buf[offset..end) with an AudioBuffer routine for each bpp, then converts in place:
     * monoConverter for 8, rgb16Converter for 15, rgb24Converter for 16, and indexedConverter for
     * 24 and 32 only when its hasAlphaOutput is set. old is reused only when its length is exactly
     * width*height, and other depths throw Error.
     */
    protected final Object decode(byte[] buf, int offset, int end, int width, int height, int w, int h, int bpp, Object old)
    {
        int[] buffer = (int[]) old;
        int size = width * height;
        if (buffer == null || buffer.length != size)
            buffer = new int[size];

        switch (bpp)
        {
        case 8:
            AudioBuffer.decode8(buf, offset, end, buffer, width, height, w, h);
            monoConverter.convertInts(buffer, 0, size);
            break;

        case 15:
            AudioBuffer.decode16(buf, offset, end, buffer, width, height, w, h);
            rgb16Converter.convertInts(buffer, 0, size);
            break;

        case 16:
            AudioBuffer.decode16(buf, offset, end, buffer, width, height, w, h);
            rgb24Converter.convertInts(buffer, 0, size);
            break;

        case 24:
            AudioBuffer.decode24(buf, offset, end, buffer, width, height, w, h);
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            break;

        case 32:
            AudioBuffer.decode32(buf, offset, end, buffer, width, height, w, h);
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            break;

        default:
            throw new Error("unsupported color depth");
        }

        return buffer;
    }

    /**
     * Passes height as srcHeight, so the decoded area has as many rows as the result.
     */
    public final Object decodeBitmapEx(byte[] buf, int offset, int end, int width, int height, int srcWidth, int srcLines, int bpp, int codec, Object old)
    {
        return decodeTile(buf, offset, end, width, height, srcWidth, height, srcLines, bpp, codec, old);
    }

    /**
     * Decodes one tile into a width × height int[] in top-down row order. Codec 0 decodes raw rows
     * of srcWidth pixels into the shared codecBuffer, converts them, then copies them upward from
     * the last row. Codec 1, and codec 0 at 32 bpp when bytesPerPixel is 4, decode straight into
     * the result through decodeIndexed; other codecs throw Error.
     */
    protected final Object decodeTile(byte[] buf, int offset, int end, int width, int height, int srcWidth, int srcHeight, int srcLines, int bpp, int codec, Object old)
    {
        int srcSize = srcWidth * srcHeight;
        int[] scaleBuf;
        // codecBuffer grows to srcWidth*srcHeight when too small and is never shrunk; this call
        // overwrites whatever another method left there.
        if ((scaleBuf = codecBuffer) == null || scaleBuf.length < srcSize)
            codecBuffer = scaleBuf = new int[srcSize];

        int size = width * height;
        int[] buffer;
        if ((buffer = (int[]) old) == null || buffer.length != size)
            buffer = new int[size];

        switch (codec)
        {
        case 0:
            switch (bpp)
            {
            case 8:
                AudioBuffer.decodeRaw8(buf, offset, end, scaleBuf, 0, srcLines, srcWidth);
                monoConverter.convertInts(scaleBuf, 0, srcSize);
                break;

            case 15:
                AudioBuffer.decodeRows16(buf, offset, end, scaleBuf, 0, srcLines, srcWidth);
                rgb16Converter.convertInts(scaleBuf, 0, srcSize);
                break;

            case 16:
                AudioBuffer.decodeRows16(buf, offset, end, scaleBuf, 0, srcLines, srcWidth);
                rgb24Converter.convertInts(scaleBuf, 0, srcSize);
                break;

            case 24:
                AudioBuffer.decodeRaw24(buf, offset, end, scaleBuf, 0, srcLines, srcWidth);
                if (indexedConverter.hasAlphaOutput)
                    indexedConverter.convertInts(scaleBuf, 0, srcSize);
                break;

            case 32:
                // With 4 bytes per pixel the 32-bit data goes through decodeIndexed (with false)
                // directly into the result and skips the bottom-up copy below. byteBuffer keeps
                // the scratch array that call returns, for reuse.
                if (bytesPerPixel == 4)
                {
                    byteBuffer = AudioBuffer.decodeIndexed(buf, offset, end, srcWidth, srcHeight, false, byteBuffer, buffer, width, height);
                    if (indexedConverter.hasAlphaOutput)
                        indexedConverter.convertInts(buffer, 0, size);
                    return buffer;
                }
                AudioBuffer.decodeRaw32(buf, offset, end, scaleBuf, 0, srcLines, srcWidth);
                if (indexedConverter.hasAlphaOutput)
                    indexedConverter.convertInts(scaleBuf, 0, srcSize);
                break;

            default:
                throw new Error("unsupported color depth");
            }

            // copy the rows bottom-up into the result
            int dest = 0;
            // src1 starts at the last source row and src2 is minus one row, so srcWidth 4 and
            // srcHeight 3 read rows at 8, 4 and 0. Only width entries per row are kept, and the
            // loop runs height times because it stops at size.
            int src1 = srcSize - srcWidth, src2 = -srcWidth;
            // Rows longer than 32 go through System.arraycopy and shorter ones through
            // AudioBuffer.copyRow; both branches receive the same arguments.
            if (width > 32)
                for (; dest < size; dest += width)
                {
                    System.arraycopy(scaleBuf, src1, buffer, dest, width);
                    src1 += src2;
                }
            else
                for (; dest < size; dest += width)
                {
                    AudioBuffer.copyRow(scaleBuf, src1, buffer, dest, width);
                    src1 += src2;
                }
            return buffer;

        case 1:
            byteBuffer = AudioBuffer.decodeIndexed(buf, offset, end, srcWidth, srcHeight, byteBuffer, buffer, width, height);
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            return buffer;

        default:
            throw new Error("unsupported codec " + codec);
        }
    }

    /**
     * Decodes a w × h bitmap into codecBuffer and copies the part that lands on the surface into
     * the background at bmpX,bmpY. It ignores the current target and the clip rectangle, and
     * reports through fillRect2 whatever ready is.
     */
    public final void drawCompressed(byte[] rawImageData, int srcOffset, int end, int w, int h, int bitsPerPixel, int bmpX, int bmpY, int bmpWidth, int bmpHeight)
    {
        // decompress into user color depth buffer
        int[] buffer;
        int size = w * h;
        if ((buffer = codecBuffer) == null || buffer.length < size)
            buffer = codecBuffer = new int[size];

        switch (bitsPerPixel)
        {
        case  8:
            AudioBuffer.decode8(rawImageData, srcOffset, end, buffer, w, h, w, h);
            monoConverter.convertInts(buffer, 0, size);
            break;

        case 15:
            AudioBuffer.decode16(rawImageData, srcOffset, end, buffer, w, h, w, h);
            rgb16Converter.convertInts(buffer, 0, size);
            break;

        case 16:
            AudioBuffer.decode16(rawImageData, srcOffset, end, buffer, w, h, w, h);
            rgb24Converter.convertInts(buffer, 0, size);
            break;

        case 24:
            AudioBuffer.decode24(rawImageData, srcOffset, end, buffer, w, h, w, h);
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            break;

        case 32:
            AudioBuffer.decode32(rawImageData, srcOffset, end, buffer, w, h, w, h);
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            break;

        default:
            throw new Error("unsupported color depth");
        }

        // put into image
        int pitch = width;
        int srcX = 0, srcY = 0;
        // A negative destination moves the source start inward: bmpX=-5 with bmpWidth 20 gives
        // srcX=5, bmpWidth=15 and bmpX=0. The size is then cut to the decoded bitmap and to the
        // surface's width and height.
        if (bmpX < 0) { srcX = -bmpX; bmpWidth += bmpX; bmpX = 0; }
        if (bmpY < 0) { srcY = -bmpY; bmpHeight += bmpY; bmpY = 0; }
        if (bmpWidth > w - srcX)         bmpWidth = w - srcX;
        if (bmpHeight > h - srcY)        bmpHeight = h - srcY;
        if (bmpWidth > pitch - bmpX)     bmpWidth = pitch - bmpX;
        if (bmpHeight > height - bmpY)   bmpHeight = height - bmpY;
        if (bmpWidth <= 0 || bmpHeight <= 0)
            return;

        // The source pitch is w, the decoded width, while the destination pitch is the surface
        // width.
        int src = srcY * w + srcX, dest = bmpY * pitch + bmpX;
        int[] pixels = this.pixels;
        int rows = bmpHeight;
        if (bmpWidth > 32)
            for (; --rows >= 0; src += w, dest += pitch)
                System.arraycopy(buffer, src, pixels, dest, bmpWidth);
        else
            for (; --rows >= 0; src += w, dest += pitch)
                AudioBuffer.copyRow(buffer, src, pixels, dest, bmpWidth);
        fillRect2(bmpX, bmpY, bmpWidth, bmpHeight);
    }

    /**
     * Like drawCompressed, but the data is chosen by codec: codec 0 holds raw rows per bpp, codec
     * 1 goes through decodeIndexed, and codec 2 or any other throws Error. Raw 32 bpp data goes
     * through decodePlanar and is copied top-down; everything else is read bottom-up into the
     * background.
     */
    public final void drawCompressedEx(byte[] buf, int offset, int end, int w, int h, int srcWidth, int srcLines, int bpp, int codec, int dstX, int dstY, int copyWidth, int copyHeight)
    {
        // decompress into user color depth buffer
        int size = w * h;
        int[] buffer = codecBuffer;
        boolean topDown = false;

        switch (codec)
        {
        case 0:
            if (buffer == null || buffer.length < size)
                buffer = codecBuffer = new int[size];
            // The converters run over all w*h entries, while decoding writes srcLines rows of
            // srcWidth.
            switch (bpp)
            {
            case 8:
                AudioBuffer.decodeRaw8(buf, offset, end, buffer, 0, srcLines, srcWidth);
                monoConverter.convertInts(buffer, 0, size);
                break;

            case 15:
                AudioBuffer.decodeRows16(buf, offset, end, buffer, 0, srcLines, srcWidth);
                rgb16Converter.convertInts(buffer, 0, size);
                break;

            case 16:
                AudioBuffer.decodeRows16(buf, offset, end, buffer, 0, srcLines, srcWidth);
                rgb24Converter.convertInts(buffer, 0, size);
                break;

            case 24:
                AudioBuffer.decodeRaw24(buf, offset, end, buffer, 0, srcLines, srcWidth);
                if (indexedConverter.hasAlphaOutput)
                    indexedConverter.convertInts(buffer, 0, size);
                break;

            case 32:
                byteBuffer = AudioBuffer.decodePlanar(buf, offset, end, buffer, srcWidth, h, byteBuffer);
                topDown = true;
                if (indexedConverter.hasAlphaOutput)
                    indexedConverter.convertInts(buffer, 0, size);
                break;

            default:
                throw new Error("unsupported color depth");
            }
            break;

        case 1:
            if (buffer == null || buffer.length < size)
                buffer = codecBuffer = new int[size];
            byteBuffer = AudioBuffer.decodeIndexed(buf, offset, end, buffer, srcWidth, h, byteBuffer);
            topDown = false;
            if (indexedConverter.hasAlphaOutput)
                indexedConverter.convertInts(buffer, 0, size);
            break;

        case 2:
            throw new Error("unsupported codec " + codec);

        default:
            throw new Error("unsupported codec " + codec);
        }

        // put into image
        int pitch = width;
        int skipX = 0, skipY = 0;
        if (dstX < 0) { skipX = -dstX; copyWidth += dstX; dstX = 0; }
        if (dstY < 0) { skipY = -dstY; copyHeight += dstY; dstY = 0; }
        if (copyWidth > w - skipX)         copyWidth = w - skipX;
        if (copyHeight > h - skipY)        copyHeight = h - skipY;
        if (copyWidth > pitch - dstX)      copyWidth = pitch - dstX;
        if (copyHeight > height - dstY)    copyHeight = height - dstY;
        if (copyWidth <= 0 || copyHeight <= 0)
            return;

        int dest = dstY * pitch + dstX;
        int[] pixels = this.pixels;
        int src = 0;
        // For bottom-up data src starts at the last row and w is negated, so src += w and skipY *
        // w move upward. With w=8, h=4, skipY=1 and skipX=2 the first read is at 24-8+2=18.
        if (!topDown)
        {
            // rows are stored bottom-up
            src = w * (h - 1);
            w = -w;
        }
        src += skipY * w + skipX;

        int rows = copyHeight;
        if (copyWidth > 32)
        {
            for (; --rows >= 0; src += w, dest += pitch)
                System.arraycopy(buffer, src, pixels, dest, copyWidth);
        }
        else
        {
            for (; --rows >= 0; src += w, dest += pitch)
                AudioBuffer.copyRow(buffer, src, pixels, dest, copyWidth);
        }
        fillRect2(dstX, dstY, copyWidth, copyHeight);
    }

/************************************** SCRATCH BUFFER ****************************************/

    public final void drawBitmapOrder(int destPos, int left, int top, int right, int bottom)
    {
        // Saves the target block left..right × top..bottom into scratch from destPos, one row of
        // right-left+1 entries per block row, for drawRectOrder to restore later. Parts outside
        // the target (not the clip rectangle) are stored as blackPixel, so the saved block keeps
        // the requested shape.
        int totalWidth = width2;
        int totalHeight = height2;
        // lineLen is taken before the edges are cut: left=-2 and right=5 on a 4-wide target give
        // lineLen 8, made of padLeft 2, 4 visible entries and padRight 2.
        int lineLen = right - left + 1;

        int padLeft = 0;
        if (left < 0)
        {
            padLeft = -left;
            left = 0;
        }

        int padTop = 0;
        if (top < 0)
        {
            padTop = -top;
            top = 0;
        }

        int padRight = 0;
        if (right >= totalWidth)
        {
            padRight = right - totalWidth + 1;
            right = totalWidth - 1;
        }

        int padBottom = 0;
        if (bottom >= totalHeight)
        {
            padBottom = bottom - totalHeight + 1;
            bottom = totalHeight - 1;
        }

        int rowCount = bottom - top + 1;
        int visibleLen = right - left + 1;
        int[] source = target, scratchBuf = scratch;
        int srcPos = top * totalWidth + left;
        int bgColor = blackPixel;

        // areas outside the target are filled with the background colour
        for (; padTop > 0; padTop--)
        {
            AudioBuffer.fill(scratchBuf, destPos, lineLen, bgColor);
            destPos += lineLen;
        }

        while (--rowCount >= 0)
        {
            if (padLeft > 0)
            {
                AudioBuffer.fill(scratchBuf, destPos, padLeft, bgColor);
                destPos += padLeft;
            }

            System.arraycopy(source, srcPos, scratchBuf, destPos, visibleLen);
            // The source advances by the target pitch, while destPos advances by exactly lineLen
            // over the pad and visible parts of each row.
            srcPos += totalWidth;
            destPos += visibleLen;

            if (padRight > 0)
            {
                AudioBuffer.fill(scratchBuf, destPos, padRight, bgColor);
                destPos += padRight;
            }
        }

        for (; padBottom > 0; padBottom--)
        {
            AudioBuffer.fill(scratchBuf, destPos, lineLen, bgColor);
            destPos += lineLen;
        }
    }

    /**
     * Copies a block saved by drawBitmapOrder from scratch at srcPos back to the target, clipped
     * to the clip rectangle. lineLen must equal the width used when saving, because clipping the
     * left or top advances srcPos past the hidden columns or rows.
     */
    public final void drawRectOrder(int srcPos, int left, int top, int right, int bottom)
    {
        int lineLen = right - left + 1;
        if (left < clipLeft)    { srcPos += clipLeft - left; left = clipLeft; }
        // Each hidden top row skips a whole saved row, e.g. 5 rows above clipTop with lineLen 8
        // skip 40 entries.
        if (top < clipTop)      { srcPos += (clipTop - top) * lineLen; top = clipTop; }
        if (right > clipRight)  right = clipRight;
        if (bottom > clipBottom) bottom = clipBottom;

        if (left > right) return;
        int count = bottom - top + 1;
        int[] source = scratch;
        int[] dest = target;
        int destPos = top * width2 + left;
        int len = right - left + 1;
        while (--count >= 0)
        {
            System.arraycopy(source, srcPos, dest, destPos, len);
            srcPos += lineLen;
            destPos += width2;
        }
        if (ready)
            drawRect(left, top, right, bottom);
    }

/************************************** CURSOR (POINTER) ****************************************/

    public final Object createPattern(int x, int y, int width, int height, int imBpp, byte[] data, int imOff, boolean colormap, int[] newColormap, Object old, int[] rawCurPal)
    {
        // Builds a pointer image. A 1 bpp image without a colour map comes back as a byte[] copy
        // of its mask; every other case fills an int[] of at least width*height entries from rows
        // stored bottom-up in data. For 1 and 2 bpp the colours come from newColormap, which is
        // converted in place when usePalette is set, so the caller's array changes.
        if (imBpp == 1 && newColormap == null)
        {
            // cut off unnecessary padding in case of 1bpp cursor
            int src_size = ((width+7) >> 3) * height;
            byte[] buffer;
            if ((buffer = (byte[]) old) == null || buffer.length != src_size)
                buffer = new byte[src_size];

            System.arraycopy(data, imOff, buffer, 0, src_size);
            return buffer;
        }

        int size = width * height;
        int[] buffer;
        // Unlike the decode paths, an old int[] is reused whenever it is at least as long as
        // needed.
        if (old == null)
            buffer = new int[size];
        else
            if ((buffer = (int[]) old).length < size)
                buffer = new int[size];

        // When data is null the buffer is returned as it is, without clearing.
        if (data != null)
            switch (imBpp)
            {
            case 1:
            {
                // The raw entries are kept before conversion so rawCurPal can report the
                // unconverted colour.
                int rawBlack = newColormap[0], rawWhite = newColormap[1];
                if (usePalette)
                    palette.convertInts(newColormap, 0, 2);
                int black = newColormap[0];
                int white = newColormap[1];

                int setBits = 0;
                // imgPos starts at the last output row and, after each row of width entries, moves
                // back two rows to the start of the row above, so bottom-up input becomes top-down
                // output; width 4 and height 3 write rows at 8, 4 and 0.
                int imgPos = size - width, add = width << 1;

                // rows are stored bottom-up
                while (--height >= 0)
                {
                    int x2 = width;
                    // Each row starts with a fresh byte, so input rows are padded to whole bytes;
                    // the sentinel scheme of drawSpanSlot yields bits most significant first, and
                    // a set bit selects white.
                    int bitMask = data[imOff++] & 0xFF | 0xFF000000;
                    while (--x2 >= 0)
                    {
                        if (bitMask >= 0)
                            bitMask = data[imOff++] & 0xFF | 0xFF000000;

                        if ((byte) bitMask < 0)
                        {
                            buffer[imgPos++] = white;
                            setBits++;
                        }
                        else
                            buffer[imgPos++] = black;

                        bitMask <<= 1;
                    }
                    imgPos -= add;
                }

                if (setBits == 0) // cursor is single-colored
                {
                    // rawCurPal[0]=1 flags an image of one colour and rawCurPal[1] holds that raw
                    // colour; mixed images leave rawCurPal untouched.
                    rawCurPal[0] = 1;
                    rawCurPal[1] = rawBlack;
                    break;
                }
                if (setBits == size)
                {
                    rawCurPal[0] = 1;
                    rawCurPal[1] = rawWhite;
                }
                break;
            }

            case 2:
            {
                if (usePalette)
                    palette.convertInts(newColormap, 0, 4);

                int imgPos = size - width, add = width << 1;
                // Four pixels are packed per byte, the first in the top two bits. A width not
                // divisible by 4 reads one more byte per row for the rest pixels, so width 6 reads
                // 2 bytes.
                int quads = width >>> 2;
                int rest = width & 3;
                int rows = height;

                while (--rows >= 0)
                {
                    int x2 = quads;
                    while (--x2 >= 0)
                    {
                        byte b = data[imOff++];
                        // The & 3 after each shift discards the sign extension of the signed byte.
                        buffer[imgPos++] = newColormap[b >> 6 & 3];
                        buffer[imgPos++] = newColormap[b >> 4 & 3];
                        buffer[imgPos++] = newColormap[b >> 2 & 3];
                        buffer[imgPos++] = newColormap[b & 3];
                    }

                    if (rest > 0)
                    {
                        int b = data[imOff++];
                        int n = rest;
                        do
                        {
                            buffer[imgPos++] = newColormap[b >> 6 & 3];
                            b <<= 2;
                        }
                        while (--n > 0);
                    }

                    imgPos -= add;
                }
                break;
            }

            // Deeper images are decoded like bitmaps, with end at imOff plus width*height times
            // (bpp+7)>>3 bytes, e.g. 2 bytes for 15 bpp. decode reuses buffer only when its length
            // is exactly width*height.
            case  8:
            case 15:
            case 16:
            case 24:
            case 32:
                // cursor depth equals a display depth
                return decodeBitmap(data, imOff, imOff + size * ((imBpp+7) >> 3), width, height, imBpp, buffer);

            default:
                throw new Error("not impl im_bpp=" + imBpp);
            }
        return buffer;
    }

    /**
     * Expands a 1 bpp mask in e1.owner, e1.height wide and e1.depth rows, into an int[] with
     * pal1[0] for 0 bits and pal1[1] for 1 bits, rows bottom-up as in createPattern. e2's owner
     * array is reused when e2 is visible and large enough. pal2 receives 1 and the raw colour when
     * every pixel has the same value.
     */
    public final Object createPatternFromFlags(ControlFlags e1, int[] pal1, ControlFlags e2, int[] pal2)
    {
        int w = e1.height;
        int rows = e1.depth;
        int size = w * rows;
        int[] a1;
        if (e2 != null && e2.visible)
        {
            if ((a1 = (int[]) e2.owner).length < size)
                a1 = new int[size];
        }
        else
            a1 = new int[size];

        // pal1 is converted in place, so its raw values are captured first.
        int rawBlack = pal1[0], rawWhite = pal1[1];
        if (usePalette)
            palette.convertInts(pal1, 0, 2);

        byte[] b = (byte[]) e1.owner;
        int bitMaskPos = 0, posA1 = size - w, add = w << 1;
        int black = pal1[0];
        int white = pal1[1];
        int setBits = 0;
        while (--rows >= 0)
        {
            int end = posA1 + w;
            int bitMask = b[bitMaskPos++] & 0xFF | 0xFF000000;
            while (posA1 < end)
            {
                if (bitMask >= 0)
                    bitMask = b[bitMaskPos++] & 0xFF | 0xFF000000;

                if ((byte) bitMask < 0)
                {
                    a1[posA1++] = white;
                    setBits++;
                }
                else
                    a1[posA1++] = black;

                bitMask <<= 1;
            }
            posA1 -= add;
        }

        if (setBits == 0)
        {
            pal2[0] = 1;
            pal2[1] = rawBlack;
        }
        else if (setBits == size)
        {
            pal2[0] = 1;
            pal2[1] = rawWhite;
        }
        return a1;
    }

/************************************** TILE ENGINE ****************************************/

    private int[] prepareTile(int x, int y, int width, int height, ControlFlags e1, int xSrc, int ySrc)
    {
        // Returns the brush tile from e1.owner (e1.height wide, e1.depth tall) shifted so its
        // first entry lines up with x,y for a brush anchored at xSrc,ySrc. It widens or lengthens
        // the tile into codecBuffer when the area is larger, and stores the resulting layout in
        // tileWidth and tileHeight. When no shift or resize is needed it returns the brush's own
        // array, so callers only read from the result.
        int w = e1.height;
        int h = e1.depth;

        // The remainder is brought into 0..w-1: x=3, xSrc=10 and w=8 give -7 % 8 = -7, then 1.
        int xMod = (x-xSrc) % w;
        if (xMod < 0)
            xMod += w;
        int yMod = (y-ySrc) % h;
        if (yMod < 0)
            yMod += h;

        int[] sbuf;
        if (xMod != 0 || yMod != 0)
        {
            // rotate the tile so that it starts at the brush origin
            sbuf = tileBuffer;
            int src_size = w * h;
            if (sbuf == null || sbuf.length < src_size)
                tileBuffer = sbuf = new int[src_size];

            int[] tile = (int[]) e1.owner;
            // Columns are copied in two passes: first columns xMod..w-1 go to column 0, then
            // columns 0..xMod-1 go after them at column w-xMod. Each pass copies rows yMod..h-1
            // before rows 0..yMod-1. With xMod 0 the first pass already has srcCol 0 and copies
            // whole rows, so the loop ends after one pass.
            int len = w - xMod;
            int destCol = 0;
            int srcCol = xMod;
            while (true)
            {
                int row = yMod;
                int destPos = destCol;
                int srcPos = yMod * w + srcCol;
                while (row < h)
                {
                    System.arraycopy(tile, srcPos, sbuf, destPos, len);
                    row++;
                    destPos += w;
                    srcPos += w;
                }
                if (yMod > 0)
                {
                    int row2 = 0;
                    int srcPos2 = srcCol;
                    while (row2 < yMod)
                    {
                        System.arraycopy(tile, srcPos2, sbuf, destPos, len);
                        row2++;
                        destPos += w;
                        srcPos2 += w;
                    }
                }
                if (srcCol == 0)
                    break;
                destCol = len;
                len = xMod;
                srcCol = 0;
            }
        }
        else
            sbuf = (int[]) e1.owner;

        int resultWidth;
        int resultHeight;
        int[] rbuf;
        // An area wider than the tile gets the full width and at most h rows; one more than four
        // times the tile height gets the full height. Otherwise the tile is used as it is and
        // callers repeat its rows.
        if (width > w)
        {
            resultWidth = width;
            resultHeight = height < h ? height : h;
            rbuf = codecBuffer;
            int size = resultWidth * resultHeight;
            if (rbuf == null || rbuf.length < size)
                codecBuffer = rbuf = new int[size];

            AudioBuffer.scaleImage(rbuf, resultWidth, resultHeight, resultWidth, sbuf, w, h, w);
        }
        else
        if (height >> 2 > h)
        {
            resultWidth = width < w ? width : w;
            resultHeight = height;
            rbuf = codecBuffer;
            int size = resultWidth * resultHeight;
            if (rbuf == null || rbuf.length < size)
                codecBuffer = rbuf = new int[size];

            AudioBuffer.scaleImage(rbuf, resultWidth, resultHeight, resultWidth, sbuf, w, h, w);
        }
        else
        {
            resultWidth = w;
            resultHeight = h;
            rbuf = sbuf;
        }

        tileWidth  = resultWidth;
        tileHeight = resultHeight;
        return rbuf;
    }

/************************************** DRAW FUNCTIONS ****************************************/

    public final void drawControlled(int x, int y, int width, int height, int rop, ControlFlags e1, int xSrc, int ySrc)
    {
        // Fills a clipped rectangle with brush e1, combined with the target by the normalized rop.
        // A ready brush with rop 0xC becomes a solid e1.value fill through drawLineFlagged, and a
        // brush whose width field is 1 draws nothing.
        int rop3 = AudioBuffer.normalizeRop(rop);
        if (e1.ready && rop3 == 0xC)
        {/* opt.: plain colour fill */
            drawLineFlagged(x, y, width, height, e1.value, true);
            return;
        }
        if (x < clipLeft) { width  -= (clipLeft - x); x = clipLeft; }
        if (y < clipTop)  { height -= (clipTop  - y); y = clipTop;  }
        if (x+width -1 > clipRight)   { width  = clipRight - x + 1; }
        if (y+height-1 > clipBottom)  { height = clipBottom- y + 1; }

        if (width <= 0 || height <= 0 || e1.width == 1)
            return;

        int pitch = width2;
        int mask;
        // stride is passed to AudioBuffer.drawShadow after the blit, and only when isOpaqueRop is
        // false for rop3.
        if ((mask = stride) != 0 && AudioBuffer.isOpaqueRop(rop3))
            mask = 0;

        int tile_h = e1.height;
        int tile_v = e1.depth;

        // xMod and yMod are the tile column and row under x,y, made non-negative as in
        // prepareTile; blitTiled starts the pattern there instead of rotating the tile.
        int xMod = (x-xSrc) % tile_h;
        if (xMod < 0)
            xMod += tile_h;
        int yMod = (y-ySrc) % tile_v;
        if (yMod < 0)
            yMod += tile_v;

        AudioBuffer.blitTiled(target, x, y, width, height, pitch,
            (int[]) e1.owner, 0, 0, tile_h, tile_v, tile_h,
            rop3, xMod, yMod);
        if (mask != 0)
            AudioBuffer.drawShadow(target, mask, x, y, width, height, pitch);
        if (ready)
            fillRect2(x, y, width, height);
    }

    public final void drawCacheSlot(int x, int y, int width, int height, int rop, CacheSlot cacheSlot, int xSrc, int ySrc)
    {
        // Copies from a cached int[] (cacheSlot.value, cacheSlot.key wide, cacheSlot.generation
        // tall). Right and bottom are cut first against the clip and the source size. A left or
        // top overhang then shifts destination and source alike: x=-3 with clipLeft 0 gives x=0,
        // xSrc+3 and width-3.
        if (x+width-1 > clipRight)    width = clipRight - x + 1;
        if (y+height-1 > clipBottom)  height = clipBottom- y + 1;
        int srcWidth = cacheSlot.key;
        if (xSrc+width > srcWidth)    width = srcWidth - xSrc;
        int srcHeight = cacheSlot.generation;
        if (ySrc+height > srcHeight)  height = srcHeight - ySrc;

        if (x < clipLeft) { int d = clipLeft - x; x = clipLeft; xSrc += d; width -= d; }
        if (y < clipTop)  { int d = clipTop - y;  y = clipTop;  ySrc += d; height -= d; }
        if (width <= 0 || height <= 0)
            return;

        // Only the low four bits of rop are passed on.
        int rop2 = rop & 0xF;
        AudioBuffer.blitRop(target, x, y, width, height, width2, (int[]) cacheSlot.value, xSrc, ySrc, srcWidth, rop2);
        int mask;
        if ((mask = stride) != 0 && !AudioBuffer.isOpaqueRop(rop2))
            AudioBuffer.drawShadow(target, mask, x, y, width, height, width2);
        if (ready)
            fillRect2(x, y, width, height);
    }

    public final void drawCacheSlotEx(int x, int y, int width, int height, int fn, CacheSlot cacheSlot, int rect_x, int rect_y, ControlFlags brush, int brush_x, int brush_y)
    {
        // Combines target, cached source and brush pattern with the three-operand fn, through
        // AudioBuffer.applyRop for each pixel, except fn 0x6C, whose formula is written out
        // inline. Clipping follows drawCacheSlot, and a brush whose width field is 1 draws
        // nothing.
        if (x+width-1 > clipRight)    width = clipRight - x + 1;
        if (y+height-1 > clipBottom)  height= clipBottom- y + 1;
        int src_pitch = cacheSlot.key;
        if (rect_x+width > src_pitch)  width = src_pitch - rect_x;
        int srcHeight = cacheSlot.generation;
        if (rect_y+height > srcHeight) height= srcHeight - rect_y;

        if (x < clipLeft) { int d = clipLeft - x; x = clipLeft; rect_x += d; width -= d; }
        if (y < clipTop)  { int d = clipTop - y;  y = clipTop;  rect_y += d; height -= d; }
        if (width <= 0 || height <= 0 || brush.width == 1)
            return;

        int[] s1 = (int[]) cacheSlot.value;
        // The tile is prepared for the whole clipped area; tileWidth and tileHeight must be read
        // right after, before any other prepareTile call.
        int[] pattern = prepareTile(x, y, width, height, brush, brush_x, brush_y);
        int brush_pitch  = tileWidth;
        int brush_height = tileHeight;
        int destY = y;
        int remaining = height;
        int dest_pitch = width2;
        int mask;
        // stride is skipped for fn 0xCC and applied to each band otherwise.
        if ((mask = stride) != 0 && fn == 0xCC)
            mask = 0;

        // the brush is applied in bands of the prepared tile's height
        for (; remaining > 0; remaining -= brush_height)
        {
            int[] img = target;
            int rows = remaining > brush_height ? brush_height : remaining;
            int rowNum = rows;
            int tgtSkip = dest_pitch - width;
            int srcSkip = src_pitch - width;
            int patSkip = brush_pitch - width;
            int tgtPos, imgPos, patPos;
            boolean forward;
            // When the destination start is at or after the source start in row-major order, each
            // band runs backwards from its bottom-right corner. That way, if source and target are
            // the same array, no source pixel is overwritten before it is read; otherwise the band
            // runs forwards.
            if (destY >= rect_y && (destY != rect_y || x >= rect_x))
            {
                tgtPos = (destY + rows - 1) * dest_pitch + x + width;
                imgPos = (rect_y + rows - 1) * src_pitch + rect_x + width;
                // In backward mode the pattern index also starts just past the band's last row.
                // Every band restarts the pattern at row 0, so the pattern repeats every
                // brush_height rows.
                patPos = (rows - 1) * brush_pitch + width;
                forward = false;
            }
            else
            {
                tgtPos = destY * dest_pitch + x;
                imgPos = rect_y * src_pitch + rect_x;
                patPos = 0;
                forward = true;
            }

            switch (fn)
            {
            case 0x6C:
                if (forward)
                {
                    while (--rowNum >= 0)
                    {
                        int end = tgtPos + width;
                        while (tgtPos < end)
                        {
                            // Java precedence makes this (dest & pattern) ^ source.
                            img[tgtPos] = img[tgtPos] & pattern[patPos] ^ s1[imgPos];
                            tgtPos++;
                            imgPos++;
                            patPos++;
                        }
                        tgtPos += tgtSkip;
                        imgPos += srcSkip;
                        patPos += patSkip;
                    }
                    break;
                }
                while (--rowNum >= 0)
                {
                    int end = tgtPos - width;
                    while (tgtPos > end)
                    {
                        tgtPos--;
                        imgPos--;
                        patPos--;
                        img[tgtPos] = img[tgtPos] & pattern[patPos] ^ s1[imgPos];
                    }
                    tgtPos -= tgtSkip;
                    imgPos -= srcSkip;
                    patPos -= patSkip;
                }
                break;

            default:
                if (forward)
                {
                    while (--rowNum >= 0)
                    {
                        int end = tgtPos + width;
                        while (tgtPos < end)
                        {
                            img[tgtPos] = AudioBuffer.applyRop(fn, img[tgtPos], s1[imgPos], pattern[patPos]);
                            tgtPos++;
                            imgPos++;
                            patPos++;
                        }
                        tgtPos += tgtSkip;
                        imgPos += srcSkip;
                        patPos += patSkip;
                    }
                    break;
                }
                while (--rowNum >= 0)
                {
                    int end = tgtPos - width;
                    while (tgtPos > end)
                    {
                        tgtPos--;
                        imgPos--;
                        patPos--;
                        img[tgtPos] = AudioBuffer.applyRop(fn, img[tgtPos], s1[imgPos], pattern[patPos]);
                    }
                    tgtPos -= tgtSkip;
                    imgPos -= srcSkip;
                    patPos -= patSkip;
                }
                break;
            }

            if (mask != 0)
                AudioBuffer.drawShadow(target, mask, x, destY, width, rows, dest_pitch);
            // Destination and source both move down one band; the last band may have fewer than
            // brush_height rows.
            destY += brush_height;
            rect_y += brush_height;
        }

        if (ready)
            fillRect2(x, y, width, height);
    }

    public final void drawPatch(int x, int y, int width, int height, int rop, int x_src, int y_src)
    {
        // Copies from the background pixels to the target with the low four bits of rop. The
        // source is bounded by the surface width and height, the destination by the clip. Negative
        // source coordinates push the destination right or down by the same amount.
        if (x+width-1 > clipRight)      width = clipRight - x + 1;
        if (y+height-1 > clipBottom)    height= clipBottom- y + 1;
        // this.width and this.height are the surface size, because the parameters shadow those
        // names.
        if (x_src+width > this.width)   width = this.width - x_src;
        if (y_src+height > this.height) height= this.height- y_src;

        if (x < clipLeft) { int d = clipLeft - x; x = clipLeft; x_src += d; width -= d; }
        if (y < clipTop)  { int d = clipTop - y;  y = clipTop;  y_src += d; height -= d; }
        if (x_src < 0)    { int d = -x_src; x_src = 0; x += d; width -= d; }
        if (y_src < 0)    { int d = -y_src; y_src = 0; y += d; height -= d; }
        if (width <= 0 || height <= 0)
            return;

        int rop3 = rop & 0xF;
        AudioBuffer.blitRop(target, x, y, width, height, width2,
            pixels, x_src, y_src, this.width, rop3);
        int color;
        if ((color = stride) != 0 && !AudioBuffer.isOpaqueRop(rop3))
            AudioBuffer.drawShadow(target, color, x, y, width, height, width2);

        if (ready)
        {
            // A plain 0xC copy onto the background is reported through clearRect instead of
            // fillRect2.
            if (rop3 == 0xC)
            {
                clearRect(x, y, x+width-1, y+height-1);
                return;
            }
            fillRect2(x, y, width, height);
        }
    }

    public final void drawPatchSimple(int x0, int y0, int x1, int y1, int color, int rop)
    {
        // Draws a one-pixel line from x0,y0 to x1,y1 without its end point. Rop 0x6 XORs the
        // colour, 0xC sets it, and any other rop goes through applyRop; every rop except 0xC also
        // ORs in stride. Vertical and horizontal lines use direct loops, other lines a clipped
        // Bresenham walk.
        int[] pixels = target;
        int pitch = width2;
        // dirty rectangle
        int left = x0, top = y0, right = x1, bottom = y1;
        // solid marks an axis-aligned 0xC line, which is reported afterwards as a colour fill.
        boolean solid = false;

        if (usePalette)
            color = convertColor(color);

        draw:
        {
            if (x0 == x1)
            {// vertical
                if (x0 < clipLeft || x0 > clipRight)
                    return;

                // Swapping puts the smaller coordinate first and still drops the original end
                // point: y0=2, y1=5 draws rows 2..4, while y0=5, y1=2 swaps to 2..5 and starts at
                // 3, drawing 3..5.
                if (y1 < y0)
                {
                    int tmp = y0;
                    y0 = y1;
                    y1 = tmp;
                    y0++;
                    top = y0;
                    bottom = y1;
                }
                else
                {
                    y1--;
                    bottom--;
                }

                // Only the ends are clipped; if they cross, the loop below runs zero times.
                if (y0 < clipTop)       top = y0 = clipTop;
                if (y1 > clipBottom)    bottom = y1 = clipBottom;

                int dest = y0 * pitch + x0;

                switch (rop)
                {
                case 0x6:
                {
                    int mask = stride;
                    for (; y0 <= y1; y0++, dest += pitch)
                        pixels[dest] = pixels[dest] ^ color | mask;
                    break;
                }

                case 0xC:
                    for (; y0 <= y1; y0++, dest += pitch)
                        pixels[dest] = color;
                    solid = true;
                    break;

                default:
                {
                    int mask = stride;
                    for (; y0 <= y1; y0++, dest += pitch)
                        pixels[dest] = AudioBuffer.applyRop(rop, pixels[dest], color) | mask;
                    break;
                }
                }
            }
            else
            if (y0 == y1)
            {// horizontal
                if (y0 < clipTop || y0 > clipBottom)
                    return;

                if (x1 < x0)
                {
                    int tmp = x0;
                    x0 = x1;
                    x1 = tmp;
                    x0++;
                    left = x0;
                    right = x1;
                }
                else
                {
                    x1--;
                    right--;
                }

                if (x0 < clipLeft)      left = x0 = clipLeft;
                if (x1 > clipRight)     right = x1 = clipRight;

                int dest = y0 * pitch + x0;
                // If clipping pushes the ends past each other, end falls below dest and nothing is
                // written.
                int end = dest + (x1 - x0);

                switch (rop)
                {
                case 0x6:
                {
                    int mask = stride;
                    for (; dest <= end; dest++)
                        pixels[dest] = pixels[dest] ^ color | mask;
                    break;
                }

                case 0xC:
                    while (dest <= end)
                        pixels[dest++] = color;
                    solid = true;
                    break;

                default:
                {
                    int mask = stride;
                    for (; dest <= end; dest++)
                        pixels[dest] = AudioBuffer.applyRop(rop, pixels[dest], color) | mask;
                    break;
                }
                }
            }
            else
            {
                // the last point of the line is not drawn
                int adjX, adjY;
                // The area box leaves out the end point along the axis the walk steps by one each
                // pixel: x, unless isSteep reports true, then y.
                if (!AudioBuffer.isSteep(Math.abs(x1 - x0), Math.abs(y1 - y0)))
                {
                    adjX = 1;
                    adjY = 0;
                }
                else
                {
                    adjX = 0;
                    adjY = 1;
                }

                if (x0 > x1)
                {
                    left = x1 + adjX;
                    right = x0;
                }
                else
                    right = x1 - adjX;

                if (y0 > y1)
                {
                    top = y1 + adjY;
                    bottom = y0;
                }
                else
                    bottom = y1 - adjY;

                int mask = stride;

                // Bresenham's line algorithm with clipping
                int majorMin = clipLeft;
                int minorMin = clipTop;
                int majorMax = clipRight;
                int minorMax = clipBottom;
                int startMajor = x0;
                int startMinor = y0;
                int endMajor = x1;
                int endMinor = y1;
                int dMajor = x1 - x0;
                int dMinor = y1 - y0;
                int absMajor = Math.abs(dMajor);
                int absMinor = Math.abs(dMinor);
                boolean steep;
                // For steep lines x and y swap roles, together with their clip limits and deltas,
                // so the loop always advances majorStep along major and sometimes minorStep along
                // minor.
                if (steep = AudioBuffer.isSteep(absMajor, absMinor))
                {
                    startMajor = y0;
                    startMinor = x0;
                    endMajor = y1;
                    endMinor = x1;
                    int tmp = majorMin;
                    majorMin = minorMin;
                    minorMin = tmp;
                    tmp = majorMax;
                    majorMax = minorMax;
                    minorMax = tmp;
                    tmp = dMajor;
                    dMajor = dMinor;
                    dMinor = tmp;
                    tmp = absMajor;
                    absMajor = absMinor;
                    absMinor = tmp;
                }

                int origMajor = startMajor;
                int origMinor = startMinor;
                int origEndMajor = endMajor;
                int origEndMinor = endMinor;
                int majorStep;
                // The major range is clamped to the clip in the direction of travel. An empty
                // range leaves through break draw, which still runs the area report at the end.
                if (startMajor <= endMajor)
                {
                    majorStep = 1;
                    if (startMajor < majorMin) startMajor = majorMin;
                    if (endMajor > majorMax)   endMajor = majorMax;
                    if (startMajor > endMajor) break draw;
                }
                else
                {
                    majorStep = -1;
                    if (startMajor > majorMax) startMajor = majorMax;
                    if (endMajor < majorMin)   endMajor = majorMin;
                    if (startMajor < endMajor) break draw;
                }

                // clipStartMinor and clipEndMinor are the line's minor coordinates at the clamped
                // major ends, from AudioBuffer.minorOffset. They narrow the minor range before it
                // is also clamped to the clip.
                int clipStartMinor = startMajor != origMajor
                    ? AudioBuffer.minorOffset(dMajor, dMinor, startMajor - origMajor) + origMinor : origMinor;
                int clipEndMinor = endMajor != origEndMajor
                    ? AudioBuffer.minorOffset(dMajor, dMinor, endMajor - origMajor) + origMinor : origEndMinor;
                int minorStep;
                if (startMinor <= endMinor)
                {
                    minorStep = 1;
                    if (startMinor < clipStartMinor) startMinor = clipStartMinor;
                    if (endMinor > clipEndMinor)     endMinor = clipEndMinor;
                    if (startMinor < minorMin)       startMinor = minorMin;
                    if (endMinor > minorMax)         endMinor = minorMax;
                    if (startMinor > endMinor)       break draw;
                }
                else
                {
                    minorStep = -1;
                    if (startMinor > clipStartMinor) startMinor = clipStartMinor;
                    if (endMinor < clipEndMinor)     endMinor = clipEndMinor;
                    if (startMinor > minorMax)       startMinor = minorMax;
                    if (endMinor < minorMin)         endMinor = minorMin;
                    if (startMinor < endMinor)       break draw;
                }

                // If the minor start was clamped, the major start is recomputed from the minor
                // value one step back, plus one major step, giving the first major position at
                // that minor value; it is then kept inside the clip.
                if (startMinor != origMinor)
                {
                    startMajor = AudioBuffer.majorOffset(dMajor, dMinor, startMinor - minorStep - origMinor) + majorStep + origMajor;
                    if (origMajor <= origEndMajor)
                    {
                        if (startMajor < majorMin) startMajor = majorMin;
                    }
                    else if (startMajor > majorMax)
                        startMajor = majorMax;
                }

                if (endMinor != origEndMinor)
                {
                    endMajor = AudioBuffer.majorOffset(dMajor, dMinor, endMinor - origMinor) + origMajor;
                    if (origMajor <= origEndMajor)
                    {
                        if (endMajor > majorMax) endMajor = majorMax;
                    }
                    else if (endMajor < majorMin)
                        endMajor = majorMin;
                }

                // stop is one major step past the last pixel; when the true end was not clipped,
                // stop is the end itself, so the end point stays undrawn. For (0,0)-(10,3)
                // unclipped, stopMajor is 10 and x 0..9 are drawn.
                int stopMajor = endMajor + majorStep;
                if (origMajor != origEndMajor && endMajor == origEndMajor)
                    stopMajor -= majorStep;
                // The loops end only when pos equals stop exactly, so stopMinor must be the minor
                // value that the error stepping reaches at stopMajor.
                int stopMinor = origMajor != origEndMajor
                    ? AudioBuffer.minorOffset(dMajor, dMinor, stopMajor - origMajor) + origMinor : endMinor;

                int majorInc, minorInc, pos, stop;
                if (steep)
                {
                    majorInc = majorStep * pitch;
                    minorInc = minorStep;
                    pos = startMajor * pitch + startMinor;
                    stop = stopMajor * pitch + stopMinor;
                }
                else
                {
                    majorInc = majorStep;
                    minorInc = minorStep * pitch;
                    pos = startMinor * pitch + startMajor;
                    stop = stopMinor * pitch + stopMajor;
                }

                // With threshold absMajor-1 the test 2·error > threshold also steps on a tie
                // (2·error = absMajor); this happens only when isNegative(dMinor) holds.
                int threshold = AudioBuffer.isNegative(dMinor) ? absMajor - 1 : absMajor;
                int errorTerm;
                // For a clipped start, the error term is set to what the walk would hold after
                // abs(origMajor-startMajor) steps. absMajor 10, absMinor 3 and 4 skipped steps
                // give 12 % 10 = 2, the value the loop itself reaches from 0.
                if (absMajor != 0 && origMajor != startMajor)
                {
                    if ((errorTerm = absMinor * Math.abs(origMajor - startMajor) % absMajor) << 1 > threshold)
                        errorTerm -= absMajor;
                }
                else
                    errorTerm = 0;

                if (rop == 0xC)
                {
                    for (; pos != stop; pos += majorInc)
                    {
                        pixels[pos] = color;
                        if ((errorTerm += absMinor) << 1 > threshold)
                        {
                            pos += minorInc;
                            errorTerm -= absMajor;
                        }
                    }
                }
                else if (rop == 0x6)
                {
                    for (; pos != stop; pos += majorInc)
                    {
                        pixels[pos] = pixels[pos] ^ color | mask;
                        if ((errorTerm += absMinor) << 1 > threshold)
                        {
                            pos += minorInc;
                            errorTerm -= absMajor;
                        }
                    }
                }
                else
                {
                    for (; pos != stop; pos += majorInc)
                    {
                        pixels[pos] = AudioBuffer.applyRop(rop, pixels[pos], color) | mask;
                        if ((errorTerm += absMinor) << 1 > threshold)
                        {
                            pos += minorInc;
                            errorTerm -= absMajor;
                        }
                    }
                }
            }
        }

        // Axis-aligned solid lines report their exact span as a fill. Other cases clip the box
        // first: diagonal 0xC lines are reported through drawLine2 with their endpoints,
        // everything else as a rectangle.
        if (ready)
        {
            if (solid)
            {
                if (left <= right && top <= bottom)
                    fillRectColor(left, top, right, bottom, color);
            }
            else
            {
                if (left < clipLeft)     left = clipLeft;
                if (top < clipTop)       top = clipTop;
                if (right > clipRight)   right = clipRight;
                if (bottom > clipBottom) bottom = clipBottom;
                if (left <= right && top <= bottom)
                {
                    if (rop == 0xC)
                    {
                        drawLine2(left, top, right, bottom, color, x0, y0, x1, y1);
                        return;
                    }
                    drawRect(left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Fills left..right × top..bottom through AudioBuffer.fillTiledPattern with the clip, colour,
     * rop and stride; it differs from drawShadow only by passing false there instead of true. The
     * box is clipped again here only for the report.
     */
    public final void drawOpaque(int left, int top, int right, int bottom, int color, int rop)
    {
        if (usePalette)
            color = convertColor(color);
        AudioBuffer.fillTiledPattern(left, top, right, bottom
                , clipLeft, clipTop, clipRight, clipBottom
                , target, width2, color, rop, false, stride);

        if (ready)
        {
            if (left < clipLeft)
                left = clipLeft;
            if (top < clipTop)
                top = clipTop;
            if (right > clipRight)
                right = clipRight;
            if (bottom > clipBottom)
                bottom = clipBottom;
            if (left <= right && top <= bottom)
                drawRect(left, top, right, bottom);
        }
    }

    /**
     * Same as drawOpaque except that it passes true to fillTiledPattern.
     */
    public final void drawShadow(int left, int top, int right, int bottom, int color, int rop)
    {
        if (usePalette)
            color = convertColor(color);
        AudioBuffer.fillTiledPattern(left, top, right, bottom
                , clipLeft, clipTop, clipRight, clipBottom
                , target, width2, color, rop, true, stride);

        if (ready)
        {
            if (left < clipLeft)
                left = clipLeft;
            if (top < clipTop)
                top = clipTop;
            if (right > clipRight)
                right = clipRight;
            if (bottom > clipBottom)
                bottom = clipBottom;
            if (left <= right && top <= bottom)
                drawRect(left, top, right, bottom);
        }
    }

    /**
     * Fills the ellipse inside left..right × top..bottom with brush pattern rows, combined by rop
     * and ORed with stride; a ready brush instead fills the whole box with its solid colour
     * through drawShadow. Each computed span is drawn on the two rows symmetric about the centre
     * and clipped to the clip rectangle.
     */
    public final void drawCachedControl(int left, int top, int right, int bottom, int rop, ControlFlags brush, int brushX, int brushY)
    {
        if (brush.ready)
        {
            drawShadow(left, top, right, bottom, brush.value, rop);
            return;
        }

        // The pattern is prepared for the full box width and the brush's own height; rows are
        // picked with (row - top) % patRows, anchored at the box's top-left corner.
        int[] pattern = prepareTile(left, top, right - left + 1, brush.depth, brush, brushX, brushY);
        int patPitch = tileWidth;
        int patRows = tileHeight;
        int minX = clipLeft;
        int minY = clipTop;
        int maxX = clipRight;
        int maxY = clipBottom;
        int[] img = target;
        int pitch = width2;
        int mask = stride;

        // midpoint ellipse algorithm in doubled coordinates
        int diamX = right - left;
        int diamY = bottom - top;
        // Doubled coordinates let the centre fall on a half pixel: left 0 and right 5 give
        // centerX2 5, and with spanX 5 the span runs from (5-5)>>1=0 to (5+5)>>1=5.
        int centerX2 = (left << 1) + diamX;
        int centerY2 = (top << 1) + diamY;
        int sqX;
        // Squared diameters are halved and forced to at least 1, so a box of width or height 0 or
        // 1 still moves the loops forward.
        if ((sqX = diamX * diamX >> 1) == 0)
            sqX = 1;
        int sqY;
        if ((sqY = diamY * diamY >> 1) == 0)
            sqY = 1;

        // first part: step along y
        int spanX = diamX;
        // spanY starts at diamY & 1, so an odd height starts with two adjacent middle rows and an
        // even height with one centre row.
        int spanY = diamY & 1;
        int stepErr = (sqY >> 1) * (1 - diamX);
        int incY = sqX >> 1;
        int err = 0;
        int limitX = sqY * diamX >> 1;
        int limitY = 0;
        if (spanY != 0)
        {
            limitY = 0 + (sqX >> 1);
            err = 0 + (incY >> 1);
            incY += sqX >> 1;
        }
        int lastRow = -1;
        // The first part steps outward one row pair at a time and narrows spanX when the error
        // turns positive. It ends at the slope limit, and lastRow keeps the last upper row it
        // handled.
        while (limitX >= limitY)
        {
            int fromX = centerX2 - spanX >> 1;
            lastRow = centerY2 - spanY >> 1;
            int toX = centerX2 + spanX >> 1;
            int row2 = centerY2 + spanY >> 1;
            if (lastRow <= maxY && fromX <= maxX && row2 >= minY && toX >= minX)
            {
                if (fromX < minX)
                    fromX = minX;
                if (toX > maxX)
                    toX = maxX;
                if (fromX <= toX)
                {
                    if (lastRow >= minY)
                    {
                        int d = lastRow * pitch + fromX;
                        // The pattern column fromX - left needs no wrap because prepareTile was
                        // given the full box width; the row wraps every patRows rows.
                        int p = (lastRow - top) % patRows * patPitch + (fromX - left);
                        int end = d + (toX - fromX);
                        while (d <= end)
                        {
                            img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                            d++;
                            p++;
                        }
                    }
                    // row2 equal to lastRow means the single centre row, which is drawn once.
                    if (row2 != lastRow && row2 <= maxY)
                    {
                        int d = row2 * pitch + fromX;
                        int p = (row2 - top) % patRows * patPitch + (fromX - left);
                        int end = d + (toX - fromX);
                        while (d <= end)
                        {
                            img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                            d++;
                            p++;
                        }
                    }
                }
            }
            // Each step moves both rows one out from the centre. When 2·err + stepErr turns
            // positive, the span loses one pixel on each side, which is 2 in doubled units.
            spanY += 2;
            limitY += sqX;
            err += incY;
            incY += sqX;
            if (2 * err + stepErr > 0)
            {
                spanX -= 2;
                limitX -= sqY;
                err += stepErr;
                stepErr += sqY;
            }
        }

        // second part: step along x
        int prevRow = lastRow;
        // The second part starts from the narrowest span at top and bottom and widens spanX2 by 2
        // each step. A row pair is drawn only when spanY2 is about to change or the loop ends, so
        // each row gets its widest span.
        int spanX2 = diamX & 1;
        int spanY2 = diamY;
        int incX = sqY >> 1;
        int stepErr2 = (sqX >> 1) * (1 - diamY);
        int err2 = 0;
        int limitX2 = 0;
        int limitY2 = sqX * diamY >> 1;
        if (spanX2 != 0)
        {
            limitX2 = 0 + (sqY >> 1);
            err2 = 0 + (incX >> 1);
            incX += sqY >> 1;
        }
        int drawnY = diamY;
        boolean done = limitX2 > limitY2;
        while (!done)
        {
            limitX2 += sqY;
            err2 += incX;
            incX += sqY;
            if ((err2 << 1) + stepErr2 > 0)
            {
                spanY2 -= 2;
                limitY2 -= sqX;
                err2 += stepErr2;
                stepErr2 += sqX;
            }
            done = limitX2 > limitY2;
            if (drawnY != spanY2 || done)
            {
                int fromX = centerX2 - spanX2 >> 1;
                int row1 = centerY2 - drawnY >> 1;
                // Rows equal to prevRow were already drawn by the first part and are skipped, so
                // rops that combine with the destination are not applied twice to one row.
                if (row1 <= maxY && fromX <= maxX && centerY2 + drawnY >> 1 >= minY && centerX2 + spanX2 >> 1 >= minX
                        && row1 != prevRow && fromX <= maxX)
                {
                    int toX = centerX2 + spanX2 >> 1;
                    int row2 = centerY2 + drawnY >> 1;
                    if (fromX < minX)
                        fromX = minX;
                    if (toX > maxX)
                        toX = maxX;
                    if (fromX <= toX)
                    {
                        if (row1 >= minY)
                        {
                            int d = row1 * pitch + fromX;
                            int p = (row1 - top) % patRows * patPitch + (fromX - left);
                            int end = d + (toX - fromX);
                            while (d <= end)
                            {
                                img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                                d++;
                                p++;
                            }
                        }
                        if (row2 != row1 && row2 <= maxY)
                        {
                            int d = row2 * pitch + fromX;
                            int p = (row2 - top) % patRows * patPitch + (fromX - left);
                            int end = d + (toX - fromX);
                            while (d <= end)
                            {
                                img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                                d++;
                                p++;
                            }
                        }
                    }
                }
                drawnY = spanY2;
            }
            spanX2 += 2;
        }

        if (ready)
        {
            if (left < clipLeft)
                left = clipLeft;
            if (top < clipTop)
                top = clipTop;
            if (right > clipRight)
                right = clipRight;
            if (bottom > clipBottom)
                bottom = clipBottom;
            if (left <= right && top <= bottom)
                drawRect(left, top, right, bottom);
        }
    }

    /**
     * Fills a polygon in one colour. Vertices come from x,y and then count relative steps
     * (point.major added to x, point.minor to y), giving count+1 absolute pairs in pointBuffer.
     * AudioBuffer.buildEdgeTable fills one record per row of the clipped bounding box, and each
     * row is then filled by even-odd pairing or, for fillMode 2, by a nonzero winding count.
     */
    public final void drawPointsPatterned(int x, int y, Version[] points, int count, int color, int rop, int fillMode)
    {
        // + binds tighter than <<, so this is (count+1)*2; 3 steps need 8 ints.
        int size = count + 1 << 1;
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        int[] coords;
        if ((coords = pointBuffer) == null || coords.length < size)
            pointBuffer = coords = new int[size];

        int n = 0;
        coords[n++] = x;
        coords[n++] = y;
        for (int k = 0; k < count; k++)
        {
            Version point = points[k];
            x += point.major;
            y += point.minor;
            if (x < minX)
                minX = x;
            if (x > maxX)
                maxX = x;
            if (y < minY)
                minY = y;
            if (y > maxY)
                maxY = y;
            coords[n++] = x;
            coords[n++] = y;
        }
        // From here on, count is the number of vertices.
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

        // Each edge record holds a crossing count followed by up to count crossings, so records
        // are count+1 ints apart; the table and the crossings array are allocated on every call.
        int[] edges = new int[(maxY - minY + 1) * (count + 1)];
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, coords, count, edges, minY, maxY);
        if (usePalette)
            color = convertColor(color);

        int left = clipLeft;
        int right = clipRight;
        int[] img = target;
        int pitch = width2;
        int mask = stride;
        int edgePos = 0;
        int edgeStride = count + 1;
        int[] crossings = new int[count];
        boolean winding = fillMode == 2;
        int rowPos = minY * pitch;
        int row = minY;
        while (row <= maxY)
        {
            int num;
            // A crossing count above the vertex count throws Error, as does an unmatched even-odd
            // pair below.
            if ((num = edges[edgePos]) > count)
                throw new Error();

            // sort the crossings of this row by x
            int e = edgePos + 1;
            int end = e + num;
            int found = 0;
            while (e < end)
            {
                int value = edges[e];
                int k = 0;
                while (k < found && value >= crossings[k])
                    k++;
                if (k < found)
                {
                    int m2 = found;
                    while (m2 > k)
                    {
                        m2--;
                        crossings[m2 + 1] = crossings[m2];
                    }
                    crossings[k] = value;
                    found++;
                }
                else
                    crossings[found++] = value;
                e++;
            }

            if (!winding)
            {
                // Even-odd mode pairs crossings left to right. Crossings with bit 2 set are passed
                // over, a lone last crossing ends the row, and each span covers startX up to, but
                // not including, stopX.
                int k = 0;
                while (k < found)
                {
                    int start = crossings[k++];
                    int startX = start >> 16;
                    if (k >= found)
                        break;
                    if ((start & 2) != 0)
                        continue;

                    int stop;
                    int stopX;
                    do
                    {
                        if (k >= found)
                            throw new Error();
                        stopX = (stop = crossings[k++]) >> 16;
                    }
                    while ((stop & 2) != 0);
                    if (startX < left)
                        startX = left;
                    // stopX is exclusive, so clamping to the right edge uses right + 1.
                    if (stopX > right)
                        stopX = right + 1;
                    if (startX < stopX)
                    {
                        int d = rowPos + startX;
                        int dEnd = rowPos + stopX;
                        switch (rop)
                        {
                        case 6:
                            for (; d < dEnd; d++)
                                img[d] = img[d] ^ color | mask;
                            break;
                        case 12:
                            for (; d < dEnd; d++)
                                img[d] = color;
                            break;
                        default:
                            for (; d < dEnd; d++)
                                img[d] = AudioBuffer.applyRop(rop, img[d], color) | mask;
                            break;
                        }
                    }
                }
            }
            else
            {
                // Winding mode keeps a running count, +1 for crossings with bit 4 set and -1
                // otherwise, and fills from the previous crossing to this one whenever the count
                // was nonzero. Bit-2 crossings neither fill nor change the count.
                int windingCount = 0;
                int prevX = 0;
                int k = 0;
                while (k < found)
                {
                    int crossing;
                    int crossX = (crossing = crossings[k++]) >> 16;
                    if ((crossing & 2) == 0)
                    {
                        if (windingCount != 0)
                        {
                            if (prevX < left)
                                prevX = left;
                            if (crossX > right)
                                crossX = right + 1;
                            if (prevX < crossX)
                            {
                                int d = rowPos + prevX;
                                int dEnd = rowPos + crossX;
                                switch (rop)
                                {
                                case 6:
                                    for (; d < dEnd; d++)
                                        img[d] = img[d] ^ color | mask;
                                    break;
                                case 12:
                                    for (; d < dEnd; d++)
                                        img[d] = color;
                                    break;
                                default:
                                    for (; d < dEnd; d++)
                                        img[d] = AudioBuffer.applyRop(rop, img[d], color) | mask;
                                    break;
                                }
                            }
                        }
                        if ((crossing & 4) != 0)
                            windingCount++;
                        else
                            windingCount--;
                        prevX = crossX;
                    }
                }
            }
            row++;
            edgePos += edgeStride;
            rowPos += pitch;
        }

        // The clipped bounding box is reported, not the filled spans.
        if (ready)
            drawRect(minX, minY, maxX, maxY);
    }

    /**
     * The same polygon fill as drawPointsPatterned, but with brush pattern rows; a ready brush is
     * drawn there as its solid colour.
     */
    public final void drawPointsControlled(int x, int y, Version[] points, int count, int rop, int fillMode, ControlFlags brush, int brushX, int brushY)
    {
        if (brush.ready)
        {
            drawPointsPatterned(x, y, points, count, brush.value, rop, fillMode);
            return;
        }

        int size = count + 1 << 1;
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        int[] coords;
        if ((coords = pointBuffer) == null || coords.length < size)
            pointBuffer = coords = new int[size];

        int n = 0;
        coords[n++] = x;
        coords[n++] = y;
        for (int k = 0; k < count; k++)
        {
            Version point = points[k];
            x += point.major;
            y += point.minor;
            if (x < minX)
                minX = x;
            if (x > maxX)
                maxX = x;
            if (y < minY)
                minY = y;
            if (y > maxY)
                maxY = y;
            coords[n++] = x;
            coords[n++] = y;
        }
        count++;

        // The pattern is anchored at the unclipped bounding-box corner, so clipping does not shift
        // it.
        int originX = minX;
        int originY = minY;
        int[] pattern = prepareTile(minX, minY, maxX - minX + 1, brush.depth, brush, brushX, brushY);
        int patPitch = tileWidth;
        int patRows = tileHeight;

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

        int[] edges = new int[(maxY - minY + 1) * (count + 1)];
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, coords, count, edges, minY, maxY);

        int left = clipLeft;
        int right = clipRight;
        int[] img = target;
        int pitch = width2;
        int mask = stride;
        int edgePos = 0;
        int edgeStride = count + 1;
        int[] crossings = new int[count];
        boolean winding = fillMode == 2;
        int rowPos = minY * pitch;
        // patRowPos is the pattern row for the first clipped row: minY 7 with originY 5 and 4
        // pattern rows starts at row 2.
        int patRowPos = (minY - originY) % patRows * patPitch;
        int patSize = patPitch * patRows;
        int row = minY;
        while (row <= maxY)
        {
            int num;
            if ((num = edges[edgePos]) > count)
                throw new Error();

            // sort the crossings of this row by x
            int e = edgePos + 1;
            int end = e + num;
            int found = 0;
            while (e < end)
            {
                int value = edges[e];
                int k = 0;
                while (k < found && value >= crossings[k])
                    k++;
                if (k < found)
                {
                    int m2 = found;
                    while (m2 > k)
                    {
                        m2--;
                        crossings[m2 + 1] = crossings[m2];
                    }
                    crossings[k] = value;
                    found++;
                }
                else
                    crossings[found++] = value;
                e++;
            }

            if (!winding)
            {
                int k = 0;
                while (k < found)
                {
                    int start = crossings[k++];
                    int startX = start >> 16;
                    if (k >= found)
                        break;
                    if ((start & 2) != 0)
                        continue;

                    int stop;
                    int stopX;
                    do
                    {
                        if (k >= found)
                            throw new Error();
                        stopX = (stop = crossings[k++]) >> 16;
                    }
                    while ((stop & 2) != 0);
                    if (startX < left)
                        startX = left;
                    if (stopX > right)
                        stopX = right + 1;
                    if (startX < stopX)
                    {
                        int d = rowPos + startX;
                        // prepareTile was given the full bounding width, so startX - originX stays
                        // inside one pattern row without wrapping.
                        int p = patRowPos + (startX - originX);
                        int dEnd = rowPos + stopX;
                        switch (rop)
                        {
                        case 6:
                            for (; d < dEnd; d++, p++)
                                img[d] = img[d] ^ pattern[p] | mask;
                            break;
                        case 12:
                            for (; d < dEnd; d++, p++)
                                img[d] = pattern[p];
                            break;
                        default:
                            for (; d < dEnd; d++, p++)
                                img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                            break;
                        }
                    }
                }
            }
            else
            {
                int windingCount = 0;
                int prevX = 0;
                int k = 0;
                while (k < found)
                {
                    int crossing;
                    int crossX = (crossing = crossings[k++]) >> 16;
                    if ((crossing & 2) == 0)
                    {
                        if (windingCount != 0)
                        {
                            if (prevX < left)
                                prevX = left;
                            if (crossX > right)
                                crossX = right + 1;
                            if (prevX < crossX)
                            {
                                int d = rowPos + prevX;
                                int p = patRowPos + (prevX - originX);
                                int dEnd = rowPos + crossX;
                                switch (rop)
                                {
                                case 6:
                                    for (; d < dEnd; d++, p++)
                                        img[d] = img[d] ^ pattern[p] | mask;
                                    break;
                                case 12:
                                    for (; d < dEnd; d++, p++)
                                        img[d] = pattern[p];
                                    break;
                                default:
                                    for (; d < dEnd; d++, p++)
                                        img[d] = AudioBuffer.applyRop(rop, img[d], pattern[p]) | mask;
                                    break;
                                }
                            }
                        }
                        if ((crossing & 4) != 0)
                            windingCount++;
                        else
                            windingCount--;
                        prevX = crossX;
                    }
                }
            }
            row++;
            edgePos += edgeStride;
            rowPos += pitch;
            // patRowPos advances one pattern row per target row and wraps at patSize, so it stays
            // equal to (row - originY) % patRows rows.
            if ((patRowPos += patPitch) == patSize)
                patRowPos = 0;
        }

        if (ready)
            drawRect(minX, minY, maxX, maxY);
    }

/************************************** TRANSPARENT BLITS ****************************************/

    protected final void drawRect(int x, int y, int width, int height, Object src, int srcX, int srcY, int srcPitch, int flags, int transparentColor)
    {
        // Copies a width × height block from src at srcX,srcY (pitch srcPitch) to the target at
        // x,y. Flag 4 alpha-blends, flag 8 skips pixels that match the colour key, and without
        // either the block goes through blitRop with 12, the value this class's own loops treat as
        // a plain copy. The caller clips, and no area is reported here.
        int[] img = target;
        int pitch = width2;
        if ((flags & 4) != 0)
        {
            // alpha blending
            int[] srcImg = (int[]) src;
            int[] row;
            if ((row = rowBuffer) == null || row.length < width)
                rowBuffer = row = new int[width];

            int endY = y + height;
            int d = y * pitch + x;
            int s = srcY * srcPitch + srcX;
            // Each target row is converted with palette2 before blending and back with
            // indexedConverter afterwards, so blending works on the values palette2 produces.
            ColorConverter toSource = palette2;
            ColorConverter toTarget = indexedConverter;
            for (int yy = y; yy < endY; yy++)
            {
                int p = d;
                int end = d + width;
                int k = 0;
                while (p < end)
                    row[k++] = img[p++];
                toSource.convertInts(row, 0, width);

                int sp = s;
                int sEnd = s + width;
                int k2 = 0;
                while (sp < sEnd)
                {
                    int argb;
                    int alpha;
                    // Alpha 255 copies the source and 0 keeps the target. Other values add the
                    // source components unscaled to target*(255-alpha)/255, treating the source
                    // colour as already multiplied by alpha: alpha 128, source red 100 and target
                    // red 200 give 200*127/255=99, plus 100 makes 199.
                    if ((alpha = ((argb = srcImg[sp++]) & ~0xFFFFFF) >>> 24) == 255)
                        row[k2] = argb;
                    else if (alpha != 0)
                    {
                        int r = argb >>> 16 & 0xFF;
                        int g = argb >>> 8 & 0xFF;
                        int b = argb & 0xFF;
                        int back;
                        int backR = (back = row[k2]) >>> 16 & 0xFF;
                        int backG = back >>> 8 & 0xFF;
                        int backB = back & 0xFF;
                        int inv = 255 - alpha;
                        row[k2] = backR * inv / 255 + r << 16 | backG * inv / 255 + g << 8 | backB * inv / 255 + b;
                    }
                    k2++;
                }
                toTarget.convertInts(row, 0, width);
                System.arraycopy(row, 0, img, d, width);
                d += pitch;
                s += srcPitch;
            }
            return;
        }

        if ((flags & 8) != 0)
        {
            // colour keyed copy
            int[] srcImg = (int[]) src;
            // Only the bits in the inherited rowSpan mask are compared, so a pixel is skipped when
            // (c & rowSpan) equals transparentColor & rowSpan.
            int keyMask = rowSpan;
            int rows = height;
            int destSkip = pitch - width;
            int srcSkip = srcPitch - width;
            int key = transparentColor & keyMask;
            // As in drawCacheSlotEx, a destination at or after the source in row-major order is
            // copied backwards from the bottom-right, which keeps an overlapping copy within one
            // array correct.
            if (y >= srcY && (y != srcY || x >= srcX))
            {
                int d = (y + height - 1) * pitch + x + width;
                int s = (srcY + height - 1) * srcPitch + srcX + width;
                while (--rows >= 0)
                {
                    int end = d - width;
                    while (d > end)
                    {
                        d--;
                        s--;
                        int c;
                        if (((c = srcImg[s]) & keyMask) != key)
                            img[d] = c;
                    }
                    d -= destSkip;
                    s -= srcSkip;
                }
            }
            else
            {
                int d = y * pitch + x;
                int s = srcY * srcPitch + srcX;
                while (--rows >= 0)
                {
                    int end = d + width;
                    for (; d < end; d++)
                    {
                        int c;
                        if (((c = srcImg[s++]) & keyMask) != key)
                            img[d] = c;
                    }
                    d += destSkip;
                    s += srcSkip;
                }
            }
            return;
        }

        AudioBuffer.blitRop(img, x, y, width, height, pitch, (int[]) src, srcX, srcY, srcPitch, 12);
    }

    protected final void drawRect(int x, int y, int width, int height, Object src, int srcX, int srcY, int tileW, int tileH, int srcPitch, int offX, int offY, int flags, int transparentColor)
    {
        // Like the other drawRect, but the source is a tileW × tileH tile at srcX,srcY that
        // repeats over the destination, starting at tile column offX and row offY. The alpha and
        // colour-key paths wrap columns after each run and rows at the tile height; the plain path
        // hands the offsets to blitTiled.
        int[] img = target;
        int pitch = width2;
        if ((flags & 4) != 0)
        {
            // alpha blending
            int[] srcImg = (int[]) src;
            int[] row;
            if ((row = rowBuffer) == null || row.length < width)
                rowBuffer = row = new int[width];

            int yy = y;
            int endY = y + height;
            int d = y * pitch + x;
            int base;
            int rowStart = (base = srcY * srcPitch + srcX) + offY * srcPitch;
            // limit is just past the tile's last row; rowStart goes back to base when it gets
            // there.
            int limit = base + tileH * srcPitch;
            ColorConverter toSource = palette2;
            ColorConverter toTarget = indexedConverter;
            while (yy < endY)
            {
                int p = d;
                int end = d + width;
                int k = 0;
                while (p < end)
                    row[k++] = img[p++];
                toSource.convertInts(row, 0, width);

                int s;
                int sEnd = (s = rowStart + offX) + width;
                // The first run ends at the tile's right edge (tileW - offX pixels) and later runs
                // are whole tile rows, while sEnd shrinks to the pixels still missing in this row.
                // Width 10, tileW 4 and offX 1 give runs of 3, 4 and 3.
                int run = tileW - offX;
                int k2 = 0;
                while (k2 < width)
                {
                    int stop;
                    if ((stop = s + run) > sEnd)
                        stop = sEnd;
                    while (s < stop)
                    {
                        int argb;
                        int alpha;
                        if ((alpha = ((argb = srcImg[s++]) & ~0xFFFFFF) >>> 24) == 255)
                            row[k2] = argb;
                        else if (alpha != 0)
                        {
                            int r = argb >>> 16 & 0xFF;
                            int g = argb >>> 8 & 0xFF;
                            int b = argb & 0xFF;
                            int back;
                            int backR = (back = row[k2]) >>> 16 & 0xFF;
                            int backG = back >>> 8 & 0xFF;
                            int backB = back & 0xFF;
                            int inv = 255 - alpha;
                            row[k2] = backR * inv / 255 + r << 16 | backG * inv / 255 + g << 8 | backB * inv / 255 + b;
                        }
                        k2++;
                    }
                    run = tileW;
                    s = rowStart;
                    sEnd = s + width - k2;
                }
                toTarget.convertInts(row, 0, width);
                System.arraycopy(row, 0, img, d, width);
                d += pitch;
                rowStart += srcPitch;
                yy++;
                if (rowStart >= limit)
                    rowStart = base;
            }
            return;
        }

        if ((flags & 8) != 0)
        {
            // colour keyed copy
            int[] srcImg = (int[]) src;
            int keyMask = rowSpan;
            int remaining = height;
            int destSkip = pitch - width;
            int d = y * pitch + x;
            int base;
            int rowStart = (base = srcY * srcPitch + srcX) + offY * srcPitch;
            int firstRun = tileW - offX;
            // The first band covers tileH - offY rows and later bands whole tiles; after each band
            // rowStart returns to the tile's first row.
            int rowsLeft = tileH - offY;
            int key = transparentColor & keyMask;
            while (remaining > 0)
            {
                int rows = rowsLeft;
                if (rowsLeft > remaining)
                    rows = remaining;
                remaining -= rows;
                while (--rows >= 0)
                {
                    int end = d + width;
                    int run = firstRun;
                    int lineStart = rowStart;
                    int s = rowStart + offX;
                    while (d < end)
                    {
                        int stop;
                        if ((stop = d + run) > end)
                            stop = end;
                        for (; d < stop; d++)
                        {
                            int c;
                            if (((c = srcImg[s++]) & keyMask) != key)
                                img[d] = c;
                        }
                        s = lineStart;
                        run = tileW;
                    }
                    d += destSkip;
                    // After the last run s is back at lineStart, so this moves on to the next tile
                    // row.
                    rowStart = s + srcPitch;
                }
                rowStart = base;
                rowsLeft = tileH;
            }
            return;
        }

        AudioBuffer.blitTiled(img, x, y, width, height, pitch, (int[]) src, srcX, srcY, tileW, tileH, srcPitch, 12, offX, offY);
    }

/************************************** EXTENSION ****************************************/

    protected final Object createBuffer(int w, int h)
    {
        // Returns the shared codecBuffer grown to at least w*h, neither cleared nor trimmed. Its
        // contents are replaced by the next decode or tile preparation that uses codecBuffer.
        int size = w*h;
        int[] buffer;
        if ((buffer = codecBuffer) == null || buffer.length < size)
            codecBuffer = buffer = new int[size];
        return buffer;
    }
}
