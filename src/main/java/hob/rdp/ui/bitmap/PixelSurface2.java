/*
 * Decodes bitmap data into pixel arrays whose element type is set by a buffer type from 0 to 3,
 * fixed at construction, and draws those arrays inside clip rectangles. The constructor picks a
 * pixel format and installs it, which sets the converter, stride and row span that subclasses
 * read. createBitmapFrom fills either a subclass-decoded array or a new int[] for 32-bit data.
 * drawBitmapRects narrows the clip fields to each rectangle in turn and splits the bitmap into up
 * to nine margin-bounded cells, which pass through drawTiled, drawScaledRegion and blitRegion.
 * Those three methods clip against clipLeft, clipTop, clipRight and clipBottom, then hand the
 * pixels either to the abstract drawRect methods (while painting is set) or to AudioBuffer
 * routines chosen by buffer type; scaled cells are first rendered through Java2D images.
 */
package hob.rdp.ui.bitmap;

import app.audio.AudioBuffer;
import app.fileio.ColorConverter;
import app.fileio.PixelFormat;
import app.fileio.StringUtil;
import net.jaldetra.Bitmap;
import net.jaldetra.ControlFlags;
import net.jaldetra.OrderEncoder;
import net.jaldetra.Rect;
import net.jaldetra.RdpDisplay;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.ScreenUpdater;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/** Base for surfaces that keep their pixels in an array of one of four buffer types. */
abstract class PixelSurface2 extends ScreenUpdater {

	/**
	 * bufferType selects the array element type used in blitRegion: 0 byte[], 1 short[], 2 packed
	 * byte[] (blitPacked), 3 int[]; bytesPerPixel2 is 1 to 4 for types 0 to 3.
	 */
	private int bufferType, bytesPerPixel2;

	/**
	 * Set only by installFormat, from the installed format's alphaMask and from either
	 * combinedMask (indexed formats) or colorMask().
	 */
	protected int stride, rowSpan;

	/**
	 * Set by drawBitmapRects; while true, blitRegion and drawScaledRegion route pixels to the
	 * abstract drawRect methods, and drawScaledRegion renders into a temporary buffer first.
	 */
	private boolean painting;

	/**
	 * pixelBuffer is int scratch space shared by createBitmapFrom and drawScaledRegion; each grows
	 * it when it is too short, so its contents only hold for the current call.
	 */
	protected int[] cache2, pixelBuffer;

	/**
	 * Scratch array handed to AudioBuffer.decodeIndexed and replaced by whatever it returns.
	 */
	protected byte[] byteBuffer;

	/**
	 * Converter from rgb888 into the installed format, refreshed on every installFormat.
	 */
	protected ColorConverter palette2;

	/**
	 * Built lazily on the first scaled draw and kept afterwards; indexedModel is derived from the
	 * surface as it stood at that moment.
	 */
	private ColorModel indexedModel, argbModel;

	/**
	 * Source image wrapping the bitmap pixels for scaled draws; flushed and dropped at the start
	 * of each drawBitmapRects, so it is rebuilt for each bitmap.
	 */
	private BufferedImage cachedImage;

	// reusable scaleFloor()/scaleCeil() result pair (output)
	private final int[] scaleOut;

	/**
	 * bufferChoice outside 0 to 3 throws. When the buffer has fewer channels than the source
	 * needs, a fixed format for the buffer type replaces the computed one; for example, if
	 * channelCount gives 3 and bufferChoice is 1, the format becomes rgb565.
	 */
	protected PixelSurface2(DisplayDriver c, OrderEncoder dd, int w, int h, int bpp, int bufferChoice) {
		super(c, dd, w, h, bpp);
		bufferType = bufferChoice;
		this.scaleOut = new int[2];
		// bufferType is already assigned, so the exception message below can report the rejected
		// value.
		bytesPerPixel2 = switch (bufferChoice) {
			case 0 -> 1;
			case 1 -> 2;
			case 2 -> 3;
			case 3 -> 4;
			default -> throw new IllegalArgumentException("Unsupported buffer type " + bufferType);
		};
		// Only type 3 carries alpha; the same test is passed to setSurfaces and
		// setAlternateSurface.
		boolean hasAlpha = bufferChoice == 3;
		int sourceDepth = ColorModels.channelCount(bpp, hasAlpha);
		PixelFormat fmt = ColorModels.formatFor(bpp, sourceDepth);

		if (bufferChoice < sourceDepth && fmt != null)
			switch (bufferChoice) {
				case 0 -> fmt = ColorModels.paletteFormat;
				case 1 -> fmt = ColorModels.rgb565;
				case 2 -> fmt = ColorModels.rgb888Copy;
				case 3 -> fmt = ColorModels.argb;
				default -> {
				}
			}

		// With no format, palette2, stride and rowSpan keep null and 0 until updatePalette
		// installs one.
		if (fmt != null)
			installFormat(backend.createSurface(fmt));
		// The driver's own surface, when present, becomes the alternate surface.
		PixelFormat targetFormat = c.getSurface();
		if (targetFormat != null)
			setAlternateSurface(targetFormat, bufferType == 3);
	}

