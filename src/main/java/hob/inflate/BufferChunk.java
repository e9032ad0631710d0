/*
 * Linked buffer segment that StreamInflater reads and fills between offset and limit.
 */
package hob.inflate;

public final class BufferChunk
{ 
	public byte[] data; 
	public BufferChunk next; 
	public int offset; 
	public int limit; 

	public int capacity; 
	public int count; 

	public boolean full; 
}
