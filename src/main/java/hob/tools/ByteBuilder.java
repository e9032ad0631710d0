/*
 * Growable little-endian byte buffer whose public data array holds valid bytes only up to size.
 * When a write would overflow, capacity doubles, or grows to exactly the needed size if doubling
 * is not enough.
 */
package hob.tools;

public class ByteBuilder
{
public byte[] data = new byte[2094];
public int size = 0;

public final void writeByte(int b)
	{
	int newSize = size + 1;
	int newLength = data.length << 1;
	if (newLength < newSize)
		{
		newLength = newSize;
		}

	if (newSize > data.length)
		{
		byte[] newData = new byte[newLength];
		System.arraycopy(data, 0, newData, 0, size);
		data = newData;
		}
	data[size] = (byte)b;
	size = newSize;
	}

public final void writeBytes(byte[] bytes, int length)
	{
	int newSize = size + length;
	int newLength = data.length << 1;
	if (newLength < newSize)
		{
		newLength = newSize;
		}

	if (newSize > data.length)
		{
		byte[] newData = new byte[newLength];
		System.arraycopy(data, 0, newData, 0, size);
		data = newData;
		}
	System.arraycopy(bytes, 0, data, size, length);
	size = newSize;
	}

public final void writePadding(int n)
    {
    byte[] padding = new byte[n];
    writeBytes(padding, padding.length);
    }

public final void writeChars(String s)
	{
	int length = s.length();
	char[] chars = new char[length];
	s.getChars(0, length, chars, 0);
	for (int i = 0; i < length; ++i)
		{
		char c = chars[i];
		// Each char becomes two bytes, low byte first, so 'A' yields 41 00.
		writeByte(c >>>  0 & 0xff);
		writeByte(c >>>  8 & 0xff);
		}
	}

public final void writeInt(int v)
	{
	// Least significant byte first: 0x01020304 is written as 04 03 02 01.
	writeByte(v >>>  0 & 0xff);
	writeByte(v >>>  8 & 0xff);
	writeByte(v >>> 16 & 0xff);
	writeByte(v >>> 24 & 0xff);
	}

public final void writeLong(long v)
	{
	// Writing the low 32 bits first keeps all eight bytes in little-endian order.
	writeInt((int)v);
	writeInt((int)(v >>> 32));
	}

} // end of class ByteBuilder