	/**
	 * Call order matters: setSurfaces runs before the converter lookup and the stride and row span
	 * reads, all of which use the same format.
	 */
	private void installFormat(PixelFormat fmt) {
		super.setSurfaces(fmt, bufferType == 3, fmt);
		palette2 = ColorModels.rgb888.findConverter(fmt);
		stride = fmt.alphaMask;
		// Indexed formats take the combined mask; others take colorMask().
		rowSpan = fmt.isIndexed() ? fmt.combinedMask : fmt.colorMask();
	}

	/**
	 * Only in colorMode 0 are the colours turned into a 256-entry format and reinstalled; the
	 * backend surface becomes the alternate surface only if none is set yet. The superclass update
	 * runs in every mode.
	 */
	public final void updatePalette(int[] ai) {
		if (colorMode == 0) {
			PixelFormat fmt = new PixelFormat(ColorModels.rgb888, ai, 0, 256);
			installFormat(backend.createSurface(fmt));
			if (alternateSurface == null)
				setAlternateSurface(backend.getSurface(), bufferType == 3);
		}
		super.updatePalette(ai);
	}

	public final int getDepth() {
		// Forces the lowest bit on, so a depth of 16 reports 17 while odd depths are unchanged.
		return super.getDepth() | 1;
	}

	public final int getHeightValue() {
		// Returns the 1 to 4 value chosen from the buffer type in the constructor.
		return bytesPerPixel2;
	}

	/**
	 * candidates is not consulted; the result is 1 only for a seed equal to RdpDisplay.SEED,
	 * otherwise -1.
	 */
	public final int findMatch(byte[] seedBytes, byte[][] candidates) {
		if (StringUtil.bytesEqual(seedBytes, RdpDisplay.SEED))
			return 1;
		return -1;
	}

	/**
	 * Copies the codes into a fresh int[], so later changes to the caller's array do not reach the
	 * brush.
	 */
	public final Object createBrushFromCodes(int[] pixels) {
		int n = pixels.length;
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = pixels[i];
		return out;
	}

	/**
	 * state is cast to int[] (any other type throws ClassCastException) and applied as the
	 * palette; with a surface present, the whole width by height bitmap is then redrawn.
	 */
	public final void releaseBitmap(Object state) {
		updatePalette((int[]) state);
		if (surface != null)
			backend.drawBitmap(getBitmap(), width, height);
	}

	/**
	 * Copies decodedBitsPerPixel bytes from rawB starting at index decodedDepth. frameBuffer is
	 * reused only when it has exactly that length; a count of 12 from offset 4, for example,
	 * copies rawB[4..15].
	 */
	public final Object createSurface(int decodedWidth, int decodedHeight, byte[] rawB, int decodedDepth, int decodedBitsPerPixel,
			Object frameBuffer, int rawBytesPerRow) {
		byte[] out = (byte[]) frameBuffer;
		if (out == null || out.length != decodedBitsPerPixel)
			out = new byte[decodedBitsPerPixel];
		for (int i = 0; i < decodedBitsPerPixel; i++)
			out[i] = rawB[decodedDepth++];
		return out;
	}

	public final void flush() {
	}

	public final void releaseCached(Object obj) {
	}

	public final void freeBitmap(Object cachedPixels) {
	}

	public final void freeCache(Object pixelImage) {
	}

	public final void selectControl(ControlFlags callback) {
	}

