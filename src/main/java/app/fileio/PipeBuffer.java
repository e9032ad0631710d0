package app.fileio;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Endpoint of a pipeline that queues written chunks until they are read.
 * Chunks that have been read are handed back to the sink.
 */
public final class PipeBuffer extends PipeEndpoint
{
    public static final PixelSink defaultSink = new DefaultChunkSink();

    private PixelSink sink;

    /**
     * Total number of bytes expected, or Integer.MAX_VALUE while unknown. 
     */
    private int capacity;

    private int written;
    private int consumed;

    private BufferChunk freeChunks;
    private BufferChunk head;
    private BufferChunk tail;
    private BufferChunk pending;

    private boolean waiting, closed;
    private byte[]scratch;

    private Object attachment;

    public PipeBuffer(PixelSink sink, int capacity)
    {
	this.sink = sink;
	this.capacity = capacity;
    }

	public final void reset(int newcapacity)
	{
	    capacity = newcapacity;
	    written = 0;	
	    consumed = 0;
	    closed = false;
	}

    public final void setAttachment(Object handler)
    {
	this.attachment = handler;
    }

    public final Object getAttachment()
    {
	return attachment;
    }
    
    public final void write(byte[] buffer, int offset, int size, int row)
    {
        int newwritten;
        if ((newwritten = written + size)>capacity) throw new Error("Too much data");

        synchronized (this)
        {
	        BufferChunk chunk;
	        if (closed)
	        {
	        	// nobody reads anymore: pass the data straight to the sink
	        	written = newwritten;
	        	sink.writePixels(buffer, offset, size, row);
	        	return;
	        }
	
	        if ((chunk=freeChunks)!=null)
	        {
	        	freeChunks = chunk.next;
	        	chunk.next = null;
	        }
	        else chunk = new BufferChunk();
	
	        chunk.data   = buffer;
	        chunk.start  = offset;
	        chunk.pos    = offset;
	        chunk.limit  = offset + size;
	        chunk.baseOffset = row;
	
	        if (head==null)
	        {
	        	head=tail=chunk;
	        }
	        else
	        {
	        	tail.next = chunk;
	        	tail = chunk;
	        }
	
	        written = newwritten;
	
	        if (waiting)
	        {
	        	notify();
	        	waiting = false;
	        }
        }
    }

    public final synchronized void commit()
    {
        capacity = written;
        if (waiting)
        {
        	notify();
        	waiting = false;
        }
    }
    
    private void recycleChunk(BufferChunk chunk)
    {
        sink.writePixels(chunk.data, chunk.start, chunk.limit-chunk.start, chunk.baseOffset);
        chunk.data = null;
        synchronized(this)
        {
        	chunk.next  = freeChunks;
        	freeChunks = chunk;
        }
    }
    
    /**
     * Reads the requested amount of data into rb, either as a window 
     * on a queued chunk or, if the data is split up, as a copy in an own buffer.
     */
    final void readInto(ReadBuffer rb, 
    					int offset, int size)
    {
    	int remaining = size-offset;
    	byte returnBuffer[];
    	int 	index = 0;
    	
        if (offset!=0)	
        {
        	if (((returnBuffer=scratch)==null) || 
        		 (returnBuffer.length<size))
        	{
                scratch = returnBuffer = new byte[size];
        	}
        	// copy the bytes still left in the read buffer.
        	byte[]inbuf = rb.data;
        	int inpos = rb.pos;
        	do {
        		returnBuffer[index++] = inbuf[inpos++];
        	}
        	while (--offset!=0);
        }
        else returnBuffer = null;
        
        BufferChunk chunk;	                // the most recently read chunk.

        if ((chunk=pending)!=null)
        {
        	recycleChunk(chunk);	// frees up the last read chunk. 
        }
        
        do
        {
	        if ((chunk = head) == null)
	        {
	        	synchronized(this)
	        	{
	        		if (consumed+remaining>capacity) throw new Error("read out of bounds");
	        		if ((chunk = head)==null) 
	        		{
	        			waiting = true;
	        			try { wait(); }
						catch (InterruptedException e)
						{
							waiting = false;
							e.printStackTrace();	
						}
	        			continue;
	        		}
	        	}
	        }
	        byte[] chunkData = chunk.data;	
	        int tp = chunk.pos;
	        int chunkLimit = chunk.limit;
	        int endPos;
	        
	        if ((endPos = tp + remaining) < chunkLimit)
	        {
				if (returnBuffer==null) 
				{
					// the chunk holds all requested data: hand out a window on it.
				    rb.setBuffer(chunkData, tp, chunkLimit);
						synchronized (this)
						{
							head = chunk.next;
						}
						pending = chunk;
						consumed += (chunkLimit-tp);
					return;
				}
		    chunk.pos += remaining;
	        }
	        else 
	        {
	        	endPos = chunkLimit;
				synchronized (this)
				{
					head = chunk.next;
				}
	        }

	        consumed += (endPos-tp);

			if (tp<endPos)
			{
			    if ((returnBuffer==null) && (((returnBuffer=scratch)==null)||(returnBuffer.length<size))) 
			    {
					scratch = returnBuffer = new byte[size];
			    }

				do 
				{
					returnBuffer[index++] = chunkData[tp++];
				} 
				while (tp<endPos);
			}
	
		    if ((remaining = size-index)==0)
		    {
		        if (endPos==chunkLimit) recycleChunk(chunk);
		        break;
		    }
	
		    recycleChunk(chunk);
        }
        while (remaining!=0);

	    rb.setBuffer(returnBuffer, 0, index);
		pending = null;
    }

