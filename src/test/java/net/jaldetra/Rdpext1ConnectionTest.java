package net.jaldetra;

import app.audio.AudioBuffer;
import hob.rdp.ui.Channel;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Connects to an xrdp server on 127.0.0.1:3389 (standard RDP security) with the user
 * rdpuser/rdppass1 and checks that bitmap updates arrive and decode; skipped without one.
 */
public class Rdpext1ConnectionTest {

    /** Decodes the compressed bitmaps it gets and counts the non-black pixels. */
    public static final class Surface extends RdpDisplay {
        public volatile int bitmaps;
        volatile int litPixels;

        Surface(int width, int height) {
            super(new OrderEncoder(), width, height);
        }

        public synchronized void drawCompressed(byte[] src, int off, int end, int w, int h, int bpp,
                                                int x, int y, int cx, int cy) {
            int[] pixels = new int[w * h];
            AudioBuffer.decode16(src, off, end, pixels, w, h, w, h);
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] != 0) {
                    litPixels++;
                }
            }
            bitmaps++;
        }

    public boolean isActive() { return false; }
    public int getDepth() { return 0; }
    public int getWidthValue() { return 0; }
    public int getHeightValue() { return 0; }
    public void setMode(int newMode) {}
    public void flush() {}
    public boolean isReady() { return false; }
    public void close() {}
    public void clear() {}
    public Object createSurface(int cx, int cy, byte[] data, int stride, int len, Object ci, int clientMode) { return null; }
    public Object getBitmap() { return null; }
    public int getPixelCount() { return 0; }
    public int getStride() { return 0; }
    public void freeBitmap(Object fbuff) {}
    public void copyBitmap(Object imageData, int rbase, int highWord) {}
    public Object createBrushFromCodes(int[] codes) { return null; }
    public void flushBuffers() {}
    public void releaseBitmap(Object fHeap) {}
    public void clearRect(int x, int y, int cx, int cy) {}
    public void drawFilledRect(int x0, int y0, int x1, int y1) {}
    public void beginDraw() {}
    public void drawRectOutline(int x0, int y0, int x1, int y1) {}
    public void drawSpan(int y, int x, int y2, int c2, int len) {}
    public void drawLineFlagged(int x0, int y0, int x1, int y1, int color, boolean flag) {}
    public void drawSpanSlot(int clipLeft, int clipTop, int clipRight, int clipBottom, int flags, int extent, int slot, Slot offsets) {}
    public void drawCompressedEx(byte[] bitmap_buf, int bpp, int size, int width, int height, int next, int colcount, int rowcount, int srcx, int srcy, int dstLen, int height2, int bitCount) {}
    public Object cacheBitmap(int srcIndex, int dstIndex, Object bitmap) { return null; }
    public Object decodeBitmap(byte[] bmpBuffer, int outputStart, int outputEnd, int mode, int rleMode, int rleCount,Object bitmap) { return null; }
    public Object decodeBitmapEx(byte[] bmpData, int srcOff, int bytesLeft, int srcWidth, int bytesPerLine, int format, int refType, int oldType, int isRle, Object out_stride) { return null; }
    public void releaseCached(Object srcoffset) {}
    public Object createBitmapFrom(int srcX, int srcY, int x2, int y1, byte[] bitmap_buf, int clientRect, Bitmap data) { return null; }
    public void drawBitmapRects(Bitmap bitmapIn, int height, int width, int srcOffset, int dsttop, int y, int x, int flags, int mode, Rect[] rect, int srcBytesPerRow) {}
    public void freeCache(Object data) {}
    public void flushOutput() {}
    public void setClipOrigin(int x_org, int y_org) {}
    public void resetState() {}
    public Object createCachedBrush(int bsInt, int i_inout, int sentWinScale, int startX, int startY, int endX, int endY, byte[] datagram, int win_scale, Object inetSocketAddress) { return null; }
    public void destroyBrush(Object brush) {}
    public void destroyCursor(Object ci) {}
    public void discard() {}
    public void drawBitmapOrder(int startX, int startY, int nRepeats, int left, int top) {}
    public void drawRectOrder(int nRepeats, int left, int top, int width, int height) {}
    public Object createPattern(int bitsInt, int selIn, int cbDegraded, int startPos, int total_threads, byte[] bmbits, int lm, boolean flag, int[] clipRect, Object doneData, int[] payload) { return null; }
    public Object createPatternFromFlags(ControlFlags fState,  int[] stride, ControlFlags miscFlags, int[] module) { return null; }
    public void selectControl(ControlFlags flags) {}
    public void drawControlled( int endX, int endY, int rop, int heightSelected, int counter, ControlFlags controlFlags, int nonBlock,int contolled) {}
    public void drawCacheSlot( int sourceChannel, int slotValue, int signum, int nLevels, int mode, CacheSlot slot, int leftRect, int topRect) {}
    public void drawCacheSlotEx(int bitsInt, int j, int cbLen, int frame_rate, int rop, CacheSlot slot, int leftRect, int topRect, ControlFlags sendBuffer,int vbitmap,int need) {}
    public void drawPatch(int j, int cb, int rop, int a, int b, int c, int d) {}
    public void drawPatchSimple(int flags, int startPos1, int w, int total_threads, int rop, int numWorkItems) {}
    public void drawOpaque(int range, int step, int endX, int incr, int invert, int rop) {}
    public void drawShadow(int b, int a, int negb,int negrej, int offsetX, int width) {}
    public void drawCachedControl(int startX, int startY, int width, int height, int opcode, ControlFlags slot, int offsetX, int nLevels) {}
    public void drawPointsPatterned(int length, int thresh, Version[] my_magic_n, int flags, int rop, int guard, int clipLen) {}
    public void drawPointsControlled(int start,int len, Version[] array, int totalSize, int width, int height,ControlFlags conf, int autoLockId, int bitsInt) {}
    }

    @Test
    public void logsOnAndReceivesBitmaps() throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 3389), 2000);
        } catch (java.io.IOException e) {
            Assume.assumeNoException(e);
        }
        socket.setSoTimeout(30000);
        final Surface[] surface = new Surface[1];
        Rdpext1Connection connection = logOn(socket, surface);
        assertTrue(connection.getEncryptionLevel() != 0);
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until
               && (surface[0] == null || surface[0].bitmaps < 10 || surface[0].litPixels == 0)) {
            Thread.sleep(100);
        }
        connection.close(false);
        socket.close();
        assertTrue("bitmap updates", surface[0] != null && surface[0].bitmaps >= 10);
        assertTrue("decoded pixels", surface[0].litPixels > 0);
    }

    /**
     * Logs on to the xrdp server over socket as the test user (standard RDP security, no bulk
     * compression), with the given channels; the display the connection makes goes to surface[0],
     * and its input is read on a thread of its own until the socket closes.
     */
    public static Rdpext1Connection logOn(Socket socket, final Surface[] surface, ca_virtualchannel... channels)
            throws Exception {
        SocketStreams streams = new SocketStreams(socket, socket.getInputStream(), socket.getOutputStream(), 0);
        final Rdpext1Connection connection = new Rdpext1Connection(streams, "junit", null, null);
        assertEquals(0, connection.negotiate(0));
        start(connection, surface, channels);
        return connection;
    }

    /**
     * Logs on over the negotiated connection as the test user, with the given channels; the
     * display goes to surface[0], and the input is read on a thread of its own.
     */
    public static void start(final Rdpext1Connection connection, final Surface[] surface,
            ca_virtualchannel... channels) throws Exception {
        DisplayProvider provider = new DisplayProvider() {
            public RdpDisplay createDisplay(int width, int height, int bpp) {
                return surface[0] = new Surface(width, height);
            }
            public void open() {
            }
            public void close() {
            }
        };
        Channel session = new Channel() {
            public void onEvent(int kind, Object code) {
            }
            public int onError(int kind, Object code, Throwable t, int flags) {
                return 0;
            }
            public boolean sendCommand(int cmd, String host, Object con) {
                return false;
            }
            public int query(int cmd, int arg) {
                return 0;
            }
            public int getVersion() {
                return 1;
            }
            public void close() {
            }
        };
        RdpSettings settings = new RdpSettings(800, 600, 16, "127.0.0.1", "127.0.0.1");
        settings.setUsername("rdpuser");
        settings.setPassword("rdppass1");
        settings.autoLogon = true;
        settings.compressionEnabled = false;

        for (ca_virtualchannel channel : channels) {
            settings.addChannel(channel);
        }
        connection.start(settings, provider, session, false);
        Thread reader = new Thread() {
            public void run() {
                try {
                    connection.processInput();
                } catch (Exception e) {
                    // ends when the test closes the socket
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
