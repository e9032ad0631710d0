/*
 * Overrides Platform file hooks with java.io.File disk-space queries and setWritable.
 */
package app.fileio;

import java.io.File;

public class c_iotools16 extends c_iotools15 {

    @Override
    public final long getTotalSpace(final File path) {
        return path.getTotalSpace();
    }

    @Override
    public final long getFreeSpace(final File path) {
        return path.getFreeSpace();
    }

    /**
     * Reports 1 when setWritable succeeds, otherwise 0.
     */
    @Override
    public final int getFileFlags(final File file, final boolean perm, final boolean write) {
        if (file.setWritable(perm, write))
            return 1;
        return 0;
    }

}
