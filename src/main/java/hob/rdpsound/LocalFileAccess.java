/*
 * Serves drive-redirection requests on one local file or directory: opening and creating it, reads
 * and writes at offsets, truncation, moving, read-only changes, delete on close, wildcard
 * directory listing and change notification through one shared FileWatcher. When
 * NativeLDM.fltTolerance is set, native calls are tried first and java.io is the fallback. Reads
 * run in two phases: decode queues the reply header and byte count with sendPacket, then read is
 * called back to copy header and file bytes until the announced count is used up. findFile builds
 * the entry list and pattern that later findFileByFlag calls walk through listIndex.
 */
package hob.rdpsound;

import app.fileio.FileIoPlatform;
import app.fileio.HandlePool;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.SystemInfo;
import net.jaldetra.ca_mcschannel$i_data_input;
import hob.tools.OutputBuffer;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

// Local file or directory accessed through drive redirection
final class LocalFileAccess extends SoundCodec implements ca_mcschannel$i_data_input {
/**
 * Shared by every instance; it stays null unless ensureWatcher could create it, and then adding
 * and removing watches is skipped.
 */
private static FileWatcher watcher;
private WatchState state;
protected DriveRedirector options;
/**
 * Index in entries of the next candidate for findFileByFlag; -1 means no listing has been built.
 */
private int listIndex;
private String pattern;
private String[] nameCache;
private String[] entries;
/**
 * Marks entries already returned so that later lower-case or short-name passes skip them; null
 * disables those retry passes.
 */
private boolean[] listed;
// 0: exact match, 1: lower case match, 2: match against short names
private int caseMode;
private HandlePool handles;
private RandomAccessFile raf;
private boolean createdNew;
/**
 * Bytes still owed to read callbacks for the reply queued by decode.
 */
private int pendingBytes;
private ProtoBuffer readBuffer;
private OutputBuffer pending;
/**
 * True from the moment decode queues a reply until clearPending runs; release2 waits on it, and a
 * second decode in that window throws.
 */
private volatile boolean reading;
private volatile boolean waiting;

public final WatchState getState() {
    return state;
}

/**
 * Creates the watcher at most once, only with native support and not on macOS; any failure leaves
 * it null.
 */
public static synchronized void ensureWatcher() {
    if (NativeLDM.fltTolerance && !SystemInfo.isMac()) {
        try {
            if (watcher == null) {
                watcher = new FileWatcher();
            }
            return;
        }
        catch (Throwable exc) {
            return;
        }
    }
}

public      LocalFileAccess(final DriveRedirector options, final HandlePool handles, final int channelCount, final boolean stereo, final File file, final int sampleRate, final int bitsPerSample)
{
    super(channelCount, stereo, file, sampleRate, bitsPerSample);
    // Each instance owns one WatchState, which reset leaves in place.
    this.state = new WatchState();
    this.options = options;
    // Starting at -1 makes findFileByFlag return null until findFile has built a listing.
    listIndex = -1;
    this.handles = handles;
}

/**
 * Resets the attributes for a new file.
 */
public final void reset(final DriveRedirector options, final HandlePool handles, final int channelCount, final boolean stereo, final File file, final int sampleRate, final int bitsPerSample)
{
    // Re-targets the instance at another file; the watch state, read buffer and pending reply are
    // not touched here.
    this.channelCount = channelCount;
    this.stereo = stereo;
    this.file = file;
    this.sampleRate = sampleRate;
    this.bitsPerSample = bitsPerSample;
    this.options = options;
    this.volume = 0;
    listIndex = -1;
    this.handles = handles;
    nameCache = null;
    listed = null;
    pattern = null;
    raf = null;
    entries = null;
    createdNew = false;
}

/**
 * Opens or creates the file.
 * @param mode
 *    1 - open
 *    2 - create
 *    3 - open if existing, else create
 *    4 - overwrite
 *    5 - overwrite if existing, else create
 *
 * @return 1 on success, 2 if access is denied, 0 otherwise
 */
final int readSample(final int mode)
{
    // no other access is allowed on the same file if either one is deleted on close
    final File workerFile = file;
    // Builds a snapshot of the pool's active handles; if any refers to an equal File while either
    // it or this instance has stereo set, the open fails with 0 before any mode is tried.
    final HandlePool pool = handles;
    final int count = pool.activeCount();
    final Vector workerVector = new Vector(count);
    for (int scanIndex = 0; scanIndex < count; ++scanIndex) {
        workerVector.addElement(pool.get(pool.freeIdAt(scanIndex)));
    }
    boolean isAvailable = true;
    for (Enumeration enumWorkers = workerVector.elements(); enumWorkers.hasMoreElements(); ) {
        final LocalFileAccess nextWorker = (LocalFileAccess)enumWorkers.nextElement();
        if (nextWorker != null && workerFile.equals(nextWorker.file) && (nextWorker.stereo || stereo)) {
            isAvailable = false;
            break;
        }
    }
    if (!isAvailable) {
        return 0;
    }
    // Mode 3 tries openExisting and falls to createNew on any other result, including 2; for a
    // file that exists but is not readable, createNewFile then returns false and the result is 2.
    // Mode 5 likewise falls to createNew when truncation fails.
    switch(mode) {
        case 1: {
            return this.openExisting();
        }
        
        case 3: {
            if (this.openExisting() == 1) {
                return 1;
            }
            return this.createNew();
        }
        
        case 5: {
            if (this.openAndTruncate() == 1) {
                return 1;
            }
            return this.createNew();
        }
        
        case 4: {
            return this.openAndTruncate();
        }
        
        case 2: {
            return this.createNew();
        }
        
        default: {
            return 0;
        }
    }
}

/**
 * A channelCount of 1 opens a RandomAccessFile, read-write when bit 0x2 of sampleRate is set and
 * read-only otherwise; refusals by options or by the file system give 2, and an IOException gives
 * 0. Any other channelCount only requires the path to be an existing directory.
 */
private int openExisting() {
    if (channelCount == 1) {
        String access = null;
        if ((sampleRate & 0x2) != 0x0) {
            if (!options.allowWrite) {
                return 2;
            }
            if (!file.canRead() || !file.canWrite()) {
                return 2;
            }
            access = "rw";
        }
        else {
            if (!options.allowRead) {
                return 2;
            }
            if (!file.canRead()) {
                return 2;
            }
            access = "r";
        }
        boolean cleanupFlag = true;
        try {
            raf = new RandomAccessFile(file, access);
        }
        catch (IOException exc) {
            cleanupFlag = false;
        }
        if (!cleanupFlag) {
            return 0;
        }
    }
    else if (!file.isDirectory()) {
        return 0;
    }
    return 1;
}

/**
 * Requires allowWrite; a channelCount of 2 makes a directory, any other value creates an empty
 * file and fails with 2 if it already exists. Success then goes through openExisting, so the same
 * access checks decide the final result.
 */
private int createNew() {
    if (!options.allowWrite) {
        return 2;
    }
    if (channelCount != 2) {
        boolean cleanupFlag = true;
        try {
            if (!file.createNewFile()) {
                return 2;
            }
            // Lets applyFlag apply the stored attributes to the created file when it is closed.
            createdNew = true;
        }
        catch (IOException exc) {
            cleanupFlag = false;
        }
        if (!cleanupFlag) {
            return 2;
        }
    }
    else if (!file.mkdir()) {
        return 2;
    }
    return this.openExisting();
}

/**
 * For a file, seek(0) sets the length to zero; a directory succeeds unchanged. Any failure gives
 * 0, never 2.
 */
private int openAndTruncate() {
    if (this.openExisting() == 1) {
        if (channelCount == 1) {
            if (this.seek(0L)) {
                return 1;
            }
        }
        else {
            return 1;
        }
    }
    return 0;
}

/**
 * Close handler: when flagFlag is false the watch is dropped and a stereo-marked file is deleted,
 * after clearing its read-only bit if it is not writable. The stream is closed in every case, and
 * the result is false only when that deletion failed.
 */
final boolean applyFlag(final boolean flagFlag) {
    boolean result = true;
    if (!flagFlag) {
        if (watcher != null) {
            try {
                watcher.removeWatch(this);
            }
            catch (Throwable t) {}
        }
        if (stereo) {
            if (!file.canWrite()) {
                this.setMuted(false);
            }
            result = this.deleteFile();
        }
    }
    this.closeStream();
    // With native support, a file this instance created gets bitsPerSample applied as its
    // attributes on a close with flagFlag false; native errors are ignored.
    if (NativeLDM.fltTolerance) {
        try {
            if (createdNew && !flagFlag) {
                NativeLDM.NativeSetFileAttr(file.getPath(), (byte)1, 0L, 0L, 0L, 0L, bitsPerSample);
            }
        }
        catch (Throwable t2) {}
    }
    return result;
}


/**
 * delete file
 * @return boolean
 */
private boolean deleteFile() {
    // Closes the stream before deleting, since an open handle can block deletion on Windows, and
    // clears stereo so finalize does not delete again.
    if (options.allowWrite) {
        this.closeStream();
        stereo = false;
        return file.delete();
    }
    return false;
}

private void closeStream() {
    // On an IOException raf keeps its value.
    if (raf != null) {
        try {
            raf.close();
            raf = null;
            return;
        }
        catch (IOException ex) {
            return;
        }
    }
}

/**
 * Copies the buffered header followed by the file data.
 * @param buf target buffer
 * @param offset offset into buf
 * @param length number of bytes to read
 * @param value value returned
 * @return value
 */
public final int read(final byte[] buf, final int offset, final int length, final int value)
{
    // Callback after decode queued a reply: the rest of the header in readBuffer is copied first,
    // then file bytes from the current position. E.g. with 9 header bytes left and length 64, 9
    // header bytes and 55 file bytes are copied. A read error zero-fills the remainder so the
    // packet keeps its announced size.
    int outer = offset;
    int using = length;
    int uno = using;
    int dos = this.readBuffer.length();
    if (dos > 0) {
        if (dos > uno) {
            dos = uno;
        }
        System.arraycopy(this.readBuffer.buf, this.readBuffer.start, buf, outer, dos);
        this.readBuffer.setStart(this.readBuffer.start + dos);
        outer += dos;
        using -= dos;
    }
    if (using > 0) {
        try {
            raf.readFully(buf, outer, using);
        }
        catch (IOException e) {
            ProtoBuffer.writeZeros(buf, outer, using);
        }
    }
    // Once the callbacks have consumed the count decode announced, for example 9 + 100 = 109 over
    // calls of 64 and 45, the pending state is cleared.
    synchronized (this) {
        pendingBytes -= length;
        if (pendingBytes <= 0) {
            this.clearPending();
        }
    }
    return value;
}

/**
 * Callers hold the monitor, which notify needs; the output buffer is recycled and a thread waiting
 * in release2 is woken.
 */
private void clearPending() {
    readBuffer.buf = null;
    if (pending != null) {
        DriveRedirector.recycleBuffer(pending);
        pending = null;
    }
    if (waiting) {
        this.notify();
    }
    reading = false;
}

/**
 * With ff true the pending read is abandoned without waiting for its callbacks.
 */
public final synchronized void release(final boolean ff) {
    if (ff) {
        this.clearPending();
    }
}

/**
 * Blocks until no read is pending; interrupts are swallowed and the loop checks again.
 */
protected final synchronized void release2() {
    while (reading) {
        waiting = true;
        try {
            this.wait();
        }
        catch (InterruptedException e) {}
        waiting = false;
    }
}

/**
 * Read request: the count is clamped to the bytes left after offset, e.g. length 200 at offset 900
 * of a 1000-byte file gives 100, and an IOException leaves it 0. Returning null means the reply
 * goes out through sendPacket and the read callbacks; without read permission a zero count and a
 * success response are returned directly.
 */
final byte[] decode(final long offset, int length, final ReadBuffer rb, final OutputBuffer hT) {
    int read = 0;
    if (options.allowRead) {
        if (reading) {
            throw new IllegalStateException("invalid consecutive read");
        }
        try {
            raf.seek(offset);
            final long avail = raf.length() - offset;
            if (length > avail) {
                length = (int) avail;
            }
            read = length;
        }
        catch (IOException e) {}
        hT.writeInt(read);
        DriveRedirector.putStatus(hT, DriveRedirector.SUCCESS_RESPONSE);
        ProtoBuffer rq = readBuffer;
        if (rq == null) {
            readBuffer = rq = new ProtoBuffer(0);
        }
        // The bytes of hT from offset 46 up to its size become the header that read copies before
        // the file data.
        rq.wrap(hT.data, 46, hT.size);
        pending = hT;
        // The monitor covers sendPacket and the counter update, so a callback on another thread
        // cannot enter its synchronized block before pendingBytes and reading are set.
        synchronized (this) {
            options.sendPacket(rq, this, rq.length() + read);
            pendingBytes = rq.length() + read;
            reading = true;
        }
        return null;
    }
    hT.writeInt(0);
    hT.size = hT.size;
    return DriveRedirector.SUCCESS_RESPONSE;
}

/**
 * Write request: the bytes buffered in rb.data from pos to limit go first, and any remainder is
 * streamed from rb.source. E.g. length 300 with 120 buffered writes 120, then 180 via writeTo. The
 * count is measured from the file pointer, so an IOException or a missing write permission with a
 * length above 0 gives an access-denied response.
 */
final byte[] encode(final ReadBuffer rb, final int length, final long offset, final OutputBuffer hT) {
    int write = 0;
    if (options.allowWrite) {
        try {
            raf.seek(offset);
            final DataOutput output = raf;
            int left = length;
            if (length > 0) {
                final int crem = rb.limit - rb.pos;
                if (crem != 0) {
                    int dlen = crem;
                    if (crem > left) {
                        dlen = left;
                    }
                    output.write(rb.data, rb.pos, dlen);
                    rb.pos += dlen;
                    left -= dlen;
                }
                if (left != 0) {
                    if (rb.source == null) {
                        throw new Error("read out of bounds");
                    }
                    rb.source.writeTo(rb, output, left);
                }
            }
            write = (int) (raf.getFilePointer() - offset);
        }
        catch (IOException ex) {}
    }
    if (write != length) {
        return DriveRedirector.ACCESS_DENIED_RESPONSE;
    }
    hT.writeInt(write);
    hT.writeByte(0);
    return DriveRedirector.SUCCESS_RESPONSE;
}


/**
 * Seek errors, including an absent stream, are ignored.
 */
final void setPosition(final long value) {
    try {
        raf.seek(value);
        return;
    }
    catch (Throwable t) {
        return;
    }
}


/**
 * @return the current file pointer, 0 on failure
 */
final long getDuration() {
    try {
        return raf.getFilePointer();
    }
    catch (Throwable t) {}
    return 0L;
}


/**
 * Returns access denied for an unwritable path and directory-not-empty for a directory with
 * entries; the result of SoundCodec.getHeader is returned only if the move to a temporary name
 * succeeds, and the outcome of moving back is not checked.
 */
final byte[] getHeader() {
    final File uFile = file;
    if (!uFile.canWrite()) {
        return DriveRedirector.ACCESS_DENIED_RESPONSE;
    }
    if (uFile.isDirectory()) {
        String[] files;
        if ((files = file.list()) != null && files.length > 0) {
            return DriveRedirector.DIRECTORY_NOT_EMPTY_RESPONSE;
        }
    }
    // move the file to a temporary name and back
    if (!this.open(FileIoPlatform.tempFileFor(uFile).getPath())) {
        return DriveRedirector.ACCESS_DENIED_RESPONSE;
    }
    open(uFile.getPath());
    return super.getHeader();
}


/**
 * Sets or clears the read-only attribute of the file.
 */
final boolean setMuted(final boolean muteFlag) {
    // On Windows with native support the read-only bit is set or cleared directly, e.g. setting it
    // on 0x80 gives 0x01, and clearing it on 0x01 gives 0x80 because an empty set falls back to
    // the normal bit. If the attributes cannot be read or a native call throws, the java.io paths
    // below are used.
    if (NativeLDM.fltTolerance && SystemInfo.isWindows()) {
        try {
            final int[] nFA = new int[1];
            final long[] lTime = new long[1];
            final long[] lMTime = new long[1];
            final long[] lATime = new long[1];
            final char[] aFilter = new char[14];
            if (NativeLDM.NativeGetFileAttrib(file.getPath(), nFA, lTime, lMTime, lATime, aFilter)) {
                final int fAttr = nFA[0];
                int setAttr;
                // 0x01 is read-only, 0x80 is normal
                if (muteFlag) {
                    setAttr = (fAttr | 1) & ~0x80;
                }
                else {
                    setAttr = fAttr & ~1;
                    if (setAttr == 0) {
                        setAttr = 0x80;
                    }
                }
                return NativeLDM.NativeSetFileAttr(file.getPath(), (byte)1, 0L, 0L, 0L, 0L, setAttr);
            }
        }
        catch (Throwable t) {}
    }
    int flags;
    // Where getFileFlags gives a value that isNonNegative accepts, isNonZero on that value decides
    // the result, and making a directory read-only also needs a second call with both flags true
    // to pass; otherwise updateAttributes handles it.
    if (SystemInfo.isJava16OrLater() && FileIoPlatform.isNonNegative(flags = FileIoPlatform.getInstance().getFileFlags(file, !muteFlag, !muteFlag))) {
        if (!FileIoPlatform.isNonZero(flags)) {
            return false;
        }
        if (muteFlag && channelCount == 2 && !FileIoPlatform.isNonZero(FileIoPlatform.getInstance().getFileFlags(file, true, true))) {
            return false;
        }
        return true;
    }
    return this.updateAttributes(muteFlag);
}

/**
 * Handles only regular files: read-only is set with File.setReadOnly, while clearing it replaces
 * the file by a copy made with createTempFile in the same directory, which is renamed over the
 * deleted original.
 */
private boolean updateAttributes(final boolean muteFlag) {
    if (channelCount != 1) {
        return false;
    }
    if (muteFlag) {
        return file.setReadOnly();
    }
    try {
        final RandomAccessFile current = raf;
        if (current != null) {
            // The pointer is saved so the reopened stream can continue where the old one was.
            final long pointer = current.getFilePointer();
            if (channelCount != 1) {
                return false;
            }
            final String path = file.getAbsolutePath();
            // The directory is cut at the last backslash, or at the one before it when the path
            // ends with one, e.g. C:\dir\a.txt gives C:\dir\; a path with no backslash fails.
            int slash = path.lastIndexOf("\\");
            if (slash == -1) {
                return false;
            }
            if (path.length() - 1 == slash && (slash = path.lastIndexOf("\\", slash - 1)) == -1) {
                return false;
            }
            final String dirName = path.substring(0, slash + 1);
            // replace the file by a writable copy
            final File tempFile = File.createTempFile("temp", "temp", new File(dirName));
            if (!this.copyTo(tempFile)) {
                tempFile.delete();
                return false;
            }
            this.closeStream();
            boolean replaced = file.delete();
            if (!replaced) {
                tempFile.delete();
            }
            else {
                replaced = tempFile.renameTo(file);
            }
            // The stream is reopened whether or not the swap worked, and the result reflects the
            // delete and the rename.
            if (this.openExisting() != 1) {
                return false;
            }
            if (pointer != 0L) {
                raf.seek(pointer);
            }
            return replaced;
        }
        // no stream is open: replace the file by a writable copy
        raf = new RandomAccessFile(file, "r");
        try {
            final File tempFile = File.createTempFile("temp", "temp", file.getAbsoluteFile().getParentFile());
            if (!this.copyTo(tempFile)) {
                tempFile.delete();
                return false;
            }
            this.closeStream();
            if (!file.delete()) {
                tempFile.delete();
                return false;
            }
            return tempFile.renameTo(file);
        }
        finally {
            this.closeStream();
        }
    }
    catch (IOException e) {
        return false;
    }
}


/**
 * Moves the file to a new path and restores the file pointer.
 * @return false if failed
 */
final boolean open(final String aname) {
    if (!options.allowWrite) {
        return false;
    }
    // The file pointer is saved so it can be restored on the stream reopened after the move.
    long filePos = 0L;
    if (channelCount == 1) {
        try {
            filePos = raf.getFilePointer();
        }
        catch (Throwable t) {}
    }
    boolean openFlag = false;
    // The native move needs the stream closed; a file is reopened afterwards whether or not it
    // moved.
    if (NativeLDM.fltTolerance) {
        this.closeStream();
        try {
            if (NativeLDM.NativeMoveFile(file.getPath(), aname)) {
                file = new File(aname);
                openFlag = true;
            }
        }
        catch (Throwable t2) {}
        if (channelCount == 1) {
            this.openExisting();
        }
    }
    if (!openFlag) {
        try {
            boolean writeFlag = file.canWrite();
            File tempFile = new File(aname);
            // Fallback for a file: after moveFile the stream is reopened at the current path in
            // any case; a moved file that was not writable gets read-only set again, and after a
            // failed move the target path is deleted.
            if (channelCount == 1) {
                raf.close();
                try {
                    if (FileIoPlatform.moveFile(file, tempFile)) {
                        file = tempFile;
                        openFlag = true;
                    }
                }
                catch (IOException e) {}
                finally {
                    this.openExisting();
                    if (openFlag) {
                        if (!writeFlag) {
                            this.setMuted(true);
                        }
                    }
                    else {
                        tempFile.delete();
                    }
                }
            }
            else {
                // Directories are moved with renameTo.
                this.closeStream();
                if (file.renameTo(tempFile)) {
                    file = tempFile;
                    openFlag = true;
                }
                this.openExisting();
            }
        }
        catch (IOException e3) {}
    }
    try {
        if (raf != null && filePos != 0L) {
            raf.seek(filePos);
        }
    }
    catch (Throwable t3) {}
    return openFlag;
}


/**
 * Sets the end of file.
 * @return false if failed
 */
final boolean seek(final long endPos) {
    // Native path: the stream is closed, the end of file set, the File object recreated and a file
    // reopened; if the native call fails, raf.setLength on the reopened stream is tried.
    if (NativeLDM.fltTolerance) {
        boolean endFlag = false;
        this.closeStream();
        try {
            endFlag = NativeLDM.NativeSetEndOfFile(file.getPath(), endPos);
        }
        catch (Throwable t) {}
        file = new File(file.getPath());
        if (channelCount == 1) {
            this.openExisting();
        }
        if (endFlag) {
            return true;
        }
    }
    try {
        raf.setLength(endPos);
        return true;
    }
    catch (IOException ex) {
        return false;
    }
}


/**
 * Lists the directory and returns the first entry matching the name.
 *
 * @param name file name, may contain wildcards
 * @param rets receives the short name of the entry found
 * @return the file found, or null
 */
final File findFile(String name, final String[] rets) {
    String[] list = null;
    boolean listedNatively = false;
    nameCache = null;
    listed = null;
    final String original = name;
    // When tildeAware is off and noLongNames is on, the name itself goes into the native glob and
    // the pattern becomes "*" so every returned entry matches; otherwise the whole directory is
    // listed, e.g. C:\data gives C:\data\*. A null list ends the search, while an exception falls
    // back to File.list.
    if (NativeLDM.fltTolerance) {
        try {
            String pattern = name;
            String glob;
            if (!options.tildeAware && options.noLongNames) {
                glob = file + File.separator + name;
                pattern = "*";
            }
            else {
                String path = file.getPath();
                final int plen = path.length();
                if (plen >= 2 && path.charAt(plen-1) != '\\') {
                    path = path+"\\";
                }
                glob = path + "*";
            }
            if ((list = NativeLDM.NativeListFiles(glob)) == null) {
                return null;
            }
            listedNatively = true;
            name = pattern;
        }
        catch (Throwable t) {}
    }
    if (!listedNatively) {
        list = file.list();
    }
    if (list == null) {
        return null;
    }
    entries = list;
    // caseMode is set before the dot entries are checked because matchesPattern lowercases its
    // input whenever caseMode is not 0.
    caseMode = options.caseSensitive ? 0 : 1;
    String ff = null;
    String ee = null;
    int lim = 0;
    // The entries . and .. are put in front of the listing when they match the requested name, and
    // .. is left out at rootDir.
    if (matchesPattern(".", original)) {
        ff = ".";
        ++lim;
    }
    if (!file.equals(options.rootDir) && matchesPattern("..", original)) {
        ee = "..";
        ++lim;
    }
    if (lim > 0) {
        entries = new String[list.length+lim];
        int o = 0;
        if (ff != null) entries[o++] = ff;
        if (ee != null) entries[o++] = ee;
        System.arraycopy(list, 0, entries, o, list.length);
    }
    // The listed array, and with it the retry passes, exists when tildeAware is on or when
    // case-sensitive long names are used, but never for the pattern "*".
    boolean allowTildes = options.tildeAware;
    if (options.caseSensitive && !options.noLongNames) allowTildes = true;
    if (name.equals("*")) allowTildes = false;
    if (allowTildes)
        listed = new boolean[entries.length];
    if (caseMode != 0) {
        name = name.toLowerCase();
    }
    this.pattern = name;
    listIndex = 0;
    return findFileByFlag(false, rets);
}


/**
 * Returns the next entry matching the current pattern.
 * @param peek if true the position is not advanced
 * @param retFileName receives the short name of the entry found
 * @return the file found, or null
 */
final File findFileByFlag(final boolean peek, final String[] retFileName) {
    String[] entries;
    while (true) {
        if (listIndex < 0) {
            return null;
        }
        final boolean[] listed = this.listed;
        final int caseMode = this.caseMode;
        entries = this.entries;
        final int entryCount = entries.length;
        // The "*" pattern returns entries in order; in non-exact modes entries already marked as
        // listed are skipped.
        if (this.pattern.equals("*")) {
            if (caseMode > 0 && listed != null) {
                while (listIndex < entryCount && listed[listIndex]) {
                    ++listIndex;
                }
            }
            final int idx = listIndex;
            if (idx >= entryCount) {
                return null;
            }
            final String path = joinPath(entries[idx], file.getPath());
            if (retFileName != null) retFileName[0] = nameAt(idx);
            if (!peek) {
                if (listed != null) listed[idx] = true;
                ++listIndex;
            }
            return new File(path);
        }
        final String pattern = this.pattern;
        // In caseMode 2 the generated short name is matched instead of the entry, and entries
        // without one are passed over.
        for (int idx = listIndex; idx < entryCount; ++idx) {
            if (caseMode <= 0 || listed == null || !listed[idx]) {
                final String fileName = entries[idx];
                final String matchterm = (caseMode == 2) ? nameAt(idx) : fileName;
                if (matchterm != null && matchesPattern(matchterm, pattern)) {
                    final String path = joinPath(fileName, file.getPath());
                    if (retFileName != null) retFileName[0] = nameAt(idx);
                    if (!peek) {
                        if (listed != null) listed[idx] = true;
                        listIndex = idx+1;
                    }
                    return new File(path);
                }
            }
        }
        // A peek neither advances listIndex nor starts a retry pass.
        if (peek) {
            return null;
        }
        if (listed == null) {
            break;
        }
        // retry in lower case, then against the short names
        switch (caseMode) {
            // E.g. with case sensitivity, long names and tildeAware on, a failed exact pass
            // restarts in lower case, and a failed lower-case pass moves on to the short names;
            // caseMode 2 has no further pass.
            case 0:
                if (!options.noLongNames) {
                    this.caseMode = 1;
                    this.pattern = pattern.toLowerCase();
                    listIndex = 0;
                    continue;
                }
                break;
            case 1:
                break;
            default:
                listIndex = entries.length;
                return null;
        }
        if (!options.tildeAware) {
            break;
        }
        this.caseMode = 2;
        this.pattern = pattern.toLowerCase();
        listIndex = 0;
    }
    // Parking listIndex at the end leaves no entries for the scan on later calls.
    listIndex = entries.length;
    return null;
}


/**
 * Unsupported request: a zero count and a not-supported response.
 */
final byte[] parseHeader(final ReadBuffer auxBuf, final OutputBuffer hT) {
    hT.writeInt(0);
    return DriveRedirector.NOT_SUPPORTED_RESPONSE;
}

/**
 * Wildcard matcher for * and ?: exact equality succeeds at once, and otherwise a pattern without
 * wildcards fails. A * consumes input until the pattern character after it shows up, except that a
 * dot other than the last one in the input keeps it consuming. E.g. a.txt against *.txt: the star
 * consumes a, stops at the last dot, and t, x, t then match.
 */
private boolean matchesPattern(String input, final String pattern) {
    boolean wildSearch = false;
    char t = 0;  // current pattern character
    char l = 0;  // current input character
    char c = 0;  // pattern character following '*'
    int i = 0;
    int jInnercycle = 0;
    if (caseMode != 0) {
        input = input.toLowerCase();
    }
    if (input.compareTo(pattern) == 0) return true;
    if (pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1) return false;
    final int lenpt = pattern.length(), leninp = input.length();
    final int whereExt = input.lastIndexOf(".");
    while (i < leninp) {
        if (i < leninp) l = input.charAt(i);
        if (jInnercycle < lenpt) t = pattern.charAt(jInnercycle);
        if (t == '*' && !wildSearch) {
            final int inwc = jInnercycle+1;
            if (inwc < lenpt) c = pattern.charAt(inwc);
            if (l == c) {
                if (whereExt != i && l == '.') {
                    wildSearch = true;
                }
                else ++jInnercycle;
            }
            else {
                wildSearch = true;
            }
        }
        else if (t == '?' && jInnercycle != lenpt) {
            if (t == '.') return false;
        }
        else {
            if ((c == l && wildSearch || i == leninp) && ((whereExt == i && l == '.') || l != '.')) {
                if (jInnercycle < lenpt) ++jInnercycle;
                wildSearch = false;
            }
            if (t != l && t != '*') return false;
        }
        if (i < leninp) ++i;
        if (!wildSearch && jInnercycle < lenpt)
             ++jInnercycle;
    }
    // If more than one pattern character is left after the input runs out, the match holds only
    // when the pattern continues with exactly .* after the character at jInnercycle.
    if (jInnercycle < lenpt-1){
        if (pattern.substring(jInnercycle+1).compareTo(".*") == 0) {
            return true;
        }
        else return false;
    }
    return true;
}

/**
 * Copies all of raf into newFile from offset 0 and puts the source pointer back; the copy's stream
 * is always closed, and any IOException gives false.
 */
private boolean copyTo(final File newFile) {
    final RandomAccessFile source = raf;
    RandomAccessFile dest = null;
    try {
        dest = new RandomAccessFile(newFile, "rw");
        final long pos = source.getFilePointer();
        source.seek(0L);
        FileIoPlatform.copyRandomAccess(source, dest);
        if (pos != 0L) {
            source.seek(pos);
        }
    }
    catch (IOException e) {
        return false;
    }
    finally {
        if (dest != null) {
            try {
                dest.close();
            }
            catch (IOException e) {}
        }
    }
    return true;
}


/**
 * Joins with a backslash, then converts to the platform separator, e.g. a.txt in /home/x becomes
 * /home/x/a.txt on Unix.
 */
private static String joinPath(final String name, final String dir) {
    final StringBuffer sb = new StringBuffer(125);
    sb.append(dir);
    if (!dir.endsWith("\\")) sb.append("\\");
    sb.append(name);
    String path = sb.toString();
    if (File.separatorChar != '\\') {
        path = path.replace('\\', File.separatorChar);
    }
    return path;
}

/**
 * A file still marked stereo is deleted when the instance is collected.
 */
protected final void finalize() {
    if (stereo) this.deleteFile();
    this.closeStream();
}

/**
 * Short names are generated once for the whole entry list, but only when the requested entry is
 * not already a valid 8.3 name; until then such entries give null, and an empty generated name
 * also gives null.
 */
private String nameAt(final int idx) {
    if (nameCache == null) {
        final String name = entries[idx];
        if (DriveRedirector.isValid8Dot3Name(name))
            return null;
        nameCache = DriveRedirector.generateShortNames(entries);
    }
    final String s = nameCache[idx];
    if (s.length() > 0) return s;
    return null;
}

/**
 * Notification request: hT is kept as the buffer the watcher replies into; null is returned both
 * after a successful addWatch and when there is no watcher, and a failing addWatch gives a
 * no-more-files response.
 */
final byte[] buildPacket(final byte e, final short f, final OutputBuffer hT) {
    state.pendingBuf = hT;
    if (watcher != null) {
        try {
            watcher.addWatch(this, e, f);
            return null;
        }
        catch (Throwable t) {
            return DriveRedirector.NO_MORE_FILES_RESPONSE;
        }
    }
    return null;
}
}
