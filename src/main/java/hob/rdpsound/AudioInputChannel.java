/*
 * Runs the client side of an audio-input dynamic channel. on_data_received parses each server
 * message by its first byte: version (1), format list (2), open (3) and format change (7). It
 * answers with packets built in ProtoBuffers whose message id sits at offset 47. A successful open
 * starts one worker thread in run(), which reads recorder blocks and sends them as message 6. It
 * takes start, format-change and close commands from commandQueue, whose lock also guards
 * threadRunning. on_close marks the channel closed, so sendPacket refuses further sends, and
 * queues the close command for the worker.
 */
package hob.rdpsound;

import app.audio.AudioManager;
import app.audio.CodecStream;
import app.audio.WaveFormat;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Dynamic virtual channel for audio input. Negotiates the recording formats
 * with the server and streams the recorded audio data to it.
 */
final class AudioInputChannel extends DynamicChannel implements Runnable {

    private final ConnectionParams params;
    private final int logLevel;
    /**
     * Formats sent back to the server in the message 2 reply, indexed by the format ids that
     * messages 3 and 7 carry; null until message 2 arrives.
     */
    private WaveFormat[] codecs;

    /**
     * Integer commands for the worker: 0 starts the recorder, 2 is followed by a format id entry,
     * 3 ends the thread; an empty queue means read and send audio (command 1). Its monitor also
     * guards threadRunning.
     */
    private final LinkedList commandQueue;
    /**
     * Bounds compared directly against getAvgBytesPerSecond() of each offered format when building
     * the format list.
     */
    private final int minQuality;
    private final int maxQuality;
    /**
     * One-byte packet with message id 5, sent just before every packet whose quality argument is
     * true.
     */
    private final ProtoBuffer qualityPacket;
    /**
     * Taken from the open message and reused when a format change reopens the recorder.
     */
    private int framesPerPacket;
    private int currentFormatId;
    /**
     * Client line format from the open message, with an extensible tag already replaced by PCM.
     */
    private WaveFormat currentFormat;
    private CodecStream recorder;
    private boolean threadRunning;
    /**
     * Set by on_close; once true, sendPacket sends nothing and returns false, which makes the
     * worker exit.
     */
    private boolean closed;

    public AudioInputChannel(ConnectionParams params)
    {
        this.params = params;
        this.logLevel = params.getTraceLevel();
        this.commandQueue = new LinkedList();

        // get min/max recording quality in bytes per seconds
        int minKBytes = params.getInt("AUDIOQUALITYINMIN", -1);
        int maxKBytes = params.getInt("AUDIOQUALITYINMAX", -1);
        int[] recQual = ConnectionParams.parseAudioQuality(
                                    params.get("AUDIOQUALITYIN"));
        if (minKBytes < 0) 
            minKBytes = recQual[0];
        if (maxKBytes < 0)
            maxKBytes = recQual[1];
        // Keeps max at least min; for example min 16000 and max 8000 become a window of exactly
        // 16000.
        if (maxKBytes < minKBytes)
            maxKBytes = minKBytes;
        this.minQuality = minKBytes;
        this.maxQuality = maxKBytes;

        // build the audio quality packet for the audio input channel
        ProtoBuffer outBuffer = new ProtoBuffer(48 + 4);
        // The payload starts at offset 47 with the message id, the same layout every packet in
        // this class uses.
        outBuffer.setStart(47);
        outBuffer.writeByte(5);
        outBuffer.markLimit();
        this.qualityPacket = outBuffer;
        params.initAudioMms();
    }

    /**
     * Synchronized so the quality packet and the following data packet leave back to back, and so
     * no send starts after on_close has set closed. A false result, from closed or from a send
     * that throws, tells run() to stop.
     */
    private synchronized boolean sendPacket(ProtoBuffer buf, boolean quality,
                                            int audioFlags)
    {
        if (this.closed) {
            return false;
        }
        try {
            if (quality) {
                send(this.qualityPacket.buf, this.qualityPacket.start,
                        this.qualityPacket.length(), 2);
            }
            send(buf.buf, buf.start, buf.length(), audioFlags);
            return true;
        }
        catch (Throwable e) {
            StringUtil.logThrowable(e);
            return false;
        }
    }

