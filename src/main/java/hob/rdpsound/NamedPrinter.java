/*
 * Drives a printer connection from numbered orders read out of each chunk. Order 0 opens the
 * output and reports the result, 2 closes it, 4 streams the rest of the chunk to the printer, and
 * 14 replies with a fixed error value. The job status read with each order is stored and echoed
 * first in every control reply that writeControl builds. receive writes the printer description,
 * or with a null buffer only measures it.
 */
package hob.rdpsound;

import app.fileio.ParamTable;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

import java.io.IOException;

/**
* Printer connection driven by numbered printer orders.
*/
final class NamedPrinter extends PrinterConnection
{
    /**
     * constructor
     */
    public NamedPrinter(
        final int deviceType,
        final String deviceName,
        final String clientName,
        final String docName,
        final byte[] devCaps,
        final ConnectionParams props,
        final BaseSession session, final ParamTable mOptional)
    {
        super(deviceType, deviceName, clientName, props, session, mOptional);
        sessionId = docName;
        data = devCaps;
    }

    protected final boolean processData(final ReadBuffer chunk, final boolean returnToClient)
    {
        chunk.skip(4);
        // Kept in a field because writeControl, called later, puts it first in the reply.
        jobStatus = chunk.readIntLE();
        int command = chunk.readIntLE();
        chunk.skip(4);
	    switch(command)
	    {
        case 0:

            int bVal = 0;
            // bVal stays 0 when open succeeds; writeControl(-1, …) leaves out the job field.
            try { open(); }
            catch (IOException ex)
            {
                bVal = 0xC0000001;
            }
            writeControl(-1, bVal);
            return true;
	        
        case 2:
            try { close(); } catch (IOException ex) {}
            return true;

	    case 4:
	        // The int and the 28 bytes skipped here precede the data; whatever is left in the
	        // chunk is the print data.
	        chunk.readIntLE();
	        chunk.skip(28);
	            
	        int bytesRead;
            if ((bytesRead = chunk.remaining()) == 0) return true; // nothing to write

            try
	        {
                writeStream(chunk, bytesRead, true, true);
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	            writeControl(0, 0xC0000001);
            }
	        return true;
	    case 14:
            writeControl(-1, 0xC0000001);
            return true;

	    default:
	        // Any other order number aborts with an Error instead of a reply.
	        throw new Error("Unknown Printer Order: "+command);
	    }    
    }

    protected final void writeControl(final int job, final int value)
    {
        // The first 46 bytes are left free and only addBytes are sent: 12 (status, value, then a
        // zero or job int), or 13 when a job is given.
        int addBytes = 12 + (job >= 0 ? 1 : 0);
        byte[] b = new byte[addBytes+46];
        ProtoBuffer.writeIntLE(b, 46, jobStatus); // job status
        ProtoBuffer.writeIntLE(b, 46+4, value);
        if (job >= 0) ProtoBuffer.writeIntLE(b, 46+8, job);
        sendData(b, b.length-46);
    }

    /**
    * Writes the printer description: session id, flags, driver and printer
    * names and the device data. Returns its length.
    */
    protected final int receive(byte[] b, int offset, int lenMax, final boolean requestCaps)
    {
        // With requestCaps false nothing is written and -1 is returned.
        if (!requestCaps) return -1;

        int p1Len = sessionId.length();

        String n = defaultName;
        // + binds tighter than <<, so this is (length+1)*2, the UTF-16 size with terminator: "abc"
        // gives 8.
        int p2Len = n.length()+1 << 1;
        int p3Len = name2.length()+1 << 1;
        int secondLength = data != null ? data.length : 0;
        int totalBytes = p2Len+24+p3Len+secondLength;

        if (b != null)
        {
            ProtoBuffer.writeAscii(b, offset, sessionId);
            // The session id is zero-padded to 8 bytes, so it fits only if it has at most 8
            // characters.
            ProtoBuffer.writeZeros(b, offset+p1Len, 8-p1Len);offset += 8;
            ProtoBuffer.writeIntLE(b, offset, totalBytes); offset += 4;
            int val = 0;
            if (isDefault) val = 2;
            ProtoBuffer.writeIntLE(b, offset, val); offset+=4;

            ProtoBuffer.writeZeros(b, offset, 8); offset += 8;

            ProtoBuffer.writeIntLE(b, offset, p2Len); offset+=4;
            ProtoBuffer.writeIntLE(b, offset, p3Len);offset+=4;
            ProtoBuffer.writeIntLE(b, offset, secondLength);offset+=4;
            offset += ProtoBuffer.writeUtf16Terminated(b,offset, n);
            offset += ProtoBuffer.writeUtf16Terminated(b, offset, name2);
            if (data != null)
                System.arraycopy(data, 0, b, offset, secondLength);
        }

        // The stored length leaves out the 12 leading bytes (8 id bytes and the length field), so
        // adding 12 gives the full count written: 36 fixed bytes plus both names and the device
        // data.
        return totalBytes + 12;
    }

    private int jobStatus;
    private String sessionId;
    private byte[] data;
}
