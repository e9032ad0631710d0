package app.fileio;

/**
 * Base class for converters that additionally do not support
 * 24-bit byte output.
 */
abstract class AbstractWriteOnlyMapper extends AbstractNoShortMapper {
	@Override
	public final void convertBytesToRgb24(byte[] imageData, int i, int end) {
		throw new Error("impossible");
	}

	@Override
	public final void convertIntsToRgb24(int[] input, int i, int end, byte[] output, int j) {
		throw new Error("impossible");
	}
}
