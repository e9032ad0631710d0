package net.jaldetra;

import java.io.IOException;

/*
 * Abstract base class for opening a persistent cache file.
 * Subclasses implement the method open,
 * which returns an instance of PersistentFile.
 */
public abstract class CacheOpener 
{
    int slot;

    protected CacheOpener(int id) 
    {
        this.slot = id;
    }

    /*
     * Opens the persistent file for this instance.
     * 
     * @return a PersistentFile object referring to the open
     * file.
     */
    public abstract PersistentFile open(int digest) throws IOException;
}
