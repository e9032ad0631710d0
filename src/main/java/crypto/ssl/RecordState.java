/*
 * Method-free record holder: sequence, length, epoch, payload bytes, fragments with a count.
 */
package crypto.ssl;

public final class RecordState {

	public int sequence;

	public int length;

	public int epoch;

	public int fragmentCount;

	public Table recordType;

	public byte[] payload;

	public ConnectionState[] fragments;
}
