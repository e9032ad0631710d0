/*
 * Method-free holder of index and length arrays, an offset, key block and chain data.
 */
package crypto.ssl;

public final class BranchNode {

	public int[] indices;

	public int[] lengths;

	public int index;

	public int length;

	public int offset;

	public KeyBlock keyBlock;

	public ChainData data;
}
