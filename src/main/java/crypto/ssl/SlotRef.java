/*
 * Holds a value object alongside length and status integers, with no behaviour.
 */
package crypto.ssl;

public final class SlotRef {

	public int length;

	public int status;

	/**
	 * value
	 */
	public Object value;
}
