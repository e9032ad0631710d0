/*
 * Bridges the RDP drawing pipeline to a native draw engine created on a handle and an AWT panel.
 * The constructor creates the engine and queries its pixel layout. After that, every call forwards
 * to the engine handle in `engine`, which is zero once `close` runs, so the synchronized methods
 * then do nothing. `process` replays queued clip lists as native drawing commands and flushes once
 * at the end. Other methods manage visibility, focus, locking-key states, the native mouse pointer
 * and a grayscale screen capture.
 */
package hob.rdp.ui.sys;

import app.fileio.PixelFormat;
import app.fileio.SystemInfo;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpException;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.CopyClip;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.FillClip;
import hob.rdp.ui.LineCommand;
import hob.rdp.ui.PolygonCommand;
import hob.rdp.ui.ScreenUpdater;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DirectColorModel;

class c_rdpuimanager$c_painter
  extends DisplayDriver
{
  /**
   * Handle passed to the constructor; `close` hands it back to the native side together with the
   * engine.
   */
  private long display;
  /**
   * Native engine handle, or zero after `close`; methods that check it read it into a local first
   * so one value is used throughout.
   */
  long engine;
  private PixelFormat colourModel;
  private RdpPanel surface;
  /**
   * Set only when `addToComponent` succeeds and cleared by a successful `removeFromComponent`;
   * `setVisible` does nothing while it is false.
   */
  private boolean visible;
  
  private static native long n_createde_jawt(long handle, int inputIndex, int width, int height, int orderFlags, Component component, byte[] palette, int flags);
  
  private static native void n_close(long handle, long engine);
  
  private static native int n_get_support_flags(long engine);
  
  private static native boolean n_getcolourmodel(long engine, int[] model);
  
  private static native void n_set_offscreen_image(long engine, long image, int width, int height);
  
  private static native void n_set_visible(long engine, boolean show);
  
  private static native boolean n_add_to_component(long engine, Component component);
  
  private static native boolean n_remove(long engine);
  
  private static native void n_request_focus(long engine);
  
  private static native void n_lower_window(long engine);
  
  private static native void n_set_input_support(long engine, int support);
  
  private static native int n_set_locking_key_states(long engine, int keys, int states);
  
  private static native int n_get_locking_key_states(long engine, int keys);
  
  private static native long n_create_ptr(long engine, int xHot, int yHot, int width, int height, int bpp, byte[] mask, int[] pixels, int maskLength, int pixelLength, long previous);
  
  private static native void n_set_pointer(long engine, long pointer);
  
  private static native void n_set_pointer_pos(long engine, int x, int y);
  
  private static native void n_set_default_pointer(long engine);
  
  private static native void n_hide_pointer(long engine);
  
  private static native void n_free_pointer(long engine, long pointer);
  
  private static native void n_sync(long engine, int mode);
  
  private static native void n_update(long engine, int x, int y, int width, int height);
  
  private static native void n_update_copyarea(long engine, int x, int y, int width, int height, int srcX, int srcY);
  
  private static native void n_update_fillrect(long engine, int x, int y, int width, int height, int colour);
  
  private static native void n_update_line(long engine, int x, int y, int width, int height, int x1, int y1, int x2, int y2, int colour);
  
  private static native void n_update_polygon(long engine, int x, int y, int width, int height, int[] points, int pointCount, int colour, int lineWidth, boolean closed);
  
  private static native boolean n_get_screen_pixels(long engine, int[] pixels, int x, int y, int width, int height);
  
  public c_rdpuimanager$c_painter(long handle, int inputIndex, int width, int height, RdpPanel panel, byte[] palette, int flags)
    throws RdpException
  {
    surface = panel;
    display = handle;
    // The panel is linked to this painter before the engine exists, so the link is made even if
    // creation then throws.
    panel.setPainter(this);
    if (palette == null) {
      flags |= 1;
    }
    int i = OrderEncoder.defaultCapabilities();
    // Merges a fixed order flag into the default capabilities and keeps only the low 16 bits for
    // the native call.
    i = OrderEncoder.mergeOrderFlags(2, i) & 0xFFFF;
    engine = n_createde_jawt(handle, inputIndex, width, height, i, panel, palette, flags);
    if (engine == 0L) {
      throw new RdpException(10, 2051, "failed to create native draw engine");
    }
    // Runs only after the engine check, because it queries the new engine and throws an Error if
    // the depth is unsupported.
    loadColourModel();
  }
  
  public final void drawBitmap(Object image, int width, int height)
  {
    surface.setDesktopSize(width, height);
    // The image argument must be a boxed Long holding a native image handle; the panel learns the
    // new desktop size first.
    n_set_offscreen_image(engine, ((Long)image).longValue(), width, height);
  }
  
  public final void setMode(int support)
  {
    long l = engine;
    if (l != 0L) {
      n_set_input_support(l, support);
    }
  }
  
  public final synchronized int getOffset()
  {
    long l = engine;
    if (l == 0L) {
      return 0;
    }
    return n_get_locking_key_states(l, 7);
  }
  
  public final synchronized int probe(int keys, int states)
  {
    long l = engine;
    if (l == 0L) {
      return 0;
    }
    return n_set_locking_key_states(l, keys, states);
  }
  
  /**
   * Returns true without attaching when the engine is already closed, so callers only see false
   * when the native attach itself fails.
   */
  final synchronized boolean addToComponent()
  {
    long l = engine;
    if (l == 0L) {
      return true;
    }
    if (!n_add_to_component(l, surface))
    {
      System.err.println("n_add_to_component failed!");
      return false;
    }
    visible = true;
    return true;
  }
  
  final synchronized void removeFromComponent()
  {
    long l = engine;
    if (l == 0L) {
      return;
    }
    if (!n_remove(l))
    {
      System.err.println("n_remove failed!");
      return;
    }
    visible = false;
  }
  
  final synchronized void requestFocus()
  {
    long l = engine;
    if (l != 0L) {
      n_request_focus(l);
    }
  }
  
  /**
   * Walks each clip list through its `next` links and dispatches on the clip type. It then asks
   * the updater for the next list, passing the finished one, and repeats until null. The lock is
   * held per list, not across the whole loop, and `engine` is re-read each time, so a `close`
   * between lists stops further drawing. Clip types without a case are passed over.
   */
  public final void process(ClipRect clip, ScreenUpdater updater)
  {
    Rectangle bounds = null;
    long l = engine;
    ClipRect batch;
    // hand each queued batch to the native engine, then flush once
    do
    {
      batch = clip;
      synchronized (this)
      {
        // If the engine is zero the inner loop does not run, but the outer loop still drains the
        // updater's queue.
        for (l = engine; l != 0L && clip != null; clip = clip.next)
        {
          int i = clip.getLeft();
          int j = clip.getTop();
          int k = clip.getWidth();
          int m = clip.getHeight();
          switch (clip.getType())
          {
          case 0: 
            n_update(l, i, j, k, m);
            break;
          case 1: 
            n_update_fillrect(l, i, j, k, m, ((FillClip)clip).getColor());
            break;
          case 2: 
            CopyClip copy = (CopyClip)clip;
            n_update_copyarea(l, i, j, k, m, copy.getSrcX(), copy.getSrcY());
            break;
          case 3: 
            throw new Error("TYPE PROTECTED UPDATE");
          case 4: 
            LineCommand line = (LineCommand)clip;
            // One Rectangle is allocated lazily and reused for every line in this call.
            if (bounds == null) {
              bounds = new Rectangle();
            }
            // The native call gets the line's own bounding rectangle rather than the clip's left,
            // top, width and height.
            line.toRectangle(bounds);
            n_update_line(l, bounds.x, bounds.y, bounds.width, bounds.height, line.getX1(), line.getY1(), line.getX2(), line.getY2(), line.area());
            break;
          case 6: 
            PolygonCommand polygon = (PolygonCommand)clip;
            // Points are stored as flat coordinate pairs, so an array of 8 ints gives a count of
            // 4.
            n_update_polygon(l, i, j, k, m, polygon.getPoints(), polygon.getPoints().length >> 1, polygon.area(), polygon.getLineWidth(), polygon.isClosed());
          }
        }
      }
      clip = updater.takeNext(batch);
    } while (clip != null);
    // A single sync after all lists keeps flushing out of the per-command path.
    synchronized (this)
    {
      if ((l = engine) != 0L) {
        n_sync(l, 3);
      }
    }
  }
  
  final synchronized void setVisible(boolean show)
  {
    long l = engine;
    if (l == 0L) {
      return;
    }
    if (!visible) {
      return;
    }
    n_set_visible(l, show);
    if (show)
    {
      n_lower_window(l);
      if (surface.isFocused()) {
        n_request_focus(l);
      }
    }
  }
  
  final synchronized void lowerWindow()
  {
    long l = engine;
    if (l != 0L) {
      n_lower_window(l);
    }
  }
  
  /**
   * Reads the engine's pixels for the panel's preferred size into a 32-bit RGB buffer with masks
   * 0xFF0000, 0xFF00 and 0xFF. The result is converted to the gray colour space, giving an image
   * compatible with the panel's colour model. It returns null when there is no panel, the image
   * cannot be built, the engine is closed or the pixel read fails.
   */
  final Image captureScreen()
  {
    RdpPanel panel;
    if ((panel = surface) == null) {
      return null;
    }
    Dimension size;
    int width = (size = panel.getPreferredSize()).width;
    int height = size.height;
    int[] pixels = new int[width * height];
    BufferedImage image;
    if ((image = ColorModels.createImage(new DirectColorModel(32, 16711680, 65280, 255, 0), pixels, width, height, false)) == null) {
      return null;
    }
    synchronized (this)
    {
      long l;
      if (((l = engine) == 0L) || (!n_get_screen_pixels(l, pixels, 0, 0, width, height))) {
        return null;
      }
    }
    ColorConvertOp op;
    BufferedImage converted = (op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null)).createCompatibleDestImage(image, panel.getColorModel());
    return op.filter(image, converted);
  }
  
  public final synchronized void close()
  {
    long l = engine;
    // The field is cleared before the native close, so any synchronized caller that runs
    // afterwards sees zero and skips the engine.
    engine = 0L;
    n_close(display, l);
  }
  
  public final void reset()
  {
    setVisible(false);
  }
  
  public final int getCapabilities()
  {
    return n_get_support_flags(engine);
  }
  
  /**
   * Reuses the previous NativePointer wrapper when one is given and passes its old handle to the
   * native side, then stores the handle it returns.
   */
  public final Object createImage2(int xHot, int yHot, int width, int height, int bpp, byte[] mask, int[] pixels, int maskLength, int pixelLength, Object previous)
  {
    NativePointer pointer = previous != null ? (NativePointer)previous : new NativePointer();
    pointer.handle = n_create_ptr(engine, xHot, yHot, width, height, bpp, mask, pixels, maskLength, pixelLength, pointer.handle);
    return pointer;
  }
  
  public final void freeImage(Object pointerObject)
  {
    NativePointer pointer;
    n_free_pointer(engine, (pointer = (NativePointer)pointerObject).handle);
    // Zeroing the handle means a later `createImage2` that reuses this wrapper passes zero as the
    // previous pointer.
    pointer.handle = 0L;
  }
  
  public final void putImage(Object pointerObject)
  {
    n_set_pointer(engine, ((NativePointer)pointerObject).handle);
  }
  
  public final void beginFrame()
  {
    n_hide_pointer(engine);
  }
  
  public final void setOrigin(int x, int y)
  {
    n_set_pointer_pos(engine, x, y);
  }
  
  public final void endFrame()
  {
    n_set_default_pointer(engine);
  }
  
  public final PixelFormat getSurface()
  {
    // On Windows a fixed 24-bit RGB format is reported instead of the format queried from the
    // engine.
    if (SystemInfo.isWindows()) {
      return ColorModels.rgb888;
    }
    return colourModel;
  }
  
  public final PixelFormat createSurface(PixelFormat format)
  {
    // The requested format is ignored; the engine's own format is always returned.
    return colourModel;
  }
  
  private void loadColourModel()
  {
    int[] model;
    // Layout of the 258 ints: element 0 is the depth. At depth 8, a 256-entry palette starts at
    // index 2, filling the array exactly (2 + 256). Otherwise, indices 2 to 5 hold the values
    // passed to the four-argument PixelFormat constructor.
    if (!n_getcolourmodel(engine, model = new int[258])) {
      throw new Error("Unsupported colour depth");
    }
    int i;
    // 8 bit displays come with a palette, others with channel masks
    if ((i = model[0]) == 8)
    {
      colourModel = new PixelFormat(ColorModels.rgb888Alt, model, 2, 256);
      return;
    }
    colourModel = new PixelFormat(i, model[2], model[3], model[4], model[5]);
  }
  
  final int getBytesPerPixel()
  {
    // Rounds bits up to whole bytes with a floor of one: depth 15 gives 22 / 8 = 2, depth 24 gives
    // 3, and depth 0 gives 1.
    return Math.max((colourModel.depth + 7) / 8, 1);
  }
}
