package net.jaldetra;

import app.fileio.ProtoBuffer;

/**
 * RDP bulk compression data decompressor.<br>
 * <br>
 * This decompressor handles 8k and 64k MPPC compressed data, the Huffman
 * coded 64k format and a block format (type 3) whose payload may itself be
 * MPPC compressed.
 */
public final class Decompressor {

	private byte[] window = new byte[65536];
	private int[] windowPos;

	private byte[][] outBuffers;
	private int[] outOffsets;
	private int[] outLengths;

	private static char mainTable[] = null;
	private static char offsetTable[];
	private int[] recentDistances;
	
	private byte[] history = null;
	private int[] windowEnd;


	/**
	 * Creates a new instance of decompressor.
	 *
	 * Decompressor includes decompression buffers that will remain
	 * allocated as long as decompressor exists.
	 */
	public Decompressor() {
		windowPos = new int[1];
		windowEnd = new int[1];

		outBuffers = new byte[1][];
		outOffsets = new int[1];

		outLengths = new int[1];
	}


	/** Get the result buffer from last {@link #decompress} operation */
	public final byte[] getOutput() {
		return outBuffers[0];
	}

	/** Get the starting offset of result within result buffer
	    from last {@link #decompress} operation.
		This is equal to start offset of original data
		unless the data is compressed. */
	public final int getOutputOffset() {
		return outOffsets[0];
	}

	/** Get the length of result within result buffer
	    from last {@link #decompress} operation.
		This is equal to length of original data
		unless the data is compressed. */
	public final int getOutputLength() {
		return outLengths[0];
	}



