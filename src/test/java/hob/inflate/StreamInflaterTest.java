package hob.inflate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

public class StreamInflaterTest
{
	@Test
	public void inflatesZlibStreamIntoChunkChain()
	{
		byte[] plain = new byte[5000];
		for (int i = 0; i < plain.length; i++)
		{
			plain[i] = (byte) ((i * 7) % 251);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(plain);
		deflater.finish();
		byte[] packed = new byte[8000];
		int packedLength = deflater.deflate(packed);

		// the compressed stream arrives in two chunks
		BufferChunk second = new BufferChunk();
		second.data = packed;
		second.offset = 100;
		second.limit = packedLength;
		BufferChunk source = new BufferChunk();
		source.data = packed;
		source.offset = 0;
		source.limit = 100;
		source.next = second;
		BufferChunk target = new BufferChunk();
		target.capacity = 1024;

		assertEquals(1, new StreamInflater().inflate(source, target));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BufferChunk c = target; c != null && c.data != null; c = c.next)
		{
			out.write(c.data, c.offset, c.limit - c.offset);
		}
		assertArrayEquals(plain, out.toByteArray());
	}
}
