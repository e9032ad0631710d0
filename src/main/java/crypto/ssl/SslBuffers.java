/*
 * Method-free buffer holder; lengths and offsets start with eight entries each, while every other
 * array stays null until assigned.
 */
package crypto.ssl;

public final class SslBuffers {

	/**
	 * send buffer
	 */
	public byte[] sendBuf;
	
    /**
	 * recv buffer
	 */
	public byte[] recvBuf;

	/**
	 * used send buffers
	 */
	public int bufferUsed;

	public int lengths[] = new int[8];

	public int offsets[] = new int[8];

	public byte[] masterKey;

	public byte[] iv;

	public byte[][] keyBlocks;

	public byte[][] certChain;

	public int keyCount;

	public int certCount;
}
