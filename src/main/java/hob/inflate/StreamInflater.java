package hob.inflate;

import hob.zlib.Inflate;
import hob.zlib.ZStream;

public final class StreamInflater
{
	// state is -1 once the constructor has set up the inflater. initialized is set after the
	// end of a stream, so that the next call sets up a fresh inflater.
	private ZStream inflater;
	private int state = 0;
	private int flushMode = -1;
	private int initialized = 0;
	public StreamInflater()
	{
		inflater = new ZStream();
		int retcode = Inflate.init(inflater);
		if (retcode != 0)
		{
			throw new IllegalStateException("HGZLIB: Failed to init decompression class, retcode: " + retcode);
		}
		flushMode = 0;
		state = -1;
	}

	public final int inflate(BufferChunk source, BufferChunk target)
	{
		if (state == (-1))
		{
			if ((target == null) || (source == null))
			{
				return -5;
			}
			if ((target.data != null) && (target.next != null))
			{
				return -5;
			}
			// The output is written into a chain of chunks of the target's capacity; a new chunk
			// is appended whenever the current one is full.
			int capacity = target.capacity;
			int count = target.count;
			int tilsize = capacity - count;
			if ((capacity > 0) && (count >= 0) && (tilsize > 0))
			{
				if (initialized != 0)
				{
					// Re-init the inflater since it is reused.
					this.inflater = new ZStream();
					int retcode = Inflate.init(this.inflater);
					if (retcode != 0)
					{
						return retcode;
					}
					initialized = 0;
				}
				int retcode = 0;
				BufferChunk sctt = source;
				BufferChunk dctt = target;
				BufferChunk percctt = null;
				byte[] buffer = new byte[capacity];
				dctt.data = buffer;
				dctt.offset = count;
				dctt.limit = capacity;
				int l;
				int offs;
				int bl;
				while (sctt != null)
				{
					BufferChunk chunk = sctt;
					byte[] input = chunk.data;
					offs = chunk.offset;
					l = chunk.limit - offs;
					sctt = chunk.next;
					if ((input == null) || (l <= 0))
					{
						continue;
					}
					// Feed the source chunk to the inflater.
					this.inflater.nextIn = input;
					this.inflater.nextInIndex = offs;
					this.inflater.availIn = l;
					int pending;
					int written;
					do
					{
						int pos = dctt.offset;
						if ((bl = (dctt.limit - pos)) <= 0)
						{
							dctt.offset = count;
							buffer = new byte[capacity];
							BufferChunk next = new BufferChunk();
							next.data = buffer;
							next.count = count;
							next.offset = count;
							next.limit = capacity;
							next.capacity = capacity;
							dctt.next = next;
							percctt = dctt;
							dctt = next;
							pos = count;
							bl = tilsize;
						}
						this.inflater.nextOut = buffer;
						this.inflater.nextOutIndex = pos;
						this.inflater.availOut = bl;
						pending = this.inflater.availIn;
						retcode = Inflate.inflate(this.inflater, flushMode);
						if ((retcode != 0) && (retcode != 1) && (retcode != -5))
						{
							// Problem;
							return retcode;
						}
						written = bl - this.inflater.availOut;
						dctt.offset = written + pos;
						if (written != 0)
						{
							dctt.full = true;
						}
					}
					while ((retcode != 1) && (retcode != -5) && ((retcode != 0) || (pending != 0) || (written != 0) || (this.inflater.availIn != 0) || (flushMode != 0)));
					chunk.offset = l - this.inflater.availIn + offs;
					if (retcode == 1)
					{
						if ((l = (dctt.offset - count)) == 0)
						{
							dctt.data = null;
							dctt.offset = count;
							dctt.limit = count;
							if (percctt != null)
							{
								percctt.next = null;
							}
						}
						else if (l == tilsize)
						{
							dctt.offset = count;
						}
						else
						{
							// Semi-full chunk.
							dctt.limit = dctt.offset;
							dctt.offset = count;
						}
						// The next call has to set up a fresh inflater.
						initialized = 1;
						if ((retcode = Inflate.end(this.inflater)) != 0)
						{
							System.out.println("HGZLIB: Could not cleanup decompressor resources, retcode: " + retcode);
							return retcode;
						}
						return 1;
					}
				}
				if ((l = (dctt.offset - count)) == 0)
				{
					dctt.data = null;
					dctt.offset = count;
					dctt.limit = count;
					if (percctt != null)
					{
						percctt.next = null;
					}
				}
				else if (l == tilsize)
				{
					dctt.offset = count;
				}
				else
				{
					// Semi-full chunk.
					dctt.limit = dctt.offset;
					dctt.offset = count;
				}
				return 0;
			}
			return -5;
		}
		return -1;
	}
}