	/**
	 * Called by createBitmapFrom when bit 0 of transparentKey is set; the last argument is the
	 * array to reuse or null, and the returned array is the bitmap's pixels.
	 */
	protected abstract Object decodeTile(byte[] data, int offset, int count, int lineSize, int bufferSize, int tileW,
			int tileH, int y, int bpp, int inx, Object result);

	protected abstract Object decode(byte[] data, int offset, int count, int imageWidth, int imageHeight, int decodedW,
			int decodedH, int bitsPerPixel, Object resultBuffer);

	/**
	 * Without destination flag 4, the subclass decoders fill a buffer-type array, reusing
	 * destination.pixels unless it is an int[] on a non-int buffer type. With flag 4, only 32 bpp
	 * is accepted (any other depth throws Error), and a new int[] of the destination's size is
	 * always returned.
	 */
	public final Object createBitmapFrom(int bpp, int w, int h, int transparentKey, byte[] decompressed,
			int decodedW, Bitmap destination) {
		if ((destination.flags & 4) == 0) {
			Object pixelArray = destination.pixels;
			if (bufferType != 3 && destination.pixels instanceof int[])
				pixelArray = null;
			if ((transparentKey & 1) != 0)
				pixelArray = decodeTile(decompressed, 0, decodedW, destination.width, destination.height, w, h, w * h,
						bpp, 0, pixelArray);
			else
				pixelArray = decode(decompressed, 0, decodedW, destination.width, destination.height, w, h, bpp,
						pixelArray);
			return pixelArray;
		} else {
			int imgSize = w * h;
			if (bpp != 32)
				throw new Error("not supported");
			int[] intBuff = new int[destination.width * destination.height];

			// Bit 0 of transparentKey chooses the compressed decoders over decode32.
			if ((transparentKey & 1) != 0) {
				// In colorMode 4 decodeIndexed writes into intBuff and returns the byte scratch
				// that is kept for the next call.
				if (colorMode == 4)

					byteBuffer = AudioBuffer.decodeIndexed(decompressed, 0, decodedW, w, h, true, byteBuffer, intBuff,
							destination.width, destination.height);
				else {
					int[] decompressP = pixelBuffer;
					// Grows the shared buffer only when the image does not fit.
					if (decompressP == null || decompressP.length < imgSize)
						pixelBuffer = decompressP = new int[imgSize];
					AudioBuffer.decodeRaw32(decompressed, 0, decodedW, decompressP, 0, imgSize, w);

					// Copy the decoded rows in reverse order into the destination
					int copyWidth = w < destination.width ? w : destination.width;
					int rows = h < destination.height ? h : destination.height;
					int src = imgSize, dst = 0;
					while (--rows >= 0) {
						src -= w;
						System.arraycopy(decompressP, src, intBuff, dst, copyWidth);
						dst += destination.width;
					}
				}
			} else
				AudioBuffer.decode32(decompressed, 0, decodedW, intBuff, destination.width, destination.height, w,
						h);
			return intBuff;
		}
	}

