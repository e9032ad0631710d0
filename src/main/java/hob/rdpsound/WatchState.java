/*
 * Per-file watch record for FileWatcher; slot -1 means no watch is registered.
 */
package hob.rdpsound;

import hob.tools.OutputBuffer;

final class WatchState {
    long watchId = -1L;
    int slot = -1;
    int mask = 0;
    int flags = 0;
    OutputBuffer pendingBuf = null;
    
    
    final boolean isWatched() {
        return slot != -1;
    }
}
