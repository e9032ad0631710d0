package hob.zlib;

import java.util.zip.Inflater;

/**
 * Input and output state of a zlib stream: the next bytes to read and the space
 * left to write, updated by each call of Inflate.inflate.
 */
public final class ZStream
{
	public byte[] nextIn;
	public int nextInIndex;
	public int availIn;

	public byte[] nextOut;
	public int nextOutIndex;
	public int availOut;

	// the decompressor, set up by Inflate.init
	Inflater inflater;
}
