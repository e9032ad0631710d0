/*
 * Opens a cache file whose path StringUtil.concat builds from basePath and the decimal text of
 * cacheSize, for example "512", writable as the constructor flag sets.
 */
package net.jaldetra;

import app.fileio.StringUtil;

import java.io.File;
import java.io.IOException;

public final class FileOpenerFactory extends CacheOpener {
  private final String basePath;
  private final boolean writable;

  public FileOpenerFactory(int index, String basePath, boolean writable) {
    super(index);
    this.basePath = basePath;
    this.writable = writable;
  }

  public final PersistentFile open(int cacheSize) throws IOException {
    String cachePath = StringUtil.concat(basePath, "" + cacheSize);
    File file = new File(cachePath);
    return new PersistentFile(file, writable);
  }
}
