/*
 * Method-free holder of MAC and key chain data, an IV with a separate length, and key blocks.
 */
package crypto.ssl;

public final class CipherContext {

	public int blockCount;

	public ChainData readMac;

	public ChainData writeMac;

	public ChainData contextKey;

	public ChainData readKey;

	public ChainData writeKey;

	/**
	 * iv
	 */
	public byte[] iv;

	public int ivLength;

	public KeyBlock[] keyBlocks;
}