    final synchronized int available()
    {
    	while (capacity==Integer.MAX_VALUE)
    	{
			waiting = true;
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
    	}
        return capacity-consumed;
    }
    
    final synchronized boolean hasCapacity(ReadBuffer objectbuffer)
    {
    	if (capacity==Integer.MAX_VALUE) return true;
    	if (capacity-consumed>0) return true;
    	return false;
    }
    
    final void close()
    {
	
	    synchronized (this)
	    {
		if (pending!=null)
		    {
			recycleChunk(pending);
		    pending = null;
		    }
		closed = true;
	    BufferChunk ch = null, chn;
	    for (ch = head; ch!=null; ch=chn)
	    {
		chn = ch.next;
		recycleChunk(ch);
	    }
	    head = null;
		tail = null;
	    }

	sink.setSource(this);

    } // end close()
 
    // copies size bytes to the stream; the rest of a partly used chunk is left in rb.
    public final void writeTo(ReadBuffer rb, OutputStream os, int size) throws IOException
    {
    if (consumed+size>capacity) throw new Error("read out of bounds");
        
        BufferChunk pchunk;	// the most recently read chunk.

        if ((pchunk=pending)!=null)
        {
        	recycleChunk(pchunk);	// frees up the last read chunk
        	pending = null;
		}

        consumed += size;

        while (size>0)
        {
        	BufferChunk chunk;	// the chunk to get the data from  
        	
	        if ((chunk = head) == null)
	        {
				synchronized (this)
				{
				    if ((chunk = head)==null) 
				    {
				        waiting = true;
				        try
						{
							wait();
						}
				        catch (InterruptedException e)
						{
						    waiting = false;
				        	e.printStackTrace();	
						}
				    	continue;
				    }
				}
			}
	        
		    byte b[] = chunk.data;	
		    int pos = chunk.pos;
		    int limit = chunk.limit;
		    int chunk_size = limit-pos;
	        // first case: the chunk holds more than requested
		   if (chunk_size>size)
		   {
				os.write(b, pos, size);
				
				pos += size;
				chunk.pos = pos;
			    rb.setBuffer(b, pos, limit);
				
				this.pending = chunk;
			    synchronized (this)
				{
				    head = chunk.next;
				}
				return;
			}

		   os.write(b, pos, chunk_size);
			size -= chunk_size;
			sink.writePixels(chunk.data, chunk.start, chunk.limit-chunk.start, chunk.baseOffset);
			chunk.data = null;
			
			synchronized(this)
			{
				head = chunk.next;
				chunk.next  = freeChunks;
				freeChunks = chunk;
			} 
        } // end while
    }

    
    // copies size bytes to the output; the rest of a partly used chunk is left in rb.
    public final void writeTo(ReadBuffer rb, DataOutput os, int size) throws IOException
    {
    if (consumed+size>capacity) throw new Error("read out of bounds");
        
        BufferChunk pchunk;	// the most recently read chunk.

        if ((pchunk=pending)!=null)
        {
        	recycleChunk(pchunk);	// frees up the last read chunk
        	pending = null;
		}

        consumed += size;

        while (size>0)
        {
        	BufferChunk chunk;	// the chunk to get the data from  
        	
	        if ((chunk = head) == null)
	        {
				synchronized (this)
				{
				    if ((chunk = head)==null) 
				    {
				        waiting = true;
				        try
						{
							wait();
						}
				        catch (InterruptedException e)
						{
						    waiting = false;
				        	e.printStackTrace();	
						}
				    	continue;
				    }
				}
			}
	        
		    byte b[] = chunk.data;	
		    int pos = chunk.pos;
		    int limit = chunk.limit;
		    int chunk_size = limit-pos;
	        // first case: the chunk holds more than requested
		   if (chunk_size>size)
		   {
				os.write(b, pos, size);
				
				pos += size;
				chunk.pos = pos;
			    rb.setBuffer(b, pos, limit);
				
				this.pending = chunk;
			    synchronized (this)
				{
				    head = chunk.next;
				}
				return;
			}

		   os.write(b, pos, chunk_size);
			size -= chunk_size;
			sink.writePixels(chunk.data, chunk.start, chunk.limit-chunk.start, chunk.baseOffset);
			chunk.data = null;
			
			synchronized(this)
			{
				head = chunk.next;
				chunk.next  = freeChunks;
				freeChunks = chunk;
			} 
        } // end while
    }

}
