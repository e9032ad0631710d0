/*
 * Wraps a native wave device handle whose id selects the role: write works only for id 1 and read
 * only for id 2. The check for the native library runs once and is cached in static fields. open
 * turns the format into a header, gets a handle and sets chunk sizes; the other methods act on the
 * handle only while it is nonzero, under the instance monitor. Reads and writes leave the monitor
 * during the native transfer and set inUse, so a concurrent close leaves the handle for the
 * transfer to close when it ends. getPosition widens a native counter that wraps at 2^32.
 */
package app.audio;

/**
 * Encapsulates a Win32 WAVE device (for playing and recording unencoded
 * audio directly through the system).
 */

final class cn_mmsupport
{
    private static String tag = "cn_mmsupport";
    private static boolean libraryChecked = false;
    private static boolean libraryAvailable = false;

    private final int deviceId;
    private final int bufferMs;
    private long nativeHandle;
    private WaveFormat format;
    private long lastPosition, positionWrapOffset;
    private int chunkSize, ioChunkSize;
    private boolean inUse;
    private boolean playing;


    //
    // native methods
    //

    private static native int n_get_number_of_devices(int direction);
    private static native boolean n_is_format_supported(int deviceId, int deviceAlternativeId, byte[] header);
    private native long n_open(int deviceId, int deviceAlternativeId, byte[] header);
    private static native void n_set_chunk_size(long handle, int chunkSize, int ioChunkSize);
    private static native boolean n_can_write(long handle);
    private static native int n_write(long handle, byte[] data, int offset, int length);
    private static native int n_read(long handle, byte[] data, int offset, int length);
    private static native boolean n_start(long handle);
    private static native boolean n_stop(long handle);
    private static native int n_available(long handle);
    private static native long n_get_position(long handle);
    private static native long n_get_time_position(long handle);
    private static native boolean n_reset(long handle);
    private static native void n_drain(long handle);
    private static native void n_flush(long handle);
    private static native boolean n_close(long handle);
    private static native boolean n_set_volume(long handle, int l, int r);
    private static native int n_get_volume(long handle);
    public static native boolean n_init_hpfc();
    public static native long n_get_hpfctick();


    //
    // bootstrapper
    //

    public static boolean isAvailable()
    {
        if (!libraryChecked) {
            libraryChecked = true;
            libraryAvailable = AudioManager.isLibraryLoadable("hobjnimms");
        }
        return libraryAvailable;
    }

    public static int getDeviceCount(int flags)
    {
        // -1 means the native library cannot be loaded, as distinct from a count of zero.
        if (!isAvailable())
            return -1;
        return n_get_number_of_devices(flags);
    }


    //
    // properties
    //

    public cn_mmsupport(int deviceId)
    {
        this.deviceId = deviceId;
        // bufferMs divides the byte rate in open, so id 1 gets chunks of about 1/20 second and
        // other ids about 1/50 second.
        if (this.deviceId == 1) {
            this.bufferMs = 20;
        } else {
            this.bufferMs = 50;
        }
    }

    /**
     * Determines if the MMSystem would accept the specified audio format.
     * @param format format
     * @return true if format supported of Windows
     */

    public final boolean isFormatSupported(WaveFormat format)
    {
        // The header is written in the same extended form that open passes to the native side.
        byte[] hdr = new byte[format.getHeaderSize(true)];
        format.writeHeader(hdr, 0, true);
        return n_is_format_supported(deviceId, -1, hdr);
    }

    public final synchronized boolean open(WaveFormat format)
    {
        // A second open is refused until close has run.
        if (nativeHandle != 0) {
            return false;
        }

        byte[] hdr = new byte[format.getHeaderSize(true)];
        format.writeHeader(hdr, 0, true);

        nativeHandle = n_open(deviceId, -1, hdr);
        if (nativeHandle != 0) {
            // round the chunk size to the nearest whole block
            int chsz = format.getAvgBytesPerSecond() / bufferMs;
            int rem = chsz % format.getBlockAlign();
            // A byte rate below bufferMs yields 0, so one block is used. Example: 22050 bytes per
            // second with block 2 and bufferMs 50 gives 441, remainder 1, which is not below 1, so
            // it rounds up to 442.
            if (chsz == 0) {
                chsz = format.getBlockAlign();
            } else if (rem > 0) {
                if (rem < format.getBlockAlign() / 2) {
                    chsz -= rem;
                } else {
                    chsz += format.getBlockAlign() - rem;
                }
            }
            this.format = format;
            this.chunkSize = chsz;
            // For id 1 the flag is set to true only so that stop runs, leaving the device stopped
            // until start is called; a failed stop is only logged.
            if (deviceId == 1) {
                this.ioChunkSize = bufferMs << 1;
                this.playing = true;
                if (!this.stop() && AudioManager.log.isEnabled()) {
                    AudioManager.log.warn(tag, "open", "could not stop the device");
                }
            } else {
                this.ioChunkSize = bufferMs / 2;
                this.playing = false;
            }
            // The native side gets the chunk size and ioChunkSize, which is 40 for id 1 and 25
            // otherwise.
            n_set_chunk_size(nativeHandle, chsz, this.ioChunkSize);
        }
        return (nativeHandle != 0);
    }

