/*
 * Public holder of an integer count and a ChainData array.
 */
package crypto.ssl;

public final class Bucket {
	public int count;
	public ChainData[] entries;
}
