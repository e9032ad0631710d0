package hob.hltc.items.widgets;

/**
 * <b>Decoder for compressed data.</b><br>
 * An adaptive arithmetic decoder fills the internal output
 * buffer, whose run-length coded blocks are then delivered
 * on request.
 */
public final class LzwDecoder
{
   // Static
   // -------------------------------------------------------------------------
   /** Start of each level of the frequency tree. */
   private static final short lengthTable[] 
		                    = new short[] {513,
		                                   641,
		                                   705,
		                                   737,
		                                   753,
		                                   761,
		                                   765,
		                                   767,
		                                   768,
		                                   769};
   
   // Attributes
   // -------------------------------------------------------------------------                                    
	private byte[]    input;     /**< Input buffer. */
	private int       inLength;	 /**< Input buffer length. */
	private int       inPos;     /**< Input current position. */
   private byte[]    output;    /**< Output buffer. */
   private int       outLength; /**< Output length. */
   private int       outPos;    /**< Output current position. */
	private int       runRemaining; /**< Run remaining. */
	private boolean   runRepeat;    /**< Run repeat. */
	private byte       runByte;     /**< Run byte. */
      
   // Implementation
   // -------------------------------------------------------------------------
   /**
    * Constructs a new decoder.
    */
   public LzwDecoder() 
   {
      this((byte) 0);
   }

   /**
    * helper method.
    */
   private LzwDecoder(byte none) 
   {
		inPos = 0;
		runRepeat = false;
		
		// Setup initial statuses
	   output = new byte[65535];
   }	   
  
   /**
    * Reset the decoder.
    */
   public final void reset() {
    	inPos = 0;
   }
   
   /**
    * Set the length (in bytes) of the input data.
    * @param len input length
    */
	public final void setInputLength
	(int len) 
	{
		inLength = len;
	}
	
   /**
    * Set the input (compressed) buffer.
    * @param buffer input byte array
    */
	public final void setInput
	(byte[] buffer) 
	{
      input = buffer;
	}

   /**
    * Set the output (uncompressed) buffer.
    * @param buffer output byte array
    */
	public final void setOutput
	(byte[] buffer) 
	{
      output = buffer;
	}
	
