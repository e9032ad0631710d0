package hob.rdpsound;

import hob.tools.PacketBuffer;

final class WatchState {
    long watchId = -1L;
    int slot = -1;
    int mask = 0;
    int flags = 0;
    PacketBuffer pendingBuf = null;
    
    
    final boolean isWatched() {
        return slot != -1;
    }
}