    /**
     * Returns null when the id is outside codecs or no recorder exists for that server format.
     * Otherwise it prepares the recorder with a buffer derived from the request: for example 1024
     * frames at block align 4 ask for 4096 bytes. StringUtil.scale then combines that with the
     * recorder and client byte rates, and the recorder format aligns the result.
     */
    private CodecStream openRecorder(int formatId, int framesPerPacket,
                            WaveFormat clientFmt) throws Exception
    {
        if (!isValidFormatId(formatId)) {
            return null;
        }
        WaveFormat serverFmt = this.codecs[formatId];
        CodecStream re;
        if ((re = AudioManager.getInstance()
                        .createRecorder(serverFmt)) == null) {
            return null;
        }

        // set requested size
        int reqBytes = framesPerPacket * clientFmt.getBlockAlign();
        WaveFormat recFmt = re.getFormat();
        int bufSize = StringUtil.scale(recFmt.getAvgBytesPerSecond(),
                reqBytes, clientFmt.getAvgBytesPerSecond());
        re.prepare(recFmt.alignSize(bufSize, true));
        return re;
    }

    /**
     * Dispatches on the first byte of the message; any id other than 1, 2, 3 or 7 throws an Error.
     */
    protected final void on_data_received(byte[] buf, int len)
    {
        ReadBuffer inBuffer = new ReadBuffer(buf, 0, len);
        int msgId = inBuffer.readUnsignedByte();
        switch (msgId) {

            // server sends its version to the client
            case 1 : {
                // skip version value
                inBuffer.readIntLE();

                // send own version number 1
                ProtoBuffer outBuffer = new ProtoBuffer(48 + 4);
                outBuffer.setStart(47);
                outBuffer.writeByte(1);
                outBuffer.writeIntLEAt(1);
                outBuffer.markLimit();
                sendPacket(outBuffer, false, 0);
                break;
            }

            // server sends audio input formats to the client
            case 2 : {
                // The loop below also stops when the input runs out, so a count larger than the
                // data present is cut short.
                int formatCount = inBuffer.readIntLE();
                inBuffer.readUShortLE(); // index (always zero)
                inBuffer.readUShortLE(); // parameters (always zero)

                AudioManager audioMgr = AudioManager.getInstance();
                // Capacity is at least 1024 bytes or the input length plus 9, covering the
                // trailing 9 zero bytes written after the formats.
                int findSize = Math.max(len + 9, 1024);
                ProtoBuffer outBuffer = new ProtoBuffer(findSize + 47);
                outBuffer.setStart(47);
                outBuffer.writeByte(2);
                // Reserves the count and size ints that are filled in at offset 48 once the list
                // is written.
                outBuffer.skip(8); // fill in later

                // collect supported device formats
                Vector formats = new Vector();
                WaveFormat lowestDiff = null;
                WaveFormat highestDiff = null;
                for (int f = 0; f < formatCount && inBuffer.remaining() > 0;
                        f++)
                {
                    // read next client audio format from buffer
                    WaveFormat fmt = WaveFormat.readHeader(inBuffer, true);

                    // check that server support device for this format
                    if (audioMgr.canRecordFormat(fmt)) {
                        if (logLevel > 1) {
                            System.out.println("RDPSoundRec[" + channelId +
                                "]: Supported - " + fmt +
                                (fmt.hasChanged() ? " (changed)" : ""));
                        }

                        // add to list of sent formats but only when it is 
                        // within the configured min to max audio quality
                        int bps = fmt.getAvgBytesPerSecond();
                        // Only recordable formats inside the configured byte-rate window go into
                        // the reply.
                        if (bps >= this.minQuality && bps <= this.maxQuality) {
                            formats.addElement(fmt);
                        }

                        // also keep track of format with closest rate
                        int diff = Math.abs(this.minQuality -
                                            fmt.getAvgBytesPerSecond());
                        if (lowestDiff == null || diff <
                                Math.abs(this.minQuality - 
                                         lowestDiff.getAvgBytesPerSecond()))
                        {
                            lowestDiff = fmt;
                        }
                        diff = Math.abs(this.maxQuality -
                                        fmt.getAvgBytesPerSecond());
                        if (highestDiff == null || diff <
                                Math.abs(this.maxQuality - 
                                         highestDiff.getAvgBytesPerSecond()))
                        {
                            highestDiff = fmt;
                        }
                    }
                    else {
                        if (logLevel > 2) {
                            System.out.println("RDPSoundRec[" + channelId + 
                                "]: NOT Supported - " + fmt);
                        }
                    }
                }

                // add format with closest value when nothing was supported
                if (formats.isEmpty() && lowestDiff != null &&
                    highestDiff != null)
                {
                    int lowestDiffVal = Math.abs(this.minQuality - 
                            lowestDiff.getAvgBytesPerSecond());
                    int highestDiffVal = Math.abs(this.maxQuality - 
                            highestDiff.getAvgBytesPerSecond());
                    if (lowestDiffVal <= highestDiffVal) {
                        formats.addElement(lowestDiff);
                    }
                    else {
                        formats.addElement(highestDiff);
                    }
                }

                // send the list of supported receiver formats
                formatCount = formats.size();
                for (int f = 0; f < formatCount; f++) {
                    int size = ((WaveFormat)formats.elementAt(f))
                        .writeHeader(outBuffer.buf, outBuffer.pos, true);
                    outBuffer.skip(size);
                }
                outBuffer.writeZeroBytes(9);
                int endPos = outBuffer.pos;

                // set values and markers for output buffer
                outBuffer.setLimit(endPos);
                // Offset 48 is the byte just after the message id at 47.
                outBuffer.pos = 48; // start + 1
                outBuffer.writeIntLEAt(formatCount);
                // The size field counts the bytes after it up to endPos, that is the written
                // format headers plus the 9 zero bytes.
                outBuffer.writeIntLEAt((endPos - outBuffer.pos) - 4);
                sendPacket(outBuffer, true, 0);

                // save list of codecs in memory for later use
                WaveFormat[] fs = new WaveFormat[formatCount];
                formats.copyInto(fs);
                this.codecs = fs;
                break;
            }

            // open a recorder stream with the provided format
            case 3 : {
                // Reads frames per packet, the format id into codecs, and the client line format,
                // in that order.
                int framesPerPacket = inBuffer.readIntLE();
                int formatId = inBuffer.readIntLE();
                WaveFormat clientFmt = WaveFormat.readHeader(inBuffer, true);
                if (logLevel > 2) {
                    WaveFormat serverFmt = isValidFormatId(formatId) ?
                            this.codecs[formatId] : null;
                    System.out.println("RDPSoundRec[" + channelId +
                        "]: Open - line(" + clientFmt + ") - codec(" + 
                        serverFmt + ") - " + framesPerPacket +
                        " frames per packet");
                }
                // replace an extensible format (65534) by plain PCM (1)
                if (clientFmt.getFormatTag() == 65534)
                {
                    // Keeps channels, rates, block align and bits of the extensible format but
                    // uses tag 1 with no extra data.
                    clientFmt = new WaveFormat(1,
                            clientFmt.getChannels(), clientFmt.getSampleRate(),
                            clientFmt.getAvgBytesPerSecond(),
                            clientFmt.getBlockAlign(),
                            clientFmt.getBitsPerSample(), 0, null);
                }

                final int bufSize = 48 + 4;

                // try to open the recorder stream
                int status = -1;
                ProtoBuffer outBuffer = new ProtoBuffer(bufSize);
                outBuffer.setStart(47);
                outBuffer.writeByte(4);
                try {
                    if ((this.recorder = openRecorder(formatId, framesPerPacket,
                                clientFmt)) != null)
                    {
                        status = 0;
                    }
                }
                catch (Exception e) {
                    params.reportError("c_dynvc_audio_input: open failed", e);
                }
                outBuffer.writeIntLEAt(status);
                outBuffer.markLimit();
                // The format id packet goes out before the open reply, whether or not opening
                // succeeded.
                sendFormatId(formatId);
                sendPacket(outBuffer, false, 0);

                // start the recording thread when opening was successful
                if (status == 0) {
                    this.currentFormatId = formatId;
                    this.framesPerPacket = framesPerPacket;
                    this.currentFormat = clientFmt;
                    // On success the settings are saved first, then the queue is cleared and
                    // command 0 is queued. Because the thread starts inside the same lock after
                    // command 0 was queued, its first command is always 0. A second open while the
                    // thread runs reuses that thread.
                    LinkedList q = this.commandQueue;
                    synchronized (q) {
                        q.clear();
                        q.addLast(new Integer(0)); // start recorder command
                        if (!this.threadRunning) {
                            this.threadRunning = true;
                            new Thread(this).start();
                        }
                    }
                }
                break;
            }

            // sets a format based on id
            case 7 : {
                int id = inBuffer.readIntLE();
                if (!isValidFormatId(id)) {
                    if (logLevel > 2) {
                        System.out.println("RDPSoundRec[" + channelId + 
                                "]: Format change - invalid id " + id);
                    }
                    break;
                }
                WaveFormat fmt = this.codecs[id];
                if (logLevel > 2) {
                    System.out.println("RDPSoundRec[" + channelId + 
                            "]: Format change - codec(" + fmt + ")");
                }
                LinkedList q = this.commandQueue;
                // Both entries are added under one lock so run() always removes the command and
                // its id together.
                synchronized (q) {
                    q.addLast(new Integer(2)); // change format command
                    q.addLast(new Integer(id));
                }
                break;
            }
           
            // unsupported message id
            default : {
                throw new Error("unsupported message id 0x" +
                                Integer.toHexString(msgId));
            }
        }
    }

