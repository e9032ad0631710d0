package app.fileio;

/* MaskOrMapper sets the alpha bits of the pixel format in every pixel
 *  using bitwise OR.
 */
final class MaskOrMapper extends AbstractWriteOnlyMapper {
	private int orValue;

	MaskOrMapper(PixelFormat pixelFmt) {
		this.orValue = pixelFmt.alphaMask;
	}

	@Override
	public final int convertPixel(int input) {
		return input | orValue;
	}

	@Override
	public final void convertInts(int[] imageData, int off, int end) {
		final int orValue = this.orValue;
		for (int i = off; i < end; i++) {
			// apply bitmasking to the input image
			imageData[i] |= orValue;
		}
	}

	@Override
	public final void convertIntsToBytes(int[] input, int off, int end, byte[] output, int j) {
		throw new Error("impossible");
	}
}
