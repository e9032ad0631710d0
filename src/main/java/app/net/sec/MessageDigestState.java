package app.net.sec;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hasher wrapper for the JCE cryptographic services.
 */
public final class MessageDigestState implements Hasher {

    /** Current algorithm in use. */
    private final int algorithm;

    /** Current digest state for this instance. */
    private MessageDigest digest;

    /** Output length for the current algorithm. */
    private final int digestLength;


    /**
     * Create a hasher using the JCE service matching the specified algorithm.
     *
     * @param algType  an algorithm ID for conventional digests
     *
     * @throws NoSuchAlgorithmException if the algorithm is unknown or unsupported
     */
    public MessageDigestState(final int algType) throws NoSuchAlgorithmException {
        //  Select the JCE algorithm name by the configured algorithm ID
        final String algorithmName;
        final int outSize;
        switch (algType) {
            case 1:
                algorithmName = "MD5";
                outSize = 16;
                break;
            case 3:
                algorithmName = "MD4";
                outSize = 16;
                break;
            case 2:
                algorithmName = "SHA-1";
                outSize = 20;
                break;
            default: throw new NoSuchAlgorithmException("unsupported algorithm");
        }

        //  Open the JCE algorithm and set up this object
        digest = MessageDigest.getInstance(algorithmName);
        algorithm = algType;
        digestLength = outSize;
    }


    /** Clone the specified JCE digest and convert the checked exception. */
    private static MessageDigest cloneDigest(final MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        }
        catch (final CloneNotSupportedException cnse) {
            throw new IllegalStateException(cnse.getMessage());
        }
    }


    /**
     * Get a new digest instance with the same settings but a blank digest state.
     * The copy must be independent from and must not interfere with this object.
     * The copy does not reset the state of this object in any way.
     *
     * @return  the copy in initial or reset digest state
     */
    public Hasher copy() {
        try {
            return new MessageDigestState(algorithm);
        }
        catch (final NoSuchAlgorithmException nsae) {
            //  This should not be possible, but wrap it in the unchecked exception
            throw new IllegalStateException(nsae.getMessage());
        }
    }


    /**
     * Return the current digest state. The returned state object is not
     * affected by further block writes, and does not affect the object.
     *
     * @return  the current digest state
     */
    public Object getState() {
        return cloneDigest(digest);
    }


    /**
     * Get the length of the digest's output block. This value is constant
     * for the algorithm. The result may be used to prepare the length of
     * output buffers in calls to updateOffset().
     *
     * @return  the length of the digest output
     */
    public int getDigestLength() {
        return digestLength;
    }


    /**
     * Reset the running state of this instance.
     */
    public void reset() {
        digest.reset();
    }


    /**
     * Set the digest state from the saved object.
     *
     * @param  aState  the digest state to use
     */
    public void setState(final Object aState) {
        digest = cloneDigest((MessageDigest) aState);
    }


    /**
     * Add data from an input stream to the digest. The method reads the
     * input stream until end of file or an I/O error occurs.
     *
     * @param  inStream  the input stream to read through
     *
     * @throws IOException if the input stream throws the exception
     */
    public void update(final InputStream inStream) throws IOException {
        final byte[] workBuf = new byte[1024];
        int bytesRead;
        while ((bytesRead = inStream.read(workBuf, 0, 1024)) > 0) {
            digest.update(workBuf, 0, bytesRead);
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
        digest.update(block, offset, length);
    }


    /**
     * Complete the digest calculation and return the result. The algorithm
     * will indicate whether the digest will have automatic block wrapping.
     * The state of the object is reset to the initial state for the algorithm.
     *
     * @return  the completed digest value
     */
    public byte[] digest() {
        return digest.digest();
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
        try {
            digest.digest(output, offset, digestLength);
        }
        catch (final DigestException de) {
            throw new IllegalStateException(de.getMessage());
        }
    }


}
