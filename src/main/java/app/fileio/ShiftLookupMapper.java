/*
 * Converts each pixel by shifting it right without sign by shiftAmount, keeping the low eight
 * bits, and using that value as an index into lookupTable. The same lookup serves single pixels,
 * in-place int, short and byte arrays, ints written as shorts or bytes, and 24-bit output. Stored
 * results keep only the bits that fit the target type.
 */
package app.fileio;

final class ShiftLookupMapper extends LookupConverter {
  private int shiftAmount;

  public ShiftLookupMapper(PixelFormat src, PixelFormat dst) {
    super(src, dst);
    // shiftAmount is fixed at construction from StringUtil.bitShift applied to the source format's
    // combinedMask.
    this.shiftAmount = StringUtil.bitShift(src.combinedMask);
  }

  public final int convertPixel(int px) {
    // The index always lies between 0 and 255; with shiftAmount 8, pixel 0x1234 looks up entry
    // 0x12.
    return lookupTable[(px >>> shiftAmount) & 0xff];
  }

  @Override
  public final void convertInts(int[] imageData, int i, int end){
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    for (; i < end; i++) {
      int px = imageData[i];
      px = (px >>> shift) & 0xff;
      imageData[i] = table[px];
    }
  }

  @Override
  public final void convertIntsToShorts(int[] input, int i, int end, short[] output, int j) {
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    for (; i < end; i++,j++) {
      int px = input[i];
      px = (px >>> shift) & 0xff;
      output[j] = (short) table[px];
    }
  }

  @Override
  public final void convertBytes(byte[] imageData, int i, int end){
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    for (; i < end; i++) {
      // Masking to 0..255 before the shift keeps a negative byte from bringing set high bits into
      // the index.
      int px = imageData[i] & 0xff;
      px = (px >>> shift) & 0xff;
      imageData[i] = (byte) table[px];
    }
  }

  @Override
  public final void convertShorts(short[] imageData, int i, int end){
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    for (; i < end; i++) {
      // A short is sign-extended here, so for a negative short the shift brings set bits from 16
      // upward into the index once shiftAmount exceeds 8.
      int px = imageData[i];
      px = (px >>> shift) & 0xff;
      imageData[i] = (short) table[px];
    }
  }

  @Override
  public final void convertIntsToBytes(int[] input, int i, int end, byte[] output, int j) {
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    for (; i < end; i++,j++) {
      int px = input[i];
      px = (px >>> shift) & 0xff;
      output[j] = (byte) table[px];
    }
  }

  @Override
  public final void convertBytesToRgb24(byte[] imageData, int i, int end){
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    while (i < end) {
      // Only the first byte of each group is looked up; the result fills all three bytes, lowest
      // first, and the post-increments move i on by three.
      int lum = table[((imageData[i] & 0xff) >>> shift) & 0xff];
      imageData[i++] = (byte) lum;
      imageData[i++] = (byte) (lum >> 8);
      imageData[i++] = (byte) (lum >> 16);
    }
  }

  @Override
  public final void convertIntsToRgb24(int[] input, int i, int end, byte[] output, int j){
    final int shift = shiftAmount;
    final int[] table = lookupTable;
    while (i < end) {
      // One int is read and three bytes are written per pixel, least significant first.
      int lum = table[((input[i++]) >>> shift) & 0xff];
      output[j++] = (byte) lum;
      output[j++] = (byte) (lum >> 8);
      output[j++] = (byte) (lum >> 16);
    }
  }

}
