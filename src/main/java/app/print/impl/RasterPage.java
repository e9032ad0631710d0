/*
 * Draws one-bit bitmaps, single lines of bits or int pixels, and tiled one-bit patterns into a
 * page buffer whose layout is chosen by the inherited pixelFormat, then records the touched box in
 * the shared dirtyBounds rectangle. The drawing methods turn x and y into a buffer index through
 * size.width, or through rowStride for packed format 5. They read source bytes most significant
 * bit first by holding the current byte in the top of an int, so that a negative value means the
 * current bit is set. fillRaster and fillPixels scale each source unit by the integer ratios of
 * pclResX/pclResY to rasterResX/rasterResY and clip against size before writing. Each drawing
 * method ends by passing its written box to addDirtyRect or, for small solid patterns, by drawing
 * on graphics.
 */
package app.print.impl;

import java.awt.Rectangle;

final class RasterPage extends EasyPrinter2 {
  static {
    final byte[] solidPattern = {
      -1, 0
    };
  }

  /**
   * Both arguments go to the superclass constructor; useDirectColor is set afterwards, so it
   * replaces whatever value that constructor left.
   */
  public RasterPage(final EasyPrinter g, final Object obj) {
    super(g, obj);
    useDirectColor = true;
  }

  /**
   * Grows dirtyBounds to the smallest rectangle that covers both itself and the given box, or
   * creates it from the box on first use. Example: bounds (10,10,5,5) plus box (0,12,4,20) gives
   * left 0, top 10, right max(15,4)=15 and bottom max(15,32)=32, so the result is (0,10,15,22).
   * The box size is not checked here; the callers test for a non-empty box first.
   */
  private void addDirtyRect(final int x, final int y, final int w, final int h) {
    if (dirtyBounds != null) {
      final Rectangle r = dirtyBounds;
      final int x2 = x + w;
      final int y2 = y + h;
      final int left = Math.min(r.x, x);
      final int right = Math.max(r.x + r.width, x2);
      final int top = Math.min(r.y, y);
      r.setBounds(left, top, right - left, Math.max(r.y + r.height, y2) - top);
    } else {
      dirtyBounds = new Rectangle(x, y, w, h);
    }
  }

  /**
   * Draws a bitmap of w bits per row at (x, y), where each source row starts on a fresh byte.
   * Format 5 copies whole rows through copyBits. Formats 7 to 9 set one cell to color for each set
   * bit. In those formats the number of rows comes from bmap.length, and h only decides whether a
   * dirty box is recorded.
   */
  public final void writeRaster(final byte[] bmap, final int x, final int y, final int w, final int h) {
    final byte[] sbmap = null;
    final short[] susmap = null;
    final int[] ibmap = null;
    // Pixel formats: 5 = packed 1 bit, 7 = byte, 8 = short, 9 = int per pixel.
    switch (pixelFormat) {
    case 5: {
      int off = y * rowStride;
      for (int src = 0, rows = h; --rows >= 0;) {
        copyBits(bmap, src, 0, null, off, x, w, false);
        off += rowStride;
        // Each source row takes ceil(w / 8) bytes; for example, w = 10 advances src by 2.
        src += w + 7 >> 3;
      }
      break;
    }
    case 7: {
      int index = x + y * size.width;
      // Shifting left by 24 drops the byte's sign extension and puts its bit 7 in the int's sign
      // bit, so shift < 0 tests the current bit and each shift <<= 1 moves to the next one.
      int shift = bmap[0] << 8 * 3;
      final byte value = (byte) color;
      // Each outer pass uses one source byte and bc counts the bits still owed to the current row.
      // Example for w = 10: the first byte gives 8 bits, so bc becomes 2; the second byte gives 2,
      // so bc becomes 0, and the index jumps by size.width - 10 to the start of the next row.
      for (int bit, src = 1, bitlen = bmap.length, bc = w; --bitlen >= 0;) {
        for (bit = Math.min(bc, 8), bc -= bit; --bit >= 0;) {
          if (shift < 0) sbmap[index] = value;
          shift <<= 1;
          ++index;
        }
        if (bc <= 0) {
          bc = w;
          index += size.width - w;
        }
        // The next byte is loaded only while bytes remain, so the last pass never reads past the
        // end of bmap.
        if (bitlen > 0) shift = bmap[src++] << 8 * 3;
      }
      break;
    }
    case 8: {
      int index = x + y * size.width;
      int shift = bmap[0] << 8 * 3;
      final short value = (short) color;
      for (int bit, src = 1, bitlen = bmap.length, bc = w; --bitlen >= 0;) {
        for (bit = Math.min(bc, 8), bc -= bit; --bit >= 0;) {
          if (shift < 0) susmap[index] = value;
          shift <<= 1;
          ++index;
        }
        if (bc <= 0) {
          bc = w;
          index += size.width - w;
        }
        if (bitlen > 0) shift = bmap[src++] << 8 * 3;
      }
      break;
    }
    case 9: {
      int index = x + y * size.width;
      int shift = bmap[0] << 8 * 3;
      final int value = color;
      for (int bit, src = 1, bitlen = bmap.length, bc = w; --bitlen >= 0;) {
        for (bit = Math.min(bc, 8), bc -= bit; --bit >= 0;) {
          if (shift < 0) ibmap[index] = value;
          shift <<= 1;
          ++index;
        }
        if (bc <= 0) {
          bc = w;
          index += size.width - w;
        }
        if (bitlen > 0) shift = bmap[src++] << 8 * 3;
      }
      break;
    }
    }

    // A zero or negative size records no dirty area.
    if (w > 0 && h > 0) addDirtyRect(x, y, w, h);
  }

