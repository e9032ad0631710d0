/*
 * Spools print data through command 4, whose buflen argument carries flag bits: 0x80 starts a job
 * (reads a name, resets the byte count, opens the output), 0x01 marks zlib-compressed records,
 * 0x40 is passed on to writeStream, and 0x100 ends the job and closes the output. Compressed
 * records are kept in a BufferChunk chain from chainHead to chainTail and fed to a StreamInflater.
 * Once a pass yields complete output, that output is written and the chain is emptied. Each write
 * passes through the writeBytes override, so bytesWritten holds the total that writeControl
 * reports. receive writes or measures the printer description from flags, jobName and trailer.
 */
package hob.rdpsound;

import app.fileio.ParamTable;
import app.fileio.PipeBuffer;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import hob.inflate.BufferChunk;
import hob.inflate.StreamInflater;

import java.io.IOException;

/**
* Printer connection that spools PPM print data, optionally zlib compressed.
*/
final class PpmPrinter extends PrinterConnection
{
    /**
     * constructor
     */
    public PpmPrinter(
        final int serviceVersion,
        final String sessionId,
        final String clientName,
        final String jobName,
        int inFlags, final byte[] trailer, final ConnectionParams params,
        final BaseSession session, final ParamTable mOptional)
    {
        super(serviceVersion, sessionId, clientName, params, session, mOptional);

        // service version 3 sets the 0x400 flag
        if (serviceVersion == 3)
            inFlags |= 0x400;
        this.jobName = jobName;

        // if a trailer exists then set the bit, else unset it
        int flags = inFlags & ~0x8000;
        // Bit 0x8000 is cleared here and bit 2 mirrors whether a trailer exists: version 3,
        // inFlags 0x8001 and a trailer give 0x0403, plus 4 for a default printer.
        if(trailer != null){
            flags |= 2;
        }else{
            flags &= ~2;
        }
        if (isDefault)
            flags |= 4; // default printer bit

        this.flags = flags;
        this.trailer = trailer;
    }

    /**
    * Copies the data of a chunk chain into a read buffer.
    */
    private static ReadBuffer inflateChain(BufferChunk chunk)
    {
        // Gathers the bytes between offset and limit of each chunk along the next links, skipping
        // chunks with no data or an empty range, into one committed pipe read through a
        // ReadBuffer.
        PipeBuffer pipebuf = new PipeBuffer(PipeBuffer.defaultSink, Integer.MAX_VALUE);

        for (; chunk != null; chunk = chunk.next)
        {
            byte[] data = chunk.data;
            if (data == null) continue;

            int count = chunk.limit - chunk.offset;
            if (count <= 0) continue;
            pipebuf.write(data, chunk.offset, count, 0);
        }
        pipebuf.commit();
        return new ReadBuffer(pipebuf);
    }

    /**
    * Handles a print data command.
    */
    protected final boolean handleCommand(int command, int buflen, final ReadBuffer commandStream)
    {
        // Only command 4 is accepted; any other aborts with an Error.
        if (command != 4)
            throw new Error("PPM unknown command "+command);

        // start spooling activity
        if ((buflen & 0x80) != 0)
        {
            {
                // The length is a byte count including the terminator: 10 bytes gives 10>>1=5
                // characters minus 1, so 4 characters are read and the 2-byte terminator is
                // skipped.
                String newName = commandStream.readUtf16((commandStream.readIntLE() >> 1) - 1);
                commandStream.skip(2);
                if ((buflen & 1) != 0)
                {
                    // A new inflater and a one-chunk chain are created only when a job starts with
                    // the compressed bit; compressed data without one hits the Error below.
                    inflater = new StreamInflater();
                    chainHead = new BufferChunk();
                    chainTail = chainHead;
                }
                printer.setParameter(49, newName);
            }
            // Reset before opening so the count reported at the end covers only this job.
            bytesWritten = 0;
            try {open();}
            catch (IOException ex)
            {
                // On open failure the error is sent and the command returns without reading the
                // record.
                service.config.reportError("printer["+name2+"] - open failed", ex);
                sendError(0xC0000001);
                return true;
            }
        }

        // length of the data that follows
        int recordSize = commandStream.readIntLE();

        if ((buflen & 1) == 0)
        {
            // Uncompressed records go straight to the output with throwErrors true.
            writeData(buflen, recordSize, commandStream, true);
        }
        else
        {
            if (inflater == null)
                throw new Error("PPM - ZLIB decompression unexpected");
            {
                // The head chunk is reused while its data is null; once the tail holds data, a new
                // chunk is linked after it, so input not yet fully inflated accumulates in order.
                BufferChunk nextChunk = chainTail;
                if (nextChunk.data != null)
                {
                    BufferChunk newChunk = new BufferChunk();
                    newChunk.count = 0;
                    nextChunk.next = newChunk;
                    nextChunk = newChunk;
                    chainTail = newChunk;
                }
                // The size is checked before allocating, so a negative or overlong value aborts
                // instead of reading past the command.
                if (recordSize < 0 || recordSize > commandStream.remaining())
                    throw new Error("PPM - invalid record size "+recordSize);
                byte[] b;
                commandStream.readFully(b=new byte[recordSize], 0, recordSize);

                nextChunk.data = b;
                nextChunk.count = 0;
                nextChunk.offset = 0;
                nextChunk.limit = recordSize;
            }

            BufferChunk outputChunk = new BufferChunk();
            outputChunk.capacity = 100000;

            int status = inflater.inflate(chainHead, outputChunk);
            if (status < 0)
                 throw new Error("PPM - ZLIB decompress failed "+status);
            boolean complete = true;
            // A negative status aborts; status 0 counts as complete only when the output chunk
            // reports full, and any positive status counts as complete.
            if (status == 0)
                complete = outputChunk.full;
            if (complete)
            {
                ReadBuffer outputStream = inflateChain(outputChunk);
                writeData(buflen, outputStream.remaining(), outputStream, false);
                // After writing, the head's data and link are cleared and the tail points back to
                // it, so the next record starts a new chain.
                chainHead.data = null;
                chainHead.next = null;
                chainTail = chainHead;
            }
        }

        if ((buflen & 0x100) != 0)
        {
            // Ending a job drops the inflater and chain, so compressed data in a later job needs a
            // new 0x80 start with the compressed bit.
            inflater = null;
            chainHead = chainTail = null;
            try {close();}
            catch (IOException ex)
            {
                service.config.reportError("printer["+name2+"] - close failed", ex);
            }
        }
        return true;
    }

