package hob.zlib;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a zlib stream with the return codes of zlib: 0 progress made, 1 end of
 * stream, 2 preset dictionary needed, -3 corrupt data, -5 no progress possible.
 */
public final class Inflate
{
	public static int init(ZStream z)
	{
		z.inflater = new Inflater();
		return 0;
	}

	public static int inflate(ZStream z, int flush)
	{
		Inflater inf = z.inflater;
		if (inf.finished())
		{
			return 1;
		}
		inf.setInput(z.nextIn == null ? new byte[0] : z.nextIn, z.nextInIndex, z.availIn);
		int written;
		try
		{
			written = inf.inflate(z.nextOut, z.nextOutIndex, z.availOut);
		}
		catch (DataFormatException e)
		{
			return -3;
		}
		int read = z.availIn - inf.getRemaining();
		z.nextInIndex += read;
		z.availIn -= read;
		z.nextOutIndex += written;
		z.availOut -= written;
		if (inf.finished())
		{
			return 1;
		}
		if (inf.needsDictionary())
		{
			return 2;
		}
		return ((read == 0) && (written == 0)) ? -5 : 0;
	}

	public static int end(ZStream z)
	{
		z.inflater.end();
		return 0;
	}
}
