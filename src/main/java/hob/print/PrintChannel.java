package hob.print;

/**
 * Sink taking byte array ranges, keyed parameter objects and a flush request.
 */
public interface PrintChannel {

	public void write(byte[] data, int offset, int length);

	public void setParameter(int id, Object obj);

	public void flush();

}
