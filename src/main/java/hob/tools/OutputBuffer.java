/*
 * Reply buffer of the drive redirection: the growable little-endian ByteBuilder, whose size is
 * the write position, under the names its callers use. skip writes zero bytes, so a pooled
 * buffer never sends stale data.
 */
package hob.tools;

public class OutputBuffer extends ByteBuilder
{
public final void skip(int n)
	{
	writePadding(n);
	}

public final void writeIntLE(int v)
	{
	writeInt(v);
	}

public final void writeLongLE(long v)
	{
	writeLong(v);
	}

public final void writeUtf16(String s)
	{
	writeChars(s);
	}

} // end of class OutputBuffer
