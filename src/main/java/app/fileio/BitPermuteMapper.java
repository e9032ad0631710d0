/*
 * Rearranges the bits of packed pixels through up to four lanes, each of which masks the input,
 * shifts it left, shifts it right without sign, masks the result and ORs it into the output.
 * convertPixel and convertInts use all four lanes, while the short and 24-bit paths use only lanes
 * 0 to 2, so lane 3 has no effect there. The 24-bit paths pack or unpack three bytes per pixel,
 * least significant byte first. Converting ints to bytes throws, and so does converting an 8-bit
 * byte array in place.
 */
package app.fileio;

final class BitPermuteMapper extends AbstractIntMapper {
  /**
   * Within a lane, a left shift by srcN followed by an unsigned right shift by dstN can move a
   * field up or down, depending on which of the two is larger.
   */
  private int src0, dst0;
  private int src1, dst1;
  private int src2, dst2;
  private int src3, dst3;
  /**
   * srcmaskN picks the input bits a lane takes; dstmaskN clears whatever the two shifts carried
   * outside the wanted output field.
   */
  private int srcmask0, dstmask0;
  private int srcmask1, dstmask1;
  private int srcmask2, dstmask2;
  private int srcmask3, dstmask3;


  /**
   * The arguments come in a different order from the field declarations: all four source masks
   * come before all four destination masks.
   */
  public BitPermuteMapper(int src0, int dst0,
           int src1, int dst1, int src2, int dst2, int src3, int dst3,
           int srcmask0, int srcmask1, int srcmask2, int srcmask3,
           int dstmask0, int dstmask1, int dstmask2, int dstmask3)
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
    this.dstmask0 = dstmask0;
    this.srcmask1 = srcmask1;
    this.dstmask1 = dstmask1;
    this.srcmask2 = srcmask2;
    this.dstmask2 = dstmask2;
    this.srcmask3 = srcmask3;
    this.dstmask3 = dstmask3;
  }

  public final int convertPixel(int px) {
    // Example lane: srcmask 0xff, src 16, dst 0 and dstmask 0xff0000 turn 0x123456 into 0x56 << 16
    // = 0x560000, moving the low byte up to the third byte.
    return ((((px & srcmask0) << src0) >>> dst0) & dstmask0)
         | ((((px & srcmask1) << src1) >>> dst1) & dstmask1)
         | ((((px & srcmask2) << src2) >>> dst2) & dstmask2)
         | ((((px & srcmask3) << src3) >>> dst3) & dstmask3)
         ;
  }

  public final void convertInts(int[] imageData, int off, int end){
    // Fields are read once into locals, then the loop rewrites imageData in place from off up to,
    // but not including, end.
    final int src0 = this.src0,dst0 = this.dst0,src1 = this.src1,dst1 = this.dst1;
    final int src2 = this.src2,dst2 = this.dst2,src3 = this.src3,dst3 = this.dst3;
    final int srcmask0 = this.srcmask0,dstmask0 = this.dstmask0,srcmask1 = this.srcmask1,dstmask1 = this.dstmask1;
    final int srcmask2 = this.srcmask2,dstmask2 = this.dstmask2,srcmask3 = this.srcmask3,dstmask3 = this.dstmask3;

    for (int i = off; i < end; i++) {
      int px = imageData[i];
       px = ((((px & srcmask0) << src0) >>> dst0) & dstmask0)
          | ((((px & srcmask1) << src1) >>> dst1) & dstmask1)
          | ((((px & srcmask2) << src2) >>> dst2) & dstmask2)
          | ((((px & srcmask3) << src3) >>> dst3) & dstmask3)
          ;
      imageData[i] = px;
    }
  }

  public final void convertShorts(short[] imageData, int off, int end){
    final int src0 = this.src0,dst0 = this.dst0,src1 = this.src1,dst1 = this.dst1;
    final int src2 = this.src2,dst2 = this.dst2;
    final int srcmask0 = this.srcmask0,dstmask0 = this.dstmask0,srcmask1 = this.srcmask1,dstmask1 = this.dstmask1;
    final int srcmask2 = this.srcmask2,dstmask2 = this.dstmask2;

    for (int i = off; i < end; i++) {
      // Reading a short sign-extends it, so for a negative short every bit from 16 up is set and a
      // source mask above bit 15 sees copies of bit 15; the cast on store keeps only the low 16
      // bits.
      int px = imageData[i];
       px = ((((px & srcmask0) << src0) >>> dst0) & dstmask0)
          | ((((px & srcmask1) << src1) >>> dst1) & dstmask1)
          | ((((px & srcmask2) << src2) >>> dst2) & dstmask2);
      imageData[i] = (short) px;
    }
  }

  public final void convertIntsToShorts(int[] input, int off, int end, short[] output, int j){
    final int src0 = this.src0,dst0 = this.dst0,src1 = this.src1,dst1 = this.dst1;
    final int src2 = this.src2,dst2 = this.dst2;
    final int srcmask0 = this.srcmask0,dstmask0 = this.dstmask0,srcmask1 = this.srcmask1,dstmask1 = this.dstmask1;
    final int srcmask2 = this.srcmask2,dstmask2 = this.dstmask2;

    while (off < end) {
      // input is only read; one short is written per int, starting at output index j.
      int px = input[off++];
       px = ((((px & srcmask0) << src0) >>> dst0) & dstmask0)
          | ((((px & srcmask1) << src1) >>> dst1) & dstmask1)
          | ((((px & srcmask2) << src2) >>> dst2) & dstmask2);
      output[j++] = (short) px;
    }
  }

  public final void convertIntsToBytes(int[] imageData, int off, int end, byte[] output, int j){
    // No 8-bit output exists for this mapping, so this always throws.
    throw new Error("impossible");
  }

  public final void convertIntsToRgb24(int[] input, int off, int end, byte[] output, int j){
    final int src0 = this.src0,dst0 = this.dst0,src1 = this.src1,dst1 = this.dst1;
    final int src2 = this.src2,dst2 = this.dst2;
    final int srcmask0 = this.srcmask0,dstmask0 = this.dstmask0,srcmask1 = this.srcmask1,dstmask1 = this.dstmask1;
    final int srcmask2 = this.srcmask2,dstmask2 = this.dstmask2;

    while (off < end) {
      int px = input[off++];
      // Only lanes 0 to 2 apply; the result is split into three bytes, lowest first, so output
      // advances by three for each input pixel.
      int px2 = ((((px & srcmask0) << src0) >>> dst0) & dstmask0)
              | ((((px & srcmask1) << src1) >>> dst1) & dstmask1)
              | ((((px & srcmask2) << src2) >>> dst2) & dstmask2);
      output[j++] = (byte) px2;
      output[j++] = (byte) (px2 >> 8);
      output[j++] = (byte) (px2 >> 16);
    }
  }

  public final void convertBytesToRgb24(byte[] imageData, int off, int end) {
    final int src0 = this.src0,dst0 = this.dst0,src1 = this.src1,dst1 = this.dst1;
    final int src2 = this.src2,dst2 = this.dst2;
    final int srcmask0 = this.srcmask0,dstmask0 = this.dstmask0,srcmask1 = this.srcmask1,dstmask1 = this.dstmask1;
    final int srcmask2 = this.srcmask2,dstmask2 = this.dstmask2;

    // off and end are byte offsets, and end - off must be a multiple of three, because each step
    // reads and rewrites the bytes at off, off + 1 and off + 2.
    while (off < end) {
      int lum = imageData[off] & 0xff;
      lum |= (imageData[off + 1] & 0xff) << 8;
      lum |= (imageData[off + 2] & 0xff) << 16;
      int px = ((((lum & srcmask0) << src0) >>> dst0) & dstmask0)
              | ((((lum & srcmask1) << src1) >>> dst1) & dstmask1)
              | ((((lum & srcmask2) << src2) >>> dst2) & dstmask2);
      imageData[off++] = (byte) px;
      imageData[off++] = (byte) (px >> 8);
      imageData[off++] = (byte) (px >> 16);
    }
  }

}
