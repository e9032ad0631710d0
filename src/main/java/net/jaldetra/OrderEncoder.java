package net.jaldetra;

import app.awt.DisplayHelper;
import hob.rdp.ui.DisplayDriver;

import java.io.IOException;

public class OrderEncoder {
    private Rect2[] keyboardStates;
    private Rect2 currentKeyboard;
    private Size[] sequenceStates;
    private Size currentSequence;
    private UpdateListener listener;
    private boolean useBatch;
    public int flags;
    private int pendingMode;
    private int pendingFlags;
    public int mode;
    private final int[] cacheHits;
    private long lastCacheTime;
    private int lastCacheFlags;
    private final byte[] cacheTable;
    public DisplayDriver cache;

    public static int mergeOrderFlags(int from, int to) {
        if ((to & 0x10000) != 0) {
            if ((to & 1) != 0)
                from |= 2;
            else
                from &= -3;
            from |= 0x20000;
        }

        if ((to & 0x20000) != 0) {
            if ((to & 2) != 0)
                from |= 4;
            else
                from &= -5;
            from |= 0x40000;
        }

        if ((to & 0x40000) != 0) {
            if ((to & 4) != 0)
                from |= 1;
            else
                from &= -2;
            from |= 0x10000;
        }

        return from;
    }

    public static int defaultCapabilities() {
        return DisplayHelper.getInstance().getKeyModifiers(7);
    }

    public OrderEncoder() {
        keyboardStates = new Rect2[1];
        currentKeyboard = new Rect2();
        keyboardStates[0] = currentKeyboard;

        sequenceStates = new Size[1];
        currentSequence = new Size();
        sequenceStates[0] = currentSequence;

        pendingFlags = -1;

        cacheTable = new byte[512];

        lastCacheTime = 0;

        cacheHits = new int[3];
    }

    public synchronized void setOutput(UpdateListener listener, int flags) {
        this.listener = listener;
        this.useBatch = (flags & 0x28) != 0;
        this.flags = flags;
    }

    private synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public final int getCacheSize() {
        int size = 0;
        DisplayDriver cache = this.cache;
        if (cache != null)
            size = cache.getOffset();

        if (size == 0)
            size = DisplayHelper.getInstance().getKeyModifiers(7);

        return size;
    }

    public final synchronized int lookupCache(int build, int mode) {
        int cacheBuild = 0;
        DisplayDriver cache = this.cache;
        if (cache != null)
            cacheBuild = cache.probe(build, mode);

        if (cacheBuild == 0)
            cacheBuild = DisplayHelper.getInstance().setKeyState(build, mode);

        lastCacheTime = System.currentTimeMillis();

        lastCacheFlags = cacheBuild >> 16;

        if ((cacheBuild & 1) != 0)
            cacheHits[0] += 1;

        if ((cacheBuild & 2) != 0)
            cacheHits[1] += 1;

        if ((cacheBuild & 4) != 0)
            cacheHits[2] += 1;

        return cacheBuild;
    }

    public final synchronized void setOrderFlags(int flags) {
        int mode = 0;
        if ((flags & 2) != 0)
            mode = 1;

        if ((flags & 4) != 0)
            mode |= 2;

        if ((flags & 1) != 0)
            mode |= 4;

        setMode(flags);
        lookupCache(7, mode);
    }

    // Hits older than one second are discarded.
    public final synchronized boolean checkCacheHit(int index, int flags, boolean decrement) {
        long now = System.currentTimeMillis();

        if (now - lastCacheTime > 1000L) {
            lastCacheTime = 0;
            lastCacheFlags = 0;
            return false;
        }

        if ((lastCacheFlags & flags) == 0)
            return false;

        if (cacheHits[index] == 0)
            return false;

        if (decrement)
            cacheHits[index] -= 1;

        return true;
    }

    private synchronized void sendOrder(int opcode, int arg1, int arg2, int arg3, int arg4) throws IOException {
        Rect2 kb = currentKeyboard;

        kb.flags = opcode;
        kb.left = arg1;
        kb.top = arg2;
        kb.right = arg3;
        kb.bottom = arg4;

        UpdateListener l = listener;
        if (l != null)
            l.onRects(keyboardStates, 1);
    }

    private synchronized void sendPair(int code, int arg) throws IOException {
        Size seq = currentSequence;

        seq.width = code;
        seq.height = arg;

        UpdateListener l = listener;
        if (l != null)
            l.onSizes(sequenceStates, 1);
    }

    public final void sendCodeOrder(int opcode, int code) throws IOException {
        if (pendingMode != 0) {
            pendingFlags = code;
            return;
        }

        code &= 15;
        mode = code;

        if (useBatch) {
            sendPair(0x60 | code, 0);
            return;
        }

        sendOrder(opcode, 0, 0, code, 0);
    }

