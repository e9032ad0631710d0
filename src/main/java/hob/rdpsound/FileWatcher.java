/*
 * Delivers native file-change events to LocalFileAccess objects. addWatch stores each object in a
 * HandlePool and hands its slot to NativeLDM.FSAddWatch; the first successful watch submits this
 * Worker to WorkDispatcher, and process then reads batches of slots and answers each object's
 * pending reply buffer. The registry, watchCount and WatchState fields are shared with that worker
 * thread and are changed only under this object's monitor.
 */
package hob.rdpsound;

import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import app.fileio.HandlePool;
import hob.tools.OutputBuffer;

final class FileWatcher implements Worker {
    private long handle = 0L;
    private int watchCount = 0;
    private HandlePool registry = new HandlePool(50);
    
    
    public FileWatcher() {
        handle = NativeLDM.FSInit(0L, 1);
    }
    
    protected final void finalize() throws Throwable {
        NativeLDM.FSInit(handle, 2);
    }
    
    
    public final synchronized void addWatch(final LocalFileAccess object, final byte b, final short s) {
        final WatchState watchState = object.getState();
        final String path = object.file.getPath();
        // A repeat call re-registers with the stored mask, flags, slot and watch id, so the new b
        // and s arguments are not applied then.
        if (!watchState.isWatched()) {
            watchState.slot = registry.add(object);
            watchState.mask = b;
            watchState.flags = s;
            try {
                watchState.watchId = NativeLDM.FSAddWatch(handle, path, watchState.mask, watchState.flags, watchState.slot, -1L);
            }
            catch (Throwable t) {
                // On a native failure the slot and state are rolled back before rethrowing, so the
                // object stays unwatched and watchCount is unchanged.
                registry.release(watchState.slot);
                watchState.watchId = -1L;
                watchState.slot = -1;
                watchState.mask = 0;
                watchState.flags = 0;
                throw t;
            }
            if (++watchCount == 1) {
                WorkDispatcher.submit(this, 0, null);
            }
            return;
        }
        NativeLDM.FSAddWatch(handle, path, watchState.mask, watchState.flags, watchState.slot, watchState.watchId);
    }
    
    
    public final synchronized void removeWatch(final LocalFileAccess object) {
        final WatchState watchState = object.getState();
        if (!watchState.isWatched()) {
            return;
        }
        final int slot = watchState.slot;
        final long watchId = watchState.watchId;
        registry.release(slot);
        watchState.watchId = -1L;
        watchState.slot = -1;
        watchState.mask = 0;
        watchState.flags = 0;
        watchState.pendingBuf = null;
        // The last argument tells the native side whether any watches remain.
        if (watchId != -1L) {
            --watchCount;
            NativeLDM.FSRemoveWatch(handle, slot, watchId, watchCount == 0);
        }
    }
    
    
    public final void process(final int n, final Object o) {
        int frame = 0;
        final int[] array = new int[256];
        // Reads batches of up to 256 slots until FSReadChanges returns -2; each slot is looked up
        // under the monitor, so removeWatch cannot free it in the middle of a reply.
        while ((frame = NativeLDM.FSReadChanges(handle, array)) != -2) {
            for (int i = 0; i < frame; ++i) {
                LocalFileAccess object = null;
                synchronized (this) {
                    if ((object = (LocalFileAccess) registry.getOrNull(array[i])) != null) {
                        final OutputBuffer buf = object.getState().pendingBuf;
                        if (buf != null) {
                            buf.writeInt(object.volume);
                            buf.writeByte(9);
                            object.options.sendReply(buf, DriveRedirector.SUCCESS_RESPONSE);
                        }
                    }
                }
            }
        }
    }
}
