/*
 * Renders drawing orders in software into arrays of 16-bit pixels, one short per pixel in
 * row-major order. The constructor allocates the main array, and copyBitmap picks the target array
 * `source` that the drawing orders write with stride width2, setting ready to whether that target
 * is the main array. Orders that change `source` and see ready set pass the changed area to
 * inherited helpers. Decoders turn 8, 15, 16, 24 and 32 bpp data into shorts through shared
 * grow-only scratch arrays, so a returned scratch array holds valid data only until the next call
 * that reuses it. prepareTile leaves its result size in tileWidth and tileHeight for the caller to
 * read at once.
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
 * Final subclass of PixelSurface2 that stores pixels as shorts; the super constructor receives the
 * size, the bpp value and a trailing 1. Inherited fields carry the clip rectangle (inclusive on
 * all four sides), the target size width2 and height2, the color converters and the shared int and
 * byte scratch arrays. The area callbacks take different argument forms: fillRect2 takes x, y,
 * width and height, while drawRect, fillRectColor and clearRect take inclusive left, top, right
 * and bottom.
 */
public final class PixelSurface extends PixelSurface2 {

    /**
     * Main pixel array of width * height shorts, row-major with stride this.width. getBitmap hands
     * it out, drawCompressed and drawCompressedEx write it directly, and drawPatch reads it as its
     * copy source.
     */
    private short[] pixels;
    /**
     * Array the drawing orders write, chosen by copyBitmap; its row stride is width2 and its row
     * count height2, which need not match the main array.
     */
    private short[] source;
    /**
     * Packed block store shared by drawBitmapOrder, which fills it from source, and drawRectOrder,
     * which copies it back; both index it with caller-supplied offsets. It stays null until clear
     * runs.
     */
    private short[] backBuffer;
    /**
     * Grow-only short scratch array reused by decodeTile, drawCompressed, drawCompressedEx,
     * prepareTile and createBuffer, so data placed in it is overwritten by the next of these
     * calls.
     */
    private short[] scratchBuffer;
    /**
     * Grow-only array that receives the rotated brush in prepareTile when the brush origin is not
     * already aligned.
     */
    private short[] rowBuffer;
    /**
     * Width and height of the array most recently returned by prepareTile; callers copy them right
     * after the call, before prepareTile can run again.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Grown on demand to the widest span blended by either drawRect overload; each target row is
     * widened into it as ints before blending.
     */
    private int[] rowPixels; // one row for alpha blending

    /**
     * Passes the size and bpp to the super constructor, then allocates the main array; when the
     * inherited surface field is non-null, the new array and its size are also handed to
     * driver.drawBitmap.
     */
    public PixelSurface(DisplayDriver driver, OrderEncoder encoder,
                        int width, int height, int bpp) {
        super(driver, encoder, width, height, bpp, 1);
        // Allocated after super returns, so code run by the super constructor still sees this
        // field as null.
        pixels = new short[width * height];
        if (surface != null) {
            driver.drawBitmap(pixels, width, height);
        }
    }

    /**
     * Converts a 24-bit RGB value to the surface's pixel value through the inherited palette;
     * callers use it only when usePalette is set.
     */
    private int toPixel(int rgb24) {
        return palette.convertPixel(rgb24);
    }

    /**
     * Returns the live main array itself, so later drawing into it is visible to whoever holds the
     * reference.
     */
    public final Object getBitmap() {
        return pixels;
    }

    /**
     * Replaces backBuffer with a fresh zero-filled array of 480 * 480 = 230400 shorts; the offsets
     * and block sizes used by drawBitmapOrder and drawRectOrder must stay inside that length.
     */
    public final void clear() {
        backBuffer = new short[480 * 480];
    }

    /**
     * Switches the drawing target: obj must be a short array with the given width as stride and
     * height as row count. Later orders clip against the inherited clip fields, not against these
     * dimensions, so the clip rectangle has to fit inside this target.
     */
    public final void copyBitmap(Object obj, int width, int height) {
        source = (short[]) obj;
        width2 = width;
        height2 = height;
        // Reference comparison: ready is true only when the caller passes back the very array held
        // in pixels, and the orders that test it make their area callbacks only then.
        ready = (source == pixels);
        // resetState runs after the new target and its size are stored, so it sees the updated
        // fields.
        resetState();
    }

    /**
     * Applies one of the constant raster operations 0x00, 0x55, 0xAA or 0xFF to a rectangle of
     * source after trimming it to the clip bounds. Only 0x55 depends on the old pixels, inverting
     * every bit, and 0xAA leaves everything as it is. Any other code logs a warning through
     * RdpDisplay.warn and draws nothing.
     */
    public final void drawSpan(int x, int y, int width, int height, int ropCode) {
        // Clipping on the left or top shortens the size by the part cut off: x = -3, width = 10
        // with clipLeft = 0 gives x = 0, width = 7.
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
        }
        // Right and bottom clip edges are inclusive: x = 95, width = 10 with clipRight = 99 gives
        // width = 5, covering columns 95 to 99.
        if (x + width - 1 > clipRight) {
            width = clipRight - x + 1;
        }
        if (y + height - 1 > clipBottom) {
            height = clipBottom - y + 1;
        }
        // A rectangle wholly outside the clip ends up with a zero or negative size here and is
        // dropped before any index is computed.
        if (width <= 0 || height <= 0) {
            return;
        }

        short[] dst = source;
        int pitch = this.width2;
        // offset walks the rectangle row by row; after width pixels, adding remain = pitch - width
        // reaches the same column one row down, so a 640-wide target and a 100-pixel rectangle
        // skip 540 entries per row.
        int offset = x + y * pitch;
        int remain = pitch - width;
        int rows = height;

        switch (ropCode) {
        case 0:
            // The array receives 0, while the area callback is given blackPixel as the color.
            int blackVal = blackPixel;
            while (--rows >= 0) {
                int end = offset + width;
                while (offset < end) {
                    dst[offset++] = 0;
                }
                offset += remain;
            }
            if (ready) {
                fillRectColor(x, y, x + width - 1, y + height - 1, blackVal);
                return;
            }
            return;

        case 85: // 0x55
            while (--rows >= 0) {
                int end = offset + width;
                while (offset < end) {
                    // Bitwise complement of all 16 bits, so running this case twice restores the
                    // original pixels.
                    dst[offset] = (short) ~dst[offset];
                    offset++;
                }
                offset += remain;
            }
            if (ready) {
                fillRect2(x, y, width, height);
                return;
            }
            return;

        case 170: // 0xAA
            // Leaves the target untouched and makes no area callback.
            return;

        case 255:
            while (--rows >= 0) {
                int end = offset + width;
                while (offset < end) {
                    // -1 sets all 16 bits; the area callback receives the inherited maxColor.
                    dst[offset++] = -1;
                }
                offset += remain;
            }
            if (ready) {
                fillRectColor(x, y, x + width - 1, y + height - 1, maxColor);
                return;
            }
            return;
        }

