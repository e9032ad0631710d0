package net.jaldetra;

import app.fileio.FileIoPlatform;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PersistentFile {

    Object lock;
    RandomAccessFile file;

    public PersistentFile() {
    }

    public final void seek(int offset) throws IOException {
        file.seek(offset);
    }

    public final int read(byte[] data, int off, int len) throws IOException {
        return file.read(data, off, len);
    }

    public final void write(byte[] data, int off, int len) throws IOException {
        file.write(data, off, len);
    }

    /**
     * Opens a persistent cache file, guarded by a lock file.
     * 
     * @param path
     *            The cache file.
     * @param reset
     *            true if the file is to be recreated when it cannot be prepared.
     * @throws IOException
     */
    public PersistentFile(File path, boolean reset) throws IOException {
        super();
        File lockhandleFile = new File(path.getPath() + ".lock");
        lock = FileIoPlatform.getInstance().backupAndOpen(lockhandleFile, ".renamed");
        if (lock == null) {
            throw new IOException(new StringBuffer("persistent cache file '").append(path).append("' is already in use").toString());
        }
        file = new RandomAccessFile(path, "rw");
        if (reset && !FileIoPlatform.getInstance().prepareFile(file)) {
            file.close();
            if (!path.delete()) {
                throw new IOException(new StringBuffer("failed to reset delete file ").append(path).toString());
            }
            file = new RandomAccessFile(path, "rw");
        }
    }
}