    /**
     * Decompression.
     * @param mode  operating mode (1=decode input, 2=deliver, 3=finish)
     * @param outbuf  buffer that receives the delivered bytes
     * @param max  number of bytes to deliver
     * @return  TRUE on success, FALSE otherwise
     */ 
	public final boolean decode(int mode, byte[] outbuf, int max) {
		if (mode == 2) {
			/* deliver */
			int outPtr = 0; // ptr to first remaining byte in outputbuffer
			int rem = max;
			do { /* while at least 1 byte to deliver */
				int n;

				if (runRemaining > 0) {
					/* ------ deliver from run buffer */
					n = runRemaining;
					if (n > rem)
						n = rem; /* max 1 buffer */
					if (runRepeat) {
						/* .. by repeating 1 byte (efficient) */
						for (int i = outPtr; i < outPtr + n; i++)
							outbuf[i] = runByte;
					} else {
						/* .. by block copy (more efficient) */
						System.arraycopy(output, outPos, outbuf, 
								         outPtr, n);
						outPos += n;
					}
					runRemaining -= n;
					outPtr += n;
					rem -= n;
					if (rem == 0)
						return true; /* end when buffer filled */
				}
				if (outPos + 2 > outLength)
					return false; /* stuck */
				runRepeat = false;
				if ((output[outPos] & 0x80) != 0)
					runRepeat = true;

				runRemaining = (output[outPos] & 0x3F);
				if ((output[outPos] & 0x40) != 0) {
					outPos++;
					runRemaining <<= 8;
					runRemaining |= (output[outPos] & 0xFF);
				}
				outPos++;
				if (outPos >= outLength)
					return false; /* stuck */
				if (runRemaining == 0)
					return false; /* stuck */
				if (runRepeat) {
					runByte = output[outPos++];
				} else {
					if (outPos + runRemaining > outLength)
						return false; /* stuck */
				}
			} while (true);

		} else if (mode == 3) {
			/* finish; check if ready */
			if (runRemaining > 0)
				return false; /* decoder error; incomplete data */
			if (outPos != outLength)
				return false; /* decoder error; incomplete data */
			return true;
		} else if (mode == 1) {
			/* --- open */
			outLength = outPos = runRemaining = 0;
			
			/*
			 * ---------------------------------------------------------------
			 * Load first 2 bytes of input buffer into local variable
			 * 'buffer'.
			 * ---------------------------------------------------------------
			 */
			int extra_bytes = 0; // bytes read past the end of the input
			int buffer;

			if (inPos >= inLength) {
				extra_bytes = 1;
				buffer = 0;
			} else {
				buffer = (input[inPos] & 0xFF) << 8;
				inPos++;
			}

			if (extra_bytes == 0) {
				if (inPos >= inLength)
					extra_bytes = 1;
				else {
					buffer |= (input[inPos] & 0xFF);
					inPos++;
				}
			} else {
				extra_bytes++;
			}

			/*
			 * ---------------------------------------------------------------
			 * Initialize decoder variables.
			 * ---------------------------------------------------------------
			 */
			int symbol_count = 1;
			int code = 0;
			int interval_limit = 65535;
			int interval_bounds = 0;
			int byte_counter = 0;
			int byte_buffer = 0;
			int[] interval_table = new int[512];
			int[] interval_starts = new int[769];
			
			/* leaf frequencies */
			int index = 0;
			do {
				interval_starts[index++] = 1; // Avoid 0 length intervals
			} while (index < 513);
			
			/* sums of the inner tree levels */
			int multiple = 256;
			int start = 513;
			int interval_size = 1;
			do {
				start += (multiple + 1) >> 1;
				interval_size <<= 1;
				do {
					interval_starts[index++] = interval_size;
				} while (index < start);
			} while ((multiple >>= 1) > 0);
			
			/*
			 * ---------------------------------------------------------------
			 * Decompression algorithm:
			 * ---------------------------------------------------------------
			 */
			int size_table = 512;
			int new_entry = 1;
			while (true) {
				int interval = interval_limit - interval_bounds + 1;
				int count;
				int low_count = count = ((buffer - interval_bounds + 1) * size_table - 1) / interval;
				int symbol;
				int high_count;

				if (new_entry == 0) {
					/* search the frequency tree for the symbol */
					symbol = 0;
					int counter = 0;
					int temp = (lengthTable.length << 2) / 4 - 1;
					do {
						--temp;
						if (counter < lengthTable[temp + 1] - lengthTable[temp]) {
							int recurIndex = lengthTable[temp] + counter;
							if (count >= interval_starts[recurIndex]) {
								count -= interval_starts[recurIndex];
								symbol |= 1;
							}
						}
						counter = symbol;
						symbol <<= 1;
					} while (temp > 0);

					if (count >= interval_starts[symbol]) {
						count -= interval_starts[symbol];
						symbol |= 1;
					}

					high_count = (low_count -= count) + interval_starts[symbol];

					/* adjust interval sizes */
					int node = symbol;
					interval_starts[node]++;
					int level_start = 513;
					int level_size = 256;
					do {
						if (((node >>= 1) & 1) == 0) {
							interval_starts[level_start + (node >> 1)]++;
						}
						level_start += level_size + 1 >> 1;
					} while ((level_size >>= 1) > 0);
				} 
				else {
					if (count == 256) {
						/* is end symbol? */
						return true; /* then leave */
					}
					symbol = count;
					high_count = count + 1;
				}
				
				/*
				 * Narrow the interval to the decoded symbol.
				 */
				++symbol_count;
				interval_limit = interval_bounds
						+ (interval * high_count / size_table - 1);
				interval_bounds += interval * low_count / size_table;

				/* shift out if equal MSBs */
				while ((interval_limit & 0x8000) == (interval_bounds & 0x8000)) {
					if (byte_counter == 0) {
						if (extra_bytes == 0) {
							if (inPos < inLength) {
								byte_buffer = input[inPos] & 0xFF;
								inPos++;
							} else {
								extra_bytes = 1;
								byte_buffer = 0;
							}
						} else {
							if (++extra_bytes > 4)
								return false; /* decoder error -> stop */
							byte_buffer = 0;
						}
						byte_counter = 8; /* fill again */
					}
					interval_bounds = (interval_bounds << 1) & 0xFFFF;
					interval_limit = ((interval_limit << 1) & 0xFFFF) | 1;
					buffer = (buffer << 1) & 0xFFFF;
					if ((byte_buffer & 0x80) == 0x80)
						buffer |= 1;
					byte_buffer = (byte_buffer << 1) & 0xFF;
					--byte_counter;
				}

				/*
				 * shift out if middle half interval
				 */
				while (((interval_bounds & 0x4000) == 0x4000)
						&& ((interval_limit & 0x4000) != 0x4000)) {
					if (byte_counter == 0) {
						if (extra_bytes == 0) {
							if (inPos < inLength) {
								byte_buffer = input[inPos] & 0xFF;
								inPos++;
							} else {
								extra_bytes = 1;
								byte_buffer = 0;
							}
						} else {
							if (++extra_bytes > 4)
								return false; /* decoder error -> stop */
							byte_buffer = 0;
						}
						byte_counter = 8; /* fill again */
					}
					
					interval_bounds = (interval_bounds << 1) & 0xFFFF & 0x7FFF;
					interval_limit  = ((interval_limit << 1) & 0xFFFF) | 0x8001;
					buffer  = ((buffer << 1) & 0xFFFF) ^ 0x8000;
					
					if ((byte_buffer & 0x80) == 0x80){
						buffer |= 1;
					}
					
					byte_buffer = (byte_buffer << 1) & 0xFF;
					--byte_counter;
				}

				/*
				 * store decoded value in output buffer
				 */
				if (new_entry == 0) {
					if (symbol == 0) {
						// symbol = 0? then the next one is a new entry
						new_entry = 1;
						size_table = 512;
						continue;
					}
					// old entry: take the stored value
					symbol = interval_table[symbol - 1];
				} else /* if new entry seen */
				{
					if (code >= interval_table.length)
						return false; /* decoder error -> stop */
					interval_table[code] = symbol; /* save value */
					code++;
					new_entry = 0;
				}
				if (outLength >= output.length)
					return false; /* decoder error -> stop */
				output[outLength++] = (byte) (symbol); /* put into buffer */
				size_table = symbol_count;

				if (symbol_count >= 16384) 
				{
					/* halve all frequencies */
					interval_starts[0] >>= 1; // allow code-word to be zero
					if (interval_starts[0] == 0)
						interval_starts[0] = 1;

					int src = 1;
					int last = 0;
					do {
						interval_starts[src] >>= 1;
						/* remove zero interval */
						if (interval_starts[src] > 0 && ++last != src) {
							interval_starts[last] = interval_starts[src];
							interval_table[last - 1] = interval_table[src - 1];
						}
					} while (++src <= code);
					code = last;

					while (last < src) {
						/* fill intervals for code-words that come up */
						last++;
						interval_starts[last] = 1;
					}
					
					/* reset the inner tree levels */
					int level_size = 256;
					int level_end = 513;
					int pos = 513;
					int size = 1;
	    			do {
	    				level_end += level_size + 1 >> 1;
	    				size <<= 1;
	    				do {
	    					interval_starts[pos++] = size;
	    				} while (pos < level_end);
	    			} while ((level_size >>= 1) > 0);
		    	
	    			/*
					 * add the leaf frequencies to the tree and the total
					 */
	    			int entry = 0;
	    			symbol_count = 0;
	    			do {
			    		symbol_count += interval_starts[entry];
			    		int half = 256;
			    		int level_start = 513;
			    		int node = entry;
			    		do {
			    			if (((node >>= 1) & 1) == 0) {
			    				interval_starts[level_start + (node >> 1)] += interval_starts[entry] - 1;
			    			}
			    			level_start += half + 1 >> 1;
			    		} while ((half >>= 1) > 0);
			    	} while (++entry <= code);
					size_table = symbol_count;
				}
			}
		}
		return false; /* do nowt */ 
	}// end method: decode
}
