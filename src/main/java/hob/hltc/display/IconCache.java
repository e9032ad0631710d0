/*
 * Keeps a list of ListItem entries keyed by a long handle, each shown as an ImageButton on the
 * TaskbarPanel cacheItem, and updates it from messages passed to handleMessage. Commands 64 to 68
 * show or update an entry and its highlight, remove it, set its label, or deliver icon bytes in
 * fragments that decodeImage turns into an AWT image. A label or image that arrives before its
 * entry is parked in the pending fields and consumed by the next show for the same handle.
 * selected and recent track the highlighted entry and the fallback order.
 */
package hob.hltc.display;

import app.audio.AudioBuffer;
import app.fileio.ExposedByteArrayOutputStream;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import hob.rdpsound.DeviceRedirector;
import hob.rdpsound.KeyboardContext;
import hob.rdpsound.JSSEWIC1;
import hob.rdpsound.ConnectionParams;
import hob.hltc.items.ListItem;
import hob.hltc.items.widgets.ImageButton;
import hob.hltc.items.widgets.LzwDecoder;
import hob.hltc.items.widgets.TaskbarPanel;
import hob.tools.ImageTintFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

// icon registry, image decoder and highlight tracker.
public final class IconCache implements IconHandler {
    private static final int COMMAND_SHOW = 64;
    private static final int COMMAND_HIDE = 65;
    private static final int COMMAND_LABEL_UPDATE = 66;
    private static final int COMMAND_ICON_FRAGMENT = 67;
    private static final int COMMAND_ICON_FRAGMENT_BREAK = 68;
    private static final int COMMAND_HIGHLIGHT = 69;
    private static final int COMMAND_CLOSE = 70;
    private static final int COMMAND_UPDATE = 78;
    private static final int COMMAND_UPDATE_RECT = 79;

    private final ConnectionParams config;
    public final KeyboardContext target;
    /**
     * Must be assigned before messages, refresh or decodeImage run, since all of them use it
     * directly.
     */
    public TaskbarPanel cacheItem;
    /**
     * True while fragments with bit 128 are still arriving; the next fragment then reads no handle
     * of its own and appends to chunkStream.
     */
    private boolean dirty = false;
    public final DeviceRedirector hub;
    private final Vector entries;
    /**
     * Collects icon bytes across one fragment run; replaced when a new run starts.
     */
    private ExposedByteArrayOutputStream chunkStream;
    /**
     * Handle the parked label or images belong to; -1 when nothing is parked.
     */
    private long pendingId = -1L;
    private ListItem selected;
    private String pendingName;
    private Image pendingImage;
    private Image pendingMask;
    /**
     * Fourth int sent by sendInitialState; the constructor replaces it only with a positive
     * registrationFlags.
     */
    private int flags = 458767;

    /**
     * Highlighted entries, most recent first; used to pick the next highlight when the current
     * entry is flagged.
     */
    private LinkedList recent = new LinkedList();

    public IconCache(ConnectionParams config, DeviceRedirector hub,
                     KeyboardContext target, int registrationFlags) {
        this.config = config;
        this.hub = hub;
        this.target = target;
        entries = new Vector();
        if (registrationFlags > 0) {
            flags = registrationFlags;
        }
    }

    @Override // hob.hltc.display.IconHandler
    public void sendInitialState() {
        // The rectangle has x and y of 0, so topLeft is 0 and size packs height above width: 1024
        // by 768 gives (768 << 16) + 1024.
        Rectangle rect = new Rectangle(new Dimension(target.width, target.height));
        int topLeft = (rect.y << 16) + rect.x;
        int size = (rect.height << 16) + rect.width;
        hub.sendIntTriple(1, topLeft, size);
        // payload[0] stays 0, so the array sent is {0, 8, 7, flags}.
        int[] payload = new int[4];
        payload[1] = 8;
        payload[2] = 7;
        payload[3] = flags;
        hub.sendIntArray(payload);
        hub.sendIntTriple(8, 0, 0);
    }

    @Override // hob.hltc.display.IconHandler
    public void refresh() {
        cacheItem.cancelTimer();
    }

    @Override // hob.hltc.display.IconHandler
    public void onHide() {
    }

    @Override // hob.hltc.display.IconHandler
    public boolean accepts(JSSEWIC1 session) {
        return false;
    }

