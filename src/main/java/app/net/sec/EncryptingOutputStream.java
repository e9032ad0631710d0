package app.net.sec;

import app.audio.AudioBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream filter to encrypt a plaintext stream.
 */
public final class EncryptingOutputStream extends OutputStream {

    /** I/O stream filtered by this filter. */
    private OutputStream out;

    /** Cipher state for this filter. */
    private byte[] cipherState;

    /** Work buffer for this filter. */
    private byte[] buffer;


    /**
     * Create an encrypting filter over the specified stream using the
     * specified encryption key.
     *
     * @param newOut  the stream to write encrypted material to
     * @param key     the key array to use for encryption
     */
    public EncryptingOutputStream(final OutputStream newOut, final byte[] key) {
        out = newOut;
        cipherState = new byte[258];
        buffer = new byte[1024];
        AudioBuffer.initKey(cipherState, key, key.length);
    }


    /**
     * Write a single byte of plaintext and update the cipher state.
     *
     * @param  plain   the plaintext byte to write
     */
    public void write(final int plain) throws IOException {
        write(new byte[] {(byte) plain}, 0, 1);
    }


    /**
     * Write a block of plaintext and update the cipher state.
     *
     * @param  plain   the array containing the plaintext
     * @param  offset  the starting index of data to encrypt
     * @param  length  the number of bytes to encrypt
     */
    public void write(final byte[] plain, final int offset, final int length)
        throws IOException {
        int remain = length;
        int readFrom = offset;
        final byte[] workBuf = buffer;
        final int sectionLen = 1024;
        int writeLen;
        while (remain > 0) {
            writeLen = (remain < sectionLen ? remain : sectionLen);
            AudioBuffer.crypt(plain, readFrom, writeLen, workBuf, 0, cipherState);
            out.write(workBuf, 0, writeLen);
            readFrom += writeLen;
            remain -= writeLen;
        }
    }


    /**
     * Flush buffered data in the filter to the eventual destination.
     */
    public void flush() throws IOException {
        out.flush();
    }


    /**
     * Close the filter stream and the stream it filters.
     * This has no effect on the cipher state.
     */
    public void close() throws IOException {
        out.close();
    }


}
