/*
 * Method-free holder of handshake data: cipher list, branch and extension arrays with count
 * fields, key and MAC lengths, raw state integers, message chain data and secret bytes.
 */
package crypto.ssl;

public final class HandshakeState {

	public int[] cipherList;

	public int branchCount;

	public int keyLength;

	public int macLength;

	public int extensionCount;

	public int state;

	public int cipherIndex;

	public int flags;

	public int epoch;

	public BranchNode[] branches;

	public ConnectionState[] extensions;

	public ChainData clientHello;

	public ChainData certificate;

	public Bucket session;

	public ChainData verifyData;

	public ChainData finished;

	public ChainData serverHello;

	public byte[] random;

	public byte[] masterSecret;
}