    @Override // hob.hltc.display.IconHandler
    public void handleMessage(byte command, int firstByte, ReadBuffer stream) {
        // The length counts payload bytes after the command byte; commands outside 64 to 68 are
        // skipped by it so the stream stays aligned.
        int length = stream.readVarint();
        // Bit 128 is masked off for the range check and the switch; the fragment code below reads
        // it from command.
        if ((command & 127) < 64 || (command & 127) > 68) {
            stream.skip(length);
            return;
        }
        int value = command & 127;
        // The payload is copied behind the command byte into its own array, so parsing cannot
        // over-read the stream; the reader then skips the command byte.
        byte[] header = new byte[length + 1];
        header[0] = command;
        stream.readFully(header, 1, length);
        ReadBuffer reader = new ReadBuffer(header, 0, header.length);
        reader.skip(1);
        switch (value) {
            case COMMAND_SHOW: {
                // Layout: handle, a second long, four shorts, then a little-endian state int; only
                // the handle and state are kept.
                long handle = reader.readLongLE();
                reader.readLongLE();
                reader.readShort();
                reader.readShort();
                reader.readShort();
                reader.readShort();
                int state = reader.readIntLE();
                String label = null;
                Image artwork = null;
                // Parked values count only if they belong to this handle, with the color image
                // preferred over the mask; they are cleared either way.
                if (pendingId == handle) {
                    label = pendingName;
                    artwork = pendingImage;
                    if (artwork == null) artwork = pendingMask;
                }
                pendingId = -1L;
                pendingImage = null;
                pendingMask = null;
                pendingName = null;
                // Without state bit 1 the message only clears the parked values.
                if ((state & 1) != 0) {
                    ListItem entry = findEntry(handle);
                    if (entry == null) {
                        ListItem item = new ListItem(this, handle, label, artwork);
                        // A new item with a null label is not added and the message ends here.
                        if (item.label == null) {
                            return;
                        }
                        entry = item;
                        ImageButton button = item.button;
                        button.showContextMenu(cacheItem, button);
                        cacheItem.addComponent(button);
                        entries.addElement(item);
                    }
                    ListItem item = entry;
                    // State bit 64 sets flagged; bit 0x8000 requests the highlight.
                    item.flagged = (state & 64) != 0;
                    boolean highlighted = (state & 0x8000) != 0;
                    item.setHighlighted(highlighted);
                    ImageButton current = item.button;
                    // The highlighted entry becomes selected and moves to the front of recent, and
                    // every other button has its menu hidden and is deactivated.
                    if (item.highlighted) {
                        selectEntry(item);
                        current.activate();
                        recent.remove(item);
                        recent.addFirst(item);
                        for (int index = 0; index < entries.size(); index++) {
                            ListItem candidate = (ListItem) entries.elementAt(index);
                            ImageButton control = candidate.button;
                            if (!control.equals(current)) {
                                control.hideMenu();
                                control.deactivate();
                            }
                        }
                    } else if (item.flagged) {
                        // A flagged entry that is not highlighted leaves recent; its button is
                        // deactivated if it was selected, and the newest remaining entry in recent
                        // is highlighted.
                        if (selected == item) {
                            current.deactivate();
                        }
                        recent.remove(item);
                        if (!recent.isEmpty()) {
                            selectEntry((ListItem) recent.getFirst());
                        }
                    }
                }
                return;
            }
            case COMMAND_HIDE: {
                // Unknown handles are ignored; a removed selected entry also clears the selection.
                long handle = reader.readLongLE();
                ListItem entry = findEntry(handle);
                if (entry != null) {
                    cacheItem.removeComponent(entry.button);
                    entries.removeElement(entry);
                    recent.remove(entry);
                    if (selected == entry) {
                        selectEntry(null);
                    }
                }
                return;
            }
            case COMMAND_LABEL_UPDATE: {
                long handle = reader.readLongLE();
                // The label fills the payload after the 8-byte handle. With no entry yet it is
                // parked for the next show, overwriting any earlier parked label and handle.
                String label = reader.readUtf8(length - 8, false);
                ListItem entry = findEntry(handle);
                if (entry == null) {
                    pendingId = handle;
                    pendingName = label;
                } else {
                    ListItem item = entry;
                    item.label = label;
                    ImageButton button = item.button;
                    button.setLabel(label);
                }
                return;
            }
            case COMMAND_ICON_FRAGMENT:
            case COMMAND_ICON_FRAGMENT_BREAK: {
                // A continuation reuses pendingId and appends; a first fragment reads its own
                // 8-byte handle and starts a fresh stream sized to the bytes left.
                long identifier = pendingId;
                if (!dirty) {
                    identifier = reader.readLongLE();
                    length -= 8;
                    chunkStream = new ExposedByteArrayOutputStream(length);
                }
                try {
                    // Copy the remaining payload bytes into the chunk stream.
                    OutputStream out = chunkStream;
                    int remaining = length;
                    // Bytes come from the reader's array first; any shortfall is pulled through
                    // reader.source, and with no source an Error is thrown.
                    if (remaining > 0) {
                        int available = reader.limit - reader.pos;
                        if (available != 0) {
                            if (available > remaining) {
                                available = remaining;
                            }
                            out.write(reader.data, reader.pos, available);
                            reader.pos += available;
                            remaining -= available;
                        }
                        if (remaining > 0) {
                            if (reader.source == null) {
                                throw new Error("read out of bounds");
                            }
                            reader.source.writeTo(reader, out, remaining);
                        }
                    }
                } catch (IOException ex) {
                    throw new Error(ex.getMessage());
                }
                // More fragments follow, so the handle is remembered and decoding waits for the
                // last one.
                if ((command & 128) != 0) {
                    dirty = true;
                    pendingId = identifier;
                    return;
                }
                dirty = false;
                Image image = null;
                try {
                    // The stream's backing array may be longer than the data, so it is trimmed to
                    // the count written. A decode failure leaves image null: an IOException is
                    // reported, an ArithmeticException is ignored.
                    byte[] payload = chunkStream.getBuffer();
                    payload = Arrays.copyOf(payload, chunkStream.getCount());
                    image = decodeImage(payload);
                } catch (IOException ex) {
                    config.reportError("TrueWindows - failed to decompress icon", ex);
                } catch (ArithmeticException ignore) {
                }
                ListItem entry = findEntry(identifier);
                // With no entry yet the image is parked, command 67 as the color image and 68 as
                // the mask. With an entry, only 67 updates the button and 68 is dropped.
                if (entry == null) {
                    pendingId = identifier;
                    if (value == COMMAND_ICON_FRAGMENT) pendingImage = image;
                    else pendingMask = image;
                    return;
                }
                if (value == COMMAND_ICON_FRAGMENT) entry.button.setImage(image);
                return;
            }
            case COMMAND_HIGHLIGHT:
            case COMMAND_CLOSE:
            case COMMAND_UPDATE:
            case COMMAND_UPDATE_RECT:
                return;
            default:
                System.out.println("Invalid command");
                return;
        }
    }