    public final synchronized boolean isOpen()
    {
        return (nativeHandle != 0);
    }


    //
    // functions
    //

    /**
     * Returns number of bytes that can be written without blocking.
     * @return number of bytes available in output buffer
     */

    public final synchronized int available()
    {
        return (isOpen() ? n_available(nativeHandle) : 0);
    }

    public final int write(byte[] data, int offset, int length)
    {
        int blockAlign;
        long handle;

        // The handle and block size are captured under the lock so the native loop runs without
        // it; inUse keeps close from freeing the handle meanwhile.
        synchronized (this) {
            if (nativeHandle == 0)
                return -1;
            if (deviceId != 1)
                return -1;
            blockAlign = format.getBlockAlign();
            handle = nativeHandle;
            inUse = true;
        }

        try {
            // Example: length 10 with block 4 sends 8 bytes; the caller must resend the other 2.
            int lmt = length - length % blockAlign;   // truncate insufficient frames
            int transferred = 0;
            while (transferred < lmt) {
                // When the device takes no more, the bytes sent so far are returned, or -1 if none
                // were.
                if (!n_can_write(handle)) {
                    if (transferred > 0) {
                        break;
                    } else {
                        return -1;
                    }
                }

                int chunkBytes = lmt - transferred;
                if (chunkBytes > chunkSize) {
                    chunkBytes = chunkSize;
                }
                int written = n_write(handle, data, offset, chunkBytes);
                // A negative native result ends the loop and returns the bytes sent before it.
                if (written < 0) {
                    break;
                }
                transferred += written;
                offset += written;
            }
            return transferred;
        } finally {
            synchronized (this) {
                inUse = false;
                // If close ran, or a new handle was opened, during the transfer, the old handle is
                // closed here.
                if (nativeHandle != handle) {
                    n_close(handle);
                }
            }
        }
    }

    public final synchronized boolean start()
    {
        if (nativeHandle != 0) {
            // isPlaying follows the last start or stop call, not the native result.
            this.playing = true;
            return n_start(nativeHandle);
        }
        return false;
    }

    public final synchronized boolean isPlaying()
    {
        return this.playing;
    }

    public final synchronized boolean stop()
    {
        if (nativeHandle != 0) {
            this.playing = false;
            return n_stop(nativeHandle);
        }
        return false;
    }

    public final synchronized long getPosition()
    {
        if (nativeHandle == 0) {
            return 0;
        }

        long position = n_get_position(nativeHandle);
        // Any smaller reading counts as a wrap: previous 4294967000 and now 200 returns
        // 4294967496.
        if (position < lastPosition) {
            positionWrapOffset += 4294967296L;
        }
        lastPosition = position;

        return (positionWrapOffset + position);
    }

    public final synchronized long getTimePosition()
    {
        if (nativeHandle != 0) {
            return n_get_time_position(nativeHandle);
        } else {
            return 0;
        }
    }

    public final synchronized boolean reset()
    {
        // The position counters restart at zero whether or not a handle is open.
        lastPosition = 0;
        positionWrapOffset = 0;

        if (nativeHandle != 0) {
            if (isPlaying()) {
                stop();
            }
            return n_reset(nativeHandle);
        } else {
            return false;
        }
    }

    public final synchronized void drain()
    {
        if (isOpen() && isPlaying()) {
            n_drain(nativeHandle);
        }
    }

    public final synchronized void flush()
    {
        if (isOpen()) {
            n_flush(nativeHandle);
        }
    }

    public final synchronized boolean close()
    {
        if (nativeHandle != 0) {
            // reset stops playback and zeroes the position counters before the handle is released.
            if (playing) reset();
            // a handle still in use is closed by the pending read or write
            boolean ok = (inUse ? true : n_close(nativeHandle));
            // The handle is cleared even when a transfer still holds it; that transfer sees the
            // mismatch in its finally block and closes it.
            this.nativeHandle = 0;
            this.format = null;
            return ok;
        } else {
            return false;
        }
    }

    protected final void finalize()
    {
        if (nativeHandle != 0) {
            close();
        }
    }


    public final int read(byte[] data, int offset, int length)
    {
        int blockAlign;
        long handle;

        synchronized (this) {
            if (nativeHandle == 0)
                return -1;
            if (deviceId != 2)
                return -1;
            blockAlign = format.getBlockAlign();
            handle = nativeHandle;
            inUse = true;
        }

        try {
            int lmt = length - length % blockAlign;   // truncate insufficient frames
            // One native read with no retry loop; its result, including any negative value, is
            // passed through.
            return n_read(handle, data, offset, lmt);
        } finally {
            synchronized (this) {
                inUse = false;
                if (nativeHandle != handle) {
                    n_close(handle);
                }
            }
        }
    }

    public final synchronized void setVolume(int left, int right)
    {
        if (isOpen())
            n_set_volume(nativeHandle, left, right);
    }

    public final synchronized int getVolume()
    {
        // -1 reports a closed device.
        if (isOpen())
            return n_get_volume(nativeHandle);
        else
            return -1;
    }

}
