package app.fileio;

/**
 * Base class for converters that cannot convert 8-bit byte arrays in place.
 */
abstract class AbstractIntMapper extends ColorConverter {
	@Override
	public final void convertBytes(byte[] imageData, int i, int end) {
		throw new Error("impossible");
	}
}
