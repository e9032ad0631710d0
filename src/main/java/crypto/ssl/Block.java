/*
 * Mutable holder pairing two 16-byte arrays with three integer fields.
 */
package crypto.ssl;

public final class Block {
	public byte[] left;
	public byte[] right;
	public int index;
	public int size;
	public int depth;
	
	public Block () {
		left = new byte[16];
		right = new byte[16];
	}
}
