/*
 * Provides native RDP displays whose native display connection, event-listener thread and
 * dispatcher thread are shared by all instances. The first `open` creates them and the last
 * `close` releases them, counted in `displayRefCount` under a static lock. Each instance also
 * counts its own users and creates one native handle and painter on first open. `createDisplay`
 * then wraps that painter in a screen updater and shows it. `loadLibrary` must succeed before any
 * constructor runs, and `open` must precede `createDisplay`.
 */
package hob.rdp.ui.sys;

import app.fileio.NativeLoader;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import net.jaldetra.DisplayProvider;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import net.jaldetra.RdpException;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.RegionTest;
import hob.rdp.ui.ScreenUpdater;

import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public final class c_rdpuimanager
  extends DisplayProvider
{
  private static long display;
  private static c_inputhandler inputHandler;
  private static c_inputlistener inputListener;
  private static boolean libraryLoaded;
  private static int displayRefCount;
  private static Hashtable instances;
  private static final Object lock = new Object();
  
  /**
   * Receives the path of the Java runtime's jawt.dll on Windows and null on other systems.
   */
  private static native long n_opendisplay(String jawtPath);
  
  private static native void n_closedisplay(long displayHandle);
  
  private native long n_init(long displayHandle);
  
  private static native void n_close(long handle);
  
  public final void open()
    throws RdpException
  {
    synchronized (lock)
    {
      // the native display is shared by all instances and opened only once
      if (display == 0L)
      {
        String javaHome = System.getProperty("java.home");
        String jawtPath = null;
        if ((javaHome != null) && (SystemInfo.isWindows())) {
          jawtPath = javaHome + File.separator + "bin" + File.separator + "jawt.dll";
        }
        display = n_opendisplay(jawtPath);
        if (display == 0L) {
          throw new RdpException(10, 2052, "Failed to open XDisplay");
        }
      }
      // Counts every `open` call across all instances, not just first opens, and is decremented
      // once per `close`.
      displayRefCount += 1;
      if (instances == null) {
        instances = new Hashtable();
      }
      if (inputListener == null)
      {
        inputListener = new c_inputlistener(display, "NativeRDPUI - event loop");
        inputListener.setPriority(6);
        inputListener.start();
        // Waits until the listener thread reports ready before any instance initialises against
        // the display.
        inputListener.waitReady();
      }
      if (inputHandler == null)
      {
        inputHandler = new c_inputhandler(display);
        Thread dispatcher = new Thread(inputHandler, "NativeRDPUI - event dispatcher");
        dispatcher.setPriority(6);
        dispatcher.start();
      }
      userCount += 1;
      if (nativeHandle == 0L)
      {
        nativeHandle = n_init(display);
        instances.put(new Long(nativeHandle), this);
        inputToken = 0;
        // The input token is looked up for this panel and later used to unregister it from the
        // shared handler.
        inputToken = inputHandler.findIndex(surface);
        c_rdpuimanager$c_painter newPainter = new c_rdpuimanager$c_painter(nativeHandle, inputToken, surface.getWidth(), surface.getHeight(), surface, palette, depth);
        painter = newPainter;
      }
      // These static cost settings are shared by all clip rectangles and are rewritten on every
      // `open`.
      ClipRect.SLOW_COST.calls = 180000;
      ClipRect.SLOW_COST.pixels = 38;
      ClipRect.FAST_COST.calls = 50000;
      ClipRect.FAST_COST.pixels = 7;
      ClipRect.FILL_COST.calls = 50000;
      ClipRect.FILL_COST.pixels = 0;
      ClipRect.COPY_COST.calls = 50000;
      ClipRect.COPY_COST.pixels = 7;
    }
  }
  
  public final void close()
  {
    // The user count is changed outside the lock, and this instance's native teardown runs only
    // when the count reaches zero or below.
    userCount -= 1;
    if (userCount <= 0)
    {
      if (painter != null)
      {
        // The painter is hidden and closed before the native handle it was created on is released.
        painter.setVisible(false);
        painter.close();
        painter = null;
      }
      if (nativeHandle != 0L)
      {
        instances.remove(new Long(nativeHandle));
        n_close(nativeHandle);
        nativeHandle = 0L;
      }
    }
    synchronized (lock)
    {
      if ((inputHandler != null) && (userCount <= 0)) {
        inputHandler.stopAndRemove(inputToken);
      }
      displayRefCount -= 1;
      // When the last open is balanced, the display is closed and the thread references are
      // dropped, so the next `open` creates new ones.
      if (displayRefCount == 0)
      {
        n_closedisplay(display);
        display = 0L;
        inputHandler = null;
        inputListener = null;
      }
    }
  }
  
  public static synchronized boolean loadLibrary(NativeLoader loader)
    throws IOException, RdpException
  {
    // The indexed-colour check runs before the loaded flag, so it is repeated on every call.
    if ((Toolkit.getDefaultToolkit().getColorModel() instanceof IndexColorModel)) {
      throw new RdpException(10, 2053, "Colormodel is not supported");
    }
    if (libraryLoaded) {
      return true;
    }
    try
    {
      // A missing library yields false, while any failure thrown during the check is logged and
      // rethrown as an RdpException.
      if (!loader.hasNativeLibrary("hob.rdp.ui.sys.rdpui")) {
        return false;
      }
    }
    catch (Throwable failure)
    {
      StringUtil.logThrowable(failure);
      throw new RdpException(10, 2049, failure);
    }
    libraryLoaded = true;
    return true;
  }
  
  private long nativeHandle;
  private int inputToken;
  private final OrderEncoder settings;
  private final RdpPanel surface;
  private c_rdpuimanager$c_painter painter;
  private final int depth;
  private final byte[] palette;
  private final int options;
  private int userCount;
  
  public c_rdpuimanager(RdpPanel panel, OrderEncoder encoder, int depth, byte[] palette, RegionTest hitTester, int options)
    throws RdpException
  {
    if (!libraryLoaded) {
      throw new RdpException(10, 2050, "Native library not loaded");
    }
    surface = panel;
    settings = encoder;
    this.palette = palette;
    this.depth = depth;
    this.options = options;
    panel.setEventSink(encoder);
    panel.setHitTester(hitTester);
  }
  
  public final RdpDisplay createDisplay(int width, int height, int colourDepth)
  {
    if (nativeHandle == 0L) {
      throw new Error("n_init failed");
    }
    c_rdpuimanager$c_painter currentPainter = painter;
    int i = 0;
    // Only a negative options value sets the flag passed to the updater; the same value also
    // becomes its delay limit.
    if (options < 0) {
      i = 1;
    }
    ScreenUpdater ui = new c_rdpui(currentPainter, settings, width, height, colourDepth, nativeHandle, currentPainter.engine, currentPainter.getBytesPerPixel(), i);
    ui.setDelayLimit(options);
    surface.setDesktopSize(width, height);
    ui.raisePriority();
    // The painter is made visible only when attaching to the panel succeeds, because `setVisible`
    // does nothing while it is not attached.
    if (currentPainter.addToComponent()) {
      currentPainter.setVisible(true);
    }
    return ui;
  }
}
