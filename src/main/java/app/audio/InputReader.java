package app.audio;

/**
 * Reads samples from interleaved bytes; stride separates samples and mix makes readSamples add
 * into the buffer.
 */
abstract class InputReader {

	int stride;

	byte[] data;

	int remaining;

	int pos;

	boolean mix;

	abstract int readSamples(int[] buffer, int offset, int n);
}