	/**
	 * Decompresses RDP bulk compressed data.<br>
	 * <br>
	 * This method decompresses data according to the packet flags,
	 * passing through any data not needing decompression.
	 *
	 * @param input array containing data to be decompressed
	 * @param offset starting offset of data in the input array
	 * @param length length of data in the input array
	 * @param flags RDP bulk compression flags
	 * @return either zero for success or negative value indicating error
	 */
	public final int decompress(byte[] input, int offset, int length, byte flags) {

		switch(flags & 15) {
		case 3: {

			if (length < 2)
				return -12;

			byte control = input[offset++];
			byte zero = input[offset++];
			length = length - 2;

			// Payload is additionally MPPC compressed with the flags of the second byte
			if ((control & 16) != 0) {
				int res = decodeBlock(input, offset, length, zero, window, windowPos, outBuffers, outOffsets, outLengths);

				if (res != 0)
					return res;

				input = outBuffers[0];
				offset = outOffsets[0];
				length = outLengths[0];
			}



			if ((flags & 128) != 0)	{
				windowEnd[0] = 0;
			}
			if(history == null) {
				// History buffer is allocated on first use
				history = new byte[2097144];
			}

			byte[] windowA = history;
			int p2 = windowEnd[0];
			if ((control & 0x4) != 0)
				p2 = 0;
			int pa = p2;


			switch(control & 3) { // Compression type

			case 0: // Data is passed through unchanged
			{
				outBuffers[0] = input;
				outOffsets[0] = offset;
				outLengths[0] = length;
				return 0;
			}

			case 1: // Match records followed by literal data
			{
				if (length < 2)
					return -12;

				int endOffset = offset + length;
				// Number of 8 byte match records
				int pr2 = (input[offset] & 0xff) | ((input[offset + 1] & 0xff) << 8);
				offset = offset + 2;
				int pr = offset + (pr2 << 3);
				if (pr > endOffset)
					return -13;

				while(pr2 > 0) {
					// Match length, target position and source position
					int opcode = (input[offset] & 0xff) | ((input[offset + 1] & 0xff) << 8);
					int x = ((input[offset + 2] & 0xff) | ((input[offset + 3] & 0xff) << 8)) + p2;
					int y = (input[offset + 4] & 0xff) | ((input[offset + 5] & 0xff) << 8) | ((input[offset + 6] & 0xff) << 16);
					int onz = input[offset + 7];
					offset = offset + 8;

					if (onz != 0)
						return -14;

					if (x < pa || x - pa > endOffset - pr)
						return -15;

					if (opcode > windowA.length - x || y > windowA.length - opcode)
						return -18;

					// Literal data up to the match target
					int copylen;
					int ph;
					if ((copylen = (x - pa)) > 32) {
						System.arraycopy(input, pr, windowA, pa, copylen);
						pa += copylen;
						pr += copylen;
					}
					else {
						while (pa < x) {
							windowA[pa++] = input[pr++];
						}
					}

					if (pr > endOffset)
						return -15;


					copylen = opcode;
					int start = y;
					if ((start + opcode > x) && (start <= x)) {
						copylen = x - y;
					}

					if (copylen <= 32) {
						int endy = x + opcode;
						while (endy > pa) {
							windowA[pa++] = windowA[start++];
						}
					}
					else {
						pa += opcode;
						if (copylen == opcode) {
							System.arraycopy(windowA, start, windowA, x, copylen);
						}
						else {
							ph = x;
							while(true) {
								System.arraycopy(windowA, start, windowA, ph, copylen);
								start += copylen;
								ph += copylen;

								if (ph + copylen >= pa) {
									break;
								}
							}

							copylen = pa - ph;
							if (copylen > 32) {
								System.arraycopy(windowA, start, windowA, ph, copylen);
							}
							else {
								while (ph < pa) {
									windowA[ph++] = windowA[start++];
								}
							}
						}
					}
					pr2--;
				} // while

				// Remaining literal data
				int copylen = endOffset - pr;
				if (copylen > windowA.length - pa)
					return -18;
				if (copylen > 32)
				{
					System.arraycopy(input, pr, windowA, pa, copylen);
					pa += copylen;
				}
				else
				{
					while (pr < endOffset) {
						windowA[pa++] = input[pr++];
					}
				}
			}
			break;

			case 2: // Literal data appended to history

				if (length > windowA.length - pa)
					return -18;

				if (length > 32) {
					System.arraycopy(input, offset, windowA, pa, length);
					pa += length;
				}
				else {
					int endPos = pa + length;
					while (pa != endPos) {
						windowA[pa++] = input[offset++];
					}
				}
				break;

			default:
				return -16;

			} // Switch compression types



			windowEnd[0] = pa; // Store history buffer position
			outBuffers[0] = windowA;
			outOffsets[0] = p2;
			outLengths[0] = pa - p2;

			return 0; // OK
		} // case 3

		default: {

			if ((flags & 0x0e) == 0) {
				return decodeBlock(input, offset, length, flags, window, windowPos, outBuffers, outOffsets, outLengths);
			}

			if (recentDistances == null) { // One-time initialisation

				recentDistances = new int[5];

				if (mainTable == null) { // Is shared between Decompressors

					// Tables are initialised only once

					int [] DistInitTab = { 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 };

					int elements = 0;
					for (int k = DistInitTab.length - 1; k >= 0; k--) {
						elements += DistInitTab[k];
					}

					short[] res = new short[elements];
					fillCodes(DistInitTab, res);

					int [] ExtraBitsTab = {8, 4, 4, 4, 4, 0, 2, 0, 2};

					short[] extra = new short[32];
					fillCodes(ExtraBitsTab, extra);
					extra[extra.length - 4] = 14;
					extra[extra.length - 3] = 14;

					int[][] LookupTab = {{2, 1, 1}, {3, 2, 2, 4, 4}, {4, 0, 6, 8, 8}, {5, 7, 10}, {6, 11, 12}, {7, 13, 14, 16, 16},
							{8, 15, 18, 21, 21}, {9, 19, 31}};
					int tableValue = 31;

					offsetTable = buildTable(LookupTab, tableValue, extra, false);

					int[][] lookupTabLzxl = {
							{5, 267, 267, 271, 271, 273, 273, 289, 289}, 
							{6, 0, 2, 263, 287, 290, 290}, 
							{7, 3, 10, 128, 128, 255, 255, 258, 259, 261, 262, 291, 292},
							{8, 11, 17, 19, 19, 24, 25, 32, 32, 64, 64, 96, 96, 240, 240, 254, 254, 288, 288},
							{9, 18, 34, 36, 42, 44, 44, 48, 49, 51, 51, 53, 53, 55, 57, 60, 60, 62, 68, 72, 73, 80, 81, 89, 89, 
								112, 112, 120, 120, 127, 130, 132, 132, 136, 136, 144, 144, 192, 192, 198, 198, 204, 204, 208, 208,
								224, 224, 238, 238, 241, 242, 244, 244, 248, 248, 252, 253},
							{10, 35, 170, 172, 177, 179, 251, 260, 260}, 
							{11, 178, 178}, 
							{13, 171, 293}
					};

					int tablevaluelzxl = 293;

					mainTable = buildTable(lookupTabLzxl, tablevaluelzxl, res, true);
				} // tables
			}


			// Prepare decompressor variables

			byte[] mwindow = window;
			int[] mwindowPos = windowPos;
			byte[][] outputBuffers = outBuffers;
			int[] outOffset = outOffsets;
			int[] outLength = outLengths;
			int[] rdist = recentDistances;

			char[] mtab = mainTable;
			char[] otab = offsetTable;

			if (input == null || mwindow == null || mwindowPos == null || outputBuffers == null
					|| outOffset == null || outLength == null || rdist == null)
				return -1;

			// Decode

			if ((flags & 32) == 0) // PACKET_COMPRESSED not set
			{
				outputBuffers[0] = input;
				outOffset[0] = offset;
				outLength[0] = length;
				return 0;
			}

			if ((flags & 0xf) != 2)
				return -11;

			outputBuffers[0] = mwindow;
			outOffset[0] = 0;
			outLength[0] = 0;


			if ((flags & 128) != 0)// PACKET_FLUSHED
			{
				ProtoBuffer.writeZeros(mwindow, 0, 65536);
				mwindowPos[0] = 0;
			}

			if ((flags & 64) != 0) // PACKET_AT_FRONT
			{
				System.arraycopy(mwindow, mwindowPos[0] - 32768, mwindow, 0, 32768);
				mwindowPos[0] = 32768;
			}

			int winPos = mwindowPos[0];
			int startPos = winPos;
			int inPos = offset;

			int readSize = length;
			int endpos = inPos + readSize;
			int numbits;
			short bitsleft = 0;
			int bits = 0;
			int value;
			char mt;

			outOffset[0] = winPos;

			if (readSize == 0)
				return 0;

			int repeatOffset = rdist[4];
			decode:
			while (true) // EOF condition
			{
				//Fill bits in buffer
				if (bitsleft < 25)
				{
					// Get number of bytes to be filled
					int numBytesToRead = (32 - bitsleft) >>> 3;

					if ((inPos + numBytesToRead) >= endpos)  // near end of byte input
					{
						if (inPos >= endpos)
						{
							if (inPos > endpos) {
								return -3;
							}

							if (bitsleft <= 0) {
								break;
							}
						}

						numBytesToRead = endpos - inPos;
					}

					switch (numBytesToRead)
					{
					case 4:
						bits = (input[inPos++] & 0xff);
						bitsleft = 8;
					case 3:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;
					case 2:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;

					case 1:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;
						break;

					default: // nothing to read
						break;
					}
				}


				// Process the input
				mt = mtab[bits & 8191];
				byte codeLen = (byte) (mt >>> 12);
				bits >>>= codeLen;
				bitsleft -= codeLen;

				switch((mt & 0xf00) >> 8) {
				case 0: // Literal byte
					if (winPos >= 65536)
						return -100;
					mwindow[winPos] = (byte)mt;
					winPos++;
					continue;
				case 1: // End of block
					break decode;
				case 2: // New distance
					value = mt & 0xf;
					numbits = value;

					if (value > 4)
						value = (mt & 0xf0) << (numbits - 4);
					else
						value = (mt & 0xf0) >> (4 - numbits);

					value |= bits & ((1 << numbits) - 1);
					bits >>>= numbits;
					bitsleft -= numbits;

					repeatOffset = (repeatOffset - 1) & 3;
					rdist[repeatOffset] = value;
					break;
				case 3: // One of the recently used distances
				{
					int slot = (mt + repeatOffset) & 3;
					value = rdist[slot];

					if (slot != repeatOffset)
					{
						rdist[slot] = rdist[repeatOffset];
						rdist[repeatOffset] = value;
					}
					break;
				}
				default:
					return -17;
				}

				//Fill bits in buffer
				if (bitsleft < 25)
				{
					// Get number of bytes to be filled
					int numBytesToRead = (32 - bitsleft) >>> 3;

					if ((inPos + numBytesToRead) >= endpos)  // near ending number of byte input
					{
						if (inPos >= endpos)
						{
							if (inPos > endpos) {
								return -3;
							}

							if (bitsleft <= 0) {
								break;
							}
						}

						numBytesToRead = endpos - inPos;
					}

					switch (numBytesToRead)
					{
					case 4:
						bits = (input[inPos++] & 0xff);
						bitsleft = 8;
					case 3:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;
					case 2:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;

					case 1:
						bits |= (input[inPos++] & 0xff) << bitsleft;
						bitsleft += 8;
						break;

					default: // nothing to read
						break;
					}
				}

				// Match length
				mt = otab[bits & 511];
				codeLen = (byte) (mt >>> 12);
				bits >>>= codeLen;
				bitsleft -= codeLen;

				int copyCount = mt & 0xf;
				numbits = copyCount;
				if (copyCount > 4)
					copyCount = (mt & 0xf0) << (numbits - 4);
				else
					copyCount = (mt & 0xf0) >> (4 - numbits);

				copyCount |= bits & ((1 << numbits) - 1);
				copyCount += 2;
				bits >>>= numbits;
				bitsleft -= numbits;

				if (winPos + copyCount > 65536) {
					return -9;
				}

				int index = winPos - value;

				if (index < 0)
				{
					while ((index += 65536) < 0);

					if ((index + copyCount) > 65536) {
						return -10;
					}
				}

				if (copyCount <= 32)
				{
					int copyEnd = winPos + copyCount;

					do
					{
						mwindow[winPos++] = mwindow[index++];
					}
					while (winPos < copyEnd);
				}
				else
				{
					int copylen = winPos - index;
					if (copylen <= 0)
						copylen = 0x7fffffff;

					do
					{
						int ph;
						if(copylen < copyCount)
							ph = copylen;
						else
							ph = copyCount;

						copyCount -= ph;

						if (ph <= 32)
						{
							int src = index;
							int phEnd = winPos + ph;
							do
							{
								mwindow[winPos++] = mwindow[src++];
							}
							while (winPos < phEnd);
						}

						else
						{
							System.arraycopy(mwindow, index, mwindow, winPos, ph);
							winPos += ph;
						}

						// Source and copied data now form a run twice as long
						copylen <<= 1;
					}
					while (copyCount != 0);
				}

			} // EOF


			mwindowPos[0] = winPos;
			outputBuffers[0] = mwindow;
			outOffset[0] = startPos;
			outLength[0] = winPos - startPos;

			rdist[4] = repeatOffset;

			return 0;
		} // default switch
		} // switch 1
	}


