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
 * Extends PixelSurface2, from which this class inherits the clip bounds, width, height, width2,
 * height2, ready, usePalette, palette, the color converters, pixelBuffer, cache2 and the calls
 * made at the end of each drawing method.
 */
public final class RgbBitmap extends PixelSurface2 {

    /**
     * Returned as is by getBitmap, written directly by drawCompressed and drawCompressedEx
     * whatever the current target is, and read as the blit source by drawPatch; its row offsets
     * use ownStride.
     */
    private byte[] ownPixels;      // own bitmap (3*w*h)
    /**
     * Only copyBitmap assigns it, together with width2, height2 and targetStride, which must
     * describe its real size because the clip-limited loops below index it directly.
     */
    private byte[] targetPixels;   // current render target
    /**
     * Written by drawBitmapOrder and read back by drawRectOrder, both addressing it by a pixel
     * offset times three; clear swaps in a new zero-filled array.
     */
    private byte[] scratchPixels;  // scratch buffer
    /**
     * Bytes per row of ownPixels; drawCompressed and drawCompressedEx add it once per copied row.
     */
    private int ownStride;         // w*3
    /**
     * Bytes per row of targetPixels, set by copyBitmap; drawLineFlagged computes width2*3 instead,
     * which gives the same value.
     */
    private int targetStride;      // width2*3
    /**
     * Grows when too small and is otherwise reused with its old contents; decodeTile,
     * drawCompressed, drawCompressedEx, getTileBuffer and createBuffer all share it, so data in it
     * lasts only until the next of those calls.
     */
    private byte[] codecBuffer;    // decoder output buffer, 3 bytes per pixel
    /**
     * Receives the pattern rotated to the brush origin by getTileBuffer and grows when a larger
     * pattern arrives.
     */
    private byte[] tileBuffer;     // shifted pattern tile buffer
    /**
     * tileWidth and tileHeight give the pixel size of the image getTileBuffer last returned;
     * callers read them right after that call, before another call overwrites them.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Allocates ownPixels as w*h*3 zero bytes and passes the fixed trailing 2 to the superclass
     * constructor along with the other arguments. The surface field is tested after super returns,
     * and the new array is passed to driver.drawBitmap with its size only when that field is
     * non-null.
     */
    public RgbBitmap(DisplayDriver driver, OrderEncoder encoder, int w, int h, int depth) {
        super(driver, encoder, w, h, depth, 2);
        ownPixels = new byte[w * 3 * h];
        ownStride = w * 3;
        if (this.surface != null) {
            driver.drawBitmap(ownPixels, w, h);
        }
    }

    /**
     * One-line wrapper around palette.convertPixel; drawPatchSimple, drawOpaque, drawShadow and
     * drawPointsPatterned call it only when usePalette is set.
     */
    private int toNativeColor(int color) {
        return palette.convertPixel(color);
    }

    /**
     * Returns the live own array, not a copy, so pixels written later show through it.
     */
    public final Object getBitmap() {
        return ownPixels;
    }

    /**
     * Replaces the scratch buffer with a new array of 720*320*3 bytes, all zero, rather than
     * zeroing the old one. drawBitmapOrder and drawRectOrder index it without checking its length,
     * so a saved block that goes beyond this size throws ArrayIndexOutOfBoundsException.
     */
    public final void clear() {
        scratchPixels = new byte[720 * 320 * 3];
    }

    /**
     * Selects the array that drawing goes to. target must hold at least width*height*3 bytes in
     * rows of width pixels. ready becomes true only when target is ownPixels itself, and ready
     * enables the calls made at the end of each drawing method. resetState runs only after the new
     * dimensions are stored.
     */
    public final void copyBitmap(Object target, int width, int height) {
        targetPixels = (byte[]) target;
        width2 = width;
        targetStride = width * 3;
        height2 = height;
        ready = (targetPixels == ownPixels);
        resetState();
    }

