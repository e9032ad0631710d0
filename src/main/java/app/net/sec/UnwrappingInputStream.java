/*
 * Decrypts a record-framed byte stream. Each record has a 5-byte header whose last two bytes give
 * the body length. The whole record goes to the sspi object's decrypt, which fills a shared buffer
 * with plaintext. Reads then serve bytes from that buffer and fetch a new record only when it is
 * empty. Closing closes the raw stream and then releases the sspi object.
 */
package app.net.sec;

import app.fileio.FileIoPlatform;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

import java.io.IOException;
import java.io.InputStream;

final class UnwrappingInputStream extends InputStream {
    private final c_sspi sspi;
    private InputStream is;
    private ProtoBuffer buffer;

    UnwrappingInputStream(c_sspi sspi, InputStream is) {
        this.sspi = sspi;
        this.is = is;
        // 1600 is only the starting size; readRecord swaps in a larger array when a record does
        // not fit.
        this.buffer = new ProtoBuffer(1600);
    }

    private void readRecord() throws IOException {
        ProtoBuffer buffer = this.buffer;
        byte[] data = buffer.buf;
        InputStream inputStream = this.is;
        FileIoPlatform.readFully(inputStream, data, 0, 5);
        // Header bytes 1–2, read big-endian, must equal 769, otherwise an Error rather than an
        // IOException is thrown.
        boolean match = ReadBuffer.getShortBE(data, 1, 5) == 769;
        if (!match) {
            throw new Error("invalid SSL version");
        } else {
            byte[] newBuf;
            int len;
            // The total includes the header, so a length of 2000 needs 2005 bytes; that exceeds
            // 1600, so a new array is made and the header is copied into it.
            int totalLen = (len = ReadBuffer.getShortBE(data, 3, 5)) + 5;
            if (totalLen > data.length) {
                newBuf = new byte[totalLen];
                System.arraycopy(data, 0, newBuf, 0, 5);
                data = buffer.buf = newBuf;
            }
            FileIoPlatform.readFully(this.is, data, 5, len);
            // Decrypt receives the entire record, header included, and sets the readable range of
            // buffer that read and available use.
            this.sspi.decrypt(data, totalLen, buffer);
        }
    }

    public final int read() throws IOException {
        ProtoBuffer buffer = this.buffer;
        // Loops because a record may decrypt to zero bytes, in which case the next record is read.
        while (buffer.length() == 0) {
            this.readRecord();
        }
        int start = buffer.start;
        int ret = buffer.buf[start] & 255;
        buffer.setStart(start + 1);
        return ret;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        ProtoBuffer buffer = this.buffer;
        while (buffer.length() == 0) {
            this.readRecord();
        }
        int start = buffer.start;
        int availableLength = buffer.length();
        // Returns at most what remains of the current decrypted record and never reads further
        // records to fill len.
        int toCopy = availableLength > len ? len : availableLength;
        System.arraycopy(buffer.buf, start, buf, off, toCopy);
        buffer.setStart(start + toCopy);
        return toCopy;
    }

    public final long skip(long n) throws IOException {
        int result;
        if (n > 0) {
            // Skipping reads into a scratch array of at most 1024 bytes, so it decrypts every
            // skipped byte.
            byte[] emptybuf = new byte[n < 1024 ? (int) n : 1024];
            long skipped = n;
            do {
                int size;
                if (skipped < 1024) {
                    size = (int) skipped;
                } else {
                    size = 1024;
                }
                result = this.read(emptybuf, 0, size);
                if (result > 0) {
                    skipped -= result;
                }
            } while (result > 0 && skipped > 0);
            return n - skipped;
        } else {
            return 0;
        }
    }

    public final int available() throws IOException {
        return this.buffer.length();
    }

    public final void close() throws IOException {
        try {
            this.is.close();
        } finally {
            // Release runs even when closing the raw stream throws.
            this.sspi.release();
        }
    }

    public final void mark(int readlimit) {
        // Mark and reset act on the raw stream and leave the decrypted buffer untouched.
        this.is.mark(readlimit);
    }

    public final void reset() throws IOException {
        this.is.reset();
    }

    public final boolean markSupported() {
        return this.is.markSupported();
    }
}