  /**
   * Draws str at (x, y) only when that anchor lies left of the right edge and above the bottom
   * edge, and then returns its advance from fontMetrics. Otherwise it draws nothing and returns 0;
   * negative coordinates pass the test.
   */
  public final int getStringWidth(final String str, final int x, final int y) {
    if (x < size.width && y < size.height) {
      graphics.drawString(str, x, y);
      return fontMetrics.stringWidth(str);
    }
    return 0;
  }

  /**
   * Draws one line of bits from bmap, with each set bit covering a scanWidth by scanHeight block.
   * With transparent set, the bits run down a column at x - h * scanWidth; otherwise they run
   * along a row at y + h * scanHeight, so h acts as the line's offset. Leading and trailing zero
   * bytes are skipped, and the run is clipped to the page before any write.
   */
  public final void fillRaster(final byte[] bmap, final int x, final int y, final int w, final int h, final boolean transparent) {
    final byte[] sbmap = null;
    final int[] ibmap = null;
    final short[] susmap = null;
    // A single set bit.
    final byte[] cbmap = {
      -128
    };
    // Integer ratios; for example, pclResX 600 over rasterResX 300 makes each source bit 2 pixels
    // wide.
    final int scanWidth = pclResX / rasterResX;
    final int scanHeight = pclResY / rasterResY;
    int shift = 0;
    int bitsLeft = 0;
    int dl = 0, dr = 0, dt, db;
    final int length = bmap.length;

    // Check for empty image.
    int first;
    // An all-zero source draws nothing and returns here, before any clipping or dirty marking.
    for (first = 0; first < length && bmap[first] == 0; ++first) {}
    if (first == bmap.length) return;
    int last = length;
    while (--last >= 0 && bmap[last] == 0) {}
    if (last < first) return;
    // firstBit is the first bit of the first non-zero byte; endBit is one past the last bit of the
    // last non-zero byte.
    final int firstBit = first << 3;
    ++last;
    final int endBit = last << 3;

    // Clip the run of bits against the page.
    int px, py, bit, count;
    if (transparent) {
      px = x - h * scanWidth;
      bit = firstBit;
      py = y + bit * scanHeight;
      // count starts as the bits from bit to w and is capped at endBit. Example: w = 40, firstBit
      // 8, endBit 24 gives 32 at first, but 8 + 32 > 24, so count becomes 16.
      if ((count = w - bit) + bit > endBit) count = endBit - bit;
      if (py < 0) {
        // py is negative here, so py / scanHeight skips the units above the top edge. Example: py
        // = -4 with scanHeight 2 skips 2 bits. Division truncates toward zero, so py = -3 skips
        // only 1 bit before py is set to 0.
        bit -= py / scanHeight;
        count += py / scanHeight;
        py = 0;
      }
      if (py >= size.height || px < 0 || px >= size.width) return;
      // Shortens the run so that its blocks end inside the page height.
      if (py + count * scanHeight >= size.height) count = (size.height - py) / scanHeight;
      if (count <= 0) return;
    } else {
      py = y + h * scanHeight;
      bit = firstBit;
      px = x + bit * scanWidth;
      if ((count = w - bit) + bit > endBit) count = endBit - bit;
      if (px < 0) {
        bit -= px / scanWidth;
        count += px / scanWidth;
        px = 0;
      }
      if (px >= size.width || py < 0 || py >= size.height) return;
      if (px + count * scanWidth >= size.width) count = (size.width - px) / scanWidth;
      if (count <= 0) return;
    }

    final int stride = rowStride;
    // Load the first source byte so that its first bit is the sign bit.
    if (length > 0) {
      // bit is a bit index at this point. offset is its place within byte bit >> 3, and the extra
      // shift drops the bits already skipped. Example: bit 13 reads byte 1 with offset 5 and
      // leaves bitsLeft 3.
      if (bit != 0) {
        final int offset = bit & 7;
        bit >>= 3;
        shift = bmap[bit++] << 8 * 3 + offset;
        bitsLeft = 8 - offset;
      } else {
        shift = bmap[bit++] << 8 * 3;
        bitsLeft = 8;
      }
    }
    // n is the number of bits to take from the loaded byte; later bytes give min(count, 8).
    int n = Math.min(bitsLeft, count);

    if (transparent) {
      // Bits run down a column.
      int row = py;
      // The column's dirty box is fixed from the clipped run and has a one-pixel margin on the
      // right and bottom.
      dl = px;
      dr = px + scanWidth + 1;
      dt = row;
      db = row + count * scanHeight + 1;
      switch (pixelFormat) {
      case 5:
        // Unscaled fast path: mask picks px's bit inside byte px >>> 3, and off moves one full
        // stride per bit to step down a row.
        if (scanWidth == 1 && scanHeight == 1) {
          int off = py * stride + (px >>> 3);
          final int mask = 0x80 >>> (px & 7);
          while (count > 0) {
            count -= n;
            while (--n >= 0) {
              if (shift < 0) sbmap[off] |= (byte) mask;
              off += stride;
              shift <<= 1;
            }
            if (count == 0) break;
            shift = bmap[bit++] << 8 * 3;
            n = count < 8 ? count : 8;
          }
          break;
        }
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              // cbmap holds one set bit, which fillBits spreads over scanWidth pixels on each
              // scanned row of the block.
              for (int dy = row; dy < row + scanHeight; ++dy) fillBits(cbmap, 0, null, dy * stride, px / scanWidth, 1, scanWidth, false);
            }
            row += scanHeight;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 7:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) sbmap[dy * size.width + dx] = 0;
            }
            row += scanHeight;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 8:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) susmap[dy * size.width + dx] = 0;
            }
            row += scanHeight;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 9:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) ibmap[dy * size.width + dx] = 0;
            }
            row += scanHeight;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      }
    } else {
      // Bits run along a row.
      dt = py;
      db = py + scanHeight + 1;
      switch (pixelFormat) {
      case 5:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = py; dy < py + scanHeight; ++dy) {
                final int rowOff = dy * stride;
                // 0x80 >> (dx & 7) selects pixel dx's bit within byte dx >> 3 of the packed row.
                for (int dx = px; dx < px + scanWidth; ++dx) sbmap[rowOff + (dx >> 3)] |= 0x80 >> (dx & 7);
              }
              if (dl == 0) dl = px;
              dr = px + scanWidth + 1;
            }
            px += scanWidth;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 7:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = py; dy < py + scanHeight; ++dy) {
                final int rowOff = dy * size.width;
                for (int dx = px; dx < px + scanWidth; ++dx) sbmap[rowOff + dx] = 0;
              }
              if (dl == 0) dl = px;
              dr = px + scanWidth + 1;
            }
            px += scanWidth;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 8:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = py; dy < py + scanHeight; ++dy) {
                final int rowOff = dy * size.width;
                for (int dx = px; dx < px + scanWidth; ++dx) susmap[rowOff + dx] = 0;
              }
              if (dl == 0) dl = px;
              dr = px + scanWidth + 1;
            }
            px += scanWidth;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      case 9:
        while (count > 0) {
          count -= n;
          while (--n >= 0) {
            if (shift < 0) {
              for (int dy = py; dy < py + scanHeight; ++dy) {
                final int rowOff = dy * size.width;
                for (int dx = px; dx < px + scanWidth; ++dx) ibmap[rowOff + dx] = 0;
              }
              if (dl == 0) dl = px;
              dr = px + scanWidth + 1;
            }
            px += scanWidth;
            shift <<= 1;
          }
          if (count == 0) break;
          shift = bmap[bit++] << 8 * 3;
          n = count < 8 ? count : 8;
        }
        break;
      }
    }

    // If no bit was drawn in the row case, dl and dr stay 0 and nothing is marked.
    if (dr > dl && db > dt) {
      addDirtyRect(dl, dt, dr - dl, db - dt);
    }
  }

  /**
   * Works like fillRaster over int pixels. A pixel counts as empty when (pixel & pixelMask) equals
   * opaqueValue, and each non-empty pixel writes its own value. The column path throws Exception
   * when alphaBits + redBits + greenBits + blueBits is not 1, 8, 16 or 24 for formats 5, 7, 8 or
   * 9.
   */
  public final void fillPixels(final int[] pixels, final int x, final int y, final int w, final int h, final boolean transparent) throws Exception {
    final byte[] sbmap = null;
    final int[] ibmap = null;
    final short[] susmap = null;
    final int scanWidth = pclResX / rasterResX;
    final int scanHeight = pclResY / rasterResY;
    final int opaqueMask = this.pixelMask;
    final int opaqueValue = this.opaqueValue;
    final int bitDepth = alphaBits + redBits + greenBits + blueBits;
    final byte[] cbmap = {
      -128
    };
    int dl = 0, dt = 0, dr = 0, db = 0;

    // Check for empty image.
    int first;
    // Trims empty pixels at both ends, one pixel at a time; if every pixel is empty, the method
    // returns with nothing marked.
    for (first = 0; first < pixels.length && (pixels[first] & opaqueMask) == opaqueValue; ++first) {}
    if (first == pixels.length) return;
    int last = pixels.length;
    while (--last >= 0 && (pixels[last] & opaqueMask) == opaqueValue) {}
    if (last < first) return;
    ++last;

    // Check against clip.
    int px, py, index, count;
    if (transparent) {
      px = x - h * scanWidth;
      index = first;
      py = y + index * scanHeight;
      // Same cap as in fillRaster, in pixels: index plus count never passes last.
      if ((count = w - index) + index > last) count = last - index;
      if (py < 0) {
        index -= py / scanHeight;
        count += py / scanHeight;
        py = 0;
      }
      if (py >= size.height || px < 0 || px >= size.width) return;
      if (py + count * scanHeight >= size.height) count = (size.height - py) / scanHeight;
      if (count <= 0) return;
    } else {
      py = y + h * scanHeight;
      index = first;
      px = x + index * scanWidth;
      if ((count = w - index) + index > last) count = last - index;
      if (px < 0) {
        index -= px / scanWidth;
        count += px / scanWidth;
        px = 0;
      }
      if (px >= size.width || py < 0 || py >= size.height) return;
      if (px + count * scanWidth >= size.width) count = (size.width - px) / scanWidth;
      if (count <= 0) return;
    }

    // Runs after clipping and before the loops read pixels, with only the range index to index +
    // count that will be drawn.
    convertPixels(pixels, index, count);

    if (transparent) {
      int row = py;
      dl = px;
      dr = px + scanWidth + 1;
      switch (pixelFormat) {
      case 5:
        if (bitDepth != 1) throw new Exception("color depth mismatch pagebuffer=1, input=" + bitDepth);
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = row; dy < row + scanHeight; ++dy) {
              fillBits(cbmap, 0, null, dy * rowStride, px / scanWidth, 1, scanWidth, false);
            }
            // dt == 0 marks "not yet set". db ends one past the last drawn block, so the box spans
            // only the rows that were drawn.
            if (dt == 0) dt = row;
            db = row + scanHeight + 1;
          }
          row += scanHeight;
        }
        break;
      case 7:
        if (bitDepth != 8) throw new Exception("color depth mismatch pagebuffer=8, input=" + bitDepth);
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) sbmap[dy * size.width + dx] = (byte) pixel;
            if (dt == 0) dt = row;
            db = row + scanHeight + 1;
          }
          row += scanHeight;
        }
        break;
      case 8:
        if (bitDepth != 16) throw new Exception("color depth mismatch pagebuffer=16, input=" + bitDepth);
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) susmap[dy * size.width + dx] = (short) pixel;
            if (dt == 0) dt = row;
            db = row + scanHeight + 1;
          }
          row += scanHeight;
        }
        break;
      case 9:
        if (bitDepth != 24) throw new Exception("color depth mismatch pagebuffer=24, input=" + bitDepth);
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = row; dy < row + scanHeight; ++dy) for (int dx = px; dx < px + scanWidth; ++dx) ibmap[dy * size.width + dx] = pixel;
            if (dt == 0) dt = row;
            db = row + scanHeight + 1;
          }
          row += scanHeight;
        }
        break;
      }
    } else {
      int column = px;
      // In the row case the vertical extent is fixed up front, and dl and dr follow the drawn
      // columns.
      dt = py;
      db = py + scanHeight + 1;
      switch (pixelFormat) {
      case 5:
        while (count-- > 0) {
          if ((pixels[index++] & opaqueMask) != opaqueValue) {
            for (int dy = py; dy < py + scanHeight; ++dy) {
              fillBits(cbmap, 0, null, dy * rowStride, column / scanWidth, 1, scanWidth, false);
            }
            if (dl == 0) dl = column;
            dr = column + scanWidth + 1;
          }
          column += scanWidth;
        }
        break;
      case 7:
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = py; dy < py + scanHeight; ++dy) {
              final int rowOff = dy * size.width;
              for (int dx = column; dx < column + scanWidth; ++dx) sbmap[rowOff + dx] = (byte) pixel;
            }
            if (dl == 0) dl = column;
            dr = column + scanWidth + 1;
          }
          column += scanWidth;
        }
        break;
      case 8:
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = py; dy < py + scanHeight; ++dy) {
              final int rowOff = dy * size.width;
              for (int dx = column; dx < column + scanWidth; ++dx) susmap[rowOff + dx] = (short) pixel;
            }
            if (dl == 0) dl = column;
            dr = column + scanWidth + 1;
          }
          column += scanWidth;
        }
        break;
      case 9:
        while (count-- > 0) {
          final int pixel = pixels[index++];
          if ((pixel & opaqueMask) != opaqueValue) {
            for (int dy = py; dy < py + scanHeight; ++dy) {
              final int rowOff = dy * size.width;
              for (int dx = column; dx < column + scanWidth; ++dx) ibmap[rowOff + dx] = pixel;
            }
            if (dl == 0) dl = column;
            dr = column + scanWidth + 1;
          }
          column += scanWidth;
        }
        break;
      }
    }

    if (dr > dl && db > dt) {
      addDirtyRect(dl, dt, dr - dl, db - dt);
    }
  }

  /**
   * Tiles a one-bit pattern over the rectangle at (x, y), anchored at (px, py); note that the
   * parameters come in the order y, x, h, w. Pattern rows are padded to whole bytes. Set bits get
   * color, and clear bits get opaqueValue only when transparent is set; otherwise they are left as
   * they are. Page rows are walked from the bottom up.
   */
  public final void fillTiledPattern(final byte[] pattern, final int patternWidth, final int patternHeight, final int y, final int x, final int h, final int w, final int px, final int py, final boolean transparent) {
    final byte[] sbmap = null;
    final int[] ibmap = null;
    final short[] susmap = null;

    final int bytesPerRow = (patternWidth + 7) / 8;
    // Clips against the right and bottom edges only. Example: size.height 100, y 90, h 20 gives
    // boundHeight 10.
    final int boundHeight = Math.min(h, size.height - y);
    final int boundWidth = Math.min(w, size.width - x);
    if (boundHeight == 0 || boundWidth == 0) return;

    final int color = this.color;
    final int opaqueColor = this.opaqueValue;
    final int stride = size.width;

    // off starts at the pattern row for the bottom page row yy - 1, with the remainder made
    // non-negative. Example: y 0, boundHeight 2, py 3, patternHeight 8 gives (1 - 3) % 8 = -2,
    // which becomes 6.
    int xx, yy = y + boundHeight, tx, off = (yy - 1 - py) % patternHeight;
    if (off < 0) off += patternHeight;
    off *= bytesPerRow;

    switch (pixelFormat) {
    case 5: {
      while (--yy >= y) {
        xx = x;
        // tx is the pattern column under x. After the first run it resets to 0, so each later run
        // starts at the pattern's left edge.
        tx = (x - px) % patternWidth;
        if (tx < 0) tx += patternWidth;
        while (xx < x + boundWidth) {
          // Each run stops at either the pattern's right edge or the rectangle's right edge.
          final int run = Math.min(patternWidth - tx, x + boundWidth - xx);
          copyBits(pattern, off, tx, null, yy * rowStride, xx, run, transparent);
          xx += run;
          tx = 0;
        }
        // Moves one pattern row up and wraps to the last row after row 0.
        off -= bytesPerRow;
        if (off < 0) off = (patternHeight - 1) * bytesPerRow;
      }
      break;
    }
    case 7: {
      while (--yy >= y) {
        xx = x + boundWidth;
        tx = (xx - px) % patternWidth;
        if (tx < 0) tx += patternWidth;
        while (--xx >= x) {
          // Reads the bits most significant first: byte tx >>> 3, bit 7 - (tx & 7). Example: tx 10
          // reads byte 1 shifted right by 5.
          if ((pattern[off + (tx >>> 3)] >>> (~tx & 7) & 1) != 0) sbmap[yy * stride + xx] = (byte) color;
          else if (transparent) sbmap[yy * stride + xx] = (byte) opaqueColor;
          if (--tx < 0) tx = patternWidth - 1;
        }
        off -= bytesPerRow;
        if (off < 0) off = (patternHeight - 1) * bytesPerRow;
      }
      break;
    }
    case 8: {
      while (--yy >= y) {
        xx = x + boundWidth;
        tx = (xx - px) % patternWidth;
        if (tx < 0) tx += patternWidth;
        while (--xx >= x) {
          if ((pattern[off + (tx >>> 3)] >>> (~tx & 7) & 1) != 0) susmap[yy * stride + xx] = (short) color;
          else if (transparent) susmap[yy * stride + xx] = (short) opaqueColor;
          if (--tx < 0) tx = patternWidth - 1;
        }
        off -= bytesPerRow;
        if (off < 0) off = (patternHeight - 1) * bytesPerRow;
      }
      break;
    }
    case 9: {
      while (--yy >= y) {
        xx = x + boundWidth;
        tx = (xx - px) % patternWidth;
        if (tx < 0) tx += patternWidth;
        while (--xx >= x) {
          if ((pattern[off + (tx >>> 3)] >>> (~tx & 7) & 1) != 0) ibmap[yy * stride + xx] = color;
          else if (transparent) ibmap[yy * stride + xx] = opaqueColor;
          if (--tx < 0) tx = patternWidth - 1;
        }
        off -= bytesPerRow;
        if (off < 0) off = (patternHeight - 1) * bytesPerRow;
      }
      break;
    }
    }

    // For a single-row pattern at most 8 wide, an all-zero byte with transparent set clears the
    // area and an all-ones byte fills it on graphics. No dirty box is recorded in this case, even
    // for other such patterns.
    if (patternHeight == 1 && patternWidth <= 8) {
      // A solid pattern clears or fills the rectangle directly.
      if (transparent && pattern[0] == 0) graphics.clearRect(x, y, boundWidth, boundHeight);
      else if (pattern[0] == ~0) graphics.fillRect(x, y, boundWidth, boundHeight);
    }
    else addDirtyRect(x, y, boundWidth, boundHeight);
  }
}
