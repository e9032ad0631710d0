/*
 * Declares a resettable digest that takes bytes or a stream, yields its digest, and can copy, save
 * or restore its state.
 */
package app.net.sec;

import java.io.IOException;
import java.io.InputStream;

public interface Hasher {
    Hasher copy();
    Object getState();
    void reset();
    void setState(Object object);
    void update(InputStream is) throws IOException;
    void update(byte[] data, int start, int length);
    byte[] digest();
    void updateOffset(byte[] out, int offset);
    int getDigestLength();
}
