/*
 * Implements FileIoPlatform hooks by delegating directly to JDK calls. It covers file roots and
 * path resolution, bounded random ints, socket receive buffers, file truncation, sorting an array
 * prefix, and weak references.
 */
package app.fileio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class Platform extends FileIoPlatform {

    public final File[] listRoots() {
        return File.listRoots();
    }

    public final File absoluteFile(File f) {
        return f.getAbsoluteFile();
    }

    public final File canonicalFile(File f) throws IOException {
        return f.getCanonicalFile();
    }

    public final int nextBoundedInt(Random r, int bound) {
        return r.nextInt(bound);
    }

    public final int getSocketFlags(Socket s) throws SocketException {
        // Returns the socket's receive buffer size.
        return s.getReceiveBufferSize();
    }

    public final boolean setSocketOption(Socket s, int val) throws SocketException {
        s.setReceiveBufferSize(val);
        return true;
    }

    public final boolean configureDatagram(DatagramSocket s) throws SocketException {
        s.setReceiveBufferSize(131072);
        return true;
    }

    public final boolean prepareFile(RandomAccessFile f) throws IOException {
        // Truncates the file to zero length. It returns true whenever no IOException is thrown.
        f.setLength(0);
        return true;
    }

    public final void bubbleSort(int[] a, int length) {
        // Sorts only indices 0 to length-1 in ascending order, using Arrays.sort.
        Arrays.sort(a, 0, length);
    }

    public final void sortObjects(Object[] a, int length, Comparator cmp) {
        Arrays.sort(a, 0, length, cmp);
    }

    public final Object wrap(Object o) {
        return new WeakReference(o);
    }

    public final Object unwrap(Object o) {
        // Takes the object returned by wrap. It gives null once the referent has been collected.
        return ((WeakReference)o).get();
    }

}
