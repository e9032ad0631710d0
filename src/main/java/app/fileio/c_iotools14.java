/*
 * Platform helpers built on java.net, java.nio and java.io: address checks, timed socket connects,
 * interface listing, file/URL conversion, native byte order and exclusive file locks. backupAndOpen
 * returns a FileLock that closeOutput later releases along with its channel. runJob closes a
 * FileChannel passed as a timer job payload. Connect timing uses nanoTime, which c_iotools15
 * makes System.nanoTime.
 */
package app.fileio;

import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Vector;

public class c_iotools14 extends c_iotools13 implements JobHandler {

    public final boolean isReachable(final InetAddress address) {
        return (address instanceof Inet6Address);
    }

    /**
     * Only an Inet6Address can be link-local here; IPv4 addresses always give false.
     */
    public final boolean isMulticast(final InetAddress address) {
        if (!(address instanceof Inet6Address))
            return false;
        return ((Inet6Address) address).isLinkLocalAddress();
    }

    public final InetAddress resolveAddress(final String host, final byte[] address) throws UnknownHostException {
        return InetAddress.getByAddress(host, address);
    }

    public final String reverseLookup(final InetAddress host) {
        return host.getCanonicalHostName();
    }

    /**
     * A positive backlog is applied as the receive buffer size before connecting. The connect
     * duration goes to seedFromLong only when connect returns normally.
     */
    public final Socket connect(final InetAddress server, final int port, final int timeout, final int backlog)
            throws IOException {
        final Socket result = new Socket();
        if (backlog > 0) result.setReceiveBufferSize(backlog);
        final long started = nanoTime();
        result.connect(new InetSocketAddress(server, port), timeout);
        seedFromLong(nanoTime() - started);
        return result;
    }

    public final Object[] getNetworkInterfaces() throws SocketException {
        // Copies the enumeration into an array, giving callers a fixed snapshot.
        final Enumeration devices = NetworkInterface.getNetworkInterfaces();
        final Vector tmp = new Vector();
        while (devices.hasMoreElements())
            tmp.addElement(devices.nextElement());
        final NetworkInterface[] result = new NetworkInterface[tmp.size()];
        tmp.copyInto(result);
        return result;
    }

    public final InetAddress[] addressesOf(final Object device) {
        final Enumeration addresses = ((NetworkInterface) device).getInetAddresses();
        final Vector tmp = new Vector();
        while (addresses.hasMoreElements())
            tmp.addElement(addresses.nextElement());
        final InetAddress[] result = new InetAddress[tmp.size()];
        tmp.copyInto(result);
        return result;
    }

    public final URL toFileUrl(final File file) throws MalformedURLException {
        return file.toURI().toURL();
    }

    public final File fromFileUrl(final URL url) {
        // A URL that is not valid URI syntax yields null instead of throwing.
        try {
            return new File(new URI(url.toString()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Adds a missing slash first, so path /a/b plus c gives /a/b/c; query and fragment are dropped
     * since null is passed for both.
     */
    public final URL resolveUrl(final URL url, final String part) throws Exception {
        String path = url.getPath();
        if (!path.endsWith("/")) path = path + "/";
        return new URI(url.getProtocol(), url.getAuthority(), path + part, null, null).toURL();
    }

    public final long getClockResolution() {
        return Runtime.getRuntime().maxMemory();
    }

    public final int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 0 for big-endian, 1 for little-endian, otherwise the Platform answer.
     */
    public final int detectEndian() {
        final ByteOrder order = ByteOrder.nativeOrder();
        if (order == null) return super.detectEndian();
        if (order.equals(ByteOrder.BIG_ENDIAN)) return 0;
        if (order.equals(ByteOrder.LITTLE_ENDIAN)) return 1;
        return super.detectEndian();
    }

    /**
     * Opens read-write and tries a non-blocking lock, treating OverlappingFileLockException,
     * raised when this JVM already holds an overlapping lock, as failure. On success the file
     * stays open behind the returned FileLock; on failure it is closed and null returned.
     */
    public final Object backupAndOpen(final File file, final String mode) throws IOException {
        final RandomAccessFile attempt = new RandomAccessFile(file, "rw");
        final FileChannel channel = attempt.getChannel();
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        } catch (IOException e) {
            attempt.close();
            throw e;
        }
        if (lock != null) return lock;
        attempt.close();
        return null;
    }

    /**
     * Releasing and then closing the lock's channel also closes the file tryLock opened; I/O
     * errors are ignored.
     */
    public final void closeOutput(final Object tmp) {
        final FileLock lock = (FileLock) tmp;
        try {
            lock.release();
            lock.channel().close();
        } catch (IOException e) {
        }
    }

    /**
     * Closes under the channel's monitor so the close is serialized with other blocks synchronized
     * on it; a null payload and I/O errors are ignored.
     */
    public final void runJob(final TimerJob payload) {
        FileChannel file;
        if ((file = (FileChannel) payload.payload) == null) return;
        try {
            synchronized (file) {
                file.close();
            }
        } catch (IOException e) {
            return;
        }
    }

}