    /**
     * False before any format list has been received (codecs null) and for ids outside its range.
     */
    private boolean isValidFormatId(int formatId)
    {
        WaveFormat[] cs = this.codecs;
        return cs != null && formatId >= 0 && formatId < cs.length;
    }

    /**
     * Sends message 7 with the id, without the quality packet.
     */
    private void sendFormatId(int formatId)
    {
        // send format id of current audio input
        final int findSize = 48 + 4;
        ProtoBuffer outBuffer = new ProtoBuffer(findSize);
        outBuffer.setStart(47);
        outBuffer.writeByte(7);
        outBuffer.writeIntLEAt(formatId);
        outBuffer.markLimit();
        sendPacket(outBuffer, false, 0);
    }

    public final void run()
    {
        LinkedList q = this.commandQueue;
        // Starts with capacity 47 only; the setup after command 0 grows it before the first read.
        ProtoBuffer outBuffer = new ProtoBuffer(48 - 1);
        int fmtWritePos = 0;
        int audioFlags = 0;
        try {
            while (channelManager != null) {

                // take next command from queue, read data when it is empty
                int cmdId = 1;
                int formatId = 0;
                synchronized (q) {
                    if (!q.isEmpty()) {
                        cmdId = ((Integer)(q.removeFirst())).intValue();
                        if (cmdId == 2) {
                            formatId = ((Integer)(q.removeFirst())).intValue();
                        }
                    }
                }
                switch (cmdId) {

                    // start the recorder
                    case 0 : {
                        break;
                    }

                    // read and send one block of recorder data
                    case 1 : {
                        // Each block rebuilds the packet: message id 6 at offset 47, then audio
                        // data starting at 48.
                        outBuffer.setStart(47);
                        outBuffer.writeByte(6);
                        int writePos = outBuffer.pos;
                        int len;
                        // fmtWritePos is the bufSize computed in the setup step; a negative length
                        // ends the thread through the Throwable handler.
                        if ((len = this.recorder.read(outBuffer.buf,
                                    writePos, outBuffer.capacity() - writePos,
                                    fmtWritePos)) < 0)
                        {
                            throw new Exception("read from recorder failed");
                        }
                        // A zero-length read sends nothing and polls the queue again.
                        if (len != 0) {
                            // send audio data packet to plugin
                            outBuffer.setLimit(writePos + len);
                            if (logLevel > 3) {
                                System.out.println("RDPSoundRec[" + channelId +
                                    "]: Audio data - length " + len);
                            }
                            // A refused send (closed channel or failed send) ends the thread;
                            // finally still closes the codec.
                            if (!sendPacket(outBuffer, true, audioFlags)) {
                                return;
                            }
                        }
                        // Skips the restart and resizing below, which only follow commands 0 and
                        // 2.
                        continue;
                    }

                    // change the audio format
                    case 2 : {
                        // send same format when not changed (re-sync)
                        if (this.currentFormatId == formatId) {
                            sendFormatId(formatId);
                            continue;
                        }
                        // reopen recorder with new format
                        CodecStream old = this.recorder;
                        old.stop();
                        old.closeCodec();
                        this.recorder = openRecorder(formatId, 
                                this.framesPerPacket,this.currentFormat);
                        this.currentFormatId = formatId;
                        if (logLevel > 3) {
                            System.out.println("RDPSoundRec[" + channelId +
                                "]: Format changed - id " + formatId);
                        }
                        sendFormatId(formatId);
                        break;
                    }

                    // command thread closes channel
                    case 3 : {
                        return;
                    }

                    // unknown command
                    default : {
                        throw new Error("invalid internal command " + cmdId);
                    }
                }

                // command executed successfully. start (or restart) recorder
                this.recorder.start();

                // update output packet size when format has changed
                int reqBytes = this.framesPerPacket * 
                        this.currentFormat.getBlockAlign();
                WaveFormat inFormat = this.recorder.getFormat();
                WaveFormat outFormat = this.recorder.outputFormat;
                int bufSize = StringUtil.scale(inFormat.getAvgBytesPerSecond(),
                            reqBytes, this.currentFormat.getAvgBytesPerSecond());
                int readSize = outFormat.alignSize(StringUtil.scale(
                            outFormat.getAvgBytesPerSecond() << 1, bufSize,
                            inFormat.getAvgBytesPerSecond()), true);
                outBuffer.ensureCapacity(readSize + 48);
                fmtWritePos = bufSize;
                // PCM (1) and extensible (65534) input formats send audio with flags 0; every
                // other tag uses 0x4.
                switch (inFormat.getFormatTag()) {
                    // PCM and extensible formats
                    case 1 :
                    case 65534 : {
                        audioFlags = 0x00000000;
                        break;
                    }
                    default : {
                        audioFlags = 0x00000004;
                        break;
                    }
                }

                // show successful start information
                if (logLevel > 2) {
                    System.out.println("RDPSoundRec[" + channelId +
                       "]: Started - recorder line " + inFormat);
                }
            }
        }
        catch (Throwable e) {
            StringUtil.logThrowable(e);
            params.reportError("c_dynvc_audio_input: recording failed", e);
            detach();
        }
        finally {

            // close recorder stream (must be already stopped)
            try {
                this.recorder.closeCodec();
            }
            catch (Throwable t) {
                StringUtil.logThrowable(t);
            }
            // Cleared under the queue lock so a later open message sees the thread as gone and
            // starts a new one.
            synchronized (q) {
                this.threadRunning = false;
            }
            if (logLevel > 3) {
                System.out.println("RDPSoundRec[" + channelId +
                    "]: Thread closed");
            }
        }
    }

    /**
     * Synchronized with sendPacket, so once closed is set no new send can begin.
     */
    protected final synchronized void on_close(boolean normalClose)
    {
        if (logLevel > 2) {
            System.out.println("RDPSoundRec[" + channelId + "]: Close - " +
                    (normalClose ? "default" : "abnormal"));
        }

        // set that the channel is closed and tell recording thread to close
        this.closed = true;
        LinkedList q = this.commandQueue;
        synchronized (q) {
            // Only a running worker needs stopping: the recorder is stopped here and command 3
            // makes the thread return on its next poll.
            if (this.threadRunning) {
                this.recorder.stop();
                q.addLast(new Integer(3));
            }
        }
    }
}
