/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. A reference to native memory
 * handed to SGDataProc; without QuickTime it is always empty.
 */
package quicktime.util;

public final class QTPointerRef {

    public int getSize() {
        return 0;
    }

    public void copyToArray(int offset, byte[] dest, int destOffset, int length) {
        if (length > 0) {
            throw new IndexOutOfBoundsException("empty pointer");
        }
    }
}
