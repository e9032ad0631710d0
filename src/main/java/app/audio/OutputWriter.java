package app.audio;

/**
 * Sink for samples into interleaved bytes; remaining is the capacity in samples.
 */
abstract class OutputWriter {

	int remaining;

	int stride;

	int pos;

	byte[] data;

	abstract void writeSamples(int[] buffer, int offset, int n);
}