    /**
     * Applies one of four destination-only raster operations to the w by h rectangle at x, topY.
     * Value 0 writes zero bytes, 85 inverts every bit, 170 leaves the pixels alone and 255 writes
     * 0xFF bytes. Any other value only logs a warning through RdpDisplay.warn and draws nothing.
     */
    public final void drawSpan(int x, int topY, int w, int h, int rop) {
        // Clips each edge in turn; moving the left or top edge shrinks the size by the same
        // amount, so the far edge stays put. Example: clipLeft 10, x 4 and w 20 give x 10 and w
        // 14, which keeps the right edge at 23.
        if (x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if (topY < clipTop) {
            h -= clipTop - topY;
            topY = clipTop;
        }
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (topY + h - 1 > clipBottom) {
            h = clipBottom - topY + 1;
        }
        // A rectangle wholly outside the clip ends up with zero or negative size; returning here
        // keeps the loops below inside the clip.
        if (w <= 0 || h <= 0) return;

        byte[] pixels = targetPixels;
        int stride = targetStride;
        int offset = topY * stride + (x * 3);
        int rowBytes = w * 3;
        // Bytes from the end of one row's span to the start of the next row's span.
        int rowSkip = stride - rowBytes;
        int rows = h;

        switch (rop) {
            default:
                RdpDisplay.warn(new StringBuffer("Unknown ROP ").append(rop).append(" in dest blt.").toString());
                return;
            case 0:
                int fill = blackPixel;
                // --rows >= 0 runs exactly h times, since h is known to be positive here.
                while (--rows >= 0) {
                    int end = offset + rowBytes;
                    while (offset < end) {
                        pixels[offset++] = 0;
                        pixels[offset++] = 0;
                        pixels[offset++] = 0;
                    }
                    offset += rowSkip;
                }
                // The change is passed on only when ready is set, with blackPixel as the fill
                // color.
                if (ready) {
                    fillRectColor(x, topY, x + w - 1, topY + h - 1, fill);
                }
                return;
            // XOR with -1 flips all eight bits of each byte, so applying this case twice restores
            // the original pixels.
            case 85:
                while (--rows >= 0) {
                    int end = offset + rowBytes;
                    while (offset < end) {
                        pixels[offset++] ^= -1;
                        pixels[offset++] ^= -1;
                        pixels[offset++] ^= -1;
                    }
                    offset += rowSkip;
                }
                if (ready) {
                    fillRect2(x, topY, w, h);
                }
                return;
            // The destination stays unchanged and nothing is reported.
            case 170:
                return;
            // Reported with maxColor as the fill color.
            case 255:
                while (--rows >= 0) {
                    int end = offset + rowBytes;
                    while (offset < end) {
                        pixels[offset++] = -1;
                        pixels[offset++] = -1;
                        pixels[offset++] = -1;
                    }
                    offset += rowSkip;
                }
                if (ready) {
                    fillRectColor(x, topY, x + w - 1, topY + h - 1, maxColor);
                }
                return;
        }
    }

    /**
     * Fills the clipped rectangle with one solid color, first converting it through
     * palette.convertPixel when usePalette is set. The rectangle goes to fillRectColor only when
     * both dirtyCache and ready are true; drawControlled passes true so that its solid brush fill
     * is reported from here.
     */
    public final void drawLineFlagged(int x, int topY, int w, int h, int color, boolean dirtyCache) {
        if (x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if (topY < clipTop) {
            h -= clipTop - topY;
            topY = clipTop;
        }
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (topY + h - 1 > clipBottom) {
            h = clipBottom - topY + 1;
        }
        if (w <= 0 || h <= 0) return;

        if (usePalette) {
            color = palette.convertPixel(color);
        }

        byte[] pixels = targetPixels;
        // Recomputed from width2 rather than read from targetStride; copyBitmap derives both from
        // the same width, so they agree.
        int stride = width2 * 3;
        int offset = topY * stride + x * 3;
        int rowBytes = w * 3;
        int rowSkip = stride - rowBytes;
        int rows = h;
        // The packed color's three low bytes in storage order: bits 0..7 first, then bits 8..15,
        // then bits 16..23; anything above bit 23 is dropped.
        int c1 = (byte) color;
        int c2 = (byte) (color >> 8);
        int c3 = (byte) (color >> 16);

        while (--rows >= 0) {
            int end = offset + rowBytes;
            while (offset < end) {
                pixels[offset++] = (byte) c1;
                pixels[offset++] = (byte) c2;
                pixels[offset++] = (byte) c3;
            }
            offset += rowSkip;
        }

        // fillRectColor receives inclusive corners, hence the -1 on the far edges.
        if (dirtyCache && ready) {
            fillRectColor(x, topY, x + w - 1, topY + h - 1, color);
        }
    }

    /**
     * Paints color wherever a 1-bit mask bit is set and leaves all other pixels untouched. The
     * mask is mask.flags pixels wide and mask.state rows high, stored in mask.payload with each
     * row padded to whole bytes and the most significant bit as the leftmost pixel. Its top-left
     * corner goes at maskX, maskY. The inclusive box left..right by top..bottom is first narrowed
     * to the clip and then crops the mask.
     */
    public final void drawSpanSlot(int left, int top, int right, int bottom, int maskX, int maskY, int color, Slot mask) {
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
        // A box emptied by clipping draws nothing and reports nothing.
        if (left > right || top > bottom) return;

        int maskW = mask.flags;
        int maskH = mask.state;
        int clipOffsetX = 0;
        int clipOffsetY = 0;
        // Crops the mask at the right and bottom first, then at the left and top, recording in
        // clipOffsetX and clipOffsetY how many mask columns and rows are skipped. Example: a mask
        // 20 wide at maskX 5 with left 8 and right 18: the right crop gives maskW 14, the left
        // crop removes 3 more, so 11 pixels from x 8 to 18 are drawn, starting at mask column 3.
        if (maskX + maskW - 1 > right) {
            maskW = right - maskX + 1;
        }
        if (maskY + maskH - 1 > bottom) {
            maskH = bottom - maskY + 1;
        }
        if (maskX < left) {
            int d = left - maskX;
            maskW -= d;
            clipOffsetX = d;
            maskX = left;
        }
        if (maskY < top) {
            int d = top - maskY;
            maskH -= d;
            clipOffsetY = d;
            maskY = top;
        }
        // A mask cropped to nothing still reports the clipped box when ready.
        if (maskW <= 0 || maskH <= 0) {
            if (ready) drawRect(left, top, right, bottom);
            return;
        }

        // Bytes per mask row, rounded up: 20 pixels need (20+7)>>3 = 3 bytes.
        int maskStride = (mask.flags + 7) >> 3;
        // Points at the first visible row and at the byte that holds the first visible column; the
        // bit inside that byte is reached by the initial shift below.
        int maskOffset = clipOffsetY * maskStride + (clipOffsetX >> 3);
        int pixelOffset = maskY * targetStride + maskX * 3;
        byte[] pixels = targetPixels;
        byte[] maskData = (byte[]) mask.payload;
        // Bytes to skip after a row: the row stride minus the bytes the pixel loop consumes, with
        // the whole bytes skipped at the row start counted back in. Example: flags 20, clipOffsetX
        // 3 and maskW 11: the loop reads bytes 0 and 1, since (3+11+7)>>3 = 2, so 3-2+0 leaves 1
        // byte to skip before the next row.
        int maskRowSkip = maskStride - ((clipOffsetX + maskW + 7) >> 3) + (clipOffsetX >> 3);
        int rowBytes = maskW * 3;
        int stride = targetStride;
        int rowSkip = stride - rowBytes;
        if (usePalette) {
            color = palette.convertPixel(color);
        }
        byte c2 = (byte) (color >> 8);
        byte c3 = (byte) (color >> 16);

        while (--maskH >= 0) {
            int end = pixelOffset + rowBytes;
            // sentinel bits in the high byte mark when the next mask byte is needed
            int bits = (maskData[maskOffset++] & 0xff | 0xff000000) << (clipOffsetX & 7);
            while (pixelOffset < end) {
                // After the initial shift by clipOffsetX & 7, only 8 minus that many sentinel ones
                // reach bit 31 in turn. The sign therefore clears exactly when the byte's
                // remaining bits are used up, and only then is the next mask byte loaded; with no
                // shift this happens after all eight pixels.
                if (bits >= 0) {
                    bits = (maskData[maskOffset++] & 0xff | 0xff000000);
                }
                // Bit 7 of the low byte is the mask bit for the current pixel.
                if ((byte) bits < 0) {
                    pixels[pixelOffset] = (byte) color;
                    pixels[pixelOffset + 1] = c2;
                    pixels[pixelOffset + 2] = c3;
                }
                bits <<= 1;
                pixelOffset += 3;
            }
            // Advances to the next mask row and the next target row.
            maskOffset += maskRowSkip;
            pixelOffset += rowSkip;
        }

        if (ready) drawRect(left, top, right, bottom);
    }

    /**
     * Paints count masks in one color, each handled like drawSpanSlot, with mask i placed at
     * bounds[2*i], bounds[2*i+1]. Here startX and startY are the inclusive left and top of the
     * region, and clipW and clipH its inclusive right and bottom, each narrowed to the clip. Masks
     * cropped to nothing are skipped. When flush is set and ready holds, the union of the drawn
     * mask rectangles is reported once through drawRect.
     */
    public final void drawSlots(int startX, int startY, int clipW, int clipH, int[] bounds, int color, Slot[] masks, int count, boolean flush) {
        if (startX < clipLeft) {
            startX = clipLeft;
        }
        if (startY < clipTop) {
            startY = clipTop;
        }
        if (clipW > clipRight) {
            clipW = clipRight;
        }
        if (clipH > clipBottom) {
            clipH = clipBottom;
        }

        int idx = 0;
        byte[] pixels = targetPixels;
        int stride = targetStride;
        if (usePalette) {
            color = palette.convertPixel(color);
        }
        byte c2 = (byte) (color >> 8);
        byte c3 = (byte) (color >> 16);
        // Without ready nothing is reported, so the union need not be tracked.
        if (!ready) flush = false;

        // Starts the union at the extremes; minX still at Integer.MAX_VALUE at the end means no
        // mask was drawn, and then nothing is reported.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (int i = 0; i < count; i++) {
            int x = bounds[idx++];
            int y = bounds[idx++];
            Slot mask = masks[i];
            int maskW = mask.flags;
            int maskH = mask.state;
            int clipOffsetX = 0;
            int clipOffsetY = 0;
            if (x + maskW - 1 > clipW) {
                maskW = clipW - x + 1;
            }
            if (y + maskH - 1 > clipH) {
                maskH = clipH - y + 1;
            }
            if (x < startX) {
                int d = startX - x;
                maskW -= d;
                clipOffsetX = d;
                x = startX;
            }
            if (y < startY) {
                int d = startY - y;
                maskH -= d;
                clipOffsetY = d;
                y = startY;
            }
            // The crop arithmetic matches drawSpanSlot; an empty region gives every mask a zero or
            // negative size, so every mask is skipped.
            if (maskW <= 0 || maskH <= 0) continue;

            int maskStride = (mask.flags + 7) >> 3;
            int maskOffset = clipOffsetY * maskStride + (clipOffsetX >> 3);
            int pixelOffset = y * stride + x * 3;
            byte[] maskData = (byte[]) mask.payload;
            int maskRowSkip = maskStride - ((clipOffsetX + maskW + 7) >> 3) + (clipOffsetX >> 3);
            int rowBytes = maskW * 3;
            int rowSkip = stride - rowBytes;

            // The union grows by this mask's cropped rectangle, which is exactly the area its loop
            // can change.
            if (flush) {
                if (x < minX) {
                    minX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                int right = x + maskW - 1;
                if (right > maxX) {
                    maxX = right;
                }
                int bottom = y + maskH - 1;
                if (bottom > maxY) {
                    maxY = bottom;
                }
            }

            while (--maskH >= 0) {
                int end = pixelOffset + rowBytes;
                int bits = (maskData[maskOffset++] & 0xff | 0xff000000) << (clipOffsetX & 7);
                while (pixelOffset < end) {
                    if (bits >= 0) {
                        bits = (maskData[maskOffset++] & 0xff | 0xff000000);
                    }
                    if ((byte) bits < 0) {
                        pixels[pixelOffset] = (byte) color;
                        pixels[pixelOffset + 1] = c2;
                        pixels[pixelOffset + 2] = c3;
                    }
                    bits <<= 1;
                    pixelOffset += 3;
                }
                maskOffset += maskRowSkip;
                pixelOffset += rowSkip;
            }
        }

        if (flush && minX != Integer.MAX_VALUE) {
            drawRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Returns a w*h*3 byte array for a cached image. A new array, zero from allocation, is made
     * when existing is null or of another length; otherwise existing itself is returned after
     * AudioBuffer.fillBytes refills it with blackPixel. Example: w 4 and h 2 need 24 bytes, so a
     * 24-byte existing array is reused and any other one is replaced.
     */
    public final Object cacheBitmap(int w, int h, Object existing) {
        byte[] dest = (byte[]) existing;
        boolean needNew = false;
        int size = w * 3 * h;
        if (dest == null || dest.length != size) {
            dest = new byte[size];
            needNew = true;
        }
        if (!needNew) {
            AudioBuffer.fillBytes(dest, 0, size, blackPixel);
        }
        return dest;
    }

    /**
     * Decodes an image whose encoded size equals the output size by passing w and h as both.
     */
    public final Object decodeBitmap(byte[] src, int srcOffset, int srcEnd, int w, int h, int srcBpp, Object existing) {
        return decode(src, srcOffset, srcEnd, w, h, w, h, srcBpp, existing);
    }

    /**
     * Decodes srcBpp-bit data from src between srcOffset and srcEnd into a w*h*3 byte array,
     * reusing existing only when its length matches exactly. Depths 8, 15, 16 and 32 are decoded
     * into the int pixelBuffer and converted by the converter for that depth, while 24-bit data is
     * decoded straight into the result. Any other depth throws an Error.
     */
    protected final Object decode(byte[] src, int srcOffset, int srcEnd, int w, int h, int srcW, int srcH, int srcBpp, Object existing) {
        byte[] dest = (byte[]) existing;
        int pixels = w * h;
        int size = pixels * 3;
        if (dest == null || dest.length != size) {
            dest = new byte[size];
        }
        switch (srcBpp) {
            case 8: {
                int[] srcPixels = pixelBuffer;
                // pixelBuffer is replaced here only when it is missing or shorter than w*h, so it
                // may be longer than needed; only its first w*h entries are used.
                if (srcPixels == null || srcPixels.length < pixels) {
                    pixelBuffer = srcPixels = new int[pixels];
                }
                AudioBuffer.decode8(src, srcOffset, srcEnd, srcPixels, w, h, srcW, srcH);
                monoConverter.convertIntsToRgb24(srcPixels, 0, pixels, dest, 0);
                break;
            }
            case 15: {
                int[] srcPixels = pixelBuffer;
                if (srcPixels == null || srcPixels.length < pixels) {
                    pixelBuffer = srcPixels = new int[pixels];
                }
                AudioBuffer.decode16(src, srcOffset, srcEnd, srcPixels, w, h, srcW, srcH);
                // 15-bit and 16-bit data share decode16 and differ only in the converter applied
                // afterwards.
                rgb16Converter.convertIntsToRgb24(srcPixels, 0, pixels, dest, 0);
                break;
            }
            case 16: {
                int[] srcPixels = pixelBuffer;
                if (srcPixels == null || srcPixels.length < pixels) {
                    pixelBuffer = srcPixels = new int[pixels];
                }
                AudioBuffer.decode16(src, srcOffset, srcEnd, srcPixels, w, h, srcW, srcH);
                rgb24Converter.convertIntsToRgb24(srcPixels, 0, pixels, dest, 0);
                break;
            }
            case 24:
                AudioBuffer.decode24(src, srcOffset, srcEnd, dest, w, h, srcW, srcH);
                // 24-bit output already has three bytes per pixel; it goes through
                // convertBytesToRgb24 only when indexedConverter.hasAlphaOutput is set.
                if (indexedConverter.hasAlphaOutput) {
                    indexedConverter.convertBytesToRgb24(dest, 0, size);
                }
                break;
            case 32: {
                int[] srcPixels = pixelBuffer;
                if (srcPixels == null || srcPixels.length < pixels) {
                    pixelBuffer = srcPixels = new int[pixels];
                }
                AudioBuffer.decode32(src, srcOffset, srcEnd, srcPixels, w, h, srcW, srcH);
                indexedConverter.convertIntsToRgb24(srcPixels, 0, pixels, dest, 0);
                break;
            }
            default:
                throw new Error("unsupported color depth");
        }
        return dest;
    }

    /**
     * Passes dstH as the tile's source height too, so decodeTile works on a tile with as many rows
     * as the result.
     */
    public final Object decodeBitmapEx(byte[] src, int srcOffset, int srcEnd, int dstW, int dstH, int srcW, int srcX, int srcBpp, int codec, Object existing) {
        return decodeTile(src, srcOffset, srcEnd, dstW, dstH, srcW, dstH, srcX, srcBpp, codec, existing);
    }

    /**
     * Decodes a srcW by srcH tile, raw (codec 0) or compressed (codec 1), into codecBuffer. It
     * then copies dstH rows of dstW pixels into a dstW*dstH*3 result, taking the rows from the
     * bottom of the tile upward unless the decoder path set topDown. srcX is passed on to the raw
     * row decoders. Any other codec or depth throws an Error.
     */
    protected final Object decodeTile(byte[] src, int srcOffset, int srcEnd, int dstW, int dstH, int srcW, int srcH, int srcX, int srcBpp, int codec, Object existing) {
        int srcStride = srcW * 3;
        int srcPixels = srcW * srcH;
        int srcSize = srcStride * srcH;
        byte[] tile = codecBuffer;
        // Grows codecBuffer to the tile size; when the buffer is already large enough, its old
        // bytes remain beyond the area decoded now.
        if (tile == null || tile.length < srcSize) {
            codecBuffer = tile = new byte[srcSize];
        }

        int dstStride = dstW * 3;
        int dstSize = dstStride * dstH;
        byte[] dest = (byte[]) existing;
        // Unlike codecBuffer, the result array is reused only when it has exactly dstSize bytes.
        if (dest == null || dest.length != dstSize) {
            dest = new byte[dstSize];
        }

        // decoded rows are stored bottom-up unless the decoder writes them top-down
        boolean topDown = false;
        switch (codec) {
            case 0:
                switch (srcBpp) {
                    case 8: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < srcPixels) {
                            pixelBuffer = ints = new int[srcPixels];
                        }
                        AudioBuffer.decodeRaw8(src, srcOffset, srcEnd, ints, 0, srcX, srcW);
                        monoConverter.convertIntsToRgb24(ints, 0, srcPixels, tile, 0);
                        break;
                    }
                    case 15: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < srcPixels) {
                            pixelBuffer = ints = new int[srcPixels];
                        }
                        AudioBuffer.decodeRows16(src, srcOffset, srcEnd, ints, 0, srcX, srcW);
                        rgb16Converter.convertIntsToRgb24(ints, 0, srcPixels, tile, 0);
                        break;
                    }
                    case 16: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < srcPixels) {
                            pixelBuffer = ints = new int[srcPixels];
                        }
                        AudioBuffer.decodeRows16(src, srcOffset, srcEnd, ints, 0, srcX, srcW);
                        rgb24Converter.convertIntsToRgb24(ints, 0, srcPixels, tile, 0);
                        break;
                    }
                    case 24:
                        AudioBuffer.decodeRows24(src, srcOffset, srcEnd, tile, 0, 0 + srcX * 3, srcW);
                        if (indexedConverter.hasAlphaOutput) {
                            indexedConverter.convertBytesToRgb24(tile, 0, srcPixels);
                        }
                        break;
                    case 32: {
                        // With bytesPerPixel 4, 32-bit data is read by decodeBytes32 and this path
                        // sets topDown, so its rows keep their stored order. Otherwise the data
                        // goes through the int path like the other depths and is reordered.
                        if (bytesPerPixel == 4) {
                            // When the tile and the result have the same size, no cropping or
                            // reordering is needed, so the data is decoded straight into the
                            // result and returned.
                            if (srcW == dstW && srcH == dstH) {
                                AudioBuffer.decodeBytes32(src, srcOffset, srcEnd, dest, srcW, srcH);
                                if (indexedConverter.hasAlphaOutput) {
                                    indexedConverter.convertBytesToRgb24(dest, 0, dstSize);
                                }
                                return dest;
                            }
                            AudioBuffer.decodeBytes32(src, srcOffset, srcEnd, tile, srcW, srcH);
                            topDown = true;
                            if (indexedConverter.hasAlphaOutput) {
                                indexedConverter.convertBytesToRgb24(tile, 0, srcPixels);
                            }
                            break;
                        }
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < srcPixels) {
                            pixelBuffer = ints = new int[srcPixels];
                        }
                        AudioBuffer.decodeRaw32(src, srcOffset, srcEnd, ints, 0, srcX, srcW);
                        indexedConverter.convertIntsToRgb24(ints, 0, srcPixels, tile, 0);
                        break;
                    }
                    default:
                        throw new Error("unsupported color depth");
                }
                break;
            case 1:
                AudioBuffer.decodeCompressed(src, srcOffset, srcEnd, tile, srcW, srcH);
                // The compressed path leaves topDown false, so its rows are reordered by the copy
                // below.
                topDown = false;
                if (indexedConverter.hasAlphaOutput) {
                    indexedConverter.convertBytesToRgb24(tile, 0, srcPixels);
                }
                break;
            default:
                throw new Error(new StringBuffer("unsupported codec ").append(codec).toString());
        }

        int dstPos = 0;
        int srcPos = 0;
        // For bottom-up data the copy starts at the tile's last row and steps backwards. Example:
        // srcW 4 and srcH 3 give srcStride 12 and srcSize 36, so rows are read from bytes 24, 12
        // and 0.
        if (!topDown) {
            srcPos = srcSize - srcStride;
            srcStride = -srcStride;
        }
        // Results wider than 32 pixels copy their rows with System.arraycopy, narrower ones with
        // AudioBuffer.copyRow; both copy dstW*3 bytes, the leftmost part of each tile row.
        if (dstW > 32) {
            for (; dstPos < dstSize; dstPos += dstStride) {
                System.arraycopy(tile, srcPos, dest, dstPos, dstStride);
                srcPos += srcStride;
            }
        } else {
            for (; dstPos < dstSize; dstPos += dstStride) {
                AudioBuffer.copyRow(tile, srcPos, dest, dstPos, dstStride);
                srcPos += srcStride;
            }
        }
        return dest;
    }

    /**
     * Decodes a srcW by srcH bitmap into codecBuffer and copies its top-left w by h pixels, rows
     * in stored order, into ownPixels at destX, destY, then calls fillRect2 for that rectangle. It
     * writes to the own bitmap whatever the current target is, and returns silently when the
     * checks below fail.
     */
    public final void drawCompressed(byte[] src, int srcOffset, int srcEnd, int srcW, int srcH, int srcBpp, int destX, int destY, int w, int h) {
        // These guards keep the indices below in range: isTileSize keeps srcW*srcH*3 inside int
        // range, w and h may not exceed the tile, and fitsOwnBitmap keeps the copy within the own
        // bitmap's width by height.
        if (!isTileSize(srcW, srcH) || w > srcW || h > srcH || !fitsOwnBitmap(destX, destY, w, h)) {
            return;
        }
        int pixels = srcW * srcH;
        int size = pixels * 3;
        byte[] tile = codecBuffer;
        if (tile == null || tile.length < size) {
            codecBuffer = tile = new byte[size];
        }

        switch (srcBpp) {
            case 8: {
                int[] tempTile = pixelBuffer;
                if (tempTile == null || tempTile.length < pixels) {
                    pixelBuffer = tempTile = new int[pixels];
                }
                AudioBuffer.decode8(src, srcOffset, srcEnd, tempTile, srcW, srcH, srcW, srcH);
                monoConverter.convertIntsToRgb24(tempTile, 0, pixels, tile, 0);
                break;
            }
            case 15: {
                int[] tempTile = pixelBuffer;
                if (tempTile == null || tempTile.length < pixels) {
                    pixelBuffer = tempTile = new int[pixels];
                }
                AudioBuffer.decode16(src, srcOffset, srcEnd, tempTile, srcW, srcH, srcW, srcH);
                rgb16Converter.convertIntsToRgb24(tempTile, 0, pixels, tile, 0);
                break;
            }
            case 16: {
                int[] tempTile = pixelBuffer;
                if (tempTile == null || tempTile.length < pixels) {
                    pixelBuffer = tempTile = new int[pixels];
                }
                AudioBuffer.decode16(src, srcOffset, srcEnd, tempTile, srcW, srcH, srcW, srcH);
                rgb24Converter.convertIntsToRgb24(tempTile, 0, pixels, tile, 0);
                break;
            }
            case 24:
                AudioBuffer.decode24(src, srcOffset, srcEnd, tile, srcW, srcH, srcW, srcH);
                if (indexedConverter.hasAlphaOutput) {
                    indexedConverter.convertBytesToRgb24(tile, 0, size);
                }
                break;
            case 32: {
                int[] tempTile = pixelBuffer;
                if (tempTile == null || tempTile.length < pixels) {
                    pixelBuffer = tempTile = new int[pixels];
                }
                AudioBuffer.decode32(src, srcOffset, srcEnd, tempTile, srcW, srcH, srcW, srcH);
                indexedConverter.convertIntsToRgb24(tempTile, 0, pixels, tile, 0);
                break;
            }
            default:
                throw new Error("unsupported color depth");
        }

        int destStride = ownStride;
        int srcIdx = 0;
        int destIdx = destY * destStride + (destX * 3);
        byte[] dest = ownPixels;
        int srcRowBytes = srcW * 3;
        int rowBytes = w * 3;
        // Here the threshold counts bytes, so rows of 11 pixels (33 bytes) or more use
        // System.arraycopy.
        if (rowBytes > 32) {
            int rows = h;
            while (--rows >= 0) {
                System.arraycopy(tile, srcIdx, dest, destIdx, rowBytes);
                srcIdx += srcRowBytes;
                destIdx += destStride;
            }
        } else {
            int rows = h;
            while (--rows >= 0) {
                AudioBuffer.copyRow(tile, srcIdx, dest, destIdx, rowBytes);
                srcIdx += srcRowBytes;
                destIdx += destStride;
            }
        }
        // fillRect2 is called here without checking ready.
        fillRect2(destX, destY, w, h);
    }

    /**
     * Decodes raw (codec 0) or compressed (codec 1) data whose rows are rowWidth pixels wide,
     * passing srcX to the raw row decoders, then copies w by h pixels into ownPixels at destX,
     * destY and calls fillRect2. Rows are taken from the bottom of the tile upward, except for
     * 32-bit raw data, whose path sets topDown. Codec 2, any other codec and unsupported depths
     * throw an Error.
     */
    public final void drawCompressedEx(byte[] src, int srcOffset, int srcEnd, int tileW, int tileH, int rowWidth, int srcX, int srcBpp, int codec, int destX, int destY, int w, int h) {
        // The same guards as in drawCompressed; when one fails, the method returns before anything
        // is decoded.
        if (!isTileSize(tileW, tileH) || w > tileW || h > tileH || !fitsOwnBitmap(destX, destY, w, h)) {
            return;
        }
        int tilePixels = tileW * tileH;
        int tileSize = tilePixels * 3;
        byte[] tile = codecBuffer;
        boolean topDown = false;
        switch (codec) {
            case 0:
                if (tile == null || tile.length < tileSize) {
                    codecBuffer = tile = new byte[tileSize];
                }
                switch (srcBpp) {
                    case 8: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < tilePixels) {
                            pixelBuffer = ints = new int[tilePixels];
                        }
                        AudioBuffer.decodeRaw8(src, srcOffset, srcEnd, ints, 0, srcX, rowWidth);
                        monoConverter.convertIntsToRgb24(ints, 0, tilePixels, tile, 0);
                        break;
                    }
                    case 15: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < tilePixels) {
                            pixelBuffer = ints = new int[tilePixels];
                        }
                        AudioBuffer.decodeRows16(src, srcOffset, srcEnd, ints, 0, srcX, rowWidth);
                        rgb16Converter.convertIntsToRgb24(ints, 0, tilePixels, tile, 0);
                        break;
                    }
                    case 16: {
                        int[] ints = pixelBuffer;
                        if (ints == null || ints.length < tilePixels) {
                            pixelBuffer = ints = new int[tilePixels];
                        }
                        AudioBuffer.decodeRows16(src, srcOffset, srcEnd, ints, 0, srcX, rowWidth);
                        rgb24Converter.convertIntsToRgb24(ints, 0, tilePixels, tile, 0);
                        break;
                    }
                    case 24:
                        AudioBuffer.decodeRows24(src, srcOffset, srcEnd, tile, 0, 0 + srcX * 3, rowWidth);
                        if (indexedConverter.hasAlphaOutput) {
                            indexedConverter.convertBytesToRgb24(tile, 0, tilePixels);
                        }
                        break;
                    case 32:
                        AudioBuffer.decodeBytes32(src, srcOffset, srcEnd, tile, rowWidth, tileH);
                        topDown = true;
                        if (indexedConverter.hasAlphaOutput) {
                            indexedConverter.convertBytesToRgb24(tile, 0, tilePixels);
                        }
                        break;
                    default:
                        throw new Error("unsupported color depth");
                }
                break;
            case 1:
                if (tile == null || tile.length < tileSize) {
                    codecBuffer = tile = new byte[tileSize];
                }
                AudioBuffer.decodeCompressed(src, srcOffset, srcEnd, tile, rowWidth, tileH);
                topDown = false;
                if (indexedConverter.hasAlphaOutput) {
                    indexedConverter.convertBytesToRgb24(tile, 0, tilePixels);
                }
                break;
            case 2:
                throw new Error(new StringBuffer("unsupported codec ").append(codec).toString());
            default:
                throw new Error(new StringBuffer("unsupported codec ").append(codec).toString());
        }

        // The copy steps through codecBuffer in rows of tileW pixels.
        int srcStride = tileW * 3;
        int rowBytes = w * 3;
        int destStride = ownStride;
        int destIdx = destY * destStride + destX * 3;
        byte[] dest = ownPixels;
        int srcIdx = 0;
        if (!topDown) {
            // Bottom-up copying starts at tile row tileH-1, so when h is below tileH the bottom h
            // rows of the tile are used, last row first. Example: tileW 8 and tileH 4 start at
            // byte 72 and step by -24.
            srcIdx = srcStride * (tileH - 1);
            srcStride = -srcStride;
        }
        // Same byte threshold as in drawCompressed: rows of 33 bytes, that is 11 pixels, or more
        // use System.arraycopy.
        if (rowBytes > 32) {
            int rows = h;
            while (--rows >= 0) {
                System.arraycopy(tile, srcIdx, dest, destIdx, rowBytes);
                srcIdx += srcStride;
                destIdx += destStride;
            }
        } else {
            int rows = h;
            while (--rows >= 0) {
                AudioBuffer.copyRow(tile, srcIdx, dest, destIdx, rowBytes);
                srcIdx += srcStride;
                destIdx += destStride;
            }
        }
        // As in drawCompressed, called regardless of ready.
        fillRect2(destX, destY, w, h);
    }

    /**
     * True when both sizes are positive and tileW*tileH*3 cannot overflow an int. Example: tileW
     * 100000 allows tileH up to 2147483647/3/100000 = 7158.
     */
    private static boolean isTileSize(int tileW, int tileH) {
        return tileW > 0 && tileH > 0 && tileH <= Integer.MAX_VALUE / 3 / tileW;
    }

    /**
     * Written as w <= width - destX rather than destX + w <= width so that a large w cannot
     * overflow the sum; all four values must also be non-negative.
     */
    private boolean fitsOwnBitmap(int destX, int destY, int w, int h) {
        return destX >= 0 && destY >= 0 && w >= 0 && h >= 0 && w <= width - destX && h <= height - destY;
    }

    /**
     * Saves the target region left..right by top..bottom (inclusive) into scratchPixels, starting
     * at pixel offset, as rows of right-left+1 pixels. Parts outside the target's width2 by
     * height2 area are filled with blackPixel; the clip plays no part here. The saved block
     * therefore always has the full requested size, and drawRectOrder copies such a block back.
     */
    public final void drawBitmapOrder(int offset, int left, int top, int right, int bottom) {
        int surfaceW = width2;
        int h = height2;
        // Taken before clamping, so padding keeps every saved row at the full requested width.
        int scratchW = right - left + 1;
        int padLeft = 0;
        if (left < 0) {
            padLeft = -left;
            left = 0;
        }
        int padTop = 0;
        if (top < 0) {
            padTop = -top;
            top = 0;
        }
        // Example: left -2 and right 5 on a target 4 pixels wide give scratchW 8, padLeft 2,
        // padRight 2 and a copy of 4 pixels, making 2+4+2 = 8 pixels per row.
        int padRight = 0;
        if (right >= surfaceW) {
            padRight = right - surfaceW + 1;
            right = surfaceW - 1;
        }
        int padBottom = 0;
        if (bottom >= h) {
            padBottom = bottom - h + 1;
            bottom = h - 1;
        }

        int copyH = bottom - top + 1;
        int copyW = (right - left + 1) * 3;
        int srcStride = targetStride;
        int destOff = offset * 3;
        byte[] src = targetPixels;
        byte[] dst = scratchPixels;
        int srcOff = top * srcStride + (left * 3);
        int scratchStride = scratchW * 3;
        int clearColor = this.blackPixel;

        // Rows above the target become whole blank rows at the start of the block.
        for (; padTop > 0; padTop--) {
            AudioBuffer.fillBytes(dst, destOff, scratchStride, clearColor);
            destOff += scratchStride;
        }
        int padLeftBytes = padLeft * 3;
        int padRightBytes = padRight * 3;
        // Each row inside the target is saved as left padding, copied pixels, then right padding.
        while (--copyH >= 0) {
            if (padLeft > 0) {
                AudioBuffer.fillBytes(dst, destOff, padLeftBytes, clearColor);
                destOff += padLeftBytes;
            }
            System.arraycopy(src, srcOff, dst, destOff, copyW);
            srcOff += srcStride;
            destOff += copyW;
            if (padRight > 0) {
                AudioBuffer.fillBytes(dst, destOff, padRightBytes, clearColor);
                destOff += padRightBytes;
            }
        }
        // Rows below the target become blank rows after the copied ones.
        for (; padBottom > 0; padBottom--) {
            AudioBuffer.fillBytes(dst, destOff, scratchStride, clearColor);
            destOff += scratchStride;
        }
    }

    /**
     * Copies a block saved by drawBitmapOrder from scratchPixels at pixel offset back into the
     * target at left..right by top..bottom, narrowed to the clip. When clipping cuts the left or
     * top, offset moves past the skipped columns or rows of the block, and the block's unclipped
     * width stays the row stride.
     */
    public final void drawRectOrder(int offset, int left, int top, int right, int bottom) {
        // Row width of the saved block, taken before clipping. Example: fullWidth 10, top 1 and
        // clipTop 3 move offset forward by 2*10 = 20 pixels.
        int fullWidth = right - left + 1;
        if (left < clipLeft) {
            offset += clipLeft - left;
            left = clipLeft;
        }
        if (top < clipTop) {
            offset += (clipTop - top) * fullWidth;
            top = clipTop;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }

        // An empty height needs no test, since the loop below then runs zero times; drawRect is
        // still called when ready.
        if (left > right) return;
        int height = bottom - top + 1;
        int stride = targetStride;
        int srcOff = offset * 3;
        byte[] src = scratchPixels;
        byte[] dst = targetPixels;
        int destOff = top * stride + (left * 3);
        int copyW = (right - left + 1) * 3;
        int srcStride = fullWidth * 3;

        while (--height >= 0) {
            System.arraycopy(src, srcOff, dst, destOff, copyW);
            srcOff += srcStride;
            destOff += stride;
        }

        if (ready) {
            drawRect(left, top, right, bottom);
        }
    }

    /**
     * Builds a pattern image of w by h pixels from data at offset and returns it. A 1-bit pattern
     * without a palette is kept as its packed rows. With a palette, 1-bit and 2-bit patterns are
     * expanded to three bytes per pixel with rows stored bottom-up. 8, 15, 16, 24 and 32-bit data
     * go through decodeBitmap, and any other depth throws an Error. For 1-bit input, resultColor
     * reports a pattern that uses only one palette entry.
     */
    public final Object createPattern(int x, int y, int w, int h, int bpp, byte[] data, int offset, boolean compressed, int[] palette, Object existing, int[] resultColor) {
        // Packed case: ((w+7)>>3)*h bytes, each row padded to whole bytes; existing is reused only
        // at exactly that length.
        if (bpp == 1 && palette == null) {
            int size = ((w + 7) >> 3) * h;
            byte[] dest = (byte[]) existing;
            if (dest == null || dest.length != size) {
                dest = new byte[size];
            }
            System.arraycopy(data, offset, dest, 0, size);
            return dest;
        }

        int pixelCount = w * h;
        int size = pixelCount * 3;
        byte[] dest;
        // Here existing is reused whenever it has at least size bytes, so the array may be longer
        // than w*h*3.
        if (existing == null) {
            dest = new byte[size];
        } else {
            dest = (byte[]) existing;
            if (dest.length < size) {
                dest = new byte[size];
            }
        }
        // With data null, the buffer is returned unwritten.
        if (data != null) {
            int rowStride = w * 3;
            switch (bpp) {
                case 1: {
                    // The two colors are read before the caller's palette array is passed to
                    // convertInts, and resultColor receives these earlier values, while the pixel
                    // bytes below are taken from the array afterwards.
                    int color0 = palette[0];
                    int color1 = palette[1];
                    if (usePalette) {
                        this.palette.convertInts(palette, 0, 2);
                    }
                    byte b0 = (byte) palette[0];
                    byte b1 = (byte) palette[1];
                    byte g0 = (byte) (palette[0] >> 8);
                    byte g1 = (byte) (palette[1] >> 8);
                    byte r0 = (byte) (palette[0] >> 16);
                    byte r1 = (byte) (palette[1] >> 16);
                    int count = 0;
                    // rows are written bottom-up
                    int outPos = size - rowStride;
                    // After a row is written, outPos stands at the start of the row after it in
                    // memory, so stepping back two strides reaches the next row up. Example: w 2
                    // and h 2 give rowStride 6 and size 12; source row 0 goes to bytes 6..11 and
                    // row 1 to bytes 0..5.
                    int skip = rowStride << 1;
                    while (--h >= 0) {
                        int remaining = w;
                        // Each source row starts on a new byte; the 0xFF sentinel above the data
                        // brings in the next byte after eight pixels, as in drawSpanSlot.
                        int bit = (data[offset++] & 0xFF) | 0xFF000000;
                        while (--remaining >= 0) {
                            if (bit >= 0) {
                                bit = (data[offset++] & 0xFF) | 0xFF000000;
                            }
                            if ((byte) bit < 0) {
                                dest[outPos++] = b1;
                                dest[outPos++] = g1;
                                dest[outPos++] = r1;
                                count++;
                            } else {
                                dest[outPos++] = b0;
                                dest[outPos++] = g0;
                                dest[outPos++] = r0;
                            }
                            bit <<= 1;
                        }
                        outPos -= skip;
                    }
                    // count is the number of pixels that used entry 1. None means the whole
                    // pattern is color0, and all means color1. Either case sets resultColor[0] to
                    // 1 with the color in resultColor[1]; a mixed pattern leaves resultColor
                    // untouched.
                    if (count == 0) {
                        resultColor[0] = 1;
                        resultColor[1] = color0;
                        break;
                    }
                    if (count == pixelCount) {
                        resultColor[0] = 1;
                        resultColor[1] = color1;
                    }
                    break;
                }
                case 2: {
                    if (usePalette) {
                        this.palette.convertInts(palette, 0, 4);
                    }
                    int outPos = size - rowStride;
                    int skip = rowStride << 1;
                    // Four 2-bit indices per byte, highest bits first; a row uses w>>>2 full bytes
                    // plus one more byte when w&3 is not zero. Example: w 6 reads one full byte,
                    // then the top two indices of a second byte.
                    int quads = w >>> 2;
                    int rest = w & 3;
                    int rows = h;
                    while (--rows >= 0) {
                        int numQuads = quads;
                        while (--numQuads >= 0) {
                            byte packed = data[offset++];
                            int c0 = palette[packed >> 6 & 3];
                            dest[outPos++] = (byte) c0;
                            dest[outPos++] = (byte) (c0 >> 8);
                            dest[outPos++] = (byte) (c0 >> 16);
                            int c1 = palette[packed >> 4 & 3];
                            dest[outPos++] = (byte) c1;
                            dest[outPos++] = (byte) (c1 >> 8);
                            dest[outPos++] = (byte) (c1 >> 16);
                            int c2 = palette[packed >> 2 & 3];
                            dest[outPos++] = (byte) c2;
                            dest[outPos++] = (byte) (c2 >> 8);
                            dest[outPos++] = (byte) (c2 >> 16);
                            int c3 = palette[packed & 3];
                            dest[outPos++] = (byte) c3;
                            dest[outPos++] = (byte) (c3 >> 8);
                            dest[outPos++] = (byte) (c3 >> 16);
                        }
                        if (rest > 0) {
                            // packed moves two places left per pixel, bringing the next index into
                            // bits 6 and 7.
                            int packed = data[offset++];
                            int remainder = rest;
                            do {
                                int c = palette[packed >> 6 & 3];
                                dest[outPos++] = (byte) c;
                                dest[outPos++] = (byte) (c >> 8);
                                dest[outPos++] = (byte) (c >> 16);
                                packed <<= 2;
                            } while (--remainder > 0);
                        }
                        outPos -= skip;
                    }
                    break;
                }
                case 8:
                case 15:
                case 16:
                case 24:
                case 32:
                    // The data length passed on is w*h times whole bytes per pixel: for 15 bits,
                    // (15+7)>>3 = 2 bytes.
                    return decodeBitmap(data, offset, offset + pixelCount * ((bpp + 7) >> 3), w, h, bpp, dest);
                default:
                    throw new Error(new StringBuffer("not impl im_bpp=").append(bpp).toString());
            }
        }
        return dest;
    }

    /**
     * Expands a 1-bit pattern held in src.owner into three-byte pixels in the two colors, like the
     * 1-bit case of createPattern. The width comes from src.height and the row count from
     * src.depth, and rows are stored bottom-up. dst.owner is reused when dst.visible is set and
     * its array is large enough. resultColor reports a pattern that uses only one of the colors.
     */
    public final Object createPatternFromFlags(ControlFlags src, int[] colors, ControlFlags dst, int[] resultColor) {
        int width = src.height;
        int stride = width * 3;
        int rows = src.depth;
        int pixelCount = width * rows;
        int destSize = stride * rows;
        byte[] dest;
        // When dst.visible is set, dst.owner must be a byte array; one that is too short is
        // replaced by a new array, not grown.
        if (dst != null && dst.visible) {
            dest = (byte[]) dst.owner;
            if (dest.length < destSize) {
                dest = new byte[destSize];
            }
        } else {
            dest = new byte[destSize];
        }

        // As in createPattern, the unconverted colors are kept for resultColor before convertInts
        // is given the colors array.
        int c0 = colors[0];
        int c1 = colors[1];
        if (usePalette) {
            palette.convertInts(colors, 0, 2);
        }
        byte[] data = (byte[]) src.owner;
        int inPos = 0;
        int outPos = destSize - stride;
        int skip = stride << 1;

        byte b0 = (byte) colors[0];
        byte b1 = (byte) colors[1];
        byte g0 = (byte) (colors[0] >> 8);
        byte g1 = (byte) (colors[1] >> 8);
        byte r0 = (byte) (colors[0] >> 16);
        byte r1 = (byte) (colors[1] >> 16);
        int count = 0;

        while (--rows >= 0) {
            // The row loop ends on output position, so each row writes exactly width pixels and
            // the next row begins on a fresh input byte.
            int rowEnd = outPos + stride;
            int bit = (data[inPos++] & 0xFF) | 0xFF000000;
            while (outPos < rowEnd) {
                if (bit >= 0) {
                    bit = (data[inPos++] & 0xFF) | 0xFF000000;
                }
                if ((byte) bit < 0) {
                    dest[outPos++] = b1;
                    dest[outPos++] = g1;
                    dest[outPos++] = r1;
                    count++;
                } else {
                    dest[outPos++] = b0;
                    dest[outPos++] = g0;
                    dest[outPos++] = r0;
                }
                bit <<= 1;
            }
            outPos -= skip;
        }

        if (count == 0) {
            resultColor[0] = 1;
            resultColor[1] = c0;
        } else if (count == pixelCount) {
            resultColor[0] = 1;
            resultColor[1] = c1;
        }

        return dest;
    }

    /**
     * Returns pixel data for a pattern pattern.height pixels wide and pattern.depth rows high,
     * shifted so that position x, y of the area falls on the pattern pixel given by its offset
     * from the brush origin. The shifted copy goes into tileBuffer. It is then widened into
     * codecBuffer when w exceeds the pattern width, or lengthened when h>>2 exceeds the pattern
     * height, and tileWidth and tileHeight are set to the size of the returned image.
     */
    private byte[] getTileBuffer(int x, int y, int w, int h, ControlFlags pattern, int originX, int originY) {
        int patternW = pattern.height;
        int patternH = pattern.depth;

        // Java's % keeps the sign of the left operand, so a negative remainder gets the pattern
        // size added. Example: x 3, originX 10 and patternW 8 give (3-10)%8 = -7, so offsetX is 1.
        int offsetX = (x - originX) % patternW;
        if (offsetX < 0) {
            offsetX += patternW;
        }
        int offsetY = (y - originY) % patternH;
        if (offsetY < 0) {
            offsetY += patternH;
        }

        byte[] bitmap;
        if (offsetX != 0 || offsetY != 0) {
            // rotate the pattern so that it starts at the brush origin
            bitmap = tileBuffer;
            int size = patternW * 3 * patternH;
            if (bitmap == null || bitmap.length < size) {
                tileBuffer = bitmap = new byte[size];
            }
            byte[] patternData = (byte[]) pattern.owner;
            int rowBytes = patternW * 3;
            // Each row is rotated in two passes: the first copies the bytes from shiftBytes to the
            // row end to the left side, and the second copies the first shiftBytes to the right
            // side. Example: patternW 8 and offsetX 3: pixels 3..7 fill columns 0..4, then pixels
            // 0..2 fill columns 5..7.
            int shiftBytes = offsetX * 3;
            int partBytes = rowBytes - shiftBytes;
            int dstX = 0;
            int srcX = shiftBytes;
            while (true) {
                // Rows offsetY..patternH-1 go first and rows 0..offsetY-1 follow them, so each
                // pass also rotates vertically by the same amount.
                int row = offsetY;
                int dstPos = 0 * rowBytes + dstX;
                int srcPos = offsetY * rowBytes + srcX;
                while (row < patternH) {
                    System.arraycopy(patternData, srcPos, bitmap, dstPos, partBytes);
                    row++;
                    dstPos += rowBytes;
                    srcPos += rowBytes;
                }
                if (offsetY > 0) {
                    int wrapped = 0;
                    int wrapPos = 0 * rowBytes + srcX;
                    while (wrapped < offsetY) {
                        System.arraycopy(patternData, wrapPos, bitmap, dstPos, partBytes);
                        wrapped++;
                        dstPos += rowBytes;
                        wrapPos += rowBytes;
                    }
                }
                // The second pass runs with srcX 0, so reaching here with srcX 0 means the
                // rotation is complete; with offsetX 0, the first pass already copies whole rows
                // and ends the loop.
                if (srcX == 0) {
                    break;
                }
                dstX = partBytes;
                partBytes = shiftBytes;
                srcX = 0;
            }
        } else {
            // No shift: the pattern's own array is returned as it is, not copied.
            bitmap = (byte[]) pattern.owner;
        }

        int tileW;
        int tileH;
        byte[] tileData;
        // A wider area gets a tile as wide as the area and at most patternH rows high, filled by
        // AudioBuffer.tilePattern, so a whole row of the area can be read from one tile row.
        if (w > patternW) {
            tileW = w;
            tileH = h < patternH ? h : patternH;
            tileData = codecBuffer;
            int size = tileW * 3 * tileH;
            if (tileData == null || tileData.length < size) {
                codecBuffer = tileData = new byte[size];
            }
            AudioBuffer.tilePattern(tileData, tileW, tileH, tileW, bitmap, patternW, patternH, patternW);
        } else if (h >> 2 > patternH) {
            tileW = w < patternW ? w : patternW;
            tileH = h;
            tileData = codecBuffer;
            int size = tileW * 3 * tileH;
            if (tileData == null || tileData.length < size) {
                codecBuffer = tileData = new byte[size];
            }
            AudioBuffer.tilePattern(tileData, tileW, tileH, tileW, bitmap, patternW, patternH, patternW);
        } else {
            // Otherwise the shifted pattern itself is the tile.
            tileW = patternW;
            tileH = patternH;
            tileData = bitmap;
        }
        tileWidth = tileW;
        tileHeight = tileH;
        return tileData;
    }

    /**
     * Fills a rectangle with a brush pattern under a raster operation normalized by
     * AudioBuffer.normalizeRop. A ready pattern with mix 12 becomes a solid fill of pattern.value
     * through drawLineFlagged. Otherwise, after clipping, the pattern bytes in pattern.owner are
     * blitted by AudioBuffer.blitPattern, offset by the brush origin, and nothing is drawn when
     * pattern.width is 1.
     */
    public final void drawControlled(int x, int y, int w, int h, int rop, ControlFlags pattern, int originX, int originY) {
        int mix = AudioBuffer.normalizeRop(rop);
        if (pattern.ready && mix == 12) {
            // dirtyCache true lets drawLineFlagged report the fill itself when ready.
            drawLineFlagged(x, y, w, h, pattern.value, true);
            return;
        }
        if (x < clipLeft) {
            w -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= clipTop - y;
            y = clipTop;
        }
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (y + h - 1 > clipBottom) {
            h = clipBottom - y + 1;
        }
        // The pattern.width test comes after clipping, and both exits skip the report.
        if (w <= 0 || h <= 0 || pattern.width == 1) return;

        int surfaceW = width2;
        int patternW = pattern.height;
        int patternH = pattern.depth;
        // Same wrap as in getTileBuffer: the offsets land in 0..patternW-1 and 0..patternH-1 even
        // when the brush origin lies right of or below the area.
        int offsetX = (x - originX) % patternW;
        if (offsetX < 0) {
            offsetX += patternW;
        }
        int offsetY = (y - originY) % patternH;
        if (offsetY < 0) {
            offsetY += patternH;
        }
        AudioBuffer.blitPattern(targetPixels, x, y, w, h, surfaceW, (byte[]) pattern.owner, 0, 0, patternW, patternH, patternW, mix, offsetX, offsetY);
        if (ready) {
            fillRect2(x, y, w, h);
        }
    }

    /**
     * Blits part of a cached image, slot.value, which is slot.key pixels wide and slot.generation
     * rows high, from srcX, srcY to x, y using the low four bits of rop. The right and bottom
     * edges are clipped against the clip and the image size first; clipping the left or top then
     * moves the source position by the same amount as the destination.
     */
    public final void drawCacheSlot(int x, int y, int w, int h, int rop, CacheSlot slot, int srcX, int srcY) {
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (y + h - 1 > clipBottom) {
            h = clipBottom - y + 1;
        }
        int imageW = slot.key;
        if (srcX + w > imageW) {
            w = imageW - srcX;
        }
        int imageH = slot.generation;
        if (srcY + h > imageH) {
            h = imageH - srcY;
        }
        // Example: clipLeft 10, x 6, srcX 0 and w 20 give x 10, srcX 4 and w 16, so each
        // destination pixel still gets the same source pixel.
        if (x < clipLeft) {
            int d = clipLeft - x;
            x = clipLeft;
            srcX += d;
            w -= d;
        }
        if (y < clipTop) {
            int d = clipTop - y;
            y = clipTop;
            srcY += d;
            h -= d;
        }
        if (w <= 0 || h <= 0) return;

        AudioBuffer.blit(targetPixels, x, y, w, h, width2, (byte[]) slot.value, srcX, srcY, imageW, rop & 0xF);
        if (ready) {
            fillRect2(x, y, w, h);
        }
    }

    /**
     * Combines target, cached image and brush pixel by pixel with the three-operand raster
     * operation rop. After clipping as in drawCacheSlot, the brush is fetched through
     * getTileBuffer, aligned to the area. The area is then processed in bands of at most
     * tileHeight rows, and each band reads brush rows from the top of the tile.
     */
    public final void drawCacheSlotEx(int x, int y, int w, int h, int rop, CacheSlot slot, int srcX, int srcY, ControlFlags brush, int originX, int originY) {
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (y + h - 1 > clipBottom) {
            h = clipBottom - y + 1;
        }
        int imageW = slot.key;
        if (srcX + w > imageW) {
            w = imageW - srcX;
        }
        int imageH = slot.generation;
        if (srcY + h > imageH) {
            h = imageH - srcY;
        }
        if (x < clipLeft) {
            int d = clipLeft - x;
            x = clipLeft;
            srcX += d;
            w -= d;
        }
        if (y < clipTop) {
            int d = clipTop - y;
            y = clipTop;
            srcY += d;
            h -= d;
        }
        // Nothing is drawn for an empty area or for a brush whose width field is 1.
        if (w <= 0 || h <= 0 || brush.width == 1) return;

        byte[] data = (byte[]) slot.value;
        // tileWidth and tileHeight are read right away because they describe this call's result.
        byte[] brushData = getTileBuffer(x, y, w, h, brush, originX, originY);
        int brushW = tileWidth;
        int brushH = tileHeight;
        int rowY = y;
        int surfaceW = width2;

        // process the area in bands of at most one brush tile height
        for (int remaining = h; remaining > 0; remaining -= brushH) {
            byte[] pixels = targetPixels;
            // The last band may be shorter than the tile.
            int rows = remaining > brushH ? brushH : remaining;
            int dstStride = surfaceW * 3;
            int srcStride = imageW * 3;
            int brushStride = brushW * 3;
            int rowBytes = w * 3;
            int dstRowSkip = dstStride - rowBytes;
            int srcRowSkip = srcStride - rowBytes;
            int brushRowSkip = brushStride - rowBytes;
            int dstPos;
            int srcPos;
            int brushPos;
            boolean forward;
            // Within each band, rows are walked from the last one backwards when the destination
            // starts at or after the source in row order (on the same row, when x is not before
            // srcX), and forwards from the first one otherwise.
            if (rowY >= srcY && (rowY != srcY || x >= srcX)) {
                dstPos = (rowY + rows - 1) * dstStride + x * 3 + rowBytes;
                srcPos = (srcY + rows - 1) * srcStride + srcX * 3 + rowBytes;
                // Backward positions start one byte past the end of the band's last row, since the
                // inner loops decrement before each access.
                brushPos = (rows - 1) * brushStride + rowBytes;
                forward = false;
            } else {
                dstPos = rowY * dstStride + x * 3;
                srcPos = srcY * srcStride + srcX * 3;
                brushPos = 0 * brushStride;
                forward = true;
            }
            switch (rop) {
                // Case 108 computes (destination AND brush) XOR source on each byte directly
                // instead of calling applyTernaryRop.
                case 108:
                    if (forward) {
                        while (--rows >= 0) {
                            int endX = dstPos + rowBytes;
                            while (dstPos < endX) {
                                pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                                dstPos++;
                                srcPos++;
                                brushPos++;
                                pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                                dstPos++;
                                srcPos++;
                                brushPos++;
                                pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                                dstPos++;
                                srcPos++;
                                brushPos++;
                            }
                            dstPos += dstRowSkip;
                            srcPos += srcRowSkip;
                            brushPos += brushRowSkip;
                        }
                        break;
                    }
                    while (--rows >= 0) {
                        int endX = dstPos - rowBytes;
                        while (dstPos > endX) {
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            pixels[dstPos] = (byte) (pixels[dstPos] & brushData[brushPos] ^ data[srcPos]);
                        }
                        dstPos -= dstRowSkip;
                        srcPos -= srcRowSkip;
                        brushPos -= brushRowSkip;
                    }
                    break;
                default:
                    if (forward) {
                        while (--rows >= 0) {
                            int endX = dstPos + rowBytes;
                            while (dstPos < endX) {
                                // The forward pass packs each pixel's three bytes into an int, low
                                // byte first, and stores the low three bytes of the result.
                                int result = AudioBuffer.applyTernaryRop(rop,
                                        pixels[dstPos] & 0xFF | (pixels[dstPos + 1] & 0xFF) << 8 | pixels[dstPos + 2] << 16,
                                        data[srcPos] & 0xFF | (data[srcPos + 1] & 0xFF) << 8 | data[srcPos + 2] << 16,
                                        brushData[brushPos] & 0xFF | (brushData[brushPos + 1] & 0xFF) << 8 | brushData[brushPos + 2] << 16);
                                pixels[dstPos] = (byte) result;
                                dstPos++;
                                pixels[dstPos] = (byte) (result >> 8);
                                dstPos++;
                                pixels[dstPos] = (byte) (result >> 16);
                                dstPos++;
                                srcPos += 3;
                                brushPos += 3;
                            }
                            dstPos += dstRowSkip;
                            srcPos += srcRowSkip;
                            brushPos += brushRowSkip;
                        }
                        break;
                    }
                    while (--rows >= 0) {
                        int endX = dstPos - rowBytes;
                        while (dstPos > endX) {
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            // The backward pass hands single bytes to applyTernaryRop rather than
                            // packed pixels.
                            pixels[dstPos] = (byte) AudioBuffer.applyTernaryRop(rop, pixels[dstPos], data[srcPos], brushData[brushPos]);
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            pixels[dstPos] = (byte) AudioBuffer.applyTernaryRop(rop, pixels[dstPos], data[srcPos], brushData[brushPos]);
                            dstPos--;
                            srcPos--;
                            brushPos--;
                            pixels[dstPos] = (byte) AudioBuffer.applyTernaryRop(rop, pixels[dstPos], data[srcPos], brushData[brushPos]);
                        }
                        dstPos -= dstRowSkip;
                        srcPos -= srcRowSkip;
                        brushPos -= brushRowSkip;
                    }
                    break;
            }
            // Destination and source rows move down one full band, while brush rows restart at
            // tile row 0.
            rowY += brushH;
            srcY += brushH;
        }

        // The whole clipped area is reported once, after all bands.
        if (ready) {
            fillRect2(x, y, w, h);
        }
    }

    /**
     * Blits a w by h area of ownPixels from srcX, srcY to x, y in the target using rop & 0xF. It
     * clips against the clip, against the own bitmap's width and height, and against negative
     * source coordinates, each time moving the other side by the same amount. When ready, a copy
     * (rop 12) is reported through clearRect with inclusive corners, and any other rop through
     * fillRect2 with width and height.
     */
    public final void drawPatch(int x, int y, int w, int h, int rop, int srcX, int srcY) {
        if (x + w - 1 > clipRight) {
            w = clipRight - x + 1;
        }
        if (y + h - 1 > clipBottom) {
            h = clipBottom - y + 1;
        }
        if (srcX + w > width) {
            w = width - srcX;
        }
        if (srcY + h > height) {
            h = height - srcY;
        }
        if (x < clipLeft) {
            int d = clipLeft - x;
            x = clipLeft;
            srcX += d;
            w -= d;
        }
        if (y < clipTop) {
            int d = clipTop - y;
            y = clipTop;
            srcY += d;
            h -= d;
        }
        // Example: srcX -3, x 10 and w 8 give srcX 0, x 13 and w 5.
        if (srcX < 0) {
            int d = -srcX;
            srcX = 0;
            x += d;
            w -= d;
        }
        if (srcY < 0) {
            int d = -srcY;
            srcY = 0;
            y += d;
            h -= d;
        }
        if (w <= 0 || h <= 0) return;

        // The masked value is passed to the blit and also selects the reporting call below.
        rop = rop & 0xF;
        AudioBuffer.blit(targetPixels, x, y, w, h, width2, ownPixels, srcX, srcY, width, rop);
        if (ready) {
            if (rop == 12) {
                clearRect(x, y, x + w - 1, y + h - 1);
            } else {
                fillRect2(x, y, w, h);
            }
        }
    }

    /**
     * Draws a one-pixel line from startX, startY towards endX, endY with a two-operand raster
     * operation: 6 XORs the color in, 12 stores it, and others go through AudioBuffer.applyRop.
     * The end point is left out. Vertical and horizontal lines are handled directly. Other lines
     * use an integer error-term stepper that works in major and minor axis coordinates and is
     * clipped so that it touches the same pixels as the unclipped line. The changed area is
     * tracked in dirtyX0..dirtyY1 and reported when ready.
     */
    public final void drawPatchSimple(int startX, int startY, int endX, int endY, int color, int rop) {
        byte[] pixels = targetPixels;
        int surfaceW = width2;
        int stride = targetStride;
        int dirtyX0 = startX;
        int dirtyY0 = startY;
        int dirtyX1 = endX;
        int dirtyY1 = endY;
        // Set only by rop 12 on vertical and horizontal lines, which are then reported through
        // fillRectColor.
        boolean solid = false;
        if (usePalette) {
            color = toNativeColor(color);
        }

        // Labelled block: a diagonal line clipped to nothing leaves it with break drawing and
        // still reaches the reporting code below.
        drawing:
        {
            if (startX == endX) {
                // A vertical line outside the clip columns returns without reporting.
                if (startX < clipLeft || startX > clipRight) {
                    return;
                }
                // Orders the ends top to bottom while still leaving out the original end: when
                // swapped, the old end becomes the start and is stepped past; otherwise the end
                // moves up one. Example: startY 2, endY 6 draws rows 2..5, and startY 6, endY 2
                // draws rows 3..6.
                if (endY < startY) {
                    int swap = startY;
                    startY = endY;
                    endY = swap;
                    startY++;
                    dirtyY0 = startY;
                    dirtyY1 = endY;
                } else {
                    endY--;
                    dirtyY1--;
                }
                if (startY < clipTop) {
                    dirtyY0 = startY = clipTop;
                }
                if (endY > clipBottom) {
                    dirtyY1 = endY = clipBottom;
                }
                int pos = startY * stride + startX * 3;
                byte c1 = (byte) (color >> 8);
                byte c2 = (byte) (color >> 16);
                switch (rop) {
                    case 6:
                        for (; startY <= endY; startY++) {
                            // The compound ^= narrows the result to the low byte, the same as XOR
                            // with (byte) color.
                            pixels[pos] ^= color;
                            pixels[pos + 1] = (byte) (pixels[pos + 1] ^ c1);
                            pixels[pos + 2] = (byte) (pixels[pos + 2] ^ c2);
                            pos += stride;
                        }
                        break;
                    case 12:
                        for (; startY <= endY; startY++) {
                            pixels[pos] = (byte) color;
                            pixels[pos + 1] = c1;
                            pixels[pos + 2] = c2;
                            pos += stride;
                        }
                        solid = true;
                        break;
                    default:
                        for (; startY <= endY; startY++) {
                            int result = AudioBuffer.applyRop(rop,
                                    pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                    color);
                            pixels[pos] = (byte) result;
                            pixels[pos + 1] = (byte) (result >> 8);
                            pixels[pos + 2] = (byte) (result >> 16);
                            pos += stride;
                        }
                        break;
                }
            } else if (startY == endY) {
                if (startY < clipTop || startY > clipBottom) {
                    return;
                }
                // The same end ordering as for y in the vertical case, now for x.
                if (endX < startX) {
                    int swap = startX;
                    startX = endX;
                    endX = swap;
                    startX++;
                    dirtyX0 = startX;
                    dirtyX1 = endX;
                } else {
                    endX--;
                    dirtyX1--;
                }
                if (startX < clipLeft) {
                    dirtyX0 = startX = clipLeft;
                }
                if (endX > clipRight) {
                    dirtyX1 = endX = clipRight;
                }
                // length counts the pixels after the first, and the loops run while pos <= endPos,
                // so startX through endX inclusive are drawn.
                int length = endX - startX;
                int pos = startY * stride + startX * 3;
                int endPos = pos + length * 3;
                byte c1 = (byte) (color >> 8);
                byte c2 = (byte) (color >> 16);
                switch (rop) {
                    case 6:
                        // The header's pos++ plus the two inside the body advance three bytes per
                        // pixel.
                        for (; pos <= endPos; pos++) {
                            pixels[pos] ^= color;
                            pos++;
                            pixels[pos] ^= c1;
                            pos++;
                            pixels[pos] ^= c2;
                        }
                        break;
                    case 12:
                        while (pos <= endPos) {
                            pixels[pos++] = (byte) color;
                            pixels[pos++] = c1;
                            pixels[pos++] = c2;
                        }
                        solid = true;
                        break;
                    default:
                        while (pos <= endPos) {
                            int result = AudioBuffer.applyRop(rop,
                                    pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                    color);
                            pixels[pos++] = (byte) result;
                            pixels[pos++] = (byte) (result >> 8);
                            pixels[pos++] = (byte) (result >> 16);
                        }
                        break;
                }
            } else {
                int stepX;
                int stepY;
                // stepX or stepY marks the major axis, along which the dirty rectangle stops one
                // pixel short of the end point. Example: if isSteep(10, 3) is false for a line
                // from 0,0 to 10,3, stepX is 1, so dirtyX1 becomes 9 while dirtyY1 stays 3.
                if (!AudioBuffer.isSteep(Math.abs(endX - startX), Math.abs(endY - startY))) {
                    stepX = 1;
                    stepY = 0;
                } else {
                    stepX = 0;
                    stepY = 1;
                }
                if (startX > endX) {
                    dirtyX0 = endX + stepX;
                    dirtyX1 = startX;
                } else {
                    dirtyX1 = endX - stepX;
                }
                if (startY > endY) {
                    dirtyY0 = endY + stepY;
                    dirtyY1 = startY;
                } else {
                    dirtyY1 = endY - stepY;
                }

                // work in major/minor axis coordinates; swapped for steep lines
                int majorMin = clipLeft;
                int minorMin = clipTop;
                int majorMax = clipRight;
                int minorMax = clipBottom;
                int majorStart = startX;
                int minorStart = startY;
                int majorEnd = endX;
                int minorEnd = endY;
                int dMajor = endX - startX;
                int dMinor = endY - startY;
                int absMajor = Math.abs(dMajor);
                int absMinor = Math.abs(dMinor);
                boolean steep;
                // For a steep line every x/y pair is swapped, including the clip bounds and the
                // deltas, so the code below always takes one unit step along the major axis per
                // pixel.
                if (steep = AudioBuffer.isSteep(absMajor, absMinor)) {
                    majorStart = startY;
                    minorStart = startX;
                    majorEnd = endY;
                    minorEnd = endX;
                    int swapMin = majorMin;
                    majorMin = minorMin;
                    minorMin = swapMin;
                    int swapMax = majorMax;
                    majorMax = minorMax;
                    minorMax = swapMax;
                    int swapDelta = dMajor;
                    dMajor = dMinor;
                    dMinor = swapDelta;
                    int swapAbs = absMajor;
                    absMajor = absMinor;
                    absMinor = swapAbs;
                }
                // The unclipped ends are kept because each clipped position is recomputed from
                // them, so the drawn pixels are those of the unclipped line.
                int origMajorStart = majorStart;
                int origMinorStart = minorStart;
                int origMajorEnd = majorEnd;
                int origMinorEnd = minorEnd;
                int majorDir;
                // Clips the major range in the direction of travel; an empty range leaves the
                // drawing block.
                if (majorStart <= majorEnd) {
                    majorDir = 1;
                    if (majorStart < majorMin) {
                        majorStart = majorMin;
                    }
                    if (majorEnd > majorMax) {
                        majorEnd = majorMax;
                    }
                    if (majorStart > majorEnd) {
                        break drawing;
                    }
                } else {
                    majorDir = -1;
                    if (majorStart > majorMax) {
                        majorStart = majorMax;
                    }
                    if (majorEnd < majorMin) {
                        majorEnd = majorMin;
                    }
                    if (majorStart < majorEnd) {
                        break drawing;
                    }
                }
                // Minor coordinate of the line at the clipped major start and end, from
                // AudioBuffer.minorOffset with the full deltas and the distance from the original
                // start; an unclipped end keeps its original value.
                int minorAtStart = majorStart != origMajorStart
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorStart - origMajorStart) + origMinorStart
                        : origMinorStart;
                int minorAtEnd = majorEnd != origMajorEnd
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorEnd - origMajorStart) + origMinorStart
                        : origMinorEnd;
                // Narrows the minor range to that span and then to the clip; an empty range means
                // the line misses the clip area.
                int minorDir;
                if (minorStart <= minorEnd) {
                    minorDir = 1;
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
                        break drawing;
                    }
                } else {
                    minorDir = -1;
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
                        break drawing;
                    }
                }
                // When the minor start moved, finds the first major position on that minor value:
                // majorOffset gives the position for the previous minor value, and one more major
                // step goes past it. The result is then kept inside the major clip range.
                if (minorStart != origMinorStart) {
                    majorStart = AudioBuffer.majorOffset(dMajor, dMinor, minorStart - minorDir - origMinorStart) + majorDir + origMajorStart;
                    if (origMajorStart <= origMajorEnd) {
                        if (majorStart < majorMin) {
                            majorStart = majorMin;
                        }
                    } else if (majorStart > majorMax) {
                        majorStart = majorMax;
                    }
                }
                // When the minor end moved, the major end becomes the position where the line
                // reaches that minor value, again kept inside the clip.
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
                // majorStop is one step past the last pixel; when the clipped end is the original
                // end, the stop is pulled back one step so that the end point is not drawn.
                int majorStop = majorEnd + majorDir;
                if (origMajorStart != origMajorEnd && majorEnd == origMajorEnd) {
                    majorStop -= majorDir;
                }
                // minorStop is the line's minor coordinate at majorStop, so endPos is exactly the
                // byte position the stepping loop reaches; the loops stop only on pos == endPos.
                int minorStop = origMajorStart != origMajorEnd
                        ? AudioBuffer.minorOffset(dMajor, dMinor, majorStop - origMajorStart) + origMinorStart
                        : minorEnd;
                int majorStep;
                int minorStep;
                int pos;
                int endPos;
                // Steep lines advance one row per major step and one pixel per minor step; shallow
                // lines do the reverse.
                if (steep) {
                    majorStep = majorDir * (surfaceW * 3);
                    minorStep = minorDir * 3;
                    pos = (majorStart * surfaceW + minorStart) * 3;
                    endPos = (majorStop * surfaceW + minorStop) * 3;
                } else {
                    majorStep = majorDir * 3;
                    minorStep = minorDir * (surfaceW * 3);
                    pos = (minorStart * surfaceW + majorStart) * 3;
                    endPos = (minorStop * surfaceW + majorStop) * 3;
                }
                // When AudioBuffer.isNegative reports dMinor negative, the threshold is one lower,
                // so an exact half-way error already takes the minor step; otherwise the half-way
                // case does not.
                int threshold = AudioBuffer.isNegative(dMinor) ? absMajor - 1 : absMajor;
                int error;
                // A start clipped along the major axis begins with the error the unclipped line
                // has there: absMinor times the skipped distance, modulo absMajor, less absMajor
                // when twice that value passes the threshold. Example: absMajor 10, absMinor 3 and
                // 4 steps skipped give 12 % 10 = 2, and 4 is not above 10, so error starts at 2.
                if (absMajor != 0 && origMajorStart != majorStart) {
                    if ((error = absMinor * Math.abs(origMajorStart - majorStart) % absMajor) << 1 > threshold) {
                        error -= absMajor;
                    }
                } else {
                    error = 0;
                }
                if (rop == 12) {
                    byte c1 = (byte) (color >> 8);
                    byte c2 = (byte) (color >> 16);
                    for (; pos != endPos; pos += majorStep) {
                        pixels[pos] = (byte) color;
                        pixels[pos + 1] = c1;
                        pixels[pos + 2] = c2;
                        // Adds absMinor per major step and takes one minor step once twice the
                        // error passes the threshold.
                        if ((error += absMinor) << 1 > threshold) {
                            pos += minorStep;
                            error -= absMajor;
                        }
                    }
                } else if (rop == 6) {
                    byte c1 = (byte) (color >> 8);
                    byte c2 = (byte) (color >> 16);
                    for (; pos != endPos; pos += majorStep) {
                        pixels[pos] ^= color;
                        pixels[pos + 1] ^= c1;
                        pixels[pos + 2] ^= c2;
                        if ((error += absMinor) << 1 > threshold) {
                            pos += minorStep;
                            error -= absMajor;
                        }
                    }
                } else {
                    for (; pos != endPos; pos += majorStep) {
                        int result = AudioBuffer.applyRop(rop,
                                pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                color);
                        pixels[pos] = (byte) result;
                        pixels[pos + 1] = (byte) (result >> 8);
                        pixels[pos + 2] = (byte) (result >> 16);
                        if ((error += absMinor) << 1 > threshold) {
                            pos += minorStep;
                            error -= absMajor;
                        }
                    }
                }
            }
        }

        // Solid vertical and horizontal lines are reported as a filled rectangle with the color.
        // Other lines first have the dirty rectangle clipped; then a rop 12 diagonal goes to
        // drawLine2 with its original endpoints, and everything else goes to drawRect.
        if (ready) {
            if (solid) {
                if (dirtyX0 <= dirtyX1 && dirtyY0 <= dirtyY1) {
                    fillRectColor(dirtyX0, dirtyY0, dirtyX1, dirtyY1, color);
                }
            } else {
                if (dirtyX0 < clipLeft) {
                    dirtyX0 = clipLeft;
                }
                if (dirtyY0 < clipTop) {
                    dirtyY0 = clipTop;
                }
                if (dirtyX1 > clipRight) {
                    dirtyX1 = clipRight;
                }
                if (dirtyY1 > clipBottom) {
                    dirtyY1 = clipBottom;
                }
                if (dirtyX0 <= dirtyX1 && dirtyY0 <= dirtyY1) {
                    if (rop == 12) {
                        drawLine2(dirtyX0, dirtyY0, dirtyX1, dirtyY1, color, startX, startY, endX, endY);
                    } else {
                        drawRect(dirtyX0, dirtyY0, dirtyX1, dirtyY1);
                    }
                }
            }
        }
    }

    /**
     * Fills the rectangle left..right by top..bottom with color under rop through
     * AudioBuffer.fillRect, which receives the clip bounds and false as its last argument;
     * drawShadow differs only by passing true. The rectangle is clipped here only so it can be
     * reported when ready.
     */
    public final void drawOpaque(int left, int top, int right, int bottom, int color, int rop) {
        if (usePalette) {
            color = toNativeColor(color);
        }
        int minX = clipLeft;
        int minY = clipTop;
        int maxX = clipRight;
        int maxY = clipBottom;
        byte[] pixels = targetPixels;
        int surfaceW = width2;
        AudioBuffer.fillRect(left, top, right, bottom, minX, minY, maxX, maxY, pixels, surfaceW, color, rop, false);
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
     * Same as drawOpaque except for the true passed as the last argument of AudioBuffer.fillRect;
     * drawCachedControl uses it for patterns marked ready.
     */
    public final void drawShadow(int left, int top, int right, int bottom, int color, int rop) {
        if (usePalette) {
            color = toNativeColor(color);
        }
        int minX = clipLeft;
        int minY = clipTop;
        int maxX = clipRight;
        int maxY = clipBottom;
        byte[] pixels = targetPixels;
        int surfaceW = width2;
        AudioBuffer.fillRect(left, top, right, bottom, minX, minY, maxX, maxY, pixels, surfaceW, color, rop, true);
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
     * Fills an ellipse inscribed in left..right by top..bottom with a brush pattern under rop. A
     * ready pattern hands the whole box to drawShadow with pattern.value. Otherwise the tile comes
     * from getTileBuffer for the box width and the pattern height, and the ellipse is traced as
     * horizontal spans in two phases, each span drawn on a row above the center and on its mirror
     * row below.
     */
    public final void drawCachedControl(int left, int top, int right, int bottom, int rop, ControlFlags pattern, int originX, int originY) {
        if (pattern.ready) {
            drawShadow(left, top, right, bottom, pattern.value, rop);
            return;
        }
        // The tile is at least as wide as the box, so column x0-left of a tile row stays in range;
        // tile rows wrap by tileH.
        byte[] tile = getTileBuffer(left, top, right - left + 1, pattern.depth, pattern, originX, originY);
        int tileW = tileWidth;
        int tileH = tileHeight;
        int minX = clipLeft;
        int minY = clipTop;
        int maxX = clipRight;
        int maxY = clipBottom;
        byte[] pixels = targetPixels;
        int surfaceW = width2;

        // coordinates are doubled so that even sizes stay exact
        int dx = right - left;
        int dy = bottom - top;
        // Example: left 2 and right 7 give dx 5 and centerX2 9, the doubled center 4.5; a span
        // with spanX 5 then runs from (9-5)>>1 = 2 to (9+5)>>1 = 7.
        int centerX2 = (left << 1) + dx;
        int centerY2 = (top << 1) + dy;
        int xSquareHalf;
        // Half the squared diameters act as the error weights; a diameter of 0 or 1 would give 0,
        // which is raised to 1.
        if ((xSquareHalf = dx * dx >> 1) == 0) {
            xSquareHalf = 1;
        }
        int ySquareHalf;
        if ((ySquareHalf = dy * dy >> 1) == 0) {
            ySquareHalf = 1;
        }

        // first half: rows stepping from the middle outwards
        int spanX = dx;
        // spanY is the doubled distance of the current rows from the center. With dy odd the row
        // count is even, so the first pair sits half a row either side of the center and the error
        // terms start half a step ahead.
        int spanY = dy & 1;
        int errStep = (ySquareHalf >> 1) * (1 - dx);
        int increment = xSquareHalf >> 1;
        int error = 0;
        int limit = ySquareHalf * dx >> 1;
        int progress = 0;
        if (spanY != 0) {
            progress = 0 + (xSquareHalf >> 1);
            error = 0 + (increment >> 1);
            increment += xSquareHalf >> 1;
        }
        int lastRow = -1;
        // Each pass draws the row pair at half-height spanY with half-width spanX, then moves one
        // row outwards and narrows spanX by 2 once the error turns positive; the phase ends when
        // progress passes limit.
        while (limit >= progress) {
            int x0 = centerX2 - spanX >> 1;
            lastRow = centerY2 - spanY >> 1;
            int x1 = centerX2 + spanX >> 1;
            int row2 = centerY2 + spanY >> 1;
            // A pair wholly outside the clip is skipped; otherwise the span is clamped
            // horizontally, and each of its two rows is drawn only if it lies inside vertically.
            if (lastRow <= maxY && x0 <= maxX && row2 >= minY && x1 >= minX) {
                if (x0 < minX) {
                    x0 = minX;
                }
                if (x1 > maxX) {
                    x1 = maxX;
                }
                if (x0 <= x1) {
                    if (lastRow >= minY) {
                        int pos = (lastRow * surfaceW + x0) * 3;
                        // The tile row is the distance from top modulo tileH, and the tile column
                        // is the distance from left.
                        int tilePos = ((lastRow - top) % tileH * tileW + (x0 - left)) * 3;
                        int end = pos + (x1 - x0) * 3;
                        while (pos <= end) {
                            int result = AudioBuffer.applyRop(rop,
                                    pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                    tile[tilePos] & 0xFF | (tile[tilePos + 1] & 0xFF) << 8 | tile[tilePos + 2] << 16);
                            pixels[pos] = (byte) result;
                            pos++;
                            pixels[pos] = (byte) (result >> 8);
                            pos++;
                            pixels[pos] = (byte) (result >> 16);
                            pos++;
                            tilePos += 3;
                        }
                    }
                    // row2 equals lastRow only for the single center row of an odd row count,
                    // which is drawn once.
                    if (row2 != lastRow && row2 <= maxY) {
                        int pos = (row2 * surfaceW + x0) * 3;
                        int tilePos = ((row2 - top) % tileH * tileW + (x0 - left)) * 3;
                        int end = pos + (x1 - x0) * 3;
                        while (pos <= end) {
                            int result = AudioBuffer.applyRop(rop,
                                    pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                    tile[tilePos] & 0xFF | (tile[tilePos + 1] & 0xFF) << 8 | tile[tilePos + 2] << 16);
                            pixels[pos] = (byte) result;
                            pos++;
                            pixels[pos] = (byte) (result >> 8);
                            pos++;
                            pixels[pos] = (byte) (result >> 16);
                            pos++;
                            tilePos += 3;
                        }
                    }
                }
            }
            spanY += 2;
            progress += xSquareHalf;
            error += increment;
            increment += xSquareHalf;
            if (2 * error + errStep > 0) {
                spanX -= 2;
                limit -= ySquareHalf;
                error += errStep;
                errStep += ySquareHalf;
            }
        }

        // second half: columns stepping towards the top and bottom
        int firstRow = lastRow;
        // Now spanX2 widens by 2 per step from the center column, while currentY, the doubled
        // vertical span, drops by 2 when the error turns positive. A row pair is drawn only when
        // currentY changes or the phase ends, at the span reached for the previous height.
        int spanX2 = dx & 1;
        int currentY = dy;
        int increment2 = ySquareHalf >> 1;
        int errStep2 = (xSquareHalf >> 1) * (1 - dy);
        int error2 = 0;
        int progress2 = 0;
        int limit2 = xSquareHalf * dy >> 1;
        if (spanX2 != 0) {
            progress2 = 0 + (ySquareHalf >> 1);
            error2 = 0 + (increment2 >> 1);
            increment2 += ySquareHalf >> 1;
        }
        int previousY = dy;
        boolean done = progress2 > limit2;
        while (!done) {
            progress2 += ySquareHalf;
            error2 += increment2;
            increment2 += ySquareHalf;
            if ((error2 << 1) + errStep2 > 0) {
                currentY -= 2;
                limit2 -= xSquareHalf;
                error2 += errStep2;
                errStep2 += xSquareHalf;
            }
            done = progress2 > limit2;
            if (previousY != currentY || done) {
                int x0 = centerX2 - spanX2 >> 1;
                int row1 = centerY2 - previousY >> 1;
                // The pair must touch the clip and must not be the row the first phase ended on.
                if (row1 <= maxY && x0 <= maxX && centerY2 + previousY >> 1 >= minY && centerX2 + spanX2 >> 1 >= minX && row1 != firstRow
                        && x0 <= maxX) {
                    int x1 = centerX2 + spanX2 >> 1;
                    int row2 = centerY2 + previousY >> 1;
                    if (x0 < minX) {
                        x0 = minX;
                    }
                    if (x1 > maxX) {
                        x1 = maxX;
                    }
                    if (x0 <= x1) {
                        if (row1 >= minY) {
                            int pos = (row1 * surfaceW + x0) * 3;
                            int tilePos = ((row1 - top) % tileH * tileW + (x0 - left)) * 3;
                            int end = pos + (x1 - x0) * 3;
                            while (pos <= end) {
                                int result = AudioBuffer.applyRop(rop,
                                        pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                        tile[tilePos] & 0xFF | (tile[tilePos + 1] & 0xFF) << 8 | tile[tilePos + 2] << 16);
                                pixels[pos] = (byte) result;
                                pos++;
                                pixels[pos] = (byte) (result >> 8);
                                pos++;
                                pixels[pos] = (byte) (result >> 16);
                                pos++;
                                tilePos += 3;
                            }
                        }
                        if (row2 != row1 && row2 <= maxY) {
                            int pos = (row2 * surfaceW + x0) * 3;
                            int tilePos = ((row2 - top) % tileH * tileW + (x0 - left)) * 3;
                            int end = pos + (x1 - x0) * 3;
                            while (pos <= end) {
                                int result = AudioBuffer.applyRop(rop,
                                        pixels[pos] & 0xFF | (pixels[pos + 1] & 0xFF) << 8 | pixels[pos + 2] << 16,
                                        tile[tilePos] & 0xFF | (tile[tilePos + 1] & 0xFF) << 8 | tile[tilePos + 2] << 16);
                                pixels[pos] = (byte) result;
                                pos++;
                                pixels[pos] = (byte) (result >> 8);
                                pos++;
                                pixels[pos] = (byte) (result >> 16);
                                pos++;
                                tilePos += 3;
                            }
                        }
                    }
                }
                previousY = currentY;
            }
            spanX2 += 2;
        }

        // The whole clipped box is reported, not just the ellipse's spans.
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
     * Fills a polygon with one color under rop. The first vertex is startX, startY, and each
     * points[i] adds its major and minor fields as x and y deltas. The clipped bounding box limits
     * the rows, AudioBuffer.buildEdgeTable lists each row's edge crossings, and each row is filled
     * by even-odd pairing or, when fillMode is 2, by nonzero winding.
     */
    public final void drawPointsPatterned(int startX, int startY, Version[] points, int count, int color, int rop, int fillMode) {
        // Two ints per vertex for count+1 vertices; the coordinate list reuses pixelBuffer, the
        // same array the decoders use.
        int coordLength = (count + 1) << 1;
        int minX = startX;
        int maxX = startX;
        int minY = startY;
        int maxY = startY;
        int[] poly = pixelBuffer;
        if (poly == null || poly.length < coordLength) {
            pixelBuffer = poly = new int[coordLength];
        }

        int polyIndex = 0;
        poly[polyIndex++] = startX;
        poly[polyIndex++] = startY;

        for (int i = 0; i < count; i++) {
            Version point = points[i];
            startX += point.major;
            startY += point.minor;
            if (startX < minX) {
                minX = startX;
            }
            if (startX > maxX) {
                maxX = startX;
            }
            if (startY < minY) {
                minY = startY;
            }
            if (startY > maxY) {
                maxY = startY;
            }
            poly[polyIndex++] = startX;
            poly[polyIndex++] = startY;
        }

        // The start point plus one vertex per delta.
        int vertexCount = count + 1;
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
        // A polygon wholly outside the clip draws nothing and reports nothing.
        if (minX > maxX || minY > maxY) {
            return;
        }

        // One record per clipped row, vertexCount+1 ints long: the first int holds the number of
        // crossings and the rest hold the crossing values. A new array is allocated on each call.
        int[] edgeTable = new int[(maxY - minY + 1) * (vertexCount + 1)];
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, poly, vertexCount, edgeTable, minY, maxY);
        if (usePalette) {
            color = toNativeColor(color);
        }

        int spanMin = clipLeft;
        int spanMax = clipRight;
        byte[] pixels = targetPixels;
        int surfaceW = width2;
        byte c1 = (byte) (color >> 8);
        byte c2 = (byte) (color >> 16);

        int edgePos = 0;
        int edgeStride = vertexCount + 1;
        int[] xSect = new int[vertexCount];
        boolean winding = fillMode == 2;
        int rowOffset = minY * surfaceW;
        int scanY = minY;

        while (scanY <= maxY) {
            // A count larger than the vertex count cannot fit in xSect, so it throws an Error.
            int edgeCount = edgeTable[edgePos];
            if (edgeCount > vertexCount) {
                throw new Error();
            }

            // sort this row's crossings by x
            int xSectPos = edgePos + 1;
            // Insertion sort on the packed values: x sits in the upper 16 bits, read back with >>
            // 16, so the ints sort by x first and the low flag bits break ties.
            int xSectEnd = xSectPos + edgeCount;
            int xSectFill = 0;
            while (xSectPos < xSectEnd) {
                int val = edgeTable[xSectPos];
                int insertPos = 0;
                while (true) {
                    if (insertPos < xSectFill) {
                        // Equal values go after those already placed, keeping their table order.
                        if (val >= xSect[insertPos]) {
                            insertPos++;
                            continue;
                        }
                        int k = xSectFill;
                        while (k > insertPos) {
                            k--;
                            xSect[k + 1] = xSect[k];
                        }
                        xSect[insertPos] = val;
                        xSectFill++;
                    } else {
                        xSect[xSectFill++] = val;
                    }
                    xSectPos++;
                    break;
                }
            }

            // Even-odd: crossings with bit 1 set are passed over. Each remaining crossing opens a
            // span that the next remaining crossing closes, and the span runs from the first x up
            // to, but not including, the second.
            if (!winding) {
                int edgeIndex = 0;
                spans:
                while (edgeIndex < xSectFill) {
                    while (true) {
                        int opening = xSect[edgeIndex++];
                        int spanStart = opening >> 16;
                        // A lone final crossing opens nothing.
                        if (edgeIndex >= xSectFill) {
                            break spans;
                        }
                        if ((opening & 2) == 0) {
                            int closing;
                            int spanEnd;
                            do {
                                if (edgeIndex >= xSectFill) {
                                    // Running out of crossings while looking for a closing one
                                    // throws an Error.
                                    throw new Error();
                                }
                                spanEnd = (closing = xSect[edgeIndex++]) >> 16;
                            } while ((closing & 2) != 0);
                            if (spanStart < spanMin) {
                                spanStart = spanMin;
                            }
                            // spanEnd is exclusive, so the clip's right edge maps to clipRight+1.
                            if (spanEnd > spanMax) {
                                spanEnd = spanMax + 1;
                            }
                            if (spanStart < spanEnd) {
                                int idx = (rowOffset + spanStart) * 3;
                                int idxEnd = (rowOffset + spanEnd) * 3;
                                switch (rop) {
                                    case 6:
                                        for (; idx < idxEnd; idx++) {
                                            pixels[idx] ^= (byte) color;
                                            idx++;
                                            pixels[idx] ^= c1;
                                            idx++;
                                            pixels[idx] ^= c2;
                                        }
                                        break;
                                    case 12:
                                        for (; idx < idxEnd; idx++) {
                                            pixels[idx] = (byte) color;
                                            idx++;
                                            pixels[idx] = c1;
                                            idx++;
                                            pixels[idx] = c2;
                                        }
                                        break;
                                    default:
                                        for (; idx < idxEnd; idx++) {
                                            int result = AudioBuffer.applyRop(rop,
                                                    pixels[idx] & 0xFF | (pixels[idx + 1] & 0xFF) << 8 | pixels[idx + 2] << 16,
                                                    color);
                                            pixels[idx] = (byte) result;
                                            idx++;
                                            pixels[idx] = (byte) (result >> 8);
                                            idx++;
                                            pixels[idx] = (byte) (result >> 16);
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                // Nonzero winding: each crossing with bit 1 clear first fills from the previous
                // such crossing when the count is nonzero, then adds 1 to windingCount when bit 2
                // is set and subtracts 1 otherwise.
                int windingCount = 0;
                int spanStart = 0;
                int i = 0;
                while (i < xSectFill) {
                    int data = xSect[i++];
                    int spanEnd = data >> 16;
                    if ((data & 2) == 0) {
                        if (windingCount != 0) {
                            if (spanStart < spanMin) {
                                spanStart = spanMin;
                            }
                            if (spanEnd > spanMax) {
                                spanEnd = spanMax + 1;
                            }
                            if (spanStart < spanEnd) {
                                int idx = (rowOffset + spanStart) * 3;
                                int idxEnd = (rowOffset + spanEnd) * 3;
                                switch (rop) {
                                    case 6:
                                        for (; idx < idxEnd; idx++) {
                                            pixels[idx] ^= (byte) color;
                                            idx++;
                                            pixels[idx] ^= c1;
                                            idx++;
                                            pixels[idx] ^= c2;
                                        }
                                        break;
                                    case 12:
                                        for (; idx < idxEnd; idx++) {
                                            pixels[idx] = (byte) color;
                                            idx++;
                                            pixels[idx] = c1;
                                            idx++;
                                            pixels[idx] = c2;
                                        }
                                        break;
                                    default:
                                        for (; idx < idxEnd; idx++) {
                                            int result = AudioBuffer.applyRop(rop,
                                                    pixels[idx] & 0xFF | (pixels[idx + 1] & 0xFF) << 8 | pixels[idx + 2] << 16,
                                                    color);
                                            pixels[idx] = (byte) result;
                                            idx++;
                                            pixels[idx] = (byte) (result >> 8);
                                            idx++;
                                            pixels[idx] = (byte) (result >> 16);
                                        }
                                        break;
                                }
                            }
                        }
                        if ((data & 4) != 0) {
                            windingCount++;
                        } else {
                            windingCount--;
                        }
                        spanStart = spanEnd;
                    }
                }
            }

            // Moves to the next row record and the next target row.
            scanY++;
            edgePos += edgeStride;
            rowOffset += surfaceW;
        }

        // The clipped bounding box is reported, not the exact spans.
        if (ready) {
            drawRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Same polygon fill as drawPointsPatterned, but each pixel's second operand comes from a brush
     * pattern; a pattern marked ready reduces to drawPointsPatterned with pattern.value. The tile
     * is anchored at the top-left of the unclipped bounding box, so clipping does not move the
     * pattern.
     */
    public final void drawPointsControlled(int startX, int startY, Version[] points, int count, int rop, int fillMode, ControlFlags pattern, int originX, int originY) {
        if (pattern.ready) {
            drawPointsPatterned(startX, startY, points, count, pattern.value, rop, fillMode);
            return;
        }

        int coordLength = (count + 1) << 1;
        int minX = startX;
        int maxX = startX;
        int minY = startY;
        int maxY = startY;
        int[] poly = pixelBuffer;
        if (poly == null || poly.length < coordLength) {
            pixelBuffer = poly = new int[coordLength];
        }

        int polyIndex = 0;
        poly[polyIndex++] = startX;
        poly[polyIndex++] = startY;

        for (int i = 0; i < count; i++) {
            Version point = points[i];
            startX += point.major;
            startY += point.minor;
            if (startX < minX) {
                minX = startX;
            }
            if (startX > maxX) {
                maxX = startX;
            }
            if (startY < minY) {
                minY = startY;
            }
            if (startY > maxY) {
                maxY = startY;
            }
            poly[polyIndex++] = startX;
            poly[polyIndex++] = startY;
        }

        int vertexCount = count + 1;
        int boundsX = minX;
        int boundsY = minY;
        // Fetched before clipping, for the full unclipped width, so tile column 0 matches boundsX
        // and spanStart-boundsX indexes a tile row directly.
        byte[] fillBitmap = getTileBuffer(minX, minY, maxX - minX + 1, pattern.depth, pattern, originX, originY);
        int patternW = tileWidth;
        int patternH = tileHeight;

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

        int[] edgeTable = new int[(maxY - minY + 1) * (vertexCount + 1)];
        AudioBuffer.buildEdgeTable(clipTop, clipBottom, poly, vertexCount, edgeTable, minY, maxY);

        int spanMin = clipLeft;
        int spanMax = clipRight;
        byte[] imageData = targetPixels;
        int imageWidth = width2;

        int edgePos = 0;
        int edgeStride = vertexCount + 1;
        int[] xSect = new int[vertexCount];
        boolean winding = fillMode == 2;
        int rowOffset = minY * imageWidth;
        // Pixel offset into the tile for the first clipped row. Example: clipping 5 rows off the
        // top with an 8-row, 8-wide tile starts at tile row 5, offset 40.
        int patternRowOffset = (minY - boundsY) % patternH * patternW;
        int patternSize = patternW * patternH;
        int scanY = minY;

        while (scanY <= maxY) {
            int edgeCount = edgeTable[edgePos];
            if (edgeCount > vertexCount) {
                throw new Error();
            }

            int xSectPos = edgePos + 1;
            int xSectEnd = xSectPos + edgeCount;
            int xSectFill = 0;
            while (xSectPos < xSectEnd) {
                int val = edgeTable[xSectPos];
                int insertPos = 0;
                while (true) {
                    if (insertPos < xSectFill) {
                        if (val >= xSect[insertPos]) {
                            insertPos++;
                            continue;
                        }
                        int k = xSectFill;
                        while (k > insertPos) {
                            k--;
                            xSect[k + 1] = xSect[k];
                        }
                        xSect[insertPos] = val;
                        xSectFill++;
                    } else {
                        xSect[xSectFill++] = val;
                    }
                    xSectPos++;
                    break;
                }
            }

            if (!winding) {
                int edgeIndex = 0;
                spans:
                while (edgeIndex < xSectFill) {
                    while (true) {
                        int opening = xSect[edgeIndex++];
                        int spanStart = opening >> 16;
                        if (edgeIndex >= xSectFill) {
                            break spans;
                        }
                        if ((opening & 2) == 0) {
                            int closing;
                            int spanEnd;
                            do {
                                if (edgeIndex >= xSectFill) {
                                    throw new Error();
                                }
                                spanEnd = (closing = xSect[edgeIndex++]) >> 16;
                            } while ((closing & 2) != 0);
                            if (spanStart < spanMin) {
                                spanStart = spanMin;
                            }
                            if (spanEnd > spanMax) {
                                spanEnd = spanMax + 1;
                            }
                            if (spanStart < spanEnd) {
                                int index = (rowOffset + spanStart) * 3;
                                // Tile index of the span's first pixel: the current tile row plus
                                // the distance from boundsX.
                                int patternIndex = (patternRowOffset + (spanStart - boundsX)) * 3;
                                int endIndex = (rowOffset + spanEnd) * 3;
                                switch (rop) {
                                    case 6:
                                        while (index < endIndex) {
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                        }
                                        break;
                                    case 12:
                                        while (index < endIndex) {
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                        }
                                        break;
                                    default:
                                        while (index < endIndex) {
                                            int blendedPixel = AudioBuffer.applyRop(rop,
                                                    imageData[index] & 0xFF | (imageData[index + 1] & 0xFF) << 8
                                                    | imageData[index + 2] << 16,
                                                    fillBitmap[patternIndex] & 0xFF | (fillBitmap[patternIndex + 1] & 0xFF) << 8
                                                    | fillBitmap[patternIndex + 2] << 16);
                                            imageData[index] = (byte) blendedPixel;
                                            index++;
                                            imageData[index] = (byte) (blendedPixel >> 8);
                                            index++;
                                            imageData[index] = (byte) (blendedPixel >> 16);
                                            index++;
                                            patternIndex += 3;
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                int windingCount = 0;
                int spanStart = 0;
                int i = 0;
                while (i < xSectFill) {
                    int current = xSect[i++];
                    int spanEnd = current >> 16;
                    if ((current & 2) == 0) {
                        if (windingCount != 0) {
                            if (spanStart < spanMin) {
                                spanStart = spanMin;
                            }
                            if (spanEnd > spanMax) {
                                spanEnd = spanMax + 1;
                            }
                            if (spanStart < spanEnd) {
                                int index = (rowOffset + spanStart) * 3;
                                int patternIndex = (patternRowOffset + (spanStart - boundsX)) * 3;
                                int endIndex = (rowOffset + spanEnd) * 3;
                                switch (rop) {
                                    case 6:
                                        while (index < endIndex) {
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] ^= fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                        }
                                        break;
                                    case 12:
                                        while (index < endIndex) {
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                            imageData[index] = fillBitmap[patternIndex];
                                            index++;
                                            patternIndex++;
                                        }
                                        break;
                                    default:
                                        while (index < endIndex) {
                                            int blendedPixel = AudioBuffer.applyRop(rop,
                                                    imageData[index] & 0xFF | (imageData[index + 1] & 0xFF) << 8
                                                    | imageData[index + 2] << 16,
                                                    fillBitmap[patternIndex] & 0xFF | (fillBitmap[patternIndex + 1] & 0xFF) << 8
                                                    | fillBitmap[patternIndex + 2] << 16);
                                            imageData[index] = (byte) blendedPixel;
                                            index++;
                                            imageData[index] = (byte) (blendedPixel >> 8);
                                            index++;
                                            imageData[index] = (byte) (blendedPixel >> 16);
                                            index++;
                                            patternIndex += 3;
                                        }
                                        break;
                                }
                            }
                        }
                        if ((current & 4) != 0) {
                            windingCount++;
                        } else {
                            windingCount--;
                        }
                        spanStart = spanEnd;
                    }
                }
            }

            scanY++;
            edgePos += edgeStride;
            rowOffset += imageWidth;
            // Advances one tile row and wraps to row 0 after the last, keeping tile rows in step
            // with target rows.
            if ((patternRowOffset += patternW) == patternSize) {
                patternRowOffset = 0;
            }
        }

        if (ready) {
            drawRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Copies a w by h block from src at srcX, srcY, whose rows are srcW pixels wide, to x, y in
     * the target. flags selects the mode: with 4 set, src is an int ARGB array blended over the
     * target; with 8 set, three-byte pixels equal to the transparent color are skipped; otherwise
     * AudioBuffer.blit copies with rop 12. No clipping is done here.
     */
    protected final void drawRect(int x, int y, int w, int h, Object src, int srcX, int srcY, int srcW, int flags, int transparent) {
        byte[] pixels = targetPixels;
        int surfaceW = width2;

        if ((flags & 4) != 0) {
            // source holds ARGB values that are blended over the target
            int[] argb = (int[]) src;
            // cache2 holds one row as ints; it grows to w and is reused across calls.
            int[] line = cache2;
            if (line == null || line.length < w) {
                cache2 = line = new int[w];
            }

            int rowBytes = w * 3;
            int stride = surfaceW * 3;
            int yEnd = y + h;
            int pos = y * stride + x * 3;
            int srcPos = srcY * srcW + srcX;
            ColorConverter reader = palette2;
            ColorConverter writer = indexedConverter;

            for (int row = y; row < yEnd; row++) {
                int readPos = pos;
                int readEnd = pos + rowBytes;
                int idx = 0;
                while (readPos < readEnd) {
                    // Target bytes are packed into ints, low byte first, and passed through
                    // palette2.convertInts before blending.
                    line[idx++] = pixels[readPos++] & 0xFF | (pixels[readPos++] & 0xFF) << 8 | (pixels[readPos++] & 0xFF) << 16;
                }
                reader.convertInts(line, 0, w);

                int glyphPixel = srcPos;
                int glyphLimit = srcPos + w;
                int lineIdx = 0;
                while (glyphPixel < glyphLimit) {
                    int glyphColor = argb[glyphPixel++];
                    // Alpha 255 replaces the pixel and 0 leaves it. In between, the old channels
                    // are scaled by (255-alpha)/255 and the source channels are added unscaled, as
                    // in premultiplied-alpha compositing. Example: alpha 128, source red 100 and
                    // old red 200: 200*127/255 = 99, plus 100 gives 199.
                    int alpha = (glyphColor & ~0xFFFFFF) >>> 24;
                    if (alpha == 255) {
                        line[lineIdx] = glyphColor;
                    } else if (alpha != 0) {
                        int r = glyphColor >>> 16 & 0xFF;
                        int g = glyphColor >>> 8 & 0xFF;
                        int b = glyphColor & 0xFF;
                        int old = line[lineIdx];
                        int oldR = old >>> 16 & 0xFF;
                        int oldG = old >>> 8 & 0xFF;
                        int oldB = old & 0xFF;
                        int inverse = 255 - alpha;
                        line[lineIdx] = oldR * inverse / 255 + r << 16 | oldG * inverse / 255 + g << 8 | oldB * inverse / 255 + b;
                    }
                    lineIdx++;
                }

                // indexedConverter writes the blended row back into the target at pos.
                writer.convertIntsToRgb24(line, 0, w, pixels, pos);
                pos += stride;
                srcPos += srcW;
            }
            return;
        }

        if ((flags & 8) != 0) {
            // pixels matching the transparent color are skipped
            byte[] rgb = (byte[]) src;
            // The key is the transparent color masked by rowSpan, split into three bytes, low byte
            // first, and compared with each source pixel.
            int mask = rowSpan;
            int dstStride = surfaceW * 3;
            int srcStride = srcW * 3;
            int rowBytes = w * 3;
            int dstSkip = dstStride - rowBytes;
            int srcSkip = srcStride - rowBytes;
            int key = transparent & mask;
            byte b1 = (byte) key;
            byte b2 = (byte) (key >>> 8);
            byte b3 = (byte) (key >>> 16);
            int rows = h;

            // Rows are walked backwards from the end of the last one when the destination starts
            // at or after the source in row order, as in drawCacheSlotEx, and forwards otherwise.
            if (y >= srcY && (y != srcY || x >= srcX)) {
                int dstPos = (y + h - 1) * dstStride + x * 3 + rowBytes;
                int srcPos = (srcY + h - 1) * srcStride + srcX * 3 + rowBytes;
                while (--rows >= 0) {
                    int rowStart = dstPos - rowBytes;
                    while (dstPos > rowStart) {
                        dstPos -= 3;
                        srcPos--;
                        byte third = rgb[srcPos];
                        srcPos--;
                        byte second = rgb[srcPos];
                        srcPos--;
                        byte first;
                        // Pixels equal to the key are skipped, leaving the target as it was.
                        if ((first = rgb[srcPos]) == b1 && second == b2 && third == b3) {
                            continue;
                        }
                        pixels[dstPos] = first;
                        pixels[dstPos + 1] = second;
                        pixels[dstPos + 2] = third;
                    }
                    dstPos -= dstSkip;
                    srcPos -= srcSkip;
                }
            } else {
                int dstPos = y * dstStride + x * 3;
                int srcPos = srcY * srcStride + srcX * 3;
                while (--rows >= 0) {
                    int rowEnd = dstPos + rowBytes;
                    for (; dstPos < rowEnd; dstPos += 3) {
                        byte first = rgb[srcPos++];
                        byte second = rgb[srcPos++];
                        byte third = rgb[srcPos++];
                        if (first != b1 || second != b2 || third != b3) {
                            pixels[dstPos] = first;
                            pixels[dstPos + 1] = second;
                            pixels[dstPos + 2] = third;
                        }
                    }
                    dstPos += dstSkip;
                    srcPos += srcSkip;
                }
            }
            return;
        }

        AudioBuffer.blit(pixels, x, y, w, h, surfaceW, (byte[]) src, srcX, srcY, srcW, 12);
    }

    /**
     * Fills the w by h rectangle at x, y by repeating the tileW by tileH tile found at srcX, srcY
     * in src (rows srcW wide), starting the pattern at tile column shiftX and tile row shiftY. The
     * same flag modes as in the other drawRect apply, and the plain case goes to
     * AudioBuffer.blitPattern with rop 12.
     */
    protected final void drawRect(int x, int y, int w, int h,
                                    Object src, int srcX, int srcY, int tileW, int tileH, int srcW,
                                    int shiftX, int shiftY, int flags, int transparent) {
        byte[] pixels = targetPixels;
        int surfaceW = width2;

        if ((flags & 4) != 0) {
            int[] argb = (int[]) src;
            int[] line = cache2;
            if (line == null || line.length < w) {
                cache2 = line = new int[w];
            }

            int rowBytes = w * 3;
            int stride = surfaceW * 3;
            int row = y;
            int yEnd = y + h;
            int pos = y * stride + x * 3;
            int tileStart = srcY * srcW + srcX;
            // srcRow is the tile row for the current target row; it starts shiftY rows down and
            // wraps back to tileStart past the tile's last row.
            int srcRow = tileStart + shiftY * srcW;
            int tileEnd = tileStart + tileH * srcW;
            ColorConverter reader = palette2;
            ColorConverter writer = indexedConverter;

            while (row < yEnd) {
                int readPos = pos;
                int readEnd = pos + rowBytes;
                int idx = 0;
                while (readPos < readEnd) {
                    line[idx++] = pixels[readPos++] & 0xFF | (pixels[readPos++] & 0xFF) << 8 | (pixels[readPos++] & 0xFF) << 16;
                }
                reader.convertInts(line, 0, w);

                // the tile repeats horizontally, the first run starts at the shift
                int sample = srcRow + shiftX;
                // The first run covers tileW-shiftX samples from the shifted column, and later
                // runs cover the whole tile width from column 0, each cut at the end of the row.
                // Example: tileW 8, shiftX 3 and w 12 give a run of 5, then 7 samples of the next
                // 8.
                int runLength = tileW - shiftX;
                int lineIdx = 0;
                while (lineIdx < w) {
                    int runEnd;
                    if ((runEnd = sample + runLength) > sample + (w - lineIdx)) {
                        runEnd = sample + (w - lineIdx);
                    }
                    while (sample < runEnd) {
                        int value = argb[sample++];
                        int alpha = (value & ~0xFFFFFF) >>> 24;
                        if (alpha == 255) {
                            line[lineIdx] = value;
                        } else if (alpha != 0) {
                            int r = value >>> 16 & 0xFF;
                            int g = value >>> 8 & 0xFF;
                            int b = value & 0xFF;
                            int old = line[lineIdx];
                            int oldR = old >>> 16 & 0xFF;
                            int oldG = old >>> 8 & 0xFF;
                            int oldB = old & 0xFF;
                            int inverse = 255 - alpha;
                            line[lineIdx] = oldR * inverse / 255 + r << 16 | oldG * inverse / 255 + g << 8 | oldB * inverse / 255 + b;
                        }
                        lineIdx++;
                    }
                    runLength = tileW;
                    sample = srcRow;
                }

                writer.convertIntsToRgb24(line, 0, w, pixels, pos);
                pos += stride;
                srcRow += srcW;
                row++;
                if (srcRow >= tileEnd) {
                    srcRow = tileStart;
                }
            }
            return;
        }

        if ((flags & 8) != 0) {
            byte[] rgb = (byte[]) src;
            int mask = rowSpan;
            int dstStride = surfaceW * 3;
            int srcStride = srcW * 3;
            int rowBytes = w * 3;
            int dstSkip = dstStride - rowBytes;
            int dstPos = y * dstStride + x * 3;
            int tileStart = srcY * srcStride + srcX * 3;
            int rowPos = tileStart + shiftY * srcStride;
            int tileRowBytes = tileW * 3;
            int shiftBytes = shiftX * 3;
            int firstRun = tileRowBytes - shiftBytes;
            // The first chunk covers the tile rows from shiftY down, and later chunks cover whole
            // tile heights from the tile's first row.
            int rowsInTile = tileH - shiftY;
            int key = transparent & mask;
            byte b1 = (byte) key;
            byte b2 = (byte) (key >>> 8);
            byte b3 = (byte) (key >>> 16);
            int rows = h;

            while (rows > 0) {
                int chunk = rowsInTile;
                if (rowsInTile > rows) {
                    chunk = rows;
                }
                rows -= chunk;

                while (--chunk >= 0) {
                    int rowEnd = dstPos + rowBytes;
                    int run = firstRun;
                    int rowStart = rowPos;
                    int srcPos = rowPos + shiftBytes;

                    while (dstPos < rowEnd) {
                        int runEnd;
                        if ((runEnd = dstPos + run) > rowEnd) {
                            runEnd = rowEnd;
                        }
                        for (; dstPos < runEnd; dstPos += 3) {
                            byte first = rgb[srcPos++];
                            byte second = rgb[srcPos++];
                            byte third = rgb[srcPos++];
                            if (first != b1 || second != b2 || third != b3) {
                                pixels[dstPos] = first;
                                pixels[dstPos + 1] = second;
                                pixels[dstPos + 2] = third;
                            }
                        }
                        // Wraps to the tile row's first column for the next run.
                        srcPos = rowStart;
                        run = tileRowBytes;
                    }

                    dstPos += dstSkip;
                    // The last run left srcPos at rowStart, so this steps to the next tile row.
                    rowPos = srcPos + srcStride;
                }

                // A new chunk starts again at the tile's first row.
                rowPos = tileStart;
                rowsInTile = tileH;
            }
            return;
        }

        AudioBuffer.blitPattern(pixels, x, y, w, h, surfaceW,
                (byte[]) src, srcX, srcY, tileW, tileH,
                srcW, 12, shiftX, shiftY);
    }

    /**
     * Returns codecBuffer grown to at least width*height*3 bytes; the array is shared, may be
     * longer, and holds whatever the last decode left there.
     */
    protected final Object createBuffer(int width, int height) {
        int size = width * 3 * height;
        byte[] buffer = codecBuffer;
        if (buffer == null || buffer.length < size) {
            codecBuffer = buffer = new byte[size];
        }
        return buffer;
    }
}
