/*
 * Forwards read, write and device-control requests to a native device handle obtained through
 * NativeLDM. readSample opens the handle, and applyFlag or finalize closes it; each request path
 * uses whatever handle is stored, which is 0 before opening or after closing. decode, encode and
 * parseHeader first check lengths, then either answer at once or queue a DeviceCallback on
 * WorkDispatcher. The queued work code (3 read, 4 write, or the device id) later comes back as the
 * first argument of dispatch. Immediate paths write a length into outB and return a response
 * array, while queued paths return null and dispatch sends the reply through settings.sendReply.
 */
package hob.rdpsound;

import app.fileio.ReadBuffer;
import hob.concurrent.WorkDispatcher;
import hob.tools.OutputBuffer;

import java.io.File;

/**
 * Device port that forwards requests to a native device handle.
 */
final class LdmPort extends SoundCodec
{
	/**
	 * constructor
	 */
    public LdmPort(
    	final DriveRedirector l,
    	final int qualities,
    	final boolean enabled,
    	final File fileName,
        final int lastPackSize,
        final int flags)
    {
        super(qualities, enabled, fileName, lastPackSize, flags);
        settings = l;
        handle = 0;
    }

	/**
	 * opens the device named by the file
	 */
 	final int readSample(int iDev)
 	{
        // Only the file's name, not its path, is passed, together with settings.type; the result
        // is 1 for a nonzero handle and 0 otherwise, and iDev is not used.
        handle = NativeLDM.NativeWinOpen(file.getName(), settings.type);

        if (handle == 0) return 0;
 		return 1;
 	}

    /**
     * closes the device handle if it is open
     */
	final boolean applyFlag(boolean full)
	{
	    // Resetting handle to 0 after closing makes a second call, such as finalize after an
	    // explicit close, a no-op; true is returned in both branches.
	    if (handle == 0) return true;
	    NativeLDM.NativeWinClose(handle);
	    handle = 0;
	    return true;
	}

	/**
	 * Queues a read of reclen bytes from the device.
	 */
    final byte[] decode(long offset, int reclen, ReadBuffer chunk, OutputBuffer outB)
    {
        // Only the length is checked; the queued callback copies no bytes (sampleCount 0) and
        // carries reclen as the size of the buffer dispatch reads into.
        if (reclen < 0)
        {
            outB.writeInt(0);
            return DriveRedirector.INVALID_REQUEST_RESPONSE;
        }
        // Work code 3 selects the read branch of dispatch; null tells the caller the reply is sent
        // later.
        WorkDispatcher.submit(new DeviceCallback(this, (short)0, chunk, 0,reclen), 3, outB);
        return null;
    }

    /**
     * Queues a write of writeLen bytes to the device.
     */
    final byte[] encode(final ReadBuffer chunk, final int writeLen, long offset, final OutputBuffer outB)
    {
        // The upper bound keeps DeviceCallback's readFully inside the chunk: writeLen 10 with 6
        // bytes remaining is rejected.
        if (writeLen < 0 || writeLen > chunk.remaining())
        {
            outB.writeInt(0);
            return DriveRedirector.INVALID_REQUEST_RESPONSE;
        }
        // The write payload is copied into the callback here, before work code 4 runs.
        WorkDispatcher.submit(new DeviceCallback(this, (short)0, chunk, writeLen, 0), 4, outB);
        return null;
    }

