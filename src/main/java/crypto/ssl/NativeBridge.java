/*
 * Method-free holder pairing a target object and reflected Method (plus its name) with input and
 * output buffers and positions, and nonce and tag bytes with their lengths.
 */
package crypto.ssl;

import java.lang.reflect.Method;

public final class NativeBridge {

	public int maxLen;

	public int flags;

	/**
	 * counter
	 */
	public int counter;

	public int outPos;

	public int inPos;

	public int state;

	public int tagLen;

	public int nonceLen;

	/**
	 * target object
	 */
	public Object target;

	public byte[] outBuffer;

	public byte[] inBuffer;

	public byte[] tag;

	public String methodName;

	/**
	 * nonce
	 */
	public byte[] nonce;

	/**
	 * reflected method
	 */
	public Method method;
}