	/**
	 * ydiff is the number of rectangles used from xorRectangles. The destination box runs from
	 * (inx, iny) to (yy, xorWidth) inclusive, and the source box from (w, h) to (transparentKey,
	 * inStride) inclusive. The clip fields are overwritten per rectangle and restored after each
	 * one.
	 */
	public final void drawBitmapRects(Bitmap bitmap, int w, int h, int transparentKey, int inStride, int inx, int iny,
			int yy, int xorWidth, Rect[] xorRectangles, int ydiff) {
		// Drops the image built for the previous bitmap so scaled draws wrap this bitmap's pixels.
		if (cachedImage != null) {
			cachedImage.flush();
			cachedImage = null;
		}
		int newRight, newBottom;

		// Save the clip
		int oldTop = clipLeft, oldLeft = this.clipTop, oldBottom = this.clipRight, oldRight = clipBottom;
		painting = true;
		for (int row = 0; row < ydiff; row++) {
			Rect eachClipRect;
			eachClipRect = xorRectangles[row];
			// newRight and newBottom hold the rectangle's left and top; clipWidth and clipHeight
			// hold its inclusive right and bottom, so x=10, width=5 gives 14.
			newRight = eachClipRect.x;
			newBottom = eachClipRect.y;
			int clipWidth = newRight + eachClipRect.width - 1, clipHeight = newBottom + eachClipRect.height
					- 1;

			// Sanity check
			if (newRight < 0)
				newRight = 0;

			if (clipWidth >= this.width2)
				clipWidth = this.width2 - 1;

			// A rectangle lying wholly left of 0 or past width2 clamps to an empty span and is
			// skipped.
			if (newRight <= clipWidth) {

				// Sanity check
				if (newBottom < 0)
					newBottom = 0;

				if (clipHeight >= height2)
					clipHeight = height2 - 1;

				if (newBottom <= clipHeight) {
					clipLeft = newRight;
					this.clipTop = newBottom;
					this.clipRight = clipWidth;
					clipBottom = clipHeight;
					// Inclusive bounds, so inx=0 and yy=99 give tileW=100.
					int tileH = xorWidth - iny + 1, tileW = yy - inx + 1;
					Object pixelBuffer = bitmap.pixels;
					// newX and newY are the source box's width and height, computed inclusively
					// like tileW.
					int options = bitmap.flags, textureWidth = bitmap.width,
							textureHeight = bitmap.height,
							leftMargin = bitmap.leftMargin, topMargin = bitmap.topMargin,
							bottomMargin = bitmap.bottomMargin, rightMargin = bitmap.rightMargin,
							newX = transparentKey - w + 1, newY = inStride - h + 1, fillColor = 0;

					// Check whether or not the background is a solid color
					if ((options & 8) != 0)
						fillColor = rgb32Converter.convertPixel(bitmap.color);

					// Copy the texture once without stretching
					if ((options & 0x20) != 0)
						blitRegion(inx, iny, textureWidth <= newX ? textureWidth : newX,
								textureHeight <= newY ? textureHeight : newY, pixelBuffer, w, h, textureWidth,
								options, fillColor);
					else {

						// Scale as three columns and three rows split at the margins
						int leftWidth = leftMargin, topHeight = topMargin, rightWidth = rightMargin,
								bottomHeight = bottomMargin;
						// A negative middle width (margins wider than the source) draws nothing
						// for this rectangle.
						int middleWidth = newX - leftMargin - rightMargin;
						if (middleWidth >= 0) {

							// No middle column: share the width between left and right
							if (middleWidth == 0) {
								// Splits the target in margin proportion: margins 3 and 1 with
								// tileW 8 give leftWidth 6 and rightWidth 2; flag 0x10000 marks
								// the collapsed column.
								leftWidth = (leftMargin * tileW) / (leftMargin + rightMargin);
								rightWidth = tileW - leftWidth;
								options |= 0x10000;
							}
							int middleHeight = newY - topMargin - bottomMargin;
							if (middleHeight >= 0) {

								// No middle row: share the height between top and bottom
								if (middleHeight == 0) {
									// Same proportional split for the height, marked with 0x20000.
									topHeight = (topMargin * tileH) / (topMargin + bottomMargin);
									bottomHeight = tileH - topHeight;
									options |= 0x20000;
								}

								// For cases where the target is too narrow
								int centerWidth = tileW - leftWidth - rightWidth;
								// Target narrower than both margins, e.g. margins 4 and 4 with
								// tileW 6: center -2 becomes 0, and the sides become 3 and 3.
								if (centerWidth < 0) {
									leftWidth = (leftMargin * tileW) / (leftMargin + rightMargin);
									rightWidth = tileW - leftWidth;
									centerWidth = 0;
									options |= 0x10000;
								}

								// For cases where the target is too short
								int centerHeight = tileH - topHeight - bottomHeight;
								// Same proportional split when the target is shorter than both
								// margins.
								if (centerHeight < 0) {
									topHeight = (topMargin * tileH) / (topMargin + bottomMargin);
									bottomHeight = tileH - topHeight;
									centerHeight = 0;
									options |= 0x20000;
								}
								// With bit 0 set, the collapse and bit-1 flags are cleared so each
								// cell is scaled or repeated by drawScaledRegion's own test;
								// otherwise any collapse clears bit 1 and sets bit 0.
								if ((options & 1) != 0)
									options &= ~0x30002;
								else if ((options & 0x30000) != 0)
									options = options & ~2 | 1;

								// Top row
								if (topHeight > 0) {
									// Source columns start at w, w+leftMargin and
									// w+newX-rightMargin with widths leftMargin, middleWidth and
									// rightMargin; destination columns are leftWidth, centerWidth
									// and rightWidth wide.
									if (leftWidth > 0)
										drawTiled(inx, iny, leftWidth, topHeight, pixelBuffer, w, h, leftMargin,
												topMargin, textureWidth, textureHeight, options, fillColor);
									if (middleWidth > 0 && centerWidth > 0)
										drawTiled(inx + leftWidth, iny, centerWidth, topHeight, pixelBuffer,
												w + leftMargin, h, middleWidth, topMargin, textureWidth,
												textureHeight, options, fillColor);
									if (rightWidth > 0)
										drawTiled(inx + leftWidth + centerWidth, iny, rightWidth, topHeight,
												pixelBuffer, w + newX - rightMargin, h, rightMargin, topMargin,
												textureWidth, textureHeight, options, fillColor);
								}

								// Middle row
								if (middleHeight > 0 && centerHeight > 0) {
									// Middle row: source rows start at h+topMargin and span
									// middleHeight, drawn at iny+topHeight.
									if (leftWidth > 0)
										drawTiled(inx, iny + topHeight, leftWidth, centerHeight, pixelBuffer, w,
												h + topMargin, leftMargin, middleHeight, textureWidth,
												textureHeight, options, fillColor);
									if (middleWidth > 0 && centerWidth > 0)
										drawTiled(inx + leftWidth, iny + topHeight, centerWidth, centerHeight,
												pixelBuffer, w + leftMargin, h + topMargin, middleWidth,
												middleHeight, textureWidth, textureHeight, options, fillColor);
									if (rightWidth > 0)
										drawTiled(inx + leftWidth + centerWidth, iny + topHeight, rightWidth,
												centerHeight, pixelBuffer, w + newX - rightMargin, h + topMargin,
												rightMargin, middleHeight, textureWidth, textureHeight, options,
												fillColor);
								}

								// Bottom row
								if (bottomHeight > 0) {
									// Bottom row: source rows start at h+newY-bottomMargin;
									// iny+tileH-bottomHeight equals iny+topHeight+centerHeight
									// used by the other two cells.
									if (leftWidth > 0)
										drawTiled(inx, iny + tileH - bottomHeight, leftWidth, bottomHeight,
												pixelBuffer, w, h + newY - bottomMargin, leftMargin, bottomMargin,
												textureWidth, textureHeight, options, fillColor);
									if (middleWidth > 0 && centerWidth > 0)
										drawTiled(inx + leftWidth, iny + topHeight + centerHeight, centerWidth,
												bottomHeight, pixelBuffer, w + leftMargin, h + newY - bottomMargin,
												middleWidth, bottomMargin, textureWidth, textureHeight, options,
												fillColor);
									if (rightWidth > 0)
										drawTiled(inx + leftWidth + centerWidth, iny + topHeight + centerHeight,
												rightWidth, bottomHeight, pixelBuffer, w + newX - rightMargin,
												h + newY - bottomMargin, rightMargin, bottomMargin, textureWidth,
												textureHeight, options, fillColor);
								}
							}
						}
					}

					// Restore the clip
					clipLeft = oldTop;
					this.clipTop = oldLeft;
					this.clipRight = oldBottom;
					clipBottom = oldRight;
					// When ready, reports the rectangle's clamped left, top and inclusive right
					// and bottom.
					if (ready)
						drawRect(newRight, newBottom, clipWidth, clipHeight);
				}
			}
		}
	}

