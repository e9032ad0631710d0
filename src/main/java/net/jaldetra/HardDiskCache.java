/*
 * Extends the in-memory slot cache with a file on disk, where each key owns a fixed region of
 * slotSize bytes that holds a 20-byte header followed by the bitmap data. store and storeExtended
 * first place the entry in a memory slot chosen by allocateSlot, then write the header and data to
 * the key's region. get serves keys that still have a memory slot from the base cache; otherwise
 * it reads the header and data back from disk and stores them again. slotByKey and keyBySlot are
 * kept as exact inverses, and slots are handed out round-robin, so reusing a slot leaves its
 * previous key on disk only.
 */
package net.jaldetra;

import java.io.IOException;

final class HardDiskCache
	extends SlotCache
{

	//----------------------------------------------------------------------------
	// - associated file stream
	private PersistentFile stream;


	//----------------------------------------------------------------------------
	// - amount of keys in the index
	private int slotCount;
	/**
	 * Passed to the base cache as the flags argument, or as the mask for extended entries, when
	 * get reloads an entry from disk.
	 */
	private int flagCount;
	// - fixed entry size
	private int slotSize;

	/**
	 * Scratch header shared by both store methods; bytes 17 to 19 are never written, so they stay
	 * zero.
	 */
	private byte[]	buffer;

	/**
	 * Maps a key to its memory slot, or -1 when the key is only on disk; it is indexed by key, so
	 * keys must be below slotCount.
	 */
	private int[]           slotByKey;

	/**
	 * Inverse map from a memory slot to its key, or -1 when the slot is free.
	 */
	private int[]           keyBySlot;

	// - next slot to be (re)used
	private int nextSlot;


	//----------------------------------------------------------------------------
	HardDiskCache( int binarySizeLimitPerBlockLog2,
		RdpDisplay canvas,
		PersistentFile stream,
		int stripes,
		int blockHeightLog2,
		int flagsSize )
	{
		super( stripes, canvas );

		this.stream = stream;

		// bitmap data plus a 20 byte header
		int bitmapSizeLimit = (blockHeightLog2 << 12) + 20;
		// Example: blockHeightLog2 4 gives a 16404-byte region; a limit of 1000000 fits 60 such
		// regions, and with 100 stripes the key count becomes 100.
		int blockSlotCount = Math.max( binarySizeLimitPerBlockLog2 / bitmapSizeLimit, stripes );

		this.slotCount = blockSlotCount;

		this.flagCount = flagsSize;

		this.slotSize = bitmapSizeLimit;

		this.buffer = new byte[20];

		// as many keys as slotCount
		this.slotByKey = new int[blockSlotCount];

		// as many slots as stripes
		this.keyBySlot = new int[stripes];

		// Both maps must start at -1, because allocateSlot treats any value of 0 or more as an
		// occupied entry and get treats -1 as not in memory.
		this.reset();
	}


	//----------------------------------------------------------------------------

	private
	void reset()
	{
		int cnt;

		// - reset next slot
		this.nextSlot = 0;

		// - mark all as unused
		for( cnt = 0;
		cnt < this.slotByKey.length;
		++cnt )
		{
			this.slotByKey[cnt] = -1;
		}

		// - mark all as unused
		for( cnt = 0;
		cnt < this.keyBySlot.length;
		++cnt )
		{
			this.keyBySlot[cnt] = -1;
		}
	}


	//----------------------------------------------------------------------------
	private
	int allocateSlot( int key )
	{
		int oldSlot;
		int oldKey;

		// - already existing
		oldSlot = this.slotByKey[key];
		// Freeing the key's old slot first keeps the two maps inverse when the same key is stored
		// again.
		if( oldSlot >= 0 )
		{
			// - mark the obsolete slot as free
			this.keyBySlot[oldSlot] = -1;
		}

		// - get next free slot
		int slot = this.nextSlot;

		// - already used?
		oldKey = this.keyBySlot[slot];
		// The slot being reused may belong to another key; that key is unmapped, so a later get
		// reloads it from disk.
		if( oldKey >= 0 )
		{
			// - mark the obsolete key as free
			this.slotByKey[oldKey] = -1;
		}

		// - bi-directional assignment that is guaranteed to be unique
		//   (old entries were marked as unused)
		this.slotByKey[key] = slot;
		this.keyBySlot[slot] = key;

		// - this slot was just occupied
		++this.nextSlot;
		// nextSlot cycles round-robin and wraps to 0 when it reaches the inherited size field.
		if( this.nextSlot >= this.size )
		{
			this.nextSlot = 0;
		}

		return slot;
	}


	//----------------------------------------------------------------------------

	final CacheSlot store(
		int   key,
		byte[] data,
		int offset,
		int end,
		int width,
		int height,
		int flags,
		int idOffset )
		throws
			IOException
	{
		CacheSlot slot;
		int len;
		int lloffset;

		// Every disk entry needs the 8-byte id, so a negative idOffset throws an Error before any
		// slot is allocated.
		if( idOffset < 0 )
		{
			throw new Error(
				"Harddisk cache used without an id."
			);
		}

		// The base cache gets -1 as its id offset, so the id is kept only in the disk header. The
		// memory entry is filled before the disk write, so an IOException leaves the entry cached
		// in memory but not written to disk.
		slot = super.store( this.allocateSlot(key),
			data, offset, end,
			width, height,
			flags, -1 );

		len = end - offset;
		this.buffer[0]  = data[idOffset++];
		this.buffer[1]  = data[idOffset++];
		this.buffer[2]  = data[idOffset++];
		this.buffer[3]  = data[idOffset++];
		this.buffer[4]  = data[idOffset++];
		this.buffer[5]  = data[idOffset++];
		this.buffer[6]  = data[idOffset++];
		this.buffer[7]  = data[idOffset];
		// Width and height are written as 16-bit little-endian values, and the length as a 32-bit
		// little-endian value.
		this.buffer[8]  = (byte)width;
		this.buffer[9]  = (byte)(width >> 8);
		this.buffer[10] = (byte)height;
		this.buffer[11] = (byte)(height >> 8);
		this.buffer[12] = (byte)len;
		this.buffer[13] = (byte)(len >> 8);
		this.buffer[14] = (byte)(len >> 16);
		this.buffer[15] = (byte)(len >> 24);

		// Type byte 0x11 has bit 3 clear, so get reads it back as a plain entry.
		this.buffer[16] = 0x11;

		// The file position depends on the key, not on the memory slot: key 3 with 16404-byte
		// regions starts at byte 49212.
		lloffset = key * this.slotSize;

		// - save meta data
		this.stream.seek( lloffset );

		this.stream.write( buffer, 0, 20 );

		// - save bitmap
		this.stream.write( data, offset, len );

		return slot;
	}


	//----------------------------------------------------------------------------

	final CacheSlot storeExtended(
		int key,
		byte[] data,
		int offset,
		int end,
		int width,
		int  height,
		int pitch,
		int idFlag,
		int mask,
		int passValue,
		int idOffset )
		throws
			IOException
	{
		CacheSlot slot;
		int len;
		int lloffset;

		if( idOffset < 0 )
		{
			throw new Error(
				"Harddisk cache used without an id."
			);
		}

		slot = super.storeExtended( this.allocateSlot(key),
			data, offset, end,
			width, height, pitch,
			idFlag,
			mask, passValue,
			-1 );


		//----------------------------------------------------
		len = end - offset;
		this.buffer[0]  = data[idOffset++];
		this.buffer[1]  = data[idOffset++];
		this.buffer[2]  = data[idOffset++];
		this.buffer[3]  = data[idOffset++];
		this.buffer[4]  = data[idOffset++];
		this.buffer[5]  = data[idOffset++];
		this.buffer[6]  = data[idOffset++];
		this.buffer[7]  = data[idOffset];
		this.buffer[8]  = (byte)width;
		this.buffer[9]  = (byte)(width >> 8);
		this.buffer[10] = (byte)height;
		this.buffer[11] = (byte)(height >> 8);
		this.buffer[12] = (byte)len;
		this.buffer[13] = (byte)(len >> 8);
		this.buffer[14] = (byte)(len >> 16);
		this.buffer[15] = (byte)(len >> 24);

		// Type byte 0x19 has bit 3 set, so get reloads this entry through storeExtended.
		this.buffer[16] = 0x19;

		lloffset = key * this.slotSize;

		// - save meta data
		this.stream.seek( lloffset );
		this.stream.write( buffer, 0, 20 );

		// - save bitmap
		this.stream.write( data, offset, len );

		return slot;
	}


	//----------------------------------------------------------------------------

	final CacheSlot get( int key )
		throws
			IOException
	{
		int    slot;
		int lloffset;

		slot = this.slotByKey[key];
		// -1 means there is no memory slot, so the entry is rebuilt from the disk region written
		// by store or storeExtended.
		if( slot == -1 )
		{
			byte[] header = new byte[12];
			int len;
			byte[] bmp_data;
			int width, height;

			// - compute offset according to fixed slot size,
			//   skipping the 8 byte id
			lloffset = key * this.slotSize;
			// For key 3 with 16404-byte regions this reads from byte 49220; header[8] is then the
			// type byte at offset 16 of the region.
			this.stream.seek( lloffset + 8 );
			this.stream.read( header, 0, 12 );

			// - read meta data
			width    = header[0] & 0xff | (header[1] & 0xff) << 8;
			height   = header[2] & 0xff | (header[3] & 0xff) << 8;
			len      = header[4] & 0xff | (header[5] & 0xff) << 8 |
				(header[6] & 0xff) << 16 | (header[7] & 0xff) << 24;

			// - create new entry
			bmp_data = new byte[len];

			// - read data
			this.stream.read( bmp_data, 0, len );

			// Reloading takes a slot just as a fresh store does, and may evict another key from
			// memory.
			slot = this.allocateSlot(key);

			//----------------------------------------------------
			// - bit 3 of the type byte marks an entry written
			//   by storeWithId
			if( (header[8] & 0x08) != 0 )
			{
				// The header keeps no pitch or mask, so the reloaded entry uses width as its pitch
				// and flagCount as its mask.
				return super.storeExtended(
					slot,
					bmp_data, 0, len,
					width, height,
					width,
					width * height,
					this.flagCount, 0,
					-1 );
			}
			else
			{
				return super.store(
					slot,
					bmp_data, 0, len,
					width, height,
					this.flagCount,
					-1 );
			}
		}
		else
		{
			return super.get( slot );
		}
	}


	//----------------------------------------------------------------------------
	final int getSlotCount()
	{
		return this.slotCount;
	}


	//----------------------------------------------------------------------------

	final void clear() {
		// The base entries are cleared first, then both maps are emptied so that no key points at
		// a removed slot.
		super.clear();

		this.reset();
	}

}
