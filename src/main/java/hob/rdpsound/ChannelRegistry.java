/*
 * Lookup contract: finds or adds channel entries by handle and resolves a path to a drive
 * redirector.
 */
package hob.rdpsound;

import app.fileio.ParamTable;

interface ChannelRegistry {
    ChannelBase findEntry(int handle, ParamTable params);

    void addEntry(ChannelBase entry);

    DriveRedirector lookup(String path, boolean checkWild);
}
