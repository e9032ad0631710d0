package app.fileio;

/**
 * Moves each channel (red, green, blue, alpha) from its source bit field to a destination
 * field at least as wide; the source masks isolate the channels, the value lands in the
 * top bits of the wider field.
 */
final class WidenMapper extends AbstractIntMapper {
  private int src0, dst0;
  private int src1, dst1;
  private int src2, dst2;
  private int src3, dst3;
  private int srcmask0, srcmask1, srcmask2, srcmask3;

  public WidenMapper(int src0, int dst0, int src1, int dst1, int src2, int dst2,
           int src3, int dst3, int srcmask0, int srcmask1, int srcmask2, int srcmask3)
  {
    this.src0 = src0;
    this.dst0 = dst0;
    this.src1 = src1;
    this.dst1 = dst1;
    this.src2 = src2;
    this.dst2 = dst2;
    this.src3 = src3;
    this.dst3 = dst3;
    this.srcmask0 = srcmask0;
    this.srcmask1 = srcmask1;
    this.srcmask2 = srcmask2;
    this.srcmask3 = srcmask3;
  }

  public final int convertPixel(int px) {
    return (((px & srcmask0) << src0) >>> dst0)
         | (((px & srcmask1) << src1) >>> dst1)
         | (((px & srcmask2) << src2) >>> dst2)
         | (((px & srcmask3) << src3) >>> dst3);
  }

  public final void convertInts(int[] imageData, int off, int end) {
    for (int i = off; i < end; i++) {
      imageData[i] = convertPixel(imageData[i]);
    }
  }

  private int convertRgb(int px) {
    return (((px & srcmask0) << src0) >>> dst0)
         | (((px & srcmask1) << src1) >>> dst1)
         | (((px & srcmask2) << src2) >>> dst2);
  }

  public final void convertShorts(short[] imageData, int off, int end) {
    for (int i = off; i < end; i++) {
      imageData[i] = (short) convertRgb(imageData[i]);
    }
  }

  public final void convertIntsToShorts(int[] input, int off, int end, short[] output, int j) {
    while (off < end) {
      output[j++] = (short) convertRgb(input[off++]);
    }
  }

  public final void convertIntsToBytes(int[] imageData, int off, int end, byte[] output, int j) {
    throw new Error("impossible");
  }

  public final void convertIntsToRgb24(int[] input, int off, int end, byte[] output, int j) {
    while (off < end) {
      int px = convertRgb(input[off++]);
      output[j++] = (byte) px;
      output[j++] = (byte) (px >> 8);
      output[j++] = (byte) (px >> 16);
    }
  }

  public final void convertBytesToRgb24(byte[] imageData, int off, int end) {
    while (off < end) {
      int px = convertRgb((imageData[off] & 0xff) | (imageData[off + 1] & 0xff) << 8
          | (imageData[off + 2] & 0xff) << 16);
      imageData[off++] = (byte) px;
      imageData[off++] = (byte) (px >> 8);
      imageData[off++] = (byte) (px >> 16);
    }
  }
}