	// Clips the region to the current clip and copies it without scaling
	private void blitRegion(int x, int y, int width, int height, Object pixels, int srcX, int srcY, int srcStride,
			int flags, int fillColor) {
		// Trims right and bottom first, then left and top, moving the source origin by the same
		// amount: clipLeft 10, x 7, width 5 gives x 10, srcX+3, width 2.
		if (x + width - 1 > clipRight)
			width = clipRight - x + 1;
		if (y + height - 1 > clipBottom)
			height = clipBottom - y + 1;
		if (x < clipLeft) {
			int skip = clipLeft - x;
			x = clipLeft;
			srcX += skip;
			width -= skip;
		}
		if (y < this.clipTop) {
			int skip = this.clipTop - y;
			y = this.clipTop;
			srcY += skip;
			height -= skip;
		}
		if (width > 0 && height > 0) {
			// While painting, the subclass does the copy.
			if (painting) {
				drawRect(x, y, width, height, pixels, srcX, srcY, srcStride, flags, fillColor);
				return;
			}
			// Flag 4 marks the int[] pixels built by createBitmapFrom's 32-bit path, whatever the
			// buffer type.
			if ((flags & 4) != 0) {
				AudioBuffer.blit(null, x, y, width, height, 0, (int[]) pixels, srcX, srcY, srcStride, 12);
				return;
			}
			// The cast must match bufferType; an array of another type throws ClassCastException.
			switch (bufferType) {
				case 0 :
					AudioBuffer.blit(null, x, y, width, height, 0, (byte[]) pixels, srcX, srcY, srcStride, 12);
					break;
				case 1 :
					AudioBuffer.blit(null, x, y, width, height, 0, (short[]) pixels, srcX, srcY, srcStride, 12);
					break;
				case 2 :
					AudioBuffer.blitPacked(null, x, y, width, height, 0, (byte[]) pixels, srcX, srcY, srcStride, 12);
					break;
				case 3 :
					AudioBuffer.blit(null, x, y, width, height, 0, (int[]) pixels, srcX, srcY, srcStride, 12);
					break;
				default :
					throw new IllegalArgumentException("Unsupported buffer type " + bufferType);
			}
		}
	}

