/*
 * Holds four chain data references, an IV and a key for each direction.
 */
package crypto.ssl;

public final class KeyBlock {

	public ChainData serverWriteIv;

	public ChainData clientWriteIv;

	public ChainData serverWriteKey;

	public ChainData clientWriteKey;
}
