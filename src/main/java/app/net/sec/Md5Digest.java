package app.net.sec;

import app.audio.AudioBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hasher implementation of MD5, a 16-byte digest.
 */
public final class Md5Digest implements Hasher {

    /** Running state for the algorithm. */
    private final int[] state;


    /** 
     * Prepare the initial state for the algorithm.
     */
    public Md5Digest() {
        this(new int[24]);
        reset();
    }


    /**
     * Create a digester using the specified state buffer.
     * 
     * @param initialState
     *            the state buffer to use
     */
    private Md5Digest(final int[] initialState) {
        state = initialState;
    }


    /**
     * Get a new digest instance with the same settings but a blank digest state.
     * The copy must be independent from and must not interfere with this object.
     * The copy does not reset the state of this object in any way.
     *
     * @return  the copy in initial or reset digest state
     */
    public Hasher copy() {
        return new Md5Digest();
    }


    /**
     * Return the current digest state. The returned state object is not
     * affected by further block writes, and does not affect the object.
     *
     * @return  the current digest state
     */
    public Object getState() {
        return state.clone();
    }


    /**
     * Get the length of the digest's output block. This value is constant
     * for the algorithm. The result may be used to prepare the length of
     * output buffers in calls to updateOffset().
     *
     * @return  the length of the digest output
     */
    public int getDigestLength() {
        return 16;
    }


    /**
     * Reset the running state of this instance.
     */
    public void reset() {
        AudioBuffer.md5Init(state);
    }


    /**
     * Set the digest state from the saved object.
     *
     * @param  aState  the digest state to use
     */
    public void setState(final Object aState) {
        System.arraycopy((int[]) aState, 0, state, 0, 24);
    }


    /**
     * Add data from an input stream to the digest. The method reads the
     * input stream until end of file or an I/O error occurs.
     *
     * @param  inputStream  the input stream to read through
     *
     * @throws IOException if the input stream throws the exception
     */
    public void update(final InputStream inputStream) throws IOException {
        final int[] digestState = state;
        final byte[] inputBuffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(inputBuffer, 0, 1024)) > 0) {
            AudioBuffer.md5Update(digestState, inputBuffer, 0, bytesRead);
        }
    }


    /**
     * Add data from a byte buffer to the digest. The configured algorithm will
     * indicate whether data is wrapped in automatic blocks or not, and how.
     * The length must be non-negative; a length of zero has no effect on
     * the digest state.
     *
     * @param  block    the array containing the additional data
     * @param  offset   the starting index of data in the array
     * @param  length   the number of bytes to process
     */
    public void update(final byte[] block, final int offset, final int length) {
        AudioBuffer.md5Update(state, block, offset, length);
    }


    /**
     * Complete the digest calculation and return the result. The algorithm
     * will indicate whether the digest will have automatic block wrapping.
     * The state of the object is reset to the initial state for the algorithm.
     *
     * @return  the completed digest value
     */
    public byte[] digest() {
        final byte[] result = new byte[16];
        AudioBuffer.md5Final(state, result, 0);
        return result;
    }


    /**
     * Complete the digest calculation and return the result into the specified
     * array. The algorithm will indicate whether the digest will have automatic
     * block wrapping. The state of the object is reset to the initial state for
     * the algorithm.
     *
     * @param  output  the array to store the result in
     * @param  offset  the starting index of the output field
     */
    public void updateOffset(final byte[] output, final int offset) {
        AudioBuffer.md5Final(state, output, offset);
    }


}