	// Draws the region, stepping along one axis in source-sized pieces when a repeat flag is set
	private void drawTiled(int x, int y, int width, int height, Object pixels, int srcX, int srcY, int srcWidth,
			int srcHeight, int srcStride, int srcRows, int flags, int fillColor) {
		// A cell already at source size is copied without scaling.
		if (width == srcWidth && height == srcHeight) {
			blitRegion(x, y, width, height, pixels, srcX, srcY, srcStride, flags, fillColor);
			return;
		}
		// Without a collapse flag the whole cell is scaled in one step.
		int repeat = flags & 0x30000;
		if (repeat == 0) {
			drawScaledRegion(x, y, width, height, pixels, srcX, srcY, srcWidth, srcHeight, srcStride, srcRows, flags,
					fillColor);
			return;
		}
		// Only 0x20000 set: the cell is covered by pieces srcWidth wide, each scaled to the full
		// cell height.
		if ((repeat & 0x10000) == 0) {
			for (int i = 0; i < width; i += srcWidth)
				drawScaledRegion(x + i, y, srcWidth, height, pixels, srcX, srcY, srcWidth, srcHeight, srcStride,
						srcRows, flags, fillColor);
			return;
		}
		// 0x10000 set: pieces srcHeight tall, each scaled to the full cell width.
		for (int i = 0; i < height; i += srcHeight)
			drawScaledRegion(x, y + i, width, srcHeight, pixels, srcX, srcY, srcWidth, srcHeight, srcStride, srcRows,
					flags, fillColor);
	}

	/** Copies an unscaled region from the source pixels. */
	protected abstract void drawRect(int x, int y, int w, int h, Object source, int sourceX, int sourceY,
			int sourceStride, int flags, int foreground);

	/** Fills a region by repeating the source tile, starting at the given offsets into it. */
	protected abstract void drawRect(int x, int y, int w, int h, Object source, int sourceX, int sourceY,
			int sourceWidth, int sourceHeight, int sourceStride, int xoff, int yoff, int flags, int foreground);

	/** Creates a temporary drawable buffer for rescaling pixels */
	protected abstract Object createBuffer(int w, int h);

	// Floor divides a 2-component value and returns the result in the two ints
	// in res
	private static void scaleFloor(int a, int b, int c, int[] res) {
		// Returns whole scale steps that fit within a destination distance a: res[0] is the source
		// amount, res[1] the destination amount. When b==1 the single source pixel is kept and
		// only the destination moves. For a=7, b=4, c=10: gcd 2 gives a step of 2 and 5, ratio
		// 2.8, 1 step, so res is {2,5}.
		if (b == c) {
			res[0] = a;
			res[1] = a;

		} else if (b == 1) {
			res[0] = 0;
			res[1] = a;

		} else {
			int e = StringUtil.gcd(b, c), lowX = b / e, lowY = c / e;
			float ratio = (float) (a * lowX) / lowY;
			int steps = (int) (ratio / lowX);
			res[0] = steps * lowX;
			res[1] = steps * lowY;
		}
	}