	// Fills a table of base values and extra bit counts: the low four bits
	// hold the number of extra bits (the index into bitLen) and the higher bits
	// the base value. bitLen gives how many entries use each extra bit count.
	private final static void fillCodes(int[] bitLen, short[] res) {

		int resPos = 0;
		short bitWidth = 0;
		for(short value = 0; value < bitLen.length; value++, bitWidth >>>= 1) {

			for(int load = bitLen[value]; load != 0; load--) {
				res[resPos] = (short)(bitWidth | value);
				bitWidth += (short)(1 << 4);
				resPos++;
			}
		}
	}

	// Builds a lookup table indexed by the next input bits. Each row of lookupTab
	// starts with a code length followed by ranges of symbols using that length;
	// table entries hold the code length in the top four bits and the symbol data below.
	private final static char[] buildTable(int[][] lookupTab, int tablevalue, short[] huffCodes, boolean lzxl)
	{
		int processed = 0;
		int maxBits = lookupTab[lookupTab.length - 1][0];
		char[] table = new char[1 << maxBits];
		boolean[] done = new boolean[tablevalue + 1];

		for (int entry = 0; entry < lookupTab.length; entry++)
		{
			int[] subtab = lookupTab[entry];
			int init = (short) (subtab[0] << 12);
			short codeLen = (short) (1 << subtab[0]);

			for (int idx = 1; idx < subtab.length; idx += 2)
			{
				int start = subtab[idx];
				int stop = subtab[idx + 1];

				for (int value = start; value <= stop; value++)
				{
					// Is value initialised
					if (!done[value])	{

						done[value] = true;
						char IDVal;
						if (lzxl) // For main table
						{
							if (value <= 256) {
								IDVal = (char) value;
							}
							else if (value < 289) {
								IDVal = (char)(0x200 | huffCodes[value - 257]);

							}
							else if (value < 293) {
								IDVal = (char)(0x300 | (value - 289));

							}
							else {
								IDVal = (char)(0x800 | value);
							}
							IDVal |= (char) init;
						}
						else {
							IDVal = (char) (huffCodes[value] | init);
						}


						for (int filling = processed; filling < table.length; filling += codeLen)
						{
							table[filling] = IDVal;
						}

						// Increment the code in reversed bit order
						int code = codeLen >> 1;
						while ((processed & code) != 0)
						{
							code = code >> 1;
						}
						processed = processed | code; // set the first clear bit
						processed += code << 1; // clear the set bits above it by carrying
						processed = processed & (~codeLen); // strip the carry

					} // if done

				} // value
			} // idx

		} // ent

		return table;
	}