    // Decompresses an icon and builds an image from its color and mask bitmaps.
    private Image decodeImage(byte[] compressed) throws IOException {
        LzwDecoder decoder = new LzwDecoder();
        decoder.reset();
        decoder.setInputLength(compressed.length);
        decoder.setInput(compressed);
        decoder.setOutput(new byte[5000]);
        byte[] scratch = new byte[4];
        // Mode 1 starts decoding, mode 2 fills the given array up to the given length, and mode 3
        // ends it; any false result aborts with an IOException.
        if (!decoder.decode(1, null, 0)) throw new IOException("arithmetic decompression failed (1)");
        if (!decoder.decode(2, scratch, 2)) throw new IOException("arithmetic decompression failed (2)");
        // Fields in order: little-endian 16-bit width and height, one byte of planes, one signed
        // byte of bits per pixel.
        int width = ReadBuffer.getShortLE(scratch, 0, 2);
        if (!decoder.decode(2, scratch, 2)) throw new IOException("arithmetic decompression failed (2)");
        int height = ReadBuffer.getShortLE(scratch, 0, 2);
        if (!decoder.decode(2, scratch, 1)) throw new IOException("arithmetic decompression failed (3)");
        int planes = scratch[0] & 255;
        if (!decoder.decode(2, scratch, 1)) throw new IOException("arithmetic decompression failed (4)");
        byte bpp = scratch[0];
        // Rejects negative values and any mask or pixel size above Integer.MAX_VALUE - 48. Width
        // 32, height 32 and bpp 32 give a 128-byte mask and 4096 pixel bytes.
        if (width < 0 || height < 0 || bpp < 0
                || (long) ((width + 31) / 32 << 2) * height > Integer.MAX_VALUE - 48
                || (long) width * height * ((bpp + 7) / 8) > Integer.MAX_VALUE - 48)
            throw new IOException("invalid icon dimensions");
        byte[] andMask;
        // Mask rows are padded to 32 bits: a 20-pixel row takes ((20 + 31) / 32) << 2 = 4 bytes.
        if (!decoder.decode(2, andMask = new byte[((width + 31) / 32 << 2) * height], andMask.length))
            throw new IOException("arithmetic decompression failed (5)");
        int pixelBytes = ((bpp + 7) / 8);
        byte[] pixels;
        // Pixel rows are not padded: width times whole bytes per pixel, with bpp rounded up to a
        // multiple of 8.
        if (!decoder.decode(2, pixels = new byte[width * height * pixelBytes], pixels.length))
            throw new IOException("arithmetic decompression failed (6)");
        int[] palette = null;
        // Only 8-bit icons carry a palette: 1024 bytes read as 256 little-endian ints.
        if (bpp == 8) {
            byte[] rgb = new byte[1024];
            if (!decoder.decode(2, rgb, rgb.length))
                throw new IOException("arithmetic decompression failed (7)");
            palette = new int[256];
            for (int index = 0, offset = 0; index < palette.length; index++, offset += 4) {
                palette[index] = ReadBuffer.getIntLE(rgb, offset, rgb.length);
            }
        }
        if (!decoder.decode(3, null, 0)) throw new IOException("arithmetic decompression failed (8)");
        byte[] xor = pixels;
        // Negative height marks a top-down bitmap; the color bitmap is the header followed
        // directly by the pixel bytes.
        byte[] colorHeader = buildBitmapHeader(width, -height, planes, bpp);
        byte[] colorBmp;
        System.arraycopy(colorHeader, 0, colorBmp = new byte[colorHeader.length + xor.length], 0, colorHeader.length);
        System.arraycopy(xor, 0, colorBmp, colorHeader.length, xor.length);
        byte[] mask = andMask;
        byte[] maskHeader = buildBitmapHeader(width, -height, 1, 1);
        // The 1-bit mask gets a two-entry color table after its header, black then white, each
        // stored as four bytes.
        byte[] maskBmp = new byte[maskHeader.length + 8 + mask.length];
        System.arraycopy(maskHeader, 0, maskBmp, 0, maskHeader.length);
        int pos = maskHeader.length;
        maskBmp[pos++] = 0;
        maskBmp[pos++] = 0;
        maskBmp[pos++] = 0;
        maskBmp[pos++] = 0;
        maskBmp[pos++] = -1;
        maskBmp[pos++] = -1;
        maskBmp[pos++] = -1;
        maskBmp[pos++] = 0;
        System.arraycopy(mask, 0, maskBmp, pos, mask.length);
        ByteArrayInputStream colorSource = new ByteArrayInputStream(colorBmp);
        ByteArrayInputStream maskSource = new ByteArrayInputStream(maskBmp);
        Component component = cacheItem;
        boolean[] skipMask = new boolean[1];
        Image image = component.createImage(AudioBuffer.decodeBitmap(colorSource, skipMask));
        // When decodeBitmap leaves skipMask[0] false, the mask is decoded too and the color image
        // is filtered through an ImageTintFilter built from the mask and white.
        if (!skipMask[0]) {
            Image mskImg = component.createImage(AudioBuffer.decodeBitmap(maskSource));
            ImageTintFilter mskFilt = new ImageTintFilter(mskImg, Color.white);
            image = component.createImage(new FilteredImageSource(
                    image.getSource(), mskFilt));
        }
        return image;
    }

