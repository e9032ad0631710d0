package app.fileio;

/**
 * Base class for converters that do not support short arrays.
 */
abstract class AbstractNoShortMapper extends AbstractIntMapper {
	@Override
	public final void convertIntsToShorts(int[] input, int i, int end, short[] output, int j) {
		throw new Error("impossible");
	}

	@Override
	public final void convertShorts(short[] imageData, int i, int end) {
		throw new Error("impossible");
	}
}