    // reusable request and reply buffers
    private byte[] requestByte;
    private byte[] requestReply;
    /**
     * Reads a device-control header: 4 skipped bytes, reply length, request length, device id and
     * request code (unsigned 16-bit values cast to short), then 20 more skipped bytes, leaving the
     * chunk at the request data.
     */
    final byte[] parseHeader(final ReadBuffer chunk, final OutputBuffer outB)
    {
        chunk.skip(4);
        int replyLen = chunk.readIntLE();
        int requestLen = chunk.readIntLE();

        short rDevId = (short)chunk.readUShortLE();
        short requestCode = (short)chunk.readUShortLE();

        chunk.skip(20);

        if (requestLen < 0 || replyLen < 0 || requestLen > chunk.remaining())
        {
            outB.writeInt(0);
            return DriveRedirector.INVALID_REQUEST_RESPONSE;
        }

        // Request code 34 is refused before any device id check.
        if (requestCode == 34)
        {
            outB.writeInt(0);
            return DriveRedirector.INVALID_REQUEST_RESPONSE;
        }
        else if (settings.type == 2 && rDevId == 72)
        {
            // Only this combination runs on a worker; the device id doubles as work code, so
            // dispatch takes its default branch with replyLen as remaining.
            WorkDispatcher.submit(new DeviceCallback(this, requestCode, chunk,requestLen,replyLen), rDevId, outB);
            return null;
        }

        // synchronous device request
        if (requestByte == null || requestByte.length < requestLen)
        {
            // Buffers only grow: a 16-byte request followed by an 8-byte one reuses the 16-byte
            // array, and only requestLen bytes are given to the native call.
            requestByte = new byte[requestLen];
        }
        chunk.readFully(requestByte, 0, requestLen);
        if (requestReply == null || requestReply.length < replyLen)
        {
            requestReply = new byte[ replyLen ];
        }

        // On success all replyLen bytes of the reply buffer are sent; on failure only a zero
        // length goes out.
        if (NativeLDM.NativeWinDevice(handle, rDevId, requestCode, requestByte,
            requestLen, requestReply, replyLen))
        {
            outB.writeInt(replyLen);
            outB.writeBytes(requestReply, replyLen);
            return DriveRedirector.SUCCESS_RESPONSE;
        }

        outB.writeInt(0);
        return DriveRedirector.NOT_SUPPORTED_RESPONSE;
    }

    final byte[] buildPacket(final byte pFlags, final short numFiles, final OutputBuffer outB)
	{
	    return null;
	}

	// unsupported methods
	final boolean setMuted(final boolean parseConfig)
	{
		return false;
	}

	final boolean open(final String obj)
	{
		return false;
	}

	final boolean seek(final long offset)
	{
		return false;
	}

	final File findFile(final String docName, final String[] targets)
	{
	    return null;
	}

	final File findFileByFlag(final boolean gotFlag, final String[] fileDir)
	{
		return null;
	}

    final void setPosition(final long offset)
    {
        ; // do nothing
    }

    final long getDuration()
    {
        return 0l;
    }
	/**
	 * releases the device handle
	 */
    protected final void finalize()
    {
        // Closes the handle when the object is collected, unless an earlier applyFlag call already
        // did.
        applyFlag(false);
    }

    /*
     * Runs a queued device request and sends the reply.
     */
 	final void dispatch(final short pRDevId, final short requestCode, final byte[] cdBuffer,
 		final int remaining, final OutputBuffer att)
 	{
 	    byte[] outDatum;
 	    // pRDevId is the work code the callback was submitted with, so 3 and 4 mean read and write
 	    // and any other value is used as a device id.
 	    switch (pRDevId)
 		{
         case 3:
             byte[] data = new byte[ remaining ];
 			// remaining is the reclen from decode, so at most that many bytes are read; only len
 			// bytes follow the length in the reply.
 			int len = NativeLDM.NativeWinRead(handle, data, data.length);

    		// reply data
    		att.writeInt(len);
    		if (len != 0) att.writeBytes(data, len);
    		outDatum = DriveRedirector.SUCCESS_RESPONSE;
    		break;

    	case 4:
            // cdBuffer holds exactly the bytes encode copied; a -1 result answers
            // NO_MORE_FILES_RESPONSE, otherwise the reply is the written count followed by a zero
            // int.
            len = NativeLDM.NativeWinWrite(handle, cdBuffer, cdBuffer.length);

    		if (len == -1)
    		{
    		    att.writeInt(0);
    			outDatum = DriveRedirector.NO_MORE_FILES_RESPONSE;
    			break;
    		}
    		att.writeInt(len);
    		att.writeInt(0);
    		outDatum = DriveRedirector.SUCCESS_RESPONSE;
    		break;
 	    default:
 			byte[] b = new byte[ remaining ];
 			// cdBuffer is null when the request length was 0, because DeviceCallback copies
 			// nothing then, so 0 is passed as its length.
 			if (NativeLDM.NativeWinDevice(handle, pRDevId, requestCode, cdBuffer,
 			    cdBuffer == null ? 0 : cdBuffer.length, b, remaining))
 			{
 			    att.writeInt(b.length);
 			    att.writeBytes(b, b.length);
 			    outDatum = DriveRedirector.SUCCESS_RESPONSE;
 		    }
 			else
 			{
 			    att.writeInt(0);
 			    outDatum = DriveRedirector.NOT_SUPPORTED_RESPONSE;
 		    }
            break;
 		}

        // early exit when cancelled
        if (settings.cancelled) return;
        settings.sendReply(att, outDatum);
 	}

 	private DriveRedirector settings;

 	private long handle;
}
