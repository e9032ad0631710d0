/*
 * Presents audio bytes in a fixed 50000-byte array as an AudioInputStream: write appends bytes and
 * the read and skip methods consume them. readPos marks the next unread byte and count how many
 * remain. A write rewinds to the array start only once everything has been read, so it returns how
 * many bytes fit, possibly 0. mark and reset do nothing.
 */
package app.audio;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Implements a buffered AudioInputStream.
 */

final class AudioBufferStream extends AudioInputStream
{
    private AudioFormat format;
    private byte[] buffer;
    private int count;
    private int readPos;


    public AudioBufferStream(AudioFormat format)
    {
        // The wrapped stream and frame length only satisfy the superclass constructor; the
        // overridden reads, skip, available and getFrameLength below use this class's own array.
        super(new ByteArrayInputStream(new byte[50000]), format, 50000 / format.getFrameSize());

        this.format = format;

        this.buffer = new byte[50000];

        this.readPos = 0;
        this.count = 0;
    }

    public final int write(byte[] data, int offset, int length)
    {
        if (count <= 0) {
            count = 0;
            readPos = 0;
        }

        int next = readPos + count;
        // Free space after the unread bytes; with readPos 49000 and count 1000 this is 0, so
        // writes return 0 until readers drain everything.
        int chunk = buffer.length - next;
        if (chunk > length) {
            chunk = length;
        }

        if (chunk > 0) {
            System.arraycopy(data, offset, buffer, next, chunk);
            count += chunk;
        }

        return chunk;
    }

    public final void clear()
    {
        readPos = 0;
        count = 0;
    }

    public final int available()
    {
        return count;
    }

    public final void close()
    {
    }

    public final AudioFormat getFormat()
    {
        return format;
    }

    public final long getFrameLength()
    {
        // Counts unread bytes in whole frames; a trailing partial frame is dropped.
        return count / format.getFrameSize();
    }

    public final void mark(int readLimit)
    {
    }

    public final boolean markSupported()
    {
        return false;
    }

    public final int read()
    {
        if (count <= 0)
            return -1;
        count--;
        return buffer[readPos++] & 255;
    }

    public final int read(byte[] b)
    {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len)
    {
        // Once drained, returns -1 even when len is 0.
        if (count <= 0)
            return -1;
        if (len > count)
            len = count;
        System.arraycopy(buffer, readPos, b, off, len);
        count -= len;
        readPos += len;
        return len;
    }

    public final void reset()
    {
    }

    public final long skip(long n)
    {
        if (n > count)
            n = count;
        count -= n;
        readPos += n;
        return n;
    }


}
