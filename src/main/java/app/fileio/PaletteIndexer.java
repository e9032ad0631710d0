/*
 * Maps each pixel to the index of the nearest palette entry of the destination format. The
 * constructor converts the palette into a 24-bit layout. When the source color mask is not
 * 0xffffff, it also keeps a preMapper that brings source pixels into that layout before matching.
 * convertPixel, convertInts and fillBytes share one search: squared distance over the three low
 * bytes, where the first smallest distance wins and an exact match stops the search. The result is
 * the index itself, stored as an int, as a byte, or in every third byte.
 */
package app.fileio;

final class PaletteIndexer extends AbstractNoShortMapper {
  private ColorConverter preMapper;
  private int[] palette;

  public PaletteIndexer(PixelFormat src, PixelFormat dst) {
   PixelFormat fmt = src;
   if (src.colorMask() != 0xffffff) {
     // we're targeting a palettized destination, but our source image
     // isn't rgb24.
     // so we need to convert everything to rgb24 first.
     ColorConverter srcMapper;
     fmt = new PixelFormat(24, 0xff0000, 0xff00, 0xff, 0);
     srcMapper = fmt.findConverter(src);
     this.preMapper = srcMapper;
   }

   // we translate our palette to the format we're using,
   // so we don't have to worry about conversions for every pixel.
   ColorConverter m = fmt.findConverter(dst.parent);
   // The array returned by getPalette is converted in place and kept, so the palette held here is
   // in fmt's layout, which is the same layout the pixels are matched in.
   int[] palette = dst.getPalette();
   m.convertInts(palette, 0, palette.length);
   this.palette = palette;
  }

  public final int convertPixel(int input) {
    if (preMapper != null) {
      input = preMapper.convertPixel(input);
    }
    // The sum cannot overflow, since the largest possible value is 3 * 255 * 255 = 195075.
    // Example: pixel bytes (10, 20, 30) against entry (12, 20, 27) give 4 + 0 + 9 = 13. With an
    // empty palette the loop never runs and index 0 is returned.
    int best_distance = Integer.MAX_VALUE;
    int best_index = 0;
    int r = input & 0xff;
    int g = (input >>> 8) & 0xff;
    int b = (input >>> 16) & 0xff;
    for (int idx = 0; idx < palette.length; idx++) {
      int p = palette[idx];
      int pr = (p & 0xff) - r;
      int pg = ((p >>> 8) & 0xff) - g;
      int pb = ((p >>> 16) & 0xff) - b;
      int distance = pr * pr + pg * pg + pb * pb;
      // The strict less-than keeps the lowest index among entries that are equally close.
      if (distance < best_distance) {
        best_distance = distance;
        best_index = idx;
        if (distance == 0) {
          break;
        }
      }
    }
    return best_index;
  }

  @Override
  public final void convertInts(int[] imageData, int off, int end) {
    final int[] palette = this.palette;
    final int palLen = palette.length;
    // preMapper rewrites imageData in place before matching, and each pixel is then replaced by
    // its palette index.
    if (preMapper != null) {
      preMapper.convertInts(imageData, off, end);
    }
    for (int i = off; i < end; i++) {
      int best_distance = Integer.MAX_VALUE;
      int best_index = 0;
      int px = imageData[i];
      int r = px & 0xff;
      int g = (px >>> 8) & 0xff;
      int b = (px >>> 16) & 0xff;
      for (int j = 0; j < palLen; j++) {
        px = palette[j];
        int pr = (px & 0xff) - r;
        int pg = ((px >>> 8) & 0xff) - g;
        int pb = ((px >>> 16) & 0xff) - b;
        int distance = pr * pr + pg * pg + pb * pb;
        if (distance < best_distance) {
          best_distance = distance;
          best_index = j;
          if (distance == 0) {
            break;
          }
        }
      }
      imageData[i] = best_index;
    }
  }

  // writes the palette index of each pixel, advancing the output position by delta
  private void fillBytes(int[] input, int off, int end, byte[] output, int j, int delta){
    final int[] palette = this.palette;
    final int palLen = palette.length;
    // preMapper rewrites input in place, so the caller's array is changed by any call that goes
    // through here.
    if (preMapper != null) {
      preMapper.convertInts(input, off, end);
    }
    for (int i = off; i < end; i++, j += delta) {
      int best_distance = Integer.MAX_VALUE;
      int best_index = 0;
      int px = input[i];
      int r = px & 0xff;
      int g = (px >>> 8) & 0xff;
      int b = (px >>> 16) & 0xff;
      for (int k = 0; k < palLen; k++) {
        px = palette[k];
        int pr = (px & 0xff) - r;
        int pg = ((px >>> 8) & 0xff) - g;
        int pb = ((px >>> 16) & 0xff) - b;
        int distance = pr * pr + pg * pg + pb * pb;
        if (distance < best_distance) {
          best_distance = distance;
          best_index = k;
          if (distance == 0) {
            break;
          }
        }
      }
      // The cast keeps only the low 8 bits, so index 256 would be stored as 0. With delta 3, only
      // the first byte of each three-byte group is written.
      output[j] = (byte) best_index;
    }
  }

  public final void convertIntsToBytes(int[] input, int off, int end, byte[] output, int j){
    fillBytes(input, off, end, output, j, 1);
  }
  public final void convertIntsToRgb24(int[] input, int off, int end, byte[] output, int j){
    /* "input" pixels are converted here */
    fillBytes(input, off, end, output, j, 3);
  }

  public final void convertBytesToRgb24(byte[] imageData, int off, int end) {
    throw new Error("impossible");
  }

}