    private boolean writeData(int buflen, int recordSize, final ReadBuffer commandStream, boolean throwErrors)
    {
        try
        {
            // throwErrors is passed on, false for inflated data; an IOException is reported and
            // turned into an error notice, and true is returned either way.
            writeStream(commandStream, recordSize,
                throwErrors, (buflen & 0x40) != 0);
        }
        catch (IOException ex)
        {
            service.config.reportError("printer["+name2+"] - write failed", ex);
            sendError(0xC0000001);
        }
        return true;
    }
    /**
    * Not used; the data arrives through handleCommand.
    */
    protected final boolean processData(final ReadBuffer chunk, final boolean returnToClient)
    {
        return true;
    }

    protected final void writeBytes(byte[] b, int offset, int len)
    {
        super.writeBytes(b, offset, len);
        // Counting after the super call adds every write made by writeStream to the job total.
        this.bytesWritten += len;
    }

    /**
    * Reports the end of a job with the number of bytes written,
    * or the given error when errorInfo is negative.
    */
    protected final void writeControl(final int errorInfo, final int writeSize)
    {
        // A negative errorInfo makes writeSize the error value sent; otherwise the byte count goes
        // out under code 5.
        if (errorInfo < 0)
        {
            sendError(writeSize);
            return;
        }

        // The first 46 bytes are left free for sendData, which is given only the 8 payload bytes.
        byte[] b = new byte[46+8];
        ProtoBuffer.writeIntLE(b, 46, 5);
        ProtoBuffer.writeIntLE(b, 46+4, bytesWritten);
        sendData(b, 8);
    }

    /**
    * Notifies the client of a failed job.
    */
    private void sendError(final int errorValue)
    {
        byte[] b = new byte[46+8];
        // Code 6 with the error value reports a failed job, against code 5 with the byte count in
        // writeControl.
        ProtoBuffer.writeIntLE(b, 46, 6);
        ProtoBuffer.writeIntLE(b,46+4,errorValue);
        sendData(b, 8);
    }

    /**
    * Writes the printer description (flags, job name, driver name, optional
    * fields and trailer) and returns its length.
    */
    protected final int receive(byte[] b, int offset, int len, final boolean requestCaps)
    {
        if (!requestCaps) return -1;

        int secondLength = jobName.length()+1 << 1;
        int f = flags;

        // The extra 4-byte field is present only when bit 0x8000 is set in the flags field.
        int thirdLength = (flags & 0x8000) != 0 ? 4:0;

        int trailerLen = 0;
        if(trailer != null){
            trailerLen = trailer.length;
        }

        String driverName = defaultName;
        int v30Length = 0;
        // The 0x400 bit is kept only for buffers of 4097 bytes or more, which get a fixed driver
        // name and a final 4-byte field holding 1; otherwise the bit is cleared in the written
        // copy f, while the flags field keeps it.
        if ((f & 0x400) != 0)
        {
            if (len >= 4097)
            {
                // large buffers get a fixed driver name and an extra field
                driverName = "Example Laser Driver";
                v30Length = 4;
            }
            else
                f &= ~0x400;
        }
        // + binds before <<, so this is (length+1)*2: a driver name "AB" gives 6 bytes.
        int fourthLength = driverName.length()+1 << 1;

        if (b != null)
        {
            ProtoBuffer.writeShortLE(b,offset,f);
            offset += 2;
            ProtoBuffer.writeIntLE(b,offset,secondLength);
            offset += 4;
            offset += ProtoBuffer.writeUtf16Terminated(b,offset,jobName);
            ProtoBuffer.writeIntLE(b,offset,fourthLength);
            offset += 4;
            offset += ProtoBuffer.writeUtf16Terminated(b,offset,driverName);  // Driver Name
            if (thirdLength != 0)
            {
                ProtoBuffer.writeIntLE(b,offset, 0);
                offset += thirdLength;
            }
            if(trailerLen!=0){
                System.arraycopy(trailer,0,b,offset,trailerLen);
                offset += trailerLen;
            }

            if (v30Length != 0)
            {
                ProtoBuffer.writeIntLE(b,offset,1);
            }
        }

        // 6 + 4 covers the 2-byte flags and the two 4-byte length fields; the rest matches what is
        // written, so a call with null b returns the size needed.
        return 6 +
            4 + secondLength + thirdLength + fourthLength + trailerLen +
            v30Length;

    }

    int flags;
    private String jobName;
    byte[] trailer;

    private int bytesWritten; // track printer output

    private StreamInflater inflater;
    private BufferChunk chainHead;
    private BufferChunk chainTail;

}