    public void sendPoint(int opcode, int x, int y) throws IOException {
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        if (useBatch) {
            sendPair(524320, x | y << 16);
            return;
        }

        sendOrder(opcode, 32769, 2048, x, y);
    }

    public void sendOpaqueRect(int opcode, int x, int y, int flags) throws IOException {
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        int topBits = flags & 28672;
        int code = topBits | 32768;
        pendingMode = topBits;

        if (useBatch) {
            sendPair(32 | code << 8, x | y << 16);
            return;
        }

        sendOrder(opcode, 32769, code, x, y);
    }

    public void sendPatternBlt(int opcode, int x, int y, int flags) throws IOException {
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        int code = flags & 28672;
        pendingMode = 0;

        if (useBatch)
            sendPair(32 | code << 8, x | y << 16);
        else
            sendOrder(opcode, 32769, code, x, y);

        if (pendingFlags != -1) {
            int pending = pendingFlags;
            pendingFlags = -1;
            sendCodeOrder(opcode, pending);
        }
    }

    public void sendMemBlt(int opcode, int x, int y, int flags) throws IOException {
        if ((this.flags & 4) == 0)
            return;

        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        int code = flags & 3 | 32768;

        if (useBatch) {
            sendPair(64 | code << 8, x | y << 16);
            return;
        }

        sendOrder(opcode, 32770, code, x, y);
    }

    public void sendScrBlt(int opcode, int x, int y, int flags) throws IOException {
        if ((this.flags & 4) == 0)
            return;

        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        int code = flags & 3;

        if (useBatch) {
            sendPair(64 | code << 8, x | y << 16);
            return;
        }

        sendOrder(opcode, 32770, code, x, y);
    }

    public void sendLineTo(int opcode, int x, int y, int clip) throws IOException {
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        if (clip > 0) {
            clip = -clip;
        } else if (clip == 0) {
            clip = -1;
        }

        if (clip < -255) {
            clip = -255;
        }

        clip &= 511;
        clip |= 768;
        if (useBatch) {
            sendPair(32 | clip << 8, x | y << 16);
            return;
        }

        sendOrder(opcode, 32769, clip, x, y);
    }

    public void sendGlyph(int opcode, int x, int y, int clip) throws IOException {
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        if (clip < 0) {
            clip = -clip;
        } else if (clip == 0) {
            clip = 1;
        }

        if (clip > 255) {
            clip = 255;
        }

        clip &= 511;
        clip |= 512;
        if (useBatch) {
            sendPair(32 | clip << 8, x | y << 16);
            return;
        }

        sendOrder(opcode, 32769, clip, x, y);
    }

    private void toggleMode(int mask) {
        if ((mode & mask) != 0) {
            mode &= -1 - mask;
            return;
        }

        mode |= mask;
    }

    public final boolean isCached(int index) {
        byte[] table = cacheTable;
        if (index >= 0 && index < table.length)
            return table[index] != 0;
        return false;
    }

    public final void recordOrder(int opcode, int index) throws IOException {
        byte[] table = cacheTable;

        switch (index) {

            case 58:
                if (table[58] == 0)
                    toggleMode(4);
                break;
            case 69:
                if (table[69] == 0)
                    toggleMode(2);
                break;
            case 70:
                if (table[70] == 0)
                    toggleMode(1);
                break;
        }

        table[index & 511] += 1;
        if (useBatch && (index & 1073741824) == 0) {
            int code = 0;
            if ((index & 256) != 0)
                code = 2;

            if ((index & 512) != 0)
                code |= 4;

            sendPair(code, index);
            return;
        }

        int code = 16384;
        if ((index & 256) != 0)
            code = 16640;

        if ((index & 512) != 0)
            code |= 4096;

        sendOrder(opcode, 4, code, index & 255, 0);
    }

    public final void clearCacheEntry(int opcode, int index) throws IOException {
        cacheTable[index & 511] = 0;

        if (useBatch && (index & 1073741824) == 0) {
            int code = 1;
            if ((index & 256) != 0)
                code = 3;

            if ((index & 512) != 0)
                code |= 4;

            sendPair(code, index);
            return;
        }

        int code = 32768;
        if ((index & 256) != 0)
            code = 33024;

        if ((index & 512) != 0)
            code |= 4096;

        sendOrder(opcode, 4, code, index & 255, 0);
    }

    public final void sendChar(int opcode, char value) throws IOException {
        if (useBatch) {
            sendPair(128, value);
            return;
        }

        sendOrder(opcode, 5, 0, value, 0);
    }
}