	// Ceil divides a 2-component value and returns the result in the two ints
	// in res
	private static void scaleCeil(int a, int b, int c, int[] res) {
		// Rounds up to whole steps so the visible part is covered: a=3, b=4, c=10 gives ratio 1.2,
		// ceil(0.6)=1 step, so res is {2,5}; a=7 gives {4,10}.
		if (b == c) {
			res[0] = a;
			res[1] = a;
			return;
		}
		int e = StringUtil.gcd(b, c), lowX = b / e, lowY = c / e;
		float ratio = (float) (a * lowX) / lowY;
		int steps = (int) Math.ceil(ratio / lowX);
		res[0] = steps * lowX;
		res[1] = steps * lowY;
	}

	// Draws a scaled region
	private void drawScaledRegion(int x, int y, int width, int height, Object pixels, int srcX, int srcY,
			int srcWidth, int srcHeight, int srcStride, int srcRows, int flags, int fillColor) {

		// A tiled source that fits or is a single pixel wide/high is repeated instead of scaled
		if (((flags & 1) != 0) && ((srcWidth == width) || (srcWidth == 1))
				&& ((srcHeight == height) || (srcHeight == 1)))
			flags |= 2;

		// Repeat mode: the source tile is repeated, and trimming the left or top becomes a phase
		// offset into the tile; srcWidth 4 with skip 10 gives offX 2.
		if ((flags & 2) != 0) {
			int offX = 0, offY = 0;

			// Add clip to bounds
			if (x + width - 1 > clipRight)
				width = clipRight - x + 1;

			if (y + height - 1 > clipBottom)
				height = clipBottom - y + 1;

			if (x < clipLeft) {
				int skip = clipLeft - x;
				x = clipLeft;
				offX = skip % srcWidth;
				width -= skip;
			}
			if (y < this.clipTop) {
				int skip = this.clipTop - y;
				y = this.clipTop;
				offY = skip % srcHeight;
				height -= skip;
			}
			if ((width > 0) && (height > 0)) {
				if (painting)
					drawRect(x, y, width, height, pixels, srcX, srcY, srcWidth, srcHeight, srcStride, offX, offY,
							flags, fillColor);
				else if ((flags & 4) != 0)
					AudioBuffer.blit(null, x, y, width, height, 0, (int[]) pixels, srcX, srcY, srcWidth, srcHeight,
							srcStride, 12, offX, offY);
				else
					switch (bufferType) {
						case 0 :
							AudioBuffer.blit(null, x, y, width, height, 0, (byte[]) pixels, srcX, srcY, srcWidth,
									srcHeight, srcStride, 12, offX, offY);
							break;
						case 1 :
							AudioBuffer.blit(null, x, y, width, height, 0, (short[]) pixels, srcX, srcY, srcWidth,
									srcHeight, srcStride, 12, offX, offY);
							break;
						case 2 :
							AudioBuffer.blitPacked(null, x, y, width, height, 0, (byte[]) pixels, srcX, srcY,
									srcWidth, srcHeight, srcStride, 12, offX, offY);
							break;
						case 3 :
							AudioBuffer.blit(null, x, y, width, height, 0, (int[]) pixels, srcX, srcY, srcWidth,
									srcHeight, srcStride, 12, offX, offY);
							break;
						default :
							throw new IllegalArgumentException("Unsupported buffer type " + bufferType);
					}
			}

			// Exit
			return;
		}
		// Equal sizes need no scaling.
		if ((width == srcWidth) && (height == srcHeight)) {
			blitRegion(x, y, width, height, pixels, srcX, srcY, srcStride, flags, fillColor);
			return;
		}
		boolean toBuffer = painting;
		int[] res = scaleOut;

		// Cut off what lies before the clip, in whole scale steps
		if (x < clipLeft) {
			// Moves the left edge by whole steps, so source and destination stay aligned to the
			// ratio.
			scaleFloor(clipLeft - x, srcWidth, width, res);
			int skip = res[0];
			srcX += skip;
			srcWidth -= skip;
			int cut = res[1];
			x += cut;
			width -= cut;
			if (width <= 0)
				return;
		}
		if (y < this.clipTop) {
			scaleFloor(this.clipTop - y, srcHeight, height, res);
			int skip = res[0];
			srcY += skip;
			srcHeight -= skip;
			int cut = res[1];
			y += cut;
			height -= cut;
			if (height <= 0)
				return;
		}

		// Cut off what lies beyond the clip, rounding up to whole scale steps
		if (x + width - 1 > clipRight) {
			// Shrinks source and destination to the whole steps covering the visible width, so the
			// scaled result keeps the same ratio.
			int visible = clipRight - x + 1;
			if (visible <= 0)
				return;
			scaleCeil(visible, srcWidth, width, res);
			srcWidth = res[0];
			width = res[1];
		}
		if (y + height - 1 > clipBottom) {
			int visible = clipBottom - y + 1;
			if (visible <= 0)
				return;
			scaleCeil(visible, srcHeight, height, res);
			srcHeight = res[0];
			height = res[1];
		}
		int drawX, drawY, outWidth, outHeight;
		// When not painting, drawing starts at (x, y) with a null target and zero output size, and
		// the method returns after drawImage without a blit.
		if (!toBuffer) {
			drawX = x;
			drawY = y;
			outWidth = 0;
			outHeight = 0;
		} else {
			// When painting, the output is only the visible part; drawX and drawY are zero or
			// negative so the scaled image lands offset inside it.
			int left = x, top = y, right = left + width - 1, bottom = top + height - 1;
			if (left < clipLeft)
				left = clipLeft;
			if (top < this.clipTop)
				top = this.clipTop;
			if (right > clipRight)
				right = clipRight;
			if (bottom > clipBottom)
				bottom = clipBottom;
			drawX = x - left;
			drawY = y - top;
			outWidth = right - left + 1;
			outHeight = bottom - top + 1;
			if ((outWidth <= 0) || (outHeight <= 0))
				return;
		}
		// The cached image wraps the pixels of the first scaled cell since the last reset, so
		// every cell of one bitmap draws from it.
		BufferedImage sourceImage = cachedImage, outImage;
		Object target;
		if ((flags & 4) != 0) {
			int[] position = (int[]) pixels;
			ColorModel model = argbModel;
			if (model == null)
				argbModel = model = ColorModels.toColorModel(ColorModels.argb, 3, true);
			if (sourceImage == null)
				cachedImage = sourceImage = ColorModels.createImage(model, position, srcStride, srcRows, true);
			int[] unpackBuffer;
			if (toBuffer) {
				int size = outWidth * outHeight;
				unpackBuffer = pixelBuffer;
				// A reused buffer is zeroed so pixels that drawImage leaves untouched are 0.
				if (unpackBuffer != null && unpackBuffer.length >= size)
					StringUtil.clear(unpackBuffer, 0, size);
				else
					pixelBuffer = unpackBuffer = new int[size];
			} else
				unpackBuffer = null;
			target = unpackBuffer;
			outImage = ColorModels.createImage(model, unpackBuffer, outWidth, outHeight, true);
		} else {
			ColorModel model = indexedModel;
			if (model == null)
				indexedModel = model = ColorModels.toColorModel(surface, bufferType, false);
			if (sourceImage == null)
				cachedImage = sourceImage = ColorModels.createImage(model, pixels, srcStride, srcRows, false);
			// Non-ARGB output goes into a subclass buffer of the visible size.
			target = toBuffer ? createBuffer(outWidth, outHeight) : null;
			outImage = ColorModels.createImage(model, target, outWidth, outHeight, false);
		}
		Graphics g = outImage.getGraphics();
		// drawImage maps the source box onto the destination box, doing the scaling.
		g.drawImage(sourceImage, drawX, drawY, drawX + width, drawY + height, srcX, srcY, srcX + srcWidth,
				srcY + srcHeight, null);
		g.dispose();
		if (!toBuffer)
			return;
		// x-drawX and y-drawY are the clipped left and top, so the visible part is copied back at
		// its place on the surface.
		blitRegion(x - drawX, y - drawY, outWidth, outHeight, target, 0, 0, outWidth, flags, fillColor);
	}
}
