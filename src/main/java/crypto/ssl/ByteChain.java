/*
 * Singly linked node carrying a byte array slice with type and flag bytes.
 */
package crypto.ssl;

public final class ByteChain {

	public int length;

	public int offset;

	public byte type;

	public byte flags;

	public byte[] data;

	public ByteChain next;
}