	/**
	 * Decompress data using the RDP4/RDP5 8k and 64k MPPC algorithms.
	 *
	 * Method decodes both 8k RDP v4.x (flag RDP_MPPC_COMPRESSED in packet flags),
	 * and 64k RDP v5 (flags RDP_MPPC_COMPRESSED and RDP5_COMPRESSION in
	 * packet flags).
	 *
	 * @param input array containing data to be decompressed
	 * @param offset starting offset of data in the input array
	 * @param length length of data in the input array
	 * @param flags RDP bulk compression flags
	 * @param mwindow array for storing resulting decoded data
	 * @param mwindowPos array of one holding the current position in mwindow
	 * @param outputBuffers array of one receiving the result buffer
	 * @param outOffset array of one receiving the result offset
	 * @param outLength array of one receiving the result length
	 * @return either zero for success or negative value indicating an error
	 */
	private static int decodeBlock(byte[] input, int offset, int length, byte flags, byte[] mwindow, int[] mwindowPos, byte[][] outputBuffers, int[] outOffset, int[] outLength) {

		int bitsleft = 0;
		int bits = 0;

		if (input == null || mwindow == null || mwindowPos == null || outputBuffers == null || outOffset == null || outLength == null)
			return -1;

		if ((flags & 32) == 0) // flags PACKET_COMPRESSED not set
		{
			outputBuffers[0] = input;
			outOffset[0] = offset;
			outLength[0] = length;

			return 0;
		}

		byte encType = (byte)(flags & 0xf); // encoding type

		if (encType > 1)
			return -11;

		int maxWinsize;
		if (encType == 0) // 8k
		{
			maxWinsize = 8192;
		}
		else // 64k
		{
			maxWinsize = 65536;
		}

		outputBuffers[0] = mwindow;
		outOffset[0] = 0;
		outLength[0] = 0;

		if ((flags & 128) != 0)// PACKET_FLUSHED
		{
			ProtoBuffer.writeZeros(mwindow, 0, maxWinsize);
			mwindowPos[0] = 0;
		}

		if ((flags & 64) != 0) // PACKET_AT_FRONT
			mwindowPos[0] = 0;

		int winPos = mwindowPos[0];
		int startPos = winPos;
		int inPos = offset;
		int readSize = length;

		outOffset[0] = startPos;

		if (readSize == 0)
			return 0;

		while (true) // EOF
		{
			if (bitsleft == 0)
			{
				if (readSize == 0) // all data is consumed
				{
					break;
				}

				bits = (input[inPos++] & 0xff) << 24;
				readSize--;
				bitsleft = 8;
			}

			// byte literal below 0x80
			if ((bits & 0x80000000) == 0)
			{
				if (bitsleft < 8)
				{
					if (readSize == 0)
					{
						if (bits != 0)
							return -2;
						break;
					}

					bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
					readSize--;
					bitsleft += 8;
				}

				if (winPos >= maxWinsize)
					return -100;

				mwindow[winPos++] = (byte)((bits >> 24) & 0x7f);

				bits <<= 8;
				bitsleft -= 8;

				continue;
			}

			bits <<= 1;
			if (--bitsleft == 0)
			{
				if (readSize == 0) // near eof
					return -3;

				bits = (input[inPos++] & 0xff) << 24;
				readSize--;
				bitsleft = 8;
			}

			// byte literal from 0x80
			if ((bits & 0x80000000) == 0)
			{
				if (bitsleft < 8) // near eof
				{
					if (readSize == 0)
						return -4;

					bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
					readSize--;
					bitsleft += 8;
				}

				if (winPos >= maxWinsize)
					return -100;

				mwindow[winPos++] = (byte)((bits >> 24) | 0x80);

				bits <<= 8;
				bitsleft -= 8;

				continue;
			}

			// distance encoded
			bits <<= 1;
			if (--bitsleft < 2) // near eof
			{
				if (readSize == 0)
					return -5;

				bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
				readSize--;
				bitsleft += 8;
			}

			int copyOffset;
			if (encType == 0) // 8k offset
			{
				switch ((bits >> 30) & 0x3)
				{
				case 2:
					bits <<= 2;
					bitsleft -= 2;

					if (bitsleft < 8) { // near eof
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
						bitsleft += 8;
					}

					copyOffset = (bits >>> 24) + 64;
					bits <<= 8;
					bitsleft -= 8;
					break;

				case 3:
					if (bitsleft < 8) { // near eof
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
						bitsleft += 8;
					}

					copyOffset = (bits >> 24) & 0x3f;
					bits <<= 8;
					bitsleft -= 8;
					break;

				default:
					for (; bitsleft < 14; bitsleft += 8)
					{
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
					}

					copyOffset = (bits >> 18) + 320;
					bits <<= 14;
					bitsleft -= 14;
					break;

				} // Switch
			} // end 8k offset
			else // 64k offset
			{
				switch ((bits >> 30) & 0x3)
				{
				case 2:
					bits <<= 2;
					bitsleft -= 2;

					for (; bitsleft < 11; bitsleft += 8)
					{
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
					}

					copyOffset = ((bits >> 21) & 0x7ff) + 320;
					bits <<= 11;
					bitsleft -= 11;
					break;

				case 3:
					bits <<= 2;
					bitsleft -= 2;

					if (bitsleft <= 0) { // near eof
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
						bitsleft += 8;
					}

					if ((bits & 0x80000000) != 0)
					{
						if (bitsleft < 7) { // near eof
							if (readSize == 0)
								return -4;

							bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
							readSize--;
							bitsleft += 8;
						}

						copyOffset = (bits >> 25) & 0x3f;
						bits <<= 7;
						bitsleft -= 7;
					}
					else
					{
						if (bitsleft < 9) { // near eof
							if (readSize == 0)
								return -6;

							bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
							readSize--;
							bitsleft += 8;
						}

						copyOffset = (bits >> 23) + 64;
						bits <<= 9;
						bitsleft -= 9;
					}

					break;

				default:
					for (; bitsleft < 17; bitsleft += 8)
					{
						if (readSize == 0)
							return -6;

						bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
						readSize--;
					}

					copyOffset = (bits >> 15) + 2368;
					bits <<= 17;
					bitsleft -= 17;
					break;

				}// Switch
			} // 64k offset

			if (bitsleft == 0)
			{
				if (readSize == 0)
					return -7;

				bits = (input[inPos++] & 0xff) << 24;
				bitsleft = 8;
				readSize--;
			}

			// Length of match
			int copyCount;
			if ((bits & 0x80000000) != 0)
			{
				int maxOnes;
				if (encType != 0) // 64k
					maxOnes = 14;
				else // 8k
					maxOnes = 11;

				int limit = maxOnes + 2;

				// Count the leading one bits
				do
				{
					bits <<= 1;

					if (--bitsleft == 0)
					{
						if (readSize == 0)
							return -7;

						bits = (input[inPos++] & 0xff) << 24;
						readSize--;
						bitsleft = 8;
					}
				}
				while ((bits & 0x80000000) != 0 && --maxOnes != 0);

				if (maxOnes == 0)
					return -8;

				int numExtraBits = limit - maxOnes;

				bits <<= 1;
				bitsleft--;

				for (; bitsleft < numExtraBits; bitsleft += 8)
				{
					if (readSize == 0)
						return -8;

					bits |= (input[inPos++] & 0xff) << (24 - bitsleft);
					readSize--;
				}

				copyCount = ((bits >> (32 - numExtraBits)) & (~(-1 << numExtraBits))) | (1 << numExtraBits);

				bits <<= numExtraBits;
				bitsleft -= numExtraBits;
			}
			else
			{
				copyCount = 3;
				bits <<= 1;
				bitsleft--;
			}

			if (winPos + copyCount > maxWinsize) {
				return -9;
			}

			int srcPos = winPos - copyOffset;
			if (srcPos < 0)
			{
				while ((srcPos += maxWinsize) < 0);

				if ((srcPos + copyCount) > maxWinsize) {
					return -10;
				}
			}

			if (copyCount <= 32)
			{
				int copyEnd = winPos + copyCount;
				do
				{
					mwindow[winPos++] = mwindow[srcPos++];
				}
				while (winPos < copyEnd);

				continue;
			}

			int copylen = winPos - srcPos;
			if (copylen <= 0)
				copylen = 0x7fffffff;

			do
			{
				int value;
				if(copylen < copyCount)
					value = copylen;
				else
					value = copyCount;

				copyCount -= value;

				if (value <= 32)
				{
					int src = srcPos;
					int valueEnd = winPos + value;
					do
					{
						mwindow[winPos++] = mwindow[src++];
					}
					while (winPos < valueEnd);
				}

				else
				{
					System.arraycopy(mwindow, srcPos, mwindow, winPos, value);
					winPos += value;
				}

				// Source and copied data now form a run twice as long
				copylen <<= 1;
			}
			while (copyCount != 0);

		}// block

		mwindowPos[0] = winPos;
		outputBuffers[0] = mwindow;
		outOffset[0] = startPos;
		outLength[0] = winPos - startPos;

		return 0; // OK
	}
}
