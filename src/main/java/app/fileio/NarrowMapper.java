package app.fileio;

/**
 * Moves each channel (red, green, blue, alpha) from its source bit field to a destination
 * field at most as wide; the top bits of the source field are kept, the destination masks
 * cut off the rest.
 */
final class NarrowMapper extends AbstractIntMapper {
  private int src0, dst0;
  private int src1, dst1;
  private int src2, dst2;
  private int src3, dst3;
  private int dstmask0, dstmask1, dstmask2, dstmask3;

  public NarrowMapper(int src0, int dst0, int src1, int dst1, int src2, int dst2,
           int src3, int dst3, int dstmask0, int dstmask1, int dstmask2, int dstmask3)
  {
    this.src0 = src0;
    this.dst0 = dst0;
    this.src1 = src1;
    this.dst1 = dst1;
    this.src2 = src2;
    this.dst2 = dst2;
    this.src3 = src3;
    this.dst3 = dst3;
    this.dstmask0 = dstmask0;
    this.dstmask1 = dstmask1;
    this.dstmask2 = dstmask2;
    this.dstmask3 = dstmask3;
  }

  public final int convertPixel(int px) {
    return (((px << src0) >>> dst0) & dstmask0)
         | (((px << src1) >>> dst1) & dstmask1)
         | (((px << src2) >>> dst2) & dstmask2)
         | (((px << src3) >>> dst3) & dstmask3);
  }

  public final void convertInts(int[] imageData, int off, int end) {
    for (int i = off; i < end; i++) {
      imageData[i] = convertPixel(imageData[i]);
    }
  }

  private int convertRgb(int px) {
    return (((px << src0) >>> dst0) & dstmask0)
         | (((px << src1) >>> dst1) & dstmask1)
         | (((px << src2) >>> dst2) & dstmask2);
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