    /**
     * Un-highlights the previous selection before highlighting the new one; null only clears it.
     */
    private void selectEntry(ListItem item) {
        if (selected != null) {
            selected.setHighlighted(false);
        }
        selected = item;
        if (item == null) {
            return;
        }
        item.setHighlighted(true);
    }

    /**
     * Little-endian 40-byte header: size 40, width, height, 16-bit planes and bits per pixel, then
     * six zero ints.
     */
    private static byte[] buildBitmapHeader(int width, int height, int planes, int bpp) {
        byte[] result = new byte[40];
        ProtoBuffer.writeIntLE(result, 0, 40);
        ProtoBuffer.writeIntLE(result, 4, width);
        ProtoBuffer.writeIntLE(result, 8, height);
        ProtoBuffer.writeShortLE(result, 12, planes);
        ProtoBuffer.writeShortLE(result, 14, bpp);
        ProtoBuffer.writeIntLE(result, 16, 0);
        ProtoBuffer.writeIntLE(result, 20, 0);
        ProtoBuffer.writeIntLE(result, 24, 0);
        ProtoBuffer.writeIntLE(result, 28, 0);
        ProtoBuffer.writeIntLE(result, 32, 0);
        ProtoBuffer.writeIntLE(result, 36, 0);
        return result;
    }

    /**
     * Linear scan that returns the first entry with this handle, or null.
     */
    public final ListItem findEntry(long id) {
        int count = entries.size();
        for (int index = 0; index < count; index++) {
            ListItem candidate = (ListItem) entries.elementAt(index);
            if (candidate.handle == id) {
                return candidate;
            }
        }
        return null;
    }
}