        RdpDisplay.warn("Unknown ROP " + ropCode + " in dest blt.");
    }

    /**
     * Fills the clipped rectangle with one color, converted by toPixel when usePalette is set.
     * fillRectColor runs only when mark is true and ready is set, and it receives the converted
     * color; drawControlled passes mark = true for its solid-brush case.
     */
    public final void drawLineFlagged(int x, int y, int width, int height, int color, boolean mark) {
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
        }
        if (x + width - 1 > clipRight) {
            width = clipRight - x + 1;
        }
        if (y + height - 1 > clipBottom) {
            height = clipBottom - y + 1;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // Conversion happens after clipping, so a fully clipped rectangle never reaches the
        // palette.
        if (usePalette) {
            color = toPixel(color);
        }

        short[] dst = source;
        int pitch = this.width2;
        int offset = x + y * pitch;
        int remain = pitch - width;
        int rows = height;

        while (--rows >= 0) {
            int end = offset + width;
            while (offset < end) {
                dst[offset++] = (short) color;
            }
            offset += remain;
        }
        if (mark && ready) {
            fillRectColor(x, y, x + width - 1, y + height - 1, color);
        }
    }

    /**
     * Draws a 1-bit mask from slot.payload at (x, y), taking its width from slot.flags and its
     * height from slot.state. Each mask row is padded to whole bytes and read from the most
     * significant bit down; set bits write the color and clear bits leave the pixel. The inclusive
     * box left..right, top..bottom is trimmed to the clip first, then the mask to the box. With
     * ready set the whole trimmed box goes to drawRect, even when no mask pixel lands inside it.
     */
    public final void drawSpanSlot(int left, int top, int right, int bottom,
        int x, int y, int color, Slot slot) {

        if (left < clipLeft) {
            left = clipLeft;
        }
        if (top < clipTop) {
            top = clipTop;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        // A box with nothing left after clipping returns without a callback.
        if (left > right || top > bottom) {
            return;
        }

        int bitWidth = slot.flags;
        int bitHeight = slot.state;
        int skipX = 0;
        int skipY = 0;
        // Right and bottom are trimmed using the untrimmed origin, then left and top cut the
        // leading part: a 10-pixel mask at x = 5 in box 8..20 keeps 10 on the right test, then
        // gets skipX = 3, bitWidth = 7, x = 8.
        if (x + bitWidth - 1 > right) {
            bitWidth = right - x + 1;
        }
        if (y + bitHeight - 1 > bottom) {
            bitHeight = bottom - y + 1;
        }
        if (x < left) {
            int offX = left - x;
            bitWidth -= offX;
            skipX = offX;
            x = left;
        }
        if (y < top) {
            int offY = top - y;
            bitHeight -= offY;
            skipY = offY;
            y = top;
        }
        if (bitWidth <= 0 || bitHeight <= 0) {
            if (ready) {
                drawRect(left, top, right, bottom);
            }
            return;
        }

        // Bytes per mask row, rounded up: a 10-pixel-wide mask takes (10 + 7) >> 3 = 2 bytes.
        int rowLength = slot.flags + 7 >> 3;
        // Starting byte: skipY whole rows, then the byte holding column skipX; the other skipX & 7
        // bits of that byte are discarded by the shift below.
        int bitIndex = skipY * rowLength + (skipX >> 3);
        int offset = y * width2 + x;
        short[] dst = source;
        byte[] bits = (byte[]) slot.payload;
        // Bytes of each row the inner loop does not read. It reads from byte skipX >> 3 through
        // byte (skipX + bitWidth + 7 >> 3) - 1, so with rowLength 2, skipX 3, bitWidth 7 it reads
        // bytes 0 and 1 and remain is 0.
        int remain = rowLength - (skipX + bitWidth + 7 >> 3) + (skipX >> 3);
        int pixelRemain = width2 - bitWidth;
        int color2 = usePalette ? toPixel(color) : color;

        while (--bitHeight >= 0) {
            int end = offset + bitWidth;
            // The byte sits in bits 0 to 7 with eight sentinel ones in bits 24 to 31. Each left
            // shift moves the next mask bit into bit 7, where the byte cast tests it, and bit 31
            // stays 1 until eight shifts after the load, so the mask turns non-negative exactly
            // when this byte is used up. The initial shift by skipX & 7 drops skipped columns:
            // skipX = 3 leaves 5 pixels in the first byte.
            int mask = ((bits[bitIndex++] & 0xFF) | 0xFF000000) << (skipX & 7);
            while (offset < end) {
                // The next byte is loaded only when a pixel needs it, so a row ending on a byte
                // boundary does not read ahead; the remain count depends on that.
                if (mask >= 0) {
                    mask = (bits[bitIndex++] & 0xFF) | 0xFF000000;
                }
                if ((byte) mask < 0) {
                    dst[offset] = (short) color2;
                }
                mask <<= 1;
                offset++;
            }
            bitIndex += remain;
            offset += pixelRemain;
        }
        if (ready) {
            drawRect(left, top, right, bottom);
        }
    }

    /**
     * Draws a batch of 1-bit masks in one color: xBatch holds count (x, y) pairs in order and
     * maskBatch the matching slots, each read as in drawSpanSlot. x and y are the box's left and
     * top, width1 and height1 its inclusive right and bottom, all trimmed to the clip. When mark
     * is true and ready is set, the union of the drawn parts goes to drawRect once at the end.
     */
    public final void drawSlots(int x, int y, int width1, int height1,
        int[] xBatch, int color, Slot[] maskBatch, int count, boolean mark) {

        if (x < clipLeft) {
            x = clipLeft;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        // No early exit is needed for an empty box: the per-mask trimming then leaves drawW or
        // drawH at zero or below, so nothing is drawn.
        if (width1 > clipRight) {
            width1 = clipRight;
        }
        if (height1 > clipBottom) {
            height1 = clipBottom;
        }

        int q = 0;
        short[] dst = source;
        int stride = this.width2;
        int finalColor = usePalette ? toPixel(color) : color;
        boolean active = mark && ready;

        // Sentinels: the first visible mask replaces them, and if none is visible dirtyX keeps
        // Integer.MAX_VALUE and the callback is skipped.
        int dirtyX = Integer.MAX_VALUE;
        int dirtyY = Integer.MAX_VALUE;
        int dirtyR = Integer.MIN_VALUE;
        int dirtyB = Integer.MIN_VALUE;

        for (int y2 = 0; y2 < count; y2++) {
            int oX = xBatch[q++];
            int oY = xBatch[q++];
            Slot s = maskBatch[y2];
            int rawW = s.flags;
            int rawH = s.state;

            int skipX = 0;
            int skipY = 0;
            int drawW = rawW;
            int drawH = rawH;

            // Same trimming order as drawSpanSlot, against the shared box instead of a per-call
            // box.
            if (oX + rawW - 1 > width1) {
                drawW = width1 - oX + 1;
            }
            if (oY + rawH - 1 > height1) {
                drawH = height1 - oY + 1;
            }

            // Clip left
            if (oX < x) {
                int delta = x - oX;
                drawW -= delta;
                skipX = delta;
                oX = x;
            }
            // Clip top
            if (oY < y) {
                int delta = y - oY;
                drawH -= delta;
                skipY = delta;
                oY = y;
            }

            if (drawW > 0 && drawH > 0) {
                byte[] bmp = (byte[]) s.payload;

                // Byte stride of this mask comes from its untrimmed width.
                int rs = s.flags + 7 >> 3;
                int bIdx = skipY * rs + (skipX >> 3);
                int pIdx = oX + oY * stride;

                // gap and sk play the roles of remain and pixelRemain in drawSpanSlot.
                int gap = rs - (skipX + drawW + 7 >> 3) + (skipX >> 3);
                int sk = stride - drawW;

                // Track dirty region
                if (active) {
                    // Only masks with visible pixels extend the union, measured after trimming.
                    if (oX < dirtyX) dirtyX = oX;
                    if (oY < dirtyY) dirtyY = oY;
                    int r = oX + drawW - 1;
                    if (r > dirtyR) dirtyR = r;
                    int b = oY + drawH - 1;
                    if (b > dirtyB) dirtyB = b;
                }

                while (--drawH >= 0) {
                    int pEnd = pIdx + drawW;
                    // Same sentinel-bit reader as in drawSpanSlot.
                    int val = ((bmp[bIdx++] & 0xFF) | 0xFF000000) << (skipX & 7);

                    while (pIdx < pEnd) {
                        if (val >= 0) {
                            val = (bmp[bIdx++] & 0xFF) | 0xFF000000;
                        }
                        if ((byte) val < 0) {
                            dst[pIdx] = (short) finalColor;
                        }
                        val <<= 1;
                        pIdx++;
                    }
                    bIdx += gap;
                    pIdx += sk;
                }
            }
        }
        if (active && dirtyX != Integer.MAX_VALUE) {
            drawRect(dirtyX, dirtyY, dirtyR, dirtyB);
        }
    }

    /**
     * Returns a short array of exactly width * height entries. A buffer of that exact length is
     * reused and passed to AudioBuffer.fill with blackPixel; null or any other length yields a new
     * array, which keeps Java's zero fill and skips the fill call. The local pixels hides the
     * field of the same name.
     */
    public final Object cacheBitmap(int width, int height, Object buffer) {
        short[] pixels = (short[]) buffer;
        int size = width * height;
        boolean wasReallocated = false;

        if (pixels == null || pixels.length != size) {
            pixels = new short[size];
            wasReallocated = true;
        }
        if (!wasReallocated) {
            AudioBuffer.fill(pixels, 0, size, blackPixel);
        }
        return pixels;
    }

    /**
     * Decodes a w by h bitmap without resampling by passing w and h as both source and destination
     * size. The third argument lands in decode's depth slot and goes on to the AudioBuffer decoder
     * in the position where drawCompressed passes an end offset; createPattern calls this with
     * off3 + dataCount there. srcDepth picks the pixel format.
     */
    public final Object decodeBitmap(byte[] src, int off, int bpp, int w, int h, int srcDepth, Object dest) {
        return decode(src, off, bpp, w, h, w, h, srcDepth, dest);
    }

    /**
     * dest is reused only when its length is exactly srcW * srcH, otherwise a new array is
     * returned, so callers use the return value. 32 and 24 bpp decode to ints in pixelBuffer and
     * are narrowed by indexedConverter; 16 and 15 bpp both use decode15 and are converted in place
     * only when the matching converter has hasAlphaOutput set; 8 bpp always goes through
     * monoConverter. Other depths throw Error.
     */
    protected final Object decode(byte[] src, int srcOff, int depth,
                                  int srcW, int srcH, int dstW, int dstH, int bpp, Object dest) {
        short[] out = (short[]) dest;
        int size = srcW * srcH;
        if (out == null || out.length != size) {
            out = new short[size];
        }

        switch (bpp) {
        case 32:
            // pixelBuffer only grows and is shared with other decoders and the polygon fills, so
            // its contents do not outlive the next such call.
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            AudioBuffer.decode32(src, srcOff, depth, pixelBuffer, srcW, srcH, dstW, dstH);
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, out, 0);
            break;

        case 24:
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            AudioBuffer.decode24(src, srcOff, depth, pixelBuffer, srcW, srcH, dstW, dstH);
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, out, 0);
            break;

        case 16:
            // 16 bpp pairs decode15 with rgb24Converter and 15 bpp with rgb16Converter; the
            // converter is the only difference between the two cases.
            AudioBuffer.decode15(src, srcOff, depth, out, srcW, srcH, dstW, dstH);
            if (rgb24Converter.hasAlphaOutput) {
                rgb24Converter.convertShorts(out, 0, size);
            }
            break;

        case 15:
            AudioBuffer.decode15(src, srcOff, depth, out, srcW, srcH, dstW, dstH);
            if (rgb16Converter.hasAlphaOutput) {
                rgb16Converter.convertShorts(out, 0, size);
            }
            break;

        case 8:
            AudioBuffer.decode8(src, srcOff, depth, out, srcW, srcH, dstW, dstH);
            monoConverter.convertShorts(out, 0, size);
            break;

        default:
            throw new Error("unsupported color depth");
        }
        return out;
    }

    public final Object decodeBitmapEx(byte[] src, int offset, int end, int width, int height,
                                   int srcWidth, int rows, int bpp, int codec, Object dest) {
        return decodeTile(src, offset, end, width, height, srcWidth, height, rows, bpp, codec, dest);
    }

    /**
     * Decodes one tile into scratchBuffer at srcWidth * srcHeight, then copies height rows of
     * width pixels into dest, dropping srcWidth - width columns per row. Codec 0 reads raw data in
     * five depths, codec 1 goes through decodeRle, and anything else throws Error. Rows are read
     * from the last decoded row upward unless the decoder produced them top-down, which here
     * happens only for 32 bpp raw data with colorMode 4.
     */
    protected final Object decodeTile(byte[] src, int offset, int end, int width, int height,
        int srcWidth, int srcHeight, int rows, int bpp, int codec, Object dest) {

        int rowAdvance = srcWidth;
        int size = srcWidth * srcHeight;

        // Ensure scratchBuffer is large enough
        short[] tmp = scratchBuffer;
        // Grow-only; a longer array from an earlier call is kept.
        if (tmp == null || tmp.length < size) {
            tmp = new short[size];
            scratchBuffer = tmp;
        }

        int outLen = width * height;
        short[] out = (short[]) dest;
        // dest is reused only at exactly width * height entries; otherwise the result is a new
        // array.
        if (out == null || out.length != outLen) {
            out = new short[outLen];
        }

        // decoded rows are stored bottom-up unless the decoder delivers them top-down
        boolean topDown = false;

        switch (codec) {
        case 0: // Raw
            switch (bpp) {
            case 8:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                AudioBuffer.decodeRaw8(src, offset, end, pixelBuffer, 0, rows, srcWidth);
                monoConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            case 15:
                AudioBuffer.decodeShort(src, offset, end, tmp, 0, rows, srcWidth);
                if (rgb16Converter.hasAlphaOutput) {
                    rgb16Converter.convertShorts(tmp, 0, size);
                }
                break;

            case 16:
                AudioBuffer.decodeShort(src, offset, end, tmp, 0, rows, srcWidth);
                if (rgb24Converter.hasAlphaOutput) {
                    rgb24Converter.convertShorts(tmp, 0, size);
                }
                break;

            case 24:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                AudioBuffer.decodeRaw24(src, offset, end, pixelBuffer, 0, rows, srcWidth);
                indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            case 32:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                // With colorMode 4 the 32 bpp data goes to decodeCompressed, whose returned byte
                // array is kept in byteBuffer for the next decode.
                if (colorMode == 4) {
                    byteBuffer = AudioBuffer.decodeCompressed(src, offset, end, pixelBuffer, srcWidth, height, byteBuffer);
                    topDown = true;
                } else {
                    AudioBuffer.decodeRaw32(src, offset, end, pixelBuffer, 0, rows, srcWidth);
                }
                indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            default:
                throw new Error("unsupported color depth");
            }
            break;

        case 1: // RLE
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            // decodeRle also returns the byte scratch array, stored for reuse; its pixel output is
            // read bottom-up.
            byteBuffer = AudioBuffer.decodeRle(src, offset, end, pixelBuffer, srcWidth, height, byteBuffer);
            topDown = false;
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
            break;

        default:
            throw new Error("unsupported codec " + codec);
        }

        // Bottom-up rows start at the last decoded row and step back one stride: with srcWidth 64
        // and srcHeight 4, size is 256 and rows are copied from 192, 128, 64 and 0.
        int srcRow = 0;
        if (!topDown) {
            srcRow = size - srcWidth;
            rowAdvance = -srcWidth;
        }

        // Copy decoded rows to the output buffer
        if (width > 32) {
            // Rows wider than 32 pixels use System.arraycopy, narrower ones AudioBuffer.copyRow. i
            // advances by width up to outLen, so width 0 gives outLen 0 and copies nothing.
            for (int i = 0; i < outLen; i += width) {
                System.arraycopy(tmp, srcRow, out, i, width);
                srcRow += rowAdvance;
            }
        } else {
            for (int i = 0; i < outLen; i += width) {
                AudioBuffer.copyRow(tmp, srcRow, out, i, width);
                srcRow += rowAdvance;
            }
        }
        return out;
    }

    /**
     * Decodes a width by height bitmap in one of five depths into scratchBuffer, then copies its
     * top-left copyWidth by copyHeight block into the main pixels array at (dstX, dstY) with
     * stride this.width. Rows go top to bottom with no flip and no clipping, so the block must fit
     * both arrays. fillRect2 follows regardless of ready.
     */
    public final void drawCompressed(byte[] src, int offset, int end, int width, int height, int bpp,
                                  int dstX, int dstY, int copyWidth, int copyHeight) {

        int size = width * height;

        short[] tmp = scratchBuffer;
        if (tmp == null || tmp.length < size) {
            tmp = new short[size];
            scratchBuffer = tmp;
        }

        switch (bpp) {
        case 8:
            AudioBuffer.decode8(src, offset, end, tmp, width, height, width, height);
            monoConverter.convertShorts(tmp, 0, size);
            break;

        case 15:
            AudioBuffer.decode15(src, offset, end, tmp, width, height, width, height);
            if (rgb16Converter.hasAlphaOutput) {
                rgb16Converter.convertShorts(tmp, 0, size);
            }
            break;

        case 16:
            AudioBuffer.decode15(src, offset, end, tmp, width, height, width, height);
            if (rgb24Converter.hasAlphaOutput) {
                rgb24Converter.convertShorts(tmp, 0, size);
            }
            break;

        case 24:
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            AudioBuffer.decode24(src, offset, end, pixelBuffer, width, height, width, height);
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
            break;

        case 32:
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            AudioBuffer.decode32(src, offset, end, pixelBuffer, width, height, width, height);
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
            break;

        default:
            throw new Error("unsupported color depth");
        }

        // Stride of the main array rather than width2, because the target here is pixels, not
        // source.
        int stride = this.width;
        int srcRow = 0;
        int dstOffset = dstY * stride + dstX;
        short[] dest = pixels;

        // long rows go through System.arraycopy, short ones through the row helper
        if (copyWidth > 32) {
            int rows = copyHeight;
            while (--rows >= 0) {
                System.arraycopy(tmp, srcRow, dest, dstOffset, copyWidth);
                srcRow += width;
                dstOffset += stride;
            }
        } else {
            int rows = copyHeight;
            while (--rows >= 0) {
                AudioBuffer.copyRow(tmp, srcRow, dest, dstOffset, copyWidth);
                srcRow += width;
                dstOffset += stride;
            }
        }
        fillRect2(dstX, dstY, copyWidth, copyHeight);
    }

    /**
     * Like drawCompressed with a codec choice: codec 0 reads raw data, codec 1 goes through
     * decodeRle, codec 2 and others throw Error. Rows are read bottom-up except in the 32 bpp raw
     * case, which always uses decodeCompressed here and reads top-down. The copy into pixels at
     * (dstX, dstY) is unclipped, and fillRect2 follows regardless of ready.
     */
    public final void drawCompressedEx(byte[] src, int offset, int end, int width, int height,
        int srcWidth, int rows, int bpp, int codec, int dstX, int dstY, int copyWidth, int copyHeight) {

        int size = width * height;
        short[] tmp = scratchBuffer;
        boolean topDown = false;

        // scratchBuffer is sized inside the codec cases, after the codec is known to be handled.
        switch (codec) {
        case 0: // Raw
            if (tmp == null || tmp.length < size) {
                tmp = new short[size];
                scratchBuffer = tmp;
            }
            switch (bpp) {
            case 8:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                AudioBuffer.decodeRaw8(src, offset, end, pixelBuffer, 0, rows, srcWidth);
                monoConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            case 15:
                AudioBuffer.decodeShort(src, offset, end, tmp, 0, rows, srcWidth);
                if (rgb16Converter.hasAlphaOutput) {
                    rgb16Converter.convertShorts(tmp, 0, size);
                }
                break;

            case 16:
                AudioBuffer.decodeShort(src, offset, end, tmp, 0, rows, srcWidth);
                if (rgb24Converter.hasAlphaOutput) {
                    rgb24Converter.convertShorts(tmp, 0, size);
                }
                break;

            case 24:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                AudioBuffer.decodeRaw24(src, offset, end, pixelBuffer, 0, rows, srcWidth);
                indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            case 32:
                if (pixelBuffer == null || pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                // Unlike decodeTile, this path does not consult colorMode.
                byteBuffer = AudioBuffer.decodeCompressed(src, offset, end, pixelBuffer, srcWidth, height, byteBuffer);
                topDown = true;
                indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
                break;

            default:
                throw new Error("unsupported color depth");
            }
            break;

        case 1: // RLE
            if (tmp == null || tmp.length < size) {
                tmp = new short[size];
                scratchBuffer = tmp;
            }
            if (pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }
            byteBuffer = AudioBuffer.decodeRle(src, offset, end, pixelBuffer, srcWidth, height, byteBuffer);
            topDown = false;
            indexedConverter.convertIntsToShorts(pixelBuffer, 0, size, tmp, 0);
            break;

        case 2:
            throw new Error("unsupported codec " + codec);
        default:
            throw new Error("unsupported codec " + codec);
        }

        int stride = this.width;
        int dstOffset = dstY * stride + dstX;
        short[] dest = pixels;
        int srcRow = 0;
        int rowAdvance = width;

        // Bottom-up data starts at row height - 1: width 64 and height 4 put the first row read at
        // 192 and each later one 64 entries earlier.
        if (!topDown) {
            srcRow = width * (height - 1);
            rowAdvance = -width;
        }

        if (copyWidth > 32) {
            int count = copyHeight;
            while (--count >= 0) {
                System.arraycopy(tmp, srcRow, dest, dstOffset, copyWidth);
                srcRow += rowAdvance;
                dstOffset += stride;
            }
        } else {
            int count = copyHeight;
            while (--count >= 0) {
                AudioBuffer.copyRow(tmp, srcRow, dest, dstOffset, copyWidth);
                srcRow += rowAdvance;
                dstOffset += stride;
            }
        }
        fillRect2(dstX, dstY, copyWidth, copyHeight);
    }

    /**
     * Copies the inclusive rectangle left..right, top..bottom of source into backBuffer at offset
     * as a packed block rowLength wide and bottom - top + 1 rows tall. Parts outside the target's
     * own bounds, columns 0..width2 - 1 and rows 0..height2 - 1, are written as blackPixel through
     * AudioBuffer.fill instead of being read; the clip rectangle plays no part. The rectangle is
     * expected to overlap the target.
     */
    public final void drawBitmapOrder(int offset, int left, int top, int right, int bottom) {
        int pitch1 = this.width2;
        int bufferHeightLocal = this.height2;

        // Block width taken before trimming, so every block row has the same length: left = -2,
        // right = 5 gives rowLength 8, and each row gets 2 padding entries then 6 copied ones.
        int rowLength = right - left + 1;
        int leftSkip = 0;
        if (left < 0) {
            leftSkip = -left;
            left = 0;
        }

        int topSkip = 0;
        if (top < 0) {
            topSkip = -top;
            top = 0;
        }

        int rightSkip = 0;
        // rightSkip and bottomSkip count the columns and rows past the target's last index, padded
        // after the copied part.
        if (right >= pitch1) {
            rightSkip = right - pitch1 + 1;
            right = pitch1 - 1;
        }

        int bottomSkip = 0;
        if (bottom >= bufferHeightLocal) {
            bottomSkip = bottom - bufferHeightLocal + 1;
            bottom = bufferHeightLocal - 1;
        }

        int rows = bottom - top + 1;
        int cols = right - left + 1;

        short[] dst = source;
        short[] tile = backBuffer;

        int srcOffset = top * pitch1 + left;

        int blackVal = blackPixel;

        // top padding
        for (; topSkip > 0; topSkip--) {
            AudioBuffer.fill(tile, offset, rowLength, blackVal);
            offset += rowLength;
        }

        // Per row: left padding, copied columns, right padding, which add up to exactly rowLength,
        // so offset stays aligned with the packed layout.
        while (--rows >= 0) {
            if (leftSkip > 0) {
                AudioBuffer.fill(tile, offset, leftSkip, blackVal);
                offset += leftSkip;
            }
            System.arraycopy(dst, srcOffset, tile, offset, cols);
            srcOffset += pitch1;
            offset += cols;
            if (rightSkip > 0) {
                AudioBuffer.fill(tile, offset, rightSkip, blackVal);
                offset += rightSkip;
            }
        }

        // bottom padding
        for (; bottomSkip > 0; bottomSkip--) {
            AudioBuffer.fill(tile, offset, rowLength, blackVal);
            offset += rowLength;
        }
    }

    /**
     * Copies a packed block from backBuffer at offset into source at the inclusive rectangle
     * left..right, top..bottom, trimmed to the clip. The block's stride is the untrimmed width, so
     * trimming the left or top edge only advances offset into the block. With ready set, the
     * trimmed rectangle goes to drawRect.
     */
    public final void drawRectOrder(int offset, int left, int top, int right, int bottom) {
        int srcStride = right - left + 1;

        // Adjust X if out of clip rect
        if (left < clipLeft) {
            // For left = 10, top = 5, clipLeft = 12, clipTop = 8 and a 20-wide block, offset grows
            // by 2 and then by 3 * 20 = 60, landing on the first visible entry.
            offset += clipLeft - left;
            left = clipLeft;
        }
        // Adjust Y if out of clip rect
        if (top < clipTop) {
            offset += (clipTop - top) * srcStride;
            top = clipTop;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }

        // Only the horizontal range is tested; an empty vertical range makes rows zero or
        // negative, so the loop copies nothing.
        if (left > right) return;
        int rows = bottom - top + 1;
        short[] src = backBuffer;
        short[] dst = source;

        int dstOffset = top * width2 + left;
        int copyLen = right - left + 1;

        while (--rows >= 0) {
            System.arraycopy(src, offset, dst, dstOffset, copyLen);
            offset += srcStride;
            dstOffset += width2;
        }
        if (ready) {
            drawRect(left, top, right, bottom);
        }
    }

    /**
     * Builds a pattern image from raw data. 1 bpp with no palette returns a byte copy of the mask,
     * rows padded to whole bytes. Otherwise the result is shorts: 1 and 2 bpp expand through the
     * palette with the first data row written to the last output row, and 8 to 32 bpp go through
     * decodeBitmap. For 1 bpp, uniformFlag is written only when every pixel uses the same palette
     * entry; otherwise it is left unchanged.
     */
    public final Object createPattern(int x, int y, int width, int height, int bpp, byte[] data,
                                      int off3, boolean flag, int[] palette, Object dest, int[] uniformFlag) {

        // Fast path: 1bpp without palette means bit mask directly
        if (bpp == 1 && palette == null) {
            // (width + 7) >> 3 bytes per row, so a 10 by 4 mask copies 8 bytes; dest is reused
            // only at exactly that length.
            int maskSize = (width + 7 >> 3) * height;
            byte[] out = (byte[]) dest;
            if (out == null || out.length != maskSize) {
                out = new byte[maskSize];
            }
            System.arraycopy(data, off3, out, 0, maskSize);
            return out;
        }

        int totalPixels = width * height;
        short[] out;
        // Here a dest at least totalPixels long is kept; the 8 to 32 bpp path may still replace
        // it, since decode reuses only an exact length.
        if (dest == null) {
            out = new short[totalPixels];
        } else {
            out = (short[]) dest;
            if (out.length < totalPixels) {
                out = new short[totalPixels];
            }
        }

        // Without data the array comes back as found: a new one all zeros, a reused one with its
        // old contents.
        if (data == null) {
            return out;
        }

        switch (bpp) {
        case 1:
            // Raw colors are read before conversion, so uniformFlag[1] reports the caller's
            // original value rather than the converted pixel.
            int color0 = palette[0];
            int color1 = palette[1];
            // convertInts rewrites the caller's palette array in place, so its first two entries
            // hold converted pixels afterwards.
            if (usePalette) {
                this.palette.convertInts(palette, 0, 2);
            }
            short p0 = (short) palette[0];
            short p1 = (short) palette[1];

            int pixel0or1 = 0;
            // Rows are written bottom-up: each row fills forward from writeOffset, then stepping
            // back two widths reaches the start of the row above. For width 4, height 3 the rows
            // land at 8..11, 4..7 and 0..3.
            int writeOffset = totalPixels - width;
            int lineGap = width << 1;

            while (--height >= 0) {
                int rowLen = width;
                // Each row begins on a fresh byte and uses the sentinel-bit reader of
                // drawSpanSlot; pixel0or1 counts set bits.
                int bitWord = (data[off3++] & 0xFF) | 0xFF000000;
                while (--rowLen >= 0) {
                    if (bitWord >= 0) {
                        bitWord = (data[off3++] & 0xFF) | 0xFF000000;
                    }
                    if ((byte) bitWord < 0) {
                        out[writeOffset++] = p1;
                        pixel0or1++;
                    } else {
                        out[writeOffset++] = p0;
                    }
                    bitWord <<= 1;
                }
                writeOffset -= lineGap;
            }

            // All bits clear or all bits set means one color throughout; mixed patterns leave
            // uniformFlag as it was.
            if (pixel0or1 == 0) {
                uniformFlag[0] = 1;
                uniformFlag[1] = color0;
            } else if (pixel0or1 == totalPixels) {
                uniformFlag[0] = 1;
                uniformFlag[1] = color1;
            }
            return out;

        // Four pixels per byte, highest bit pair first, each an index into a four-entry palette
        // that is converted in place when usePalette is set.
        case 2:
            if (usePalette) {
                this.palette.convertInts(palette, 0, 4);
            }
            int poff = totalPixels - width;
            int lgap = width << 1;
            // Full bytes first, then the leftover pixels from one more byte: width 6 reads one
            // full byte and then the top two pairs of the next.
            int moreColors = width >>> 2;
            int leftover = width & 3;

            while (--height >= 0) {
                int quarter = moreColors;
                while (--quarter >= 0) {
                    byte pVal = data[off3++];
                    out[poff++] = (short) palette[(pVal >> 6) & 3];
                    out[poff++] = (short) palette[(pVal >> 4) & 3];
                    out[poff++] = (short) palette[(pVal >> 2) & 3];
                    out[poff++] = (short) palette[pVal & 3];
                }
                if (leftover > 0) {
                    // tailVal is sign-extended from the byte, but masking with 3 after >> 6 makes
                    // that harmless; shifting left by two brings the next pair into bits 6 and 7.
                    int tailVal = data[off3++];
                    int rem = leftover;
                    do {
                        out[poff++] = (short) palette[(tailVal >> 6) & 3];
                        tailVal <<= 2;
                    } while (--rem > 0);
                }
                poff -= lgap;
            }
            return out;

        case 8:
        case 15:
        case 16:
        case 24:
        case 32:
            // Bytes per pixel rounded up: 15 and 16 bpp take 2, 24 takes 3, 32 takes 4; off3 +
            // dataCount is handed on as the decoder's end offset.
            int dataCount = (bpp + 7 >> 3) * totalPixels;
            return decodeBitmap(data, off3, off3 + dataCount, width, height, bpp, out);

        default:
            throw new Error("not impl im_bpp=" + bpp);
        }
    }

    /**
     * Expands a 1 bpp brush held in flags1: width from flags1.height, height from flags1.depth,
     * bits in flags1.owner as bytes read from index 0. Layout, in-place conversion of palette1 and
     * uniform-color reporting through params2 follow the 1 bpp case of createPattern.
     */
    public final Object createPatternFromFlags(ControlFlags flags1, int[] palette1,
                                      ControlFlags cache, int[] params2) {
        int width = flags1.height;
        int height = flags1.depth;
        int totalPixels = width * height;

        short[] px;
        // cache.owner is reused when cache is non-null and visible, and a new array is returned in
        // its place when it is shorter than totalPixels.
        if (cache != null && cache.visible) {
            px = (short[]) cache.owner;
            if (px.length < totalPixels) {
                px = new short[totalPixels];
            }
        } else {
            px = new short[totalPixels];
        }

        int color0 = palette1[0];
        int color1 = palette1[1];
        if (usePalette) {
            palette.convertInts(palette1, 0, 2);
        }

        byte[] data = (byte[]) flags1.owner;
        int bitIndex = 0;
        // First data row goes to the last output row, as in createPattern.
        int writeOffset = totalPixels - width;
        int lineGap = width << 1;
        short p0 = (short) palette1[0];
        short p1 = (short) palette1[1];

        int pixel0or1 = 0;

        int rows = height;
        while (--rows >= 0) {
            int rowEnd = writeOffset + width;
            int bitWord = (data[bitIndex++] & 0xFF) | 0xFF000000;
            while (writeOffset < rowEnd) {
                if (bitWord >= 0) {
                    bitWord = (data[bitIndex++] & 0xFF) | 0xFF000000;
                }
                if ((byte) bitWord < 0) {
                    px[writeOffset++] = p1;
                    pixel0or1++;
                } else {
                    px[writeOffset++] = p0;
                }
                bitWord <<= 1;
            }
            writeOffset -= lineGap;
        }

        if (pixel0or1 == 0) {
            params2[0] = 1;
            params2[1] = color0;
        } else if (pixel0or1 == totalPixels) {
            params2[0] = 1;
            params2[1] = color1;
        }
        return px;
    }

    /**
     * Returns the brush shifted so that pattern cell (0, 0) falls on pixel (x, y) given the brush
     * origin (originX, originY), widened when the area outgrows the brush. Its dimensions go to
     * tileWidth and tileHeight. The result may be rowBuffer, scratchBuffer or the brush's own
     * array, so callers only read it and finish with it before another call reuses those buffers.
     */
    private short[] prepareTile(int x, int y, int width, int height, ControlFlags brushData, int originX, int originY) {
        int tileW = brushData.height;
        int tileH = brushData.depth;
        short[] pattern;

        // Java's % keeps the sign of the dividend, so a negative remainder is moved into range: x
        // = 3, originX = 10, tileW = 8 gives -7, then 1.
        int shiftX = (x - originX) % tileW;
        if (shiftX < 0) {
            shiftX += tileW;
        }

        int shiftY = (y - originY) % tileH;
        if (shiftY < 0) {
            shiftY += tileH;
        }

        // With both shifts zero the brush array is used as it is.
        if (shiftX != 0 || shiftY != 0) {
            pattern = rowBuffer;
            int poolSize = tileW * tileH;
            if (pattern == null || pattern.length < poolSize) {
                pattern = new short[poolSize];
                rowBuffer = pattern;
            }

            // rotate the brush so that its origin lands on (x, y): right-hand columns first, then the left-hand ones
            short[] data = (short[]) brushData.owner;
            int rowLen = tileW - shiftX;
            int dest = 0;
            int src = shiftX;

            // Runs at most twice. The first pass copies columns shiftX..tileW - 1 to column 0, and
            // the second copies columns 0..shiftX - 1 after them, starting at dest = rowLen. With
            // shiftX = 0 the first pass already has src = 0 and copies whole rows, so the loop
            // stops after one pass.
            while (true) {
                int ty = shiftY;
                // rows from shiftY downwards go to the top of the pattern
                int copyDst = dest;
                // copyDst advances by tileW, the pattern's stride, even though each pass copies
                // only rowLen columns.
                int copySrc = ty * tileW + src;
                while (ty < tileH) {
                    System.arraycopy(data, copySrc, pattern, copyDst, rowLen);
                    ty++;
                    copySrc += tileW;
                    copyDst += tileW;
                }
                // rows above shiftY follow below them
                if (shiftY > 0) {
                    ty = 0;
                    copySrc = src;
                    while (ty < shiftY) {
                        System.arraycopy(data, copySrc, pattern, copyDst, rowLen);
                        ty++;
                        copySrc += tileW;
                        copyDst += tileW;
                    }
                }
                if (src == 0) {
                    break;
                }
                dest = rowLen;
                rowLen = shiftX;
                src = 0;
            }
        } else {
            pattern = (short[]) brushData.owner;
        }

        int resultW;
        int resultH;
        short[] result;
        // An area wider than the brush gets a pattern as wide as the area, so callers index
        // columns without wrapping; its height is capped at one brush height and callers wrap rows
        // with a modulo.
        if (width > tileW) {
            resultW = width;
            resultH = height < tileH ? height : tileH;
            result = scratchBuffer;
            int size = resultW * resultH;
            if (result == null || result.length < size) {
                result = new short[size];
                scratchBuffer = result;
            }
            AudioBuffer.scale(result, resultW, resultH, resultW, pattern, tileW, tileH, tileW);
        } else if (height >> 2 > tileH) {
            resultW = width < tileW ? width : tileW;
            resultH = height;
            result = scratchBuffer;
            int size = resultW * resultH;
            if (result == null || result.length < size) {
                result = new short[size];
                scratchBuffer = result;
            }
            AudioBuffer.scale(result, resultW, resultH, resultW, pattern, tileW, tileH, tileW);
        } else {
            // No widening needed, so the aligned brush is returned at its own size.
            resultW = tileW;
            resultH = tileH;
            result = pattern;
        }

        tileWidth = resultW;
        tileHeight = resultH;
        return result;
    }

    /**
     * Fills a rectangle with a brush. The operation passes through AudioBuffer.normalizeRop first,
     * and a ready brush with result 12 becomes a solid fill with tile.value through
     * drawLineFlagged, which clips for itself. Otherwise the clipped rectangle goes to
     * AudioBuffer.blit with the brush data, its size from tile.height and tile.depth, and the
     * brush offset at the clipped corner; a brush whose width field is 1 draws nothing on this
     * path.
     */
    public final void drawControlled(int x, int y, int width1, int height1, int bpp, ControlFlags tile, int originX, int originY) {
        int type = AudioBuffer.normalizeRop(bpp);
        if (tile.ready && type == 12) {
            drawLineFlagged(x, y, width1, height1, tile.value, true);
        } else {
            if (x < clipLeft) {
                width1 -= clipLeft - x;
                x = clipLeft;
            }
            if (y < clipTop) {
                height1 -= clipTop - y;
                y = clipTop;
            }
            if (x + width1 - 1 > clipRight) {
                width1 = clipRight - x + 1;
            }
            if (y + height1 - 1 > clipBottom) {
                height1 = clipBottom - y + 1;
            }
            if (width1 > 0 && height1 > 0 && tile.width != 1) {
                short[] tileData = (short[]) tile.owner;
                int tileW = tile.height;
                int tileH = tile.depth;

                // Brush offset of the clipped corner, made non-negative as in prepareTile.
                int ox = (x - originX) % tileW;
                if (ox < 0) {
                    ox += tileW;
                }

                int oy = (y - originY) % tileH;
                if (oy < 0) {
                    oy += tileH;
                }

                AudioBuffer.blit(source, x, y, width1, height1, width2, tileData, 0, 0, tileW, tileH, tileW, type, ox, oy);
                if (ready) {
                    fillRect2(x, y, width1, height1);
                }
            }
        }
    }

    /**
     * Copies a w by h block from a cached bitmap into source at (x, y) with operation bpp & 0xF
     * through AudioBuffer.blitRop. The cached bitmap is slot.value as shorts, slot.key wide and
     * slot.generation tall. The parameters width2 and height2 are the source corner in it and hide
     * the fields of the same name, so the target stride is read as this.width2.
     */
    public final void drawCacheSlot(int x, int y, int w, int h, int bpp, CacheSlot slot, int width2, int height2) {
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (y + h - 1 > clipBottom) {
            h = clipBottom - y + 1;
        }

        // The block is trimmed to the clip's right and bottom first, then to the cached bitmap's
        // extent, and only then are left and top clipped.
        int bw = slot.key;
        if (width2 + w > bw) {
            w = bw - width2;
        }

        int bh = slot.generation;
        if (height2 + h > bh) {
            h = bh - height2;
        }

        // Left and top clipping moves the source corner along: x = -4, w = 20, clipLeft 0 and
        // source corner 0 give x = 0, corner 4, w = 16.
        if (x < clipLeft) {
            int dx = clipLeft - x;
            x = clipLeft;
            width2 += dx;
            w -= dx;
        }
        if (y < clipTop) {
            int dy = clipTop - y;
            y = clipTop;
            height2 += dy;
            h -= dy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }

        AudioBuffer.blitRop(source, x, y, w, h, this.width2, (short[]) slot.value, width2, height2, bw, bpp & 0xF);
        if (ready) {
            fillRect2(x, y, w, h);
        }
    }

    /**
     * Combines three operands per pixel: the current target pixel, the cached bitmap slot.value
     * read from (originX, originY) with stride slot.key, and the brush prepared by prepareTile for
     * (x, y). Operation 108 is computed inline; every other value goes to
     * AudioBuffer.applyTernaryRop. Clipping follows drawCacheSlot, and a brush whose width field
     * is 1 draws nothing.
     */
    public final void drawCacheSlotEx(int x, int y, int width1, int height1, int rop, CacheSlot slot, int originX, int originY, ControlFlags tile, int tileOriginX, int tileOriginY) {
        if (x + width1 - 1 > clipRight) {
            width1 = clipRight - x + 1;
        }
        if (y + height1 - 1 > clipBottom) {
            height1 = clipBottom - y + 1;
        }

        int bw = slot.key;
        if (originX + width1 > bw) {
            width1 = bw - originX;
        }

        int bh = slot.generation;
        if (originY + height1 > bh) {
            height1 = bh - originY;
        }

        if (x < clipLeft) {
            int dx = clipLeft - x;
            x = clipLeft;
            originX += dx;
            width1 -= dx;
        }
        if (y < clipTop) {
            int dy = clipTop - y;
            y = clipTop;
            originY += dy;
            height1 -= dy;
        }
        if (width1 <= 0 || height1 <= 0 || tile.width == 1) {
            return;
        }

        short[] slotBitmap = (short[]) slot.value;
        // Prepared for the clipped corner, so brush row 0 lines up with target row y and each band
        // below starts at brush row 0 again.
        short[] tileData = prepareTile(x, y, width1, height1, tile, tileOriginX, tileOriginY);
        int tileW = tileWidth;
        int tileH = tileHeight;

        int rowY = y;
        int ps = width2;
        // one band of pattern rows per pass
        for (int curHeight = height1; curHeight > 0; curHeight -= tileH) {
            short[] dest = source;
            // Each band covers at most one brush height, since the prepared brush has only tileH
            // rows and t0 restarts at its first row.
            int segmentHeight = curHeight > tileH ? tileH : curHeight;
            int rows = segmentHeight;

            int skipDest = ps - width1;
            int skipSlot = bw - width1;
            // prepareTile makes the brush at least width1 wide, so skipTile is never negative.
            int skipTile = tileW - width1;

            int r0, s0, t0;
            boolean forward;
            // copy backwards when the destination lies behind the source, so overlapping areas stay intact
            if (rowY >= originY && (rowY != originY || x >= originX)) {
                // Backward indices start one past the last pixel of the band's bottom row and are
                // decremented before use.
                r0 = (rowY + segmentHeight - 1) * ps + x + width1;
                s0 = (originY + segmentHeight - 1) * bw + originX + width1;
                t0 = (segmentHeight - 1) * tileW + width1;
                forward = false;
            } else {
                r0 = rowY * ps + x;
                s0 = originY * bw + originX;
                t0 = 0;
                forward = true;
            }

            switch (rop) {
            case 108:
                if (forward) {
                    while (--rows >= 0) {
                        int ln = r0 + width1;
                        while (r0 < ln) {
                            // Java evaluates & before ^, so this is (target & brush) ^ bitmap.
                            dest[r0] = (short) (dest[r0] & tileData[t0] ^ slotBitmap[s0]);
                            r0++;
                            s0++;
                            t0++;
                        }
                        r0 += skipDest;
                        s0 += skipSlot;
                        t0 += skipTile;
                    }
                } else {
                    while (--rows >= 0) {
                        int ln = r0 - width1;
                        while (r0 > ln) {
                            r0--;
                            s0--;
                            t0--;
                            dest[r0] = (short) (dest[r0] & tileData[t0] ^ slotBitmap[s0]);
                        }
                        r0 -= skipDest;
                        s0 -= skipSlot;
                        t0 -= skipTile;
                    }
                }
                break;

            default: // arbitrary rop
                if (forward) {
                    while (--rows >= 0) {
                        int ln = r0 + width1;
                        while (r0 < ln) {
                            dest[r0] = (short) AudioBuffer.applyTernaryRop(rop, dest[r0], slotBitmap[s0], tileData[t0]);
                            r0++;
                            s0++;
                            t0++;
                        }
                        r0 += skipDest;
                        s0 += skipSlot;
                        t0 += skipTile;
                    }
                } else {
                    while (--rows >= 0) {
                        int ln = r0 - width1;
                        while (r0 > ln) {
                            r0--;
                            s0--;
                            t0--;
                            dest[r0] = (short) AudioBuffer.applyTernaryRop(rop, dest[r0], slotBitmap[s0], tileData[t0]);
                        }
                        r0 -= skipDest;
                        s0 -= skipSlot;
                        t0 -= skipTile;
                    }
                }
                break;
            }
            // Target row and cached bitmap row both move down one band; the brush starts over at
            // row 0.
            rowY += tileH;
            originY += tileH;
        }

        if (ready) {
            fillRect2(x, y, width1, height1);
        }
    }

    /**
     * Copies a block within the display: the source is the main pixels array read at (srcX, srcY)
     * with stride this.width, the target is source written at (x, y) with stride width2, using
     * operation rop & 0xF through AudioBuffer.blitRop. With ready set, operation 12 passes the
     * inclusive rectangle to clearRect and any other operation passes x, y, width and height to
     * fillRect2.
     */
    public final void drawPatch(int x, int y, int width, int height, int rop, int srcX, int srcY) {
        int stride = this.width;
        if (x + width - 1 > clipRight) {
            width = clipRight - x + 1;
        }
        if (y + height - 1 > clipBottom) {
            height = clipBottom - y + 1;
        }
        // The source side is bounded by this.width columns and height2 rows.
        if (srcX + width > stride) {
            width = stride - srcX;
        }
        if (srcY + height > height2) {
            height = height2 - srcY;
        }
        // Clipping the target's left or top moves the source corner by the same amount, and a
        // negative source corner moves the target corner, so the two stay paired.
        if (x < clipLeft) {
            int dx = clipLeft - x;
            x = clipLeft;
            srcX += dx;
            width -= dx;
        }
        if (y < clipTop) {
            int dy = clipTop - y;
            y = clipTop;
            srcY += dy;
            height -= dy;
        }
        if (srcX < 0) {
            int dx = -srcX;
            srcX = 0;
            x += dx;
            width -= dx;
        }
        if (srcY < 0) {
            int dy = -srcY;
            srcY = 0;
            y += dy;
            height -= dy;
        }
        if (width <= 0 || height <= 0) {
            return;
        }

        int type = rop & 0xF;
        AudioBuffer.blitRop(source, x, y, width, height, width2, pixels, srcX, srcY, stride, type);
        if (ready) {
            if (type == 12) {
                clearRect(x, y, x + width - 1, y + height - 1);
            } else {
                fillRect2(x, y, width, height);
            }
        }
    }

    /**
     * Draws a one-pixel line from (x1, y1) toward (x2, y2), leaving out the end point. Operation 6
     * XORs the color in, 12 writes it, and any other goes through AudioBuffer.applyRop. Vertical
     * and horizontal lines are handled directly; others walk the major axis chosen by
     * AudioBuffer.isSteep with an error term, clipped beforehand. rx1, ry1, rx2, ry2 track the
     * inclusive box of drawn pixels for the callback.
     */
    public final void drawPatchSimple(int x1, int y1, int x2, int y2, int color, int op) {
        short[] dest = source;
        int pitchLocal = width2;

        int rx1 = x1, ry1 = y1, rx2 = x2, ry2 = y2;
        boolean inRect = false;

        if (usePalette) {
            color = toPixel(color);
        }

        draw: {
            // The column must lie inside the clip, otherwise the method returns with no drawing
            // and no callback.
            if (x1 == x2) {
                if (x1 < clipLeft || x1 > clipRight) {
                    return;
                }
                // A reversed line is swapped and its new start moved one on, so the original start
                // is drawn and the original end left out: (5, 10) to (5, 4) draws rows 5 to 10.
                if (y2 < y1) {
                    int t = y1;
                    y1 = y2;
                    y2 = t;
                    y1++;
                    ry1 = y1;
                    ry2 = y2;
                } else {
                    // A forward line stops one short of y2. When y1 == y2 this leaves y2 < y1, so
                    // a zero-length line draws nothing and its box is empty.
                    y2--;
                    ry2--;
                }
                if (y1 < clipTop) {
                    y1 = clipTop;
                    ry1 = y1;
                }
                if (y2 > clipBottom) {
                    y2 = clipBottom;
                    ry2 = y2;
                }

                int offset = y1 * pitchLocal + x1;
                switch (op) {
                case 6:
                    for (; y1 <= y2; y1++) {
                        dest[offset] ^= color;
                        offset += pitchLocal;
                    }
                    break;

                // Only the write case sets inRect, which lets the callback pass the exact box and
                // color to fillRectColor.
                case 12:
                    for (; y1 <= y2; y1++) {
                        dest[offset] = (short) color;
                        offset += pitchLocal;
                    }
                    inRect = true;
                    break;

                default:
                    for (; y1 <= y2; y1++) {
                        dest[offset] = (short) AudioBuffer.applyRop(op, dest[offset], color);
                        offset += pitchLocal;
                    }
                    break;
                }
            } else if (y1 == y2) {
                if (y1 < clipTop || y1 > clipBottom) {
                    return;
                }
                if (x2 < x1) {
                    int t = x1;
                    x1 = x2;
                    x2 = t;
                    x1++;
                    rx1 = x1;
                    rx2 = x2;
                } else {
                    x2--;
                    rx2--;
                }
                if (x1 < clipLeft) {
                    x1 = clipLeft;
                    rx1 = x1;
                }
                if (x2 > clipRight) {
                    x2 = clipRight;
                    rx2 = x2;
                }

                // count is the index distance from first to last pixel, which is why the loops
                // test offset <= last.
                int count = x2 - x1;
                int offset = y1 * pitchLocal + x1;
                int last = offset + count;
                switch (op) {
                case 6:
                    for (; offset <= last; offset++) {
                        dest[offset] ^= color;
                    }
                    break;

                case 12:
                    while (offset <= last) {
                        dest[offset++] = (short) color;
                    }
                    inRect = true;
                    break;

                default:
                    for (; offset <= last; offset++) {
                        dest[offset] = (short) AudioBuffer.applyRop(op, dest[offset], color);
                    }
                    break;
                }
            } else {
                // diagonal line, walked along its major axis
                int endTrimX;
                // The box omits the end pixel only along the major axis: endTrimX applies when x
                // is major, endTrimY when y is.
                int endTrimY;
                if (!AudioBuffer.isSteep(Math.abs(x2 - x1), Math.abs(y2 - y1))) {
                    endTrimX = 1;
                    endTrimY = 0;
                } else {
                    endTrimX = 0;
                    endTrimY = 1;
                }
                // A reversed axis puts the trimmed end at the low side of the box and the original
                // start at the high side.
                if (x1 > x2) {
                    rx1 = x2 + endTrimX;
                    rx2 = x1;
                } else {
                    rx2 = x2 - endTrimX;
                }
                if (y1 > y2) {
                    ry1 = y2 + endTrimY;
                    ry2 = y1;
                } else {
                    ry2 = y2 - endTrimY;
                }

                // Names assume x is the major axis; the steep case swaps every pair, so the code
                // below works on major and minor coordinates alone.
                int minorMax = clipBottom;
                int majorMax = clipRight;
                int minorMin = clipTop;
                int majorMin = clipLeft;
                int minorEnd = y2;
                int majorEnd = x2;
                int minorStart = y1;
                int majorStart = x1;
                int dMajor = x2 - x1;
                int dMinor = y2 - y1;
                int absMajor = Math.abs(dMajor);
                int absMinor = Math.abs(dMinor);
                boolean steep = AudioBuffer.isSteep(absMajor, absMinor);
                if (steep) {
                    majorStart = y1;
                    minorStart = x1;
                    majorEnd = y2;
                    minorEnd = x2;
                    int t = majorMin;
                    majorMin = minorMin;
                    minorMin = t;
                    t = majorMax;
                    majorMax = minorMax;
                    minorMax = t;
                    t = dMajor;
                    dMajor = dMinor;
                    dMinor = t;
                    t = absMajor;
                    absMajor = absMinor;
                    absMinor = t;
                }

                // Untrimmed endpoints are kept because minorOffset and majorOffset compute
                // positions relative to the original start.
                int origMajorStart = majorStart;
                int origMinorStart = minorStart;
                int origMajorEnd = majorEnd;
                int origMinorEnd = minorEnd;
                int majorStep;
                // The major range is trimmed to the clip in the direction of travel. An empty
                // range breaks out of the draw block, which skips only the drawing: the callback
                // section still runs with the box clamped to the clip.
                if (majorStart <= majorEnd) {
                    majorStep = 1;
                    if (majorStart < majorMin) {
                        majorStart = majorMin;
                    }
                    if (majorEnd > majorMax) {
                        majorEnd = majorMax;
                    }
                    if (majorStart > majorEnd) {
                        break draw;
                    }
                } else {
                    majorStep = -1;
                    if (majorStart > majorMax) {
                        majorStart = majorMax;
                    }
                    if (majorEnd < majorMin) {
                        majorEnd = majorMin;
                    }
                    if (majorStart < majorEnd) {
                        break draw;
                    }
                }

                // Minor coordinates the line has at the trimmed major start and end, from
                // AudioBuffer.minorOffset; untrimmed ends keep their original values.
                int minorAtStart = majorStart != origMajorStart
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorStart - origMajorStart) + origMinorStart
                        : origMinorStart;
                int minorAtEnd = majorEnd != origMajorEnd
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorEnd - origMajorStart) + origMinorStart
                        : origMinorEnd;
                int minorStep;
                // The minor range is narrowed to those values and to the clip; an empty result
                // skips the drawing.
                if (minorStart <= minorEnd) {
                    minorStep = 1;
                    if (minorStart < minorAtStart) {
                        minorStart = minorAtStart;
                    }
                    if (minorEnd > minorAtEnd) {
                        minorEnd = minorAtEnd;
                    }
                    if (minorStart < minorMin) {
                        minorStart = minorMin;
                    }
                    if (minorEnd > minorMax) {
                        minorEnd = minorMax;
                    }
                    if (minorStart > minorEnd) {
                        break draw;
                    }
                } else {
                    minorStep = -1;
                    if (minorStart > minorAtStart) {
                        minorStart = minorAtStart;
                    }
                    if (minorEnd < minorAtEnd) {
                        minorEnd = minorAtEnd;
                    }
                    if (minorStart > minorMax) {
                        minorStart = minorMax;
                    }
                    if (minorEnd < minorMin) {
                        minorEnd = minorMin;
                    }
                    if (minorStart < minorEnd) {
                        break draw;
                    }
                }

                // If clipping moved the minor start, the major start is recomputed from it with
                // AudioBuffer.majorOffset, one minor step earlier plus one major step, and clamped
                // to the clip on the side of travel; the minor end pulls back the major end the
                // same way.
                if (minorStart != origMinorStart) {
                    majorStart = AudioBuffer.majorOffset(dMajor, dMinor, minorStart - minorStep - origMinorStart) + majorStep + origMajorStart;
                    if (origMajorStart <= origMajorEnd) {
                        if (majorStart < majorMin) {
                            majorStart = majorMin;
                        }
                    } else if (majorStart > majorMax) {
                        majorStart = majorMax;
                    }
                }
                if (minorEnd != origMinorEnd) {
                    majorEnd = AudioBuffer.majorOffset(dMajor, dMinor, minorEnd - origMinorStart) + origMajorStart;
                    if (origMajorStart <= origMajorEnd) {
                        if (majorEnd > majorMax) {
                            majorEnd = majorMax;
                        }
                    } else if (majorEnd < majorMin) {
                        majorEnd = majorMin;
                    }
                }

                // The loop stops when index reaches the pixel at majorStop, which is one step past
                // majorEnd when the end was trimmed but is the untrimmed end point itself
                // otherwise, leaving that point undrawn.
                int majorStop = majorEnd + majorStep;
                if (origMajorStart != origMajorEnd && majorEnd == origMajorEnd) {
                    majorStop -= majorStep;
                }
                int minorStop = origMajorStart != origMajorEnd
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorStop - origMajorStart) + origMinorStart
                        : minorEnd;

                int majorInc;
                int minorInc;
                int index;
                int stop;
                // Converts the walk to flat indices: in the steep case the major axis is y, so a
                // major step moves by pitch and a minor step by 1, and the other way round
                // otherwise.
                if (steep) {
                    majorInc = majorStep * pitchLocal;
                    minorInc = minorStep;
                    index = majorStart * pitchLocal + minorStart;
                    stop = majorStop * pitchLocal + minorStop;
                } else {
                    majorInc = majorStep;
                    minorInc = minorStep * pitchLocal;
                    index = minorStart * pitchLocal + majorStart;
                    stop = minorStop * pitchLocal + majorStop;
                }

                // Comparing twice the error with this threshold rounds the minor position to the
                // nearer pixel; lowering it by one when dMinor is negative changes which way exact
                // halves round.
                int threshold = AudioBuffer.isNegative(dMinor) ? absMajor - 1 : absMajor;
                int error;
                // A trimmed start begins with the error the walk would have had there: absMajor
                // 10, absMinor 3 and 4 skipped steps give 12 % 10 = 2, kept because 4 is not above
                // 10.
                if (absMajor != 0 && origMajorStart != majorStart) {
                    if ((error = absMinor * Math.abs(origMajorStart - majorStart) % absMajor) << 1 > threshold) {
                        error -= absMajor;
                    }
                } else {
                    error = 0;
                }

                if (op == 12) {
                    for (; index != stop; index += majorInc) {
                        dest[index] = (short) color;
                        // With absMajor 10, absMinor 3 and threshold 10, error goes 3, then 6,
                        // whose double exceeds 10, so the walk steps the minor axis and error
                        // drops to -4; the next minor step comes after -1, 2, 5, 8.
                        if ((error += absMinor) << 1 > threshold) {
                            index += minorInc;
                            error -= absMajor;
                        }
                    }
                } else if (op == 6) {
                    for (; index != stop; index += majorInc) {
                        dest[index] ^= color;
                        if ((error += absMinor) << 1 > threshold) {
                            index += minorInc;
                            error -= absMajor;
                        }
                    }
                } else {
                    for (; index != stop; index += majorInc) {
                        dest[index] = (short) AudioBuffer.applyRop(op, dest[index], color);
                        if ((error += absMinor) << 1 > threshold) {
                            index += minorInc;
                            error -= absMajor;
                        }
                    }
                }
            }
        }

        // Axis-aligned writes pass their exact box and color to fillRectColor; every other case
        // clamps the box to the clip first.
        if (ready) {
            if (inRect) {
                if (rx1 <= rx2 && ry1 <= ry2) {
                    fillRectColor(rx1, ry1, rx2, ry2, color);
                }
                return;
            }
            if (rx1 < clipLeft) {
                rx1 = clipLeft;
            }
            if (ry1 < clipTop) {
                ry1 = clipTop;
            }
            if (rx2 > clipRight) {
                rx2 = clipRight;
            }
            if (ry2 > clipBottom) {
                ry2 = clipBottom;
            }
            if (rx1 > rx2 || ry1 > ry2) {
                return;
            }
            // A written diagonal goes to drawLine2 with both the clamped box and the endpoints;
            // other operations report only the box through drawRect.
            if (op == 12) {
                drawLine2(rx1, ry1, rx2, ry2, color, x1, y1, x2, y2);
            } else {
                drawRect(rx1, ry1, rx2, ry2);
            }
        }
    }

    /**
     * Hands the inclusive box, the clip bounds, the target, its stride, the converted color and
     * rop to AudioBuffer.ellipse with a final false, then, with ready set, passes the box trimmed
     * to the clip to drawRect.
     */
    public final void drawOpaque(int left, int top, int right, int bottom, int color, int rop) {
        if (usePalette) {
            color = toPixel(color);
        }
        AudioBuffer.ellipse(left, top, right, bottom, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, false);
        if (ready) {
            if (left < clipLeft) {
                left = clipLeft;
            }
            if (top < clipTop) {
                top = clipTop;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            if (left <= right && top <= bottom) {
                drawRect(left, top, right, bottom);
            }
        }
    }

    /**
     * Same as drawOpaque except that AudioBuffer.ellipse receives true as its last argument;
     * drawCachedControl calls it for a ready brush.
     */
    public final void drawShadow(int left, int top, int right, int bottom, int color, int rop) {
        if (usePalette) {
            color = toPixel(color);
        }
        AudioBuffer.ellipse(left, top, right, bottom, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, true);
        if (ready) {
            if (left < clipLeft) {
                left = clipLeft;
            }
            if (top < clipTop) {
                top = clipTop;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            if (left <= right && top <= bottom) {
                drawRect(left, top, right, bottom);
            }
        }
    }

    /**
     * Draws the ellipse inscribed in the inclusive box left..right, top..bottom with a brush, one
     * horizontal span per row, combining each pixel with the pattern through AudioBuffer.applyRop.
     * A ready brush becomes a drawShadow call with brush.value. Otherwise prepareTile aligns the
     * brush to (left, top) and widens it to the box width, so a span reads the pattern at column x
     * - left and row (y - top) modulo the pattern height.
     */
    public final void drawCachedControl(int left, int top, int right, int bottom, int rop, ControlFlags brush, int originX, int originY) {
        if (brush.ready) {
            drawShadow(left, top, right, bottom, brush.value, rop);
            return;
        }
        // The requested height is brush.depth, so prepareTile never stretches the brush vertically
        // here and rows wrap through the modulo.
        short[] pattern = prepareTile(left, top, right - left + 1, brush.depth, brush, originX, originY);
        int patternWidth = tileWidth;
        int patternHeight = tileHeight;
        int minX = clipLeft;
        int minY = clipTop;
        int maxX = clipRight;
        int maxY = clipBottom;
        short[] dst = source;
        int pitch = this.width2;

        // midpoint ellipse on doubled coordinates, filling one horizontal span above and below the centre per step
        int width = right - left;
        int height = bottom - top;
        // Doubled coordinates keep a centre halfway between pixels an integer: left = 10, right =
        // 15 gives width 5 and centerX2 25, and spanX = 5 covers (25 - 5) >> 1 = 10 to (25 + 5) >>
        // 1 = 15.
        int centerX2 = (left << 1) + width;
        int centerY2 = (top << 1) + height;
        // Scaled squares of the extents drive the midpoint tests; a zero is raised to 1 so a flat
        // or one-pixel-wide box still advances the loops.
        int aa = width * width >> 1;
        if (aa == 0) {
            aa = 1;
        }
        int bb = height * height >> 1;
        if (bb == 0) {
            bb = 1;
        }

        // flat part of the outline
        int spanX = width;
        // An even height puts the centre on a pixel row, so the first span is the middle row; an
        // odd height starts half a row above and below the centre, with error and step given the
        // matching half-step start.
        int spanY = height & 1;
        int stepX = (bb >> 1) * (1 - width);
        int stepY = aa >> 1;
        int error = 0;
        int limitX = bb * width >> 1;
        int limitY = 0;
        if (spanY != 0) {
            limitY = 0 + (aa >> 1);
            error = 0 + (stepY >> 1);
            stepY += aa >> 1;
        }
        int lastRow = -1;
        while (limitX >= limitY) {
            // Each step covers two rows symmetric about the centre: lastRow above and lowerRow
            // below, both shifted back from doubled coordinates.
            int spanLeft = centerX2 - spanX >> 1;
            lastRow = centerY2 - spanY >> 1;
            int spanRight = centerX2 + spanX >> 1;
            int lowerRow = centerY2 + spanY >> 1;
            // Spans wholly outside the clip are skipped but the walk continues, since later spans
            // may be visible.
            if (lastRow <= maxY && spanLeft <= maxX && lowerRow >= minY && spanRight >= minX) {
                if (spanLeft < minX) {
                    spanLeft = minX;
                }
                if (spanRight > maxX) {
                    spanRight = maxX;
                }
                if (spanLeft <= spanRight) {
                    if (lastRow >= minY) {
                        int d = lastRow * pitch + spanLeft;
                        // Only the pattern row wraps; the column needs no wrap because the pattern
                        // is at least as wide as the box.
                        int p = (lastRow - top) % patternHeight * patternWidth + (spanLeft - left);
                        int end = d + (spanRight - spanLeft);
                        while (d <= end) {
                            dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                            d++;
                            p++;
                        }
                    }
                    // When both rows coincide, as at the middle of an even height, the lower copy
                    // is skipped so an operation such as XOR is not applied twice.
                    if (lowerRow != lastRow && lowerRow <= maxY) {
                        int d = lowerRow * pitch + spanLeft;
                        int p = (lowerRow - top) % patternHeight * patternWidth + (spanLeft - left);
                        int end = d + (spanRight - spanLeft);
                        while (d <= end) {
                            dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                            d++;
                            p++;
                        }
                    }
                }
            }
            spanY += 2;
            limitY += aa;
            error += stepY;
            stepY += aa;
            // Midpoint test: when the outline has moved inward, spanX drops by 2 half-pixels,
            // narrowing the span by one pixel on each side.
            if (2 * error + stepX > 0) {
                spanX -= 2;
                limitX -= bb;
                error += stepX;
                stepX += bb;
            }
        }

        // steep part of the outline
        int prevRow = lastRow;
        // The second loop starts at the top and bottom tips with the narrowest span and widens it
        // each step, drawing a row only when spanY2 has changed or the loop ends, so each row is
        // drawn once with the widest span reached on it.
        int spanX2 = width & 1;
        int spanY2 = height;
        int stepX2 = bb >> 1;
        int stepY2 = (aa >> 1) * (1 - height);
        int error2 = 0;
        int limitX2 = 0;
        int limitY2 = aa * height >> 1;
        if (spanX2 != 0) {
            limitX2 = 0 + (bb >> 1);
            error2 = 0 + (stepX2 >> 1);
            stepX2 += bb >> 1;
        }
        int drawnSpanY = height;
        boolean done = limitX2 > limitY2;
        while (!done) {
            limitX2 += bb;
            error2 += stepX2;
            stepX2 += bb;
            if ((error2 << 1) + stepY2 > 0) {
                spanY2 -= 2;
                limitY2 -= aa;
                error2 += stepY2;
                stepY2 += aa;
            }
            done = limitX2 > limitY2;
            if (drawnSpanY != spanY2 || done) {
                int spanLeft = centerX2 - spanX2 >> 1;
                int upperRow = centerY2 - drawnSpanY >> 1;
                // upperRow != prevRow skips the row the first loop ended on, so that row is not
                // combined twice.
                if (upperRow <= maxY && spanLeft <= maxX && centerY2 + drawnSpanY >> 1 >= minY
                        && centerX2 + spanX2 >> 1 >= minX && upperRow != prevRow && spanLeft <= maxX) {
                    int spanRight = centerX2 + spanX2 >> 1;
                    int lowerRow = centerY2 + drawnSpanY >> 1;
                    if (spanLeft < minX) {
                        spanLeft = minX;
                    }
                    if (spanRight > maxX) {
                        spanRight = maxX;
                    }
                    if (spanLeft <= spanRight) {
                        if (upperRow >= minY) {
                            int d = upperRow * pitch + spanLeft;
                            int p = (upperRow - top) % patternHeight * patternWidth + (spanLeft - left);
                            int end = d + (spanRight - spanLeft);
                            while (d <= end) {
                                dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                                d++;
                                p++;
                            }
                        }
                        if (lowerRow != upperRow && lowerRow <= maxY) {
                            int d = lowerRow * pitch + spanLeft;
                            int p = (lowerRow - top) % patternHeight * patternWidth + (spanLeft - left);
                            int end = d + (spanRight - spanLeft);
                            while (d <= end) {
                                dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                                d++;
                                p++;
                            }
                        }
                    }
                }
                drawnSpanY = spanY2;
            }
            spanX2 += 2;
        }

        // The callback gets the bounding box trimmed to the clip, not the exact ellipse.
        if (ready) {
            if (left < clipLeft) {
                left = clipLeft;
            }
            if (top < clipTop) {
                top = clipTop;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            if (left <= right && top <= bottom) {
                drawRect(left, top, right, bottom);
            }
        }
    }

    /**
     * Fills a polygon in one color. The first vertex is (x, y) and each of the count points adds
     * its major value to x and minor value to y, giving count + 1 vertices stored as pairs in
     * pixelBuffer. Rows of the clipped bounding box are scanned with crossings from
     * AudioBuffer.buildEdgeTable; fillMode 2 fills where the winding count is non-zero and any
     * other value fills between pairs of crossings.
     */
    public final void drawPointsPatterned(int x, int y, Version[] points, int count, int color, int rop, int fillMode) {
        // Two ints per vertex: the count points plus the start give (count + 1) * 2.
        int coordCount = count + 1 << 1;
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        // pixelBuffer is shared with the decoders, so the vertex list is valid only during this
        // call.
        int[] coords = pixelBuffer;
        if (coords == null || coords.length < coordCount) {
            coords = new int[coordCount];
            pixelBuffer = coords;
        }
        int n = 0;
        coords[n++] = x;
        coords[n++] = y;
        for (int p = 0; p < count; p++) {
            Version point = points[p];
            x += point.major;
            y += point.minor;
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            coords[n++] = x;
            coords[n++] = y;
        }
        // count now counts vertices, which sizes the edge table and the crossing array.
        count++;
        if (minX < clipLeft) {
            minX = clipLeft;
        }
        if (minY < clipTop) {
            minY = clipTop;
        }
        if (maxX > clipRight) {
            maxX = clipRight;
        }
        if (maxY > clipBottom) {
            maxY = clipBottom;
        }
        if (minX > maxX || minY > maxY) {
            return;
        }

        // per row: number of crossings followed by the crossings (x << 16 | flags)
        int[] edges = new int[(maxY - minY + 1) * (count + 1)];
        // Each table row holds count + 1 ints: the number of crossings, then up to count
        // crossings.
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, coords, count, edges, minY, maxY);
        if (usePalette) {
            color = toPixel(color);
        }
        int left = clipLeft;
        int right = clipRight;
        short[] dst = source;
        int pitch = this.width2;
        int edgeIndex = 0;
        int rowLength = count + 1;
        int[] crossings = new int[count];
        boolean winding = fillMode == 2;
        int rowOffset = minY * pitch;
        for (int row = minY; row <= maxY; row++) {
            int crossingCount = edges[edgeIndex];
            // A row claiming more crossings than crossings can hold is rejected with Error.
            if (crossingCount > count) {
                throw new Error();
            }
            int e = edgeIndex + 1;
            int eEnd = e + crossingCount;
            int sorted = 0;
            // insertion sort of this row's crossings
            while (e < eEnd) {
                // Sorting on the whole int orders crossings by x, which sits in the high bits,
                // then by the flag bits; >> 16 later keeps the sign of a negative x.
                int value = edges[e];
                int pos = 0;
                while (pos < sorted && value >= crossings[pos]) {
                    pos++;
                }
                int k = sorted;
                while (k > pos) {
                    k--;
                    crossings[k + 1] = crossings[k];
                }
                crossings[pos] = value;
                sorted++;
                e++;
            }

            if (!winding) {
                // alternate fill: spans between pairs of crossings
                int c = 0;
                // Spans are half-open, from xStart up to but not including xEnd; a crossing with
                // bit 2 set never starts a span and is passed over when looking for its end.
                while (c < sorted) {
                    int startValue = crossings[c++];
                    int xStart = startValue >> 16;
                    // A lone last crossing has no partner and ends the row.
                    if (c >= sorted) {
                        break;
                    }
                    if ((startValue & 2) != 0) {
                        continue;
                    }
                    int endValue;
                    int xEnd;
                    // An opening crossing with no later unflagged partner throws Error.
                    do {
                        if (c >= sorted) {
                            throw new Error();
                        }
                        xEnd = (endValue = crossings[c++]) >> 16;
                    } while ((endValue & 2) != 0);
                    if (xStart < left) {
                        xStart = left;
                    }
                    // xEnd is clamped to right + 1 because it is exclusive; xStart needs only the
                    // left clamp, since a start past the right edge already makes the span empty.
                    if (xEnd > right) {
                        xEnd = right + 1;
                    }
                    if (xStart < xEnd) {
                        int d = rowOffset + xStart;
                        int end = rowOffset + xEnd;
                        switch (rop) {
                        case 6:
                            for (; d < end; d++) {
                                dst[d] ^= (short) color;
                            }
                            break;
                        case 12:
                            for (; d < end; d++) {
                                dst[d] = (short) color;
                            }
                            break;
                        default:
                            for (; d < end; d++) {
                                dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], color);
                            }
                            break;
                        }
                    }
                }
            } else {
                // winding fill: spans where the winding count is non-zero
                int windingCount = 0;
                int xPrev = 0;
                int c = 0;
                while (c < sorted) {
                    int value = crossings[c++];
                    int xCur = value >> 16;
                    // Crossings with bit 2 set are ignored entirely here. For the others, the span
                    // since the previous crossing is filled when the count before this crossing is
                    // non-zero, then bit 4 adds one to the count and its absence subtracts one.
                    if ((value & 2) == 0) {
                        if (windingCount != 0) {
                            if (xPrev < left) {
                                xPrev = left;
                            }
                            if (xCur > right) {
                                xCur = right + 1;
                            }
                            if (xPrev < xCur) {
                                int d = rowOffset + xPrev;
                                int end = rowOffset + xCur;
                                switch (rop) {
                                case 6:
                                    for (; d < end; d++) {
                                        dst[d] ^= (short) color;
                                    }
                                    break;
                                case 12:
                                    for (; d < end; d++) {
                                        dst[d] = (short) color;
                                    }
                                    break;
                                default:
                                    for (; d < end; d++) {
                                        dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], color);
                                    }
                                    break;
                                }
                            }
                        }
                        if ((value & 4) != 0) {
                            windingCount++;
                        } else {
                            windingCount--;
                        }
                        xPrev = xCur;
                    }
                }
            }
            edgeIndex += rowLength;
            rowOffset += pitch;
        }
        // The callback gets the clipped bounding box, not the exact filled area.
        if (ready) {
            drawRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Polygon fill as in drawPointsPatterned but with a brush; a ready brush falls back to that
     * method with brush.value. The brush is aligned to the unclipped bounding box's corner and
     * widened to its width, so a span reads the pattern at column x - patternLeft, and the pattern
     * row advances per scanline and wraps after patternHeight rows.
     */
    public final void drawPointsControlled(int x, int y, Version[] points, int count, int rop, int fillMode, ControlFlags brush, int originX, int originY) {
        if (brush.ready) {
            drawPointsPatterned(x, y, points, count, brush.value, rop, fillMode);
            return;
        }
        int coordCount = count + 1 << 1;
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        int[] coords = pixelBuffer;
        if (coords == null || coords.length < coordCount) {
            coords = new int[coordCount];
            pixelBuffer = coords;
        }
        int n = 0;
        coords[n++] = x;
        coords[n++] = y;
        for (int p = 0; p < count; p++) {
            Version point = points[p];
            x += point.major;
            y += point.minor;
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            coords[n++] = x;
            coords[n++] = y;
        }
        count++;
        // Alignment uses the box before clipping, so the pattern does not shift when the clip cuts
        // the polygon.
        int patternLeft = minX;
        int patternTop = minY;
        // prepareTile works in rowBuffer and scratchBuffer, not pixelBuffer, so the vertex list
        // stored above survives it.
        short[] pattern = prepareTile(minX, minY, maxX - minX + 1, brush.depth, brush, originX, originY);
        int patternWidth = tileWidth;
        int patternHeight = tileHeight;
        if (minX < clipLeft) {
            minX = clipLeft;
        }
        if (minY < clipTop) {
            minY = clipTop;
        }
        if (maxX > clipRight) {
            maxX = clipRight;
        }
        if (maxY > clipBottom) {
            maxY = clipBottom;
        }
        if (minX > maxX || minY > maxY) {
            return;
        }

        int[] edges = new int[(maxY - minY + 1) * (count + 1)];
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, coords, count, edges, minY, maxY);
        int left = clipLeft;
        int right = clipRight;
        short[] dst = source;
        int pitch = this.width2;
        int edgeIndex = 0;
        int rowLength = count + 1;
        int[] crossings = new int[count];
        boolean winding = fillMode == 2;
        int rowOffset = minY * pitch;
        // Starting pattern row for the first visible scanline: patternTop 10, minY 13 and a
        // pattern 8 rows tall give row 3.
        int patternRow = (minY - patternTop) % patternHeight * patternWidth;
        int patternSize = patternWidth * patternHeight;
        for (int row = minY; row <= maxY; row++) {
            int crossingCount = edges[edgeIndex];
            if (crossingCount > count) {
                throw new Error();
            }
            int e = edgeIndex + 1;
            int eEnd = e + crossingCount;
            int sorted = 0;
            // insertion sort of this row's crossings
            while (e < eEnd) {
                int value = edges[e];
                int pos = 0;
                while (pos < sorted && value >= crossings[pos]) {
                    pos++;
                }
                int k = sorted;
                while (k > pos) {
                    k--;
                    crossings[k + 1] = crossings[k];
                }
                crossings[pos] = value;
                sorted++;
                e++;
            }

            if (!winding) {
                int c = 0;
                while (c < sorted) {
                    int startValue = crossings[c++];
                    int xStart = startValue >> 16;
                    if (c >= sorted) {
                        break;
                    }
                    if ((startValue & 2) != 0) {
                        continue;
                    }
                    int endValue;
                    int xEnd;
                    do {
                        if (c >= sorted) {
                            throw new Error();
                        }
                        xEnd = (endValue = crossings[c++]) >> 16;
                    } while ((endValue & 2) != 0);
                    if (xStart < left) {
                        xStart = left;
                    }
                    if (xEnd > right) {
                        xEnd = right + 1;
                    }
                    if (xStart < xEnd) {
                        int d = rowOffset + xStart;
                        // Pattern column is measured from the unclipped left edge, matching the
                        // width prepareTile was asked for.
                        int p = patternRow + (xStart - patternLeft);
                        int end = rowOffset + xEnd;
                        switch (rop) {
                        case 6:
                            while (d < end) {
                                dst[d] ^= pattern[p];
                                d++;
                                p++;
                            }
                            break;
                        case 12:
                            while (d < end) {
                                dst[d] = pattern[p];
                                d++;
                                p++;
                            }
                            break;
                        default:
                            while (d < end) {
                                dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                                d++;
                                p++;
                            }
                            break;
                        }
                    }
                }
            } else {
                int windingCount = 0;
                int xPrev = 0;
                int c = 0;
                while (c < sorted) {
                    int value = crossings[c++];
                    int xCur = value >> 16;
                    if ((value & 2) == 0) {
                        if (windingCount != 0) {
                            if (xPrev < left) {
                                xPrev = left;
                            }
                            if (xCur > right) {
                                xCur = right + 1;
                            }
                            if (xPrev < xCur) {
                                int d = rowOffset + xPrev;
                                int p = patternRow + (xPrev - patternLeft);
                                int end = rowOffset + xCur;
                                switch (rop) {
                                case 6:
                                    while (d < end) {
                                        dst[d] ^= pattern[p];
                                        d++;
                                        p++;
                                    }
                                    break;
                                case 12:
                                    while (d < end) {
                                        dst[d] = pattern[p];
                                        d++;
                                        p++;
                                    }
                                    break;
                                default:
                                    while (d < end) {
                                        dst[d] = (short) AudioBuffer.applyRop(rop, dst[d], pattern[p]);
                                        d++;
                                        p++;
                                    }
                                    break;
                                }
                            }
                        }
                        if ((value & 4) != 0) {
                            windingCount++;
                        } else {
                            windingCount--;
                        }
                        xPrev = xCur;
                    }
                }
            }
            edgeIndex += rowLength;
            rowOffset += pitch;
            // Wraps to the first pattern row after the last one.
            if ((patternRow += patternWidth) == patternSize) {
                patternRow = 0;
            }
        }
        if (ready) {
            drawRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Copies a width by height block from data at (srcX, srcY) with stride srcStride into source
     * at (x, y). Flag 4 blends an ARGB int source over the target, flag 8 copies shorts but skips
     * those equal to the transparent color, and with neither flag AudioBuffer.blitRop copies with
     * operation 12. Nothing is clipped here, so the rectangle must fit both arrays.
     */
    protected final void drawRect(int x, int y, int width, int height, Object data, int srcX, int srcY,
                                    int srcStride, int flags, int transparentColor) {
        short[] dst = source;
        int pitch = this.width2;
        if ((flags & 4) != 0) {
            // ARGB source blended over the current pixels
            int[] argb = (int[]) data;
            int[] row = rowPixels;
            if (row == null || row.length < width) {
                row = new int[width];
                rowPixels = row;
            }
            int endY = y + height;
            int dstOffset = y * pitch + x;
            int srcOffset = srcY * srcStride + srcX;
            ColorConverter expander = palette2;
            ColorConverter converter = indexedConverter;
            for (int r = y; r < endY; r++) {
                int d = dstOffset;
                int dEnd = dstOffset + width;
                int n = 0;
                // The target row is widened to ints and passed through palette2.convertInts in
                // place, so the blend can read red, green and blue bytes from it.
                while (d < dEnd) {
                    row[n++] = dst[d++];
                }
                expander.convertInts(row, 0, width);
                int s = srcOffset;
                int sEnd = srcOffset + width;
                int n2 = 0;
                while (s < sEnd) {
                    int pixel = argb[s++];
                    int alpha = (pixel & ~0xffffff) >>> 24;
                    // Opaque pixels replace the target, fully transparent ones leave it, and the
                    // rest mix.
                    if (alpha == 255) {
                        row[n2] = pixel;
                    } else if (alpha != 0) {
                        int red = pixel >>> 16 & 0xff;
                        int green = pixel >>> 8 & 0xff;
                        int blue = pixel & 0xff;
                        int under = row[n2];
                        int underRed = under >>> 16 & 0xff;
                        int underGreen = under >>> 8 & 0xff;
                        int underBlue = under & 0xff;
                        int inverse = 255 - alpha;
                        // Each target channel is scaled by 255 - alpha and the source channel
                        // added unscaled, as for a source already multiplied by its alpha.
                        // Addition binds tighter than the shift, so each sum is shifted whole.
                        // Alpha 128, source red 100 over target red 200 gives 200 * 127 / 255 =
                        // 99, plus 100 = 199.
                        row[n2] = underRed * inverse / 255 + red << 16 | underGreen * inverse / 255 + green << 8 | underBlue * inverse / 255 + blue;
                    }
                    n2++;
                }
                // indexedConverter narrows the blended row back to shorts straight into the target
                // row.
                converter.convertIntsToShorts(row, 0, width, dst, dstOffset);
                dstOffset += pitch;
                srcOffset += srcStride;
            }
            return;
        }
        if ((flags & 8) != 0) {
            // copy skipping the transparent color
            short[] src = (short[]) data;
            // The key is masked with the inherited rowSpan before being compared with source
            // shorts.
            int mask = rowSpan;
            int rows = height;
            int dstSkip = pitch - width;
            int srcSkip = srcStride - width;
            short transparent = (short) (transparentColor & mask);
            // Copies backwards when the target starts at or after the source position, so a block
            // moved within one array is read before it is overwritten.
            if (y >= srcY && (y != srcY || x >= srcX)) {
                int d = (y + height - 1) * pitch + x + width;
                int s = (srcY + height - 1) * srcStride + srcX + width;
                while (--rows >= 0) {
                    int end = d - width;
                    while (d > end) {
                        d--;
                        s--;
                        short value = src[s];
                        if (value != transparent) {
                            dst[d] = value;
                        }
                    }
                    d -= dstSkip;
                    s -= srcSkip;
                }
            } else {
                int d = y * pitch + x;
                int s = srcY * srcStride + srcX;
                while (--rows >= 0) {
                    int end = d + width;
                    for (; d < end; d++) {
                        short value = src[s++];
                        if (value != transparent) {
                            dst[d] = value;
                        }
                    }
                    d += dstSkip;
                    s += srcSkip;
                }
            }
            return;
        }
        AudioBuffer.blitRop(dst, x, y, width, height, width2, (short[]) data, srcX, srcY, srcStride, 12);
    }

    /**
     * Fills a width by height area at (x, y) by repeating a tile of tileCols by tileRows found at
     * (srcX, srcY) in data with stride srcStride, starting inside the tile at (offsetX, offsetY).
     * Flags 4 and 8 select blending or transparent copy as in the other overload; otherwise
     * AudioBuffer.blit repeats the tile with operation 12.
     */
    protected final void drawRect(int x, int y, int width, int height, Object data, int srcX, int srcY,
                                         int tileCols, int tileRows, int srcStride, int offsetX, int offsetY,
                                         int flags, int transparentColor) {
        short[] dst = source;
        int pitch = this.width2;
        if ((flags & 4) != 0) {
            // ARGB tile blended over the current pixels
            int[] argb = (int[]) data;
            int[] row = rowPixels;
            if (row == null || row.length < width) {
                row = new int[width];
                rowPixels = row;
            }
            int r = y;
            int endY = y + height;
            int dstOffset = y * pitch + x;
            // tileBase is the tile's top-left entry and tileEnd the entry just below its last row;
            // srcRow wraps back to tileBase on reaching tileEnd.
            int tileBase = srcY * srcStride + srcX;
            int srcRow = tileBase + offsetY * srcStride;
            int tileEnd = tileBase + tileRows * srcStride;
            ColorConverter expander = palette2;
            ColorConverter converter = indexedConverter;
            while (r < endY) {
                int d = dstOffset;
                int dEnd = dstOffset + width;
                int n = 0;
                while (d < dEnd) {
                    row[n++] = dst[d++];
                }
                expander.convertInts(row, 0, width);
                // The first run goes from offsetX to the tile's right edge, later runs cover whole
                // tile rows, and sLimit caps the last at the pixels still needed: tileCols 8,
                // offsetX 5, width 12 gives runs of 3, 8 and 1.
                int s = srcRow + offsetX;
                int sLimit = s + width;
                int run = tileCols - offsetX;
                int n2 = 0;
                while (n2 < width) {
                    int runEnd = s + run;
                    if (runEnd > sLimit) {
                        runEnd = sLimit;
                    }
                    while (s < runEnd) {
                        int pixel = argb[s++];
                        int alpha = (pixel & ~0xffffff) >>> 24;
                        if (alpha == 255) {
                            row[n2] = pixel;
                        } else if (alpha != 0) {
                            int red = pixel >>> 16 & 0xff;
                            int green = pixel >>> 8 & 0xff;
                            int blue = pixel & 0xff;
                            int under = row[n2];
                            int underRed = under >>> 16 & 0xff;
                            int underGreen = under >>> 8 & 0xff;
                            int underBlue = under & 0xff;
                            int inverse = 255 - alpha;
                            row[n2] = underRed * inverse / 255 + red << 16 | underGreen * inverse / 255 + green << 8 | underBlue * inverse / 255 + blue;
                        }
                        n2++;
                    }
                    run = tileCols;
                    s = srcRow;
                    sLimit = s + width - n2;
                }
                converter.convertIntsToShorts(row, 0, width, dst, dstOffset);
                dstOffset += pitch;
                srcRow += srcStride;
                r++;
                if (srcRow >= tileEnd) {
                    srcRow = tileBase;
                }
            }
            return;
        }
        if ((flags & 8) != 0) {
            // tiled copy skipping the transparent color
            short[] src = (short[]) data;
            int mask = rowSpan;
            int rowsLeft = height;
            int dstSkip = pitch - width;
            int d = y * pitch + x;
            int tileBase = srcY * srcStride + srcX;
            int srcRow = tileBase + offsetY * srcStride;
            // firstRun is the part of each tile row right of offsetX, and rowsInTile the rows
            // below offsetY in the first band; later bands use whole tiles.
            int firstRun = tileCols - offsetX;
            int rowsInTile = tileRows - offsetY;
            short transparent = (short) (transparentColor & mask);
            // Works in bands that end at the tile's bottom edge, after which srcRow returns to
            // tileBase.
            while (rowsLeft > 0) {
                int rows = rowsInTile;
                if (rowsInTile > rowsLeft) {
                    rows = rowsLeft;
                }
                rowsLeft -= rows;
                while (--rows >= 0) {
                    int end = d + width;
                    int run = firstRun;
                    int rowStart = srcRow;
                    int s = srcRow + offsetX;
                    while (d < end) {
                        int runEnd = d + run;
                        if (runEnd > end) {
                            runEnd = end;
                        }
                        for (; d < runEnd; d++) {
                            short value = src[s++];
                            if (value != transparent) {
                                dst[d] = value;
                            }
                        }
                        // Resetting s after each run leaves it at the row start when the row ends,
                        // so srcRow = s + srcStride below moves exactly one tile row down.
                        s = rowStart;
                        run = tileCols;
                    }
                    d += dstSkip;
                    srcRow = s + srcStride;
                }
                srcRow = tileBase;
                rowsInTile = tileRows;
            }
            return;
        }
        // The local pitch equals width2, the stride of source.
        AudioBuffer.blit(dst, x, y, width, height, pitch, (short[]) data, srcX, srcY, tileCols, tileRows, srcStride, 12, offsetX, offsetY);
    }

    /**
     * Returns scratchBuffer sized to at least width * height; it may be longer, keeps whatever an
     * earlier decode or prepareTile left in it, and is overwritten by the next such call.
     */
    protected final Object createBuffer(int width, int height) {
        int size = width * height;
        short[] buffer = scratchBuffer;
        if (buffer == null || buffer.length < size) {
            buffer = new short[size];
            scratchBuffer = buffer;
        }
        return buffer;
    }
}
