/*
 * Composes two converters so that every pixel passes through item1 and then item2. The int paths
 * run both converters over the same array in place. The short and byte paths widen up to 1024
 * elements at a time into temp with item1.convertPixel and let item2 narrow them back into the
 * source array. convertBytesToRgb24 decodes up to 1024 three-byte pixels with
 * item1.convertRgb24ToInts and re-encodes them with item2.convertIntsToRgb24. The methods that
 * write to a separate output array first convert the caller's input array in place with item1.
 */
package app.fileio;

/**
 * Applies two ColorConverters one after the other.
 */
final class ChainedMapper extends ColorConverter {
  private ColorConverter item1, item2;
  private int[] temp; // scratch buffer for intermediate pixels

  public ChainedMapper(ColorConverter item1, ColorConverter item2) {
    this.item1 = item1;
    this.item2 = item2;
    // temp must hold at least 1024 ints, because convertBytesToRgb24 uses the fixed sizes 1024 and
    // 3072 rather than temp.length.
    this.temp = new int[1024];
  }

  @Override
  public final int convertPixel(int px) {
    return item2.convertPixel(item1.convertPixel(px));
  }

  @Override
  public final void convertInts(int[] imageData, int i, int end) {
    item1.convertInts(imageData, i, end);
    item2.convertInts(imageData, i, end);
  }

  @Override
  public final void convertShorts(short[] imageData, int off, int end) {
    ColorConverter item1 = this.item1, item2 = this.item2;
    // Each pass fills temp starting from index i and writes it back at pos, which equals i, then
    // advances by packed; for example, 2500 shorts go through as 1024, 1024 and 452.
    for (int i = off, pos = off, packed; i < end; i += packed, pos = i) {
      packed = 0;
      int[] temp = this.temp;
      for (int j = i; j < end && packed < temp.length; j++) {
        temp[packed++] = item1.convertPixel(imageData[j]);
      }
      item2.convertIntsToShorts(temp, 0, packed, imageData, pos);
    }
  }

  @Override
  public final void convertBytes(byte[] imageData, int off, int end) {
    ColorConverter item1 = this.item1, item2 = this.item2;
    for (int i = off, pos = off, packed; i < end; i += packed, pos = i) {
      packed = 0;
      int[] temp = this.temp;
      for (int j = i; j < end && packed < temp.length; j++) {
        // Masking with 0xff hands item1 the byte as a value from 0 to 255 instead of a
        // sign-extended negative number.
        temp[packed++] = item1.convertPixel(imageData[j] & 0xff);
      }
      item2.convertIntsToBytes(temp, 0, packed, imageData, pos);
    }
  }

  @Override
  public final void convertBytesToRgb24(byte[] imageData, int off, int end) {
    ColorConverter item1 = this.item1, item2 = this.item2;
    int[] temp = this.temp;
    // works in chunks of at most 1024 pixels of 3 bytes each
    for (int i = off, chunk; i < end; i += chunk) {
      int pixels;
      chunk = end - i;
      // Example: 3300 remaining bytes are handled as 3072 bytes (1024 pixels), then 228 bytes (76
      // pixels).
      if (chunk > 3072) {
        chunk = 3072;
        pixels = 1024;
      } else {
        pixels = chunk / 3;
      }
      item1.convertRgb24ToInts(imageData, i, i + chunk, temp, 0);
      item2.convertIntsToRgb24(temp, 0, pixels, imageData, i);
    }
  }

  @Override
  public final void convertIntsToRgb24(int[] input, int off, int end, byte[] output, int j) {
    item1.convertInts(input, off, end); // does not change "end" offset
    // At this point input holds item1's output, so this call changes the caller's array as well as
    // output.
    item2.convertIntsToRgb24(input, off, end, output, j);
  }

  @Override
  public final void convertIntsToBytes(int[] input, int off, int end, byte[] output, int j) {
    item1.convertInts(input, off, end); // does not change "end" offset
    item2.convertIntsToBytes(input, off, end, output, j);
  }

  @Override
  public final void convertIntsToShorts(int[] input, int off, int end, short[] output, int j) {
    item1.convertInts(input, off, end); // does not change "end" offset
    item2.convertIntsToShorts(input, off, end, output, j);
  }

}
