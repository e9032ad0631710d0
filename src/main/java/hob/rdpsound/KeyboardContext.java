/*
 * Builds and runs the local window side of a remote desktop session. startSession() reads session
 * parameters and saved registry values, picks a native or Java display surface and a keyboard
 * handler, and sizes the display in one of three forms: a normal frame, a borderless window
 * covering one or more monitors, or a panel embedded in a host container. It then sets the monitor
 * layout in RdpSettings and starts the session. updateLayout later moves the same
 * ScrollingViewport between a screen-covering container (sizeLocked true) and a normal frame
 * (sizeLocked false) through windowLayout. Window, focus, mouse and component callbacks feed
 * onStateChange, which sets the connection's foreground flag and pauses or resumes the keyboard
 * handler; some callbacks post TextChangeEvents that come back through accept(Object, Object).
 * dispose saves frame bounds and connection-bar settings to the registry and takes the windows
 * down.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.AwtUtils;
import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.IndexedVisitor;
import app.awt.NativeWidget;
import app.awt.FilteredContainer;
import app.awt.NativeHandleNode;
import app.awt.TextChangeEvent;
import app.awt.ReadOnlyText;
import app.awt.TitledNode;
import app.awt.TraversableNode;
import app.awt.WindowNode;
import app.awt.WindowPredicate;
import container.PanelWrapper;
import hob.awt.widget.LayoutPanel;
import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.KeyException;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.TraceWriter;
import app.fileio.WireException;
import app.fileio.c_macjni;
import hob.hltc.display.IconCache;
import hob.hltc.display.MouseInputFilter;
import net.jaldetra.Rdpext1Connection;
import hob.hltc.items.widgets.TaskbarPanel;
import net.jaldetra.OrderEncoder;
import net.jaldetra.Rect;
import net.jaldetra.RdpException;
import net.jaldetra.RdpSettings;
import net.jaldetra.DisplayProvider;
import net.jaldetra.ScreenSurface;
import net.jaldetra.SocketStreams;
import hob.rdp.ui.bitmap.RemoteCanvas;
import hob.rdp.ui.bitmap.SessionRenderer;
import hob.rdp.ui.sys.RdpPanel;
import hob.rdp.ui.sys.c_rdpuimanager;
import hob.tools.HobPlatform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * RDP session window, derived from BaseSession.
 * 
 * Establishes the connection to the server, creates the session display and
 * its windows and adapts the window to the size of the remote desktop.
 */
public final class KeyboardContext
  extends BaseSession
  implements IndexedVisitor, WindowPredicate, EventSink, ActionListener, ComponentListener, FocusListener, MouseListener, WindowListener
{

  /**
   * The window that currently shows the session. It is null while the display sits in the host
   * container, and it is cleared again by dispose; most callbacks return early when it is null.
   */
  private WindowNode window;
  
  /**
   * Normal frame that updateLayout creates the first time it leaves the screen-covering mode.
   * Later switches reuse it, and componentMoved watches only this frame when sizeLocked is false.
   */
  private WindowNode frameWindow;

  /**
   * Viewport that holds the display surface and the ConnectionBar. connect assigns it near its
   * end, so callbacks that run before then see null and return early.
   */
  private ScrollingViewport sessionPanel;
  
  /**
   * Wrapper chain around the viewport. Its reparent call is how updateLayout moves the whole
   * display into a new window or back into the host container.
   */
  private PanelWrapper windowLayout;
  
  /**
   * Bounds given to the normal frame when updateLayout leaves the screen-covering mode. connect
   * sets it to the visible area, or to 800x600 at the screen origin, and pollPendingBounds later
   * replaces it with bounds the user settled on.
   */
  private Rectangle savedBounds;
  
  /**
   * Most recent frame bounds reported by an "F" event. It becomes savedBounds only after it has
   * stayed unchanged for 500 ms.
   */
  private Rectangle pendingBounds;
  
  /**
   * Time in milliseconds at which pendingBounds was last set. pollPendingBounds measures the 500
   * ms against it.
   */
  private long lastChangeTime;
  
  /**
   * True while the display covers a screen area or sits in the host container, and false while it
   * is in a resizable frame. connect starts it true for every window mode except frame mode.
   * Nearly every layout and focus method branches on it.
   */
  private boolean sizeLocked;
  
  /**
   * Initial value of sizeLocked, fixed by connect. When it is false (the session started in frame
   * mode), window event 4 in test clamps the frame instead of switching layout.
   */
  private boolean needsFrame;
  
  /**
   * Last window event code seen by test: 4 or 5. updateLayout stores 5. Event 4 triggers a layout
   * switch only when the stored code is not already 4, so repeated events of that kind do not
   * toggle twice.
   */
  private int stateCode;
  
  /**
   * Small titled window whose single button brings the session back. It is created lazily by
   * ensureToolbarWindow. When present, it owns the session window and it is the only window that
   * isOwnWindowEvent matches.
   */
  private TitledNode toolbarWindow;

  private final WindowNode rootWindow;

  /**
   * Host container for embedded use. connect clears it when it builds its own window, so a
   * non-null value later means the display can be put back into this container.
   */
  private Container parentContainer;
  
  private final Object layoutConstraint;

  /**
   * Keyboard handler now receiving input: either defaultKeyHandler or keyboardHook. Only
   * setKeyboardMode swaps it.
   */
  private KeyboardState currentKeyHandler;

  /**
   * Always the AwtKeyboard built in connect, even when the native UI uses a NativeKeyboard as its
   * default handler.
   */
  private AwtKeyboard sessionInput;

  /**
   * Handler that setKeyboardMode falls back to whenever the hook is released or cannot be
   * installed.
   */
  private KeyboardState defaultKeyHandler;
  
  /**
   * Created only on Windows, and only if its constructor did not throw. Every use checks it for
   * null.
   */
  private KeyboardHook keyboardHook;
  
  /**
   * User choice, loaded from and saved to the profile's keypad registry key, that decides whether
   * hotkey and hook-mode overrides are stored.
   */
  private boolean saveKeypadSettings;
  
  private KeypadPanel keypadDialogHandle;
  
  /**
   * Keypad dialog while it is open. accept(int, Object) clears it when the dialog closes through a
   * save button, so the next request builds a new dialog.
   */
  private TraversableNode keypadDialog;
  
  /**
   * Focus watcher that applies the macOS menu-bar mode. It is kept only if DisplayHelper accepted
   * it, and updateLayout moves it to each new screen-covering window.
   */
  private FocusWatcher macMenuBarHook;

  /**
   * 0 when MACMENUBARMODE is "below", 2 for "auto", 1 for any other value. It stays 0 when no Mac
   * JNI object exists.
   */
  private int menuBarMode;
  
  /**
   * Full visible area of two monitors, set only for a maximized frame spanning both. Event 4 in
   * test restores the frame to it.
   */
  private Rectangle preferredFrameBounds;
  
  /**
   * First target monitor rectangle of the screen-covering window. While sizeLocked is true,
   * createWindow and createContainer force the window back to these bounds.
   */
  private Rectangle maximizedBounds;
  
  /**
   * Diagnostic lines captured when the keypad dialog is requested, and written out by the Snapshot
   * button.
   */
  private String[] snapshotLines;
  
  /**
   * Suffix for snapshot report file names. It grows on every Snapshot press, even when the report
   * is cancelled.
   */
  private int snapshotCounter;
  

  public KeyboardContext(JwtSession appConfig, ConnectionParams clientParams,
                         SocketStreams streams, Rdpext1Connection rcmSession,
                         WindowNode rootWindow,
                         Container container,
                         Object layoutConstraint)
  {
    // Only stores the host objects. Windows, display and keyboard are all created later by
    // connect.
    super(appConfig, clientParams, streams, rcmSession);
    this.rootWindow = rootWindow;
    this.parentContainer = container;
    this.layoutConstraint = layoutConstraint;
  }

  protected final WindowNode createWindow()
  {
    WindowNode win;
    // Side effect: while the screen-covering mode is active, the window is reset to
    // maximizedBounds every time it is requested. Without a window, the root window is returned.
    if ((win = this.window) != null) {
      Rectangle rectangle;
      if (((rectangle = this.maximizedBounds) != null) && (this.sizeLocked))
        win.setBounds(rectangle);
      return win;
    }
    return this.rootWindow;
  }
  
  /**
   * Returns the AWT peer of the session window, or null when the display is embedded or already
   * closed.
   */
  protected final Component getComponent() {
    if (this.window != null) {
      return (Component)this.window.getNative();
    }
    return null;
  }
  
  /**
   * Works on the first two entries of screens only, so the caller needs at least two monitors. It
   * returns the combination of the raw rectangles. insetScreens receives each screen combined with
   * its DisplayHelper insets. The optional innerBounds receives the combination of those two
   * results, and outerBounds receives their union.
   */
  private static Rectangle layoutMonitors(Rectangle[] screens, Rectangle[] insetScreens, 
		  Rectangle innerBounds, Rectangle outerBounds) {
	    
	    Rectangle rectangle1 = screens[0];
	    Rectangle rectangle2 = screens[1];
	    Rectangle rectangle3 = DisplayHelper.combineRects(rectangle1, rectangle2);
	    
	    DisplayHelper displayHelper = DisplayHelper.getInstance();
	    
	    Rectangle rectangle4 = DisplayHelper.insetRect(rectangle1, displayHelper.getInsetsFor(0, screens));
	    Rectangle rectangle5 = DisplayHelper.insetRect(rectangle2, displayHelper.getInsetsFor(1, screens));
	    
	    if (innerBounds != null) {
	      innerBounds.setBounds(DisplayHelper.combineRects(rectangle4, rectangle5));
	    }
	    if (outerBounds != null) {
	      outerBounds.setBounds(rectangle4.union(rectangle5));
	    }
	    
	    insetScreens[0] = rectangle4;
	    insetScreens[1] = rectangle5;
	    
	    return rectangle3;
	  }
  
  
  /**
   * Reads RDPVIRTUALMONITORS as "rectangles[:primary]". Rectangle groups come from splitGroups on
   * ',' and each group must split into at least four integers: x, y, width and height. Any parse
   * failure logs and returns null, and the caller treats null as "no virtual monitors"; primaryOut
   * is then left untouched.
   */
  private static Rectangle[] parseMonitorRects(ConnectionParams clientParams, int[] primaryOut)
  {
    String value;

    if ((value = clientParams.get("RDPVIRTUALMONITORS")) == null) {
      return null;
    }
    String[] parts;
    if ((parts = StringUtil.split(value.trim(), ':')).length == 0) {
      return null;
    }
    int i = 0;
    // The primary index is optional. Without a second part it stays 0.
    if (parts.length >= 2) {
      String primaryText = parts[1];
      try {
        i = StringUtil.parseInt(primaryText.trim());
      }
      catch (NumberFormatException e) {
        clientParams.reportError(new StringBuffer().append("failed to parse primary monitor '").append(primaryText).append("'").toString(), e);
        return null;
      }
    }
    String[] rectTexts;
    if ((rectTexts = StringUtil.splitGroups(parts[0].trim(), ',')).length == 0) {
      return null;
    }
    Rectangle[] rectangles = new Rectangle[rectTexts.length];
    for (int k = 0; k < rectTexts.length; k++)
    {
      String[] values;
      String rectText;
      // Values past the fourth in a group are ignored, while fewer than four reject the whole
      // setting.
      if ((values = StringUtil.split(rectText = rectTexts[k].trim(), ',')).length < 4) {
        clientParams.traceLine(new StringBuffer().append("invalid monitor rectangle '").append(rectText).append("'").toString());
        return null;
      }
      
      try {
        int x = StringUtil.parseInt(values[0].trim());
        int y = StringUtil.parseInt(values[1].trim());
        int w = StringUtil.parseInt(values[2].trim());
        int h = StringUtil.parseInt(values[3].trim());
        rectangles[k] = new Rectangle(x, y, w, h);
      }
      catch (NumberFormatException e) {
        clientParams.reportError(new StringBuffer().append("failed to parse monitor rectangle '").append(rectText).append("'").toString(), e);
        return null;
      }
    }
    // An out-of-range primary falls back to 0. For example, primary 3 with two rectangles gives 0.
    if ((i < 0) || (i >= rectangles.length)) {
      i = 0;
    }
    primaryOut[0] = i;
    return rectangles;
  }
  
  /**
   * Builds the whole local display and then starts the session. The order matters: the window mode
   * and the saved settings come first, then the display surface and keyboard, then sizing per
   * mode, then the monitor layout and desktop size written to rdpSettings, and only then
   * startSession. window and windowLayout are stored after startSession returns, so callbacks
   * during it find this.window null unless the maximized path has already set it.
   */
  public final void startSession(RdpSettings rdpSettings, Rectangle hintBounds)
    throws IOException, RdpException, WireException, SslException
  {
    LayoutPanel layoutPanel = null;
    PanelWrapper layout = null;
    WindowNode windowNode = null;
    ConnectionParams clientParams = this.config;
    WindowNode root = this.rootWindow;
    ComponentBuilder builder = root.getContainer();
    ScrollingViewport scrollingViewport = new ScrollingViewport();

    boolean seamless = clientParams.equalsValue("STARTUPMODE", "seamless");
    
    // 2 is the default mode, 1 is chosen for WINDOW frame or maximized, and -1 for applet
    // embedding. In mode 2 the viewport is aligned by GEOMX/GEOMY instead of a frame position.
    int windowMode = 2;
    
    if ((clientParams.equalsValue("WINDOW", "frame")) || (clientParams.equalsValue("WINDOW", "maximized")))
    {
      windowMode = 1;
    }
    else {
      scrollingViewport.setAlignment(true, clientParams.getOrDefault("GEOMX", "auto"),
    	      clientParams.getOrDefault("GEOMY", "auto"));
    }

    // Embedding happens only when a host container was supplied. It creates layout here, and that
    // makes the window-creation step below skip entirely.
    if ((clientParams.equalsValue("WINDOW", "applet")) && (this.parentContainer != null))
    {
      this.parentContainer.add(scrollingViewport, this.layoutConstraint);
      layout = new PanelWrapper(root, scrollingViewport, (byte)0);
      
      windowMode = -1;
    }
    String keypadPath = null;
    Rectangle frameBoundsIn = null;


    RegistryBase registry = null;
    try {
      if (clientParams.isEnabled("ENABLEKEYPAD"))
      
      {
        registry = this.config.openRegistry(true);
        keypadPath = new StringBuffer().append("config/").append(clientParams.getConfigName()).append("/").append("keypad").toString();
        

        // The keypad key is read only when ENABLEKEYPAD is set, and the frame-bounds key only in
        // frame mode. One registry handle serves both and is disposed in finally.
        this.saveKeypadSettings = registry.getBoolean(registry.getRootKey(7), keypadPath, "savesettings");
        
        String origHotkeys = registry.getString(registry.getRootKey(7), keypadPath, "orighotkeys", "");
        // Stored user hotkeys are applied only if the configured KEYCOMBINATIONS still equals the
        // value saved with them. A changed configuration therefore wins over old user overrides.
        if (origHotkeys.equals(clientParams.getOrDefault("KEYCOMBINATIONS", ""))) {
          clientParams.putString("_USERHOTKEYS", 
            registry.getString(registry.getRootKey(7), keypadPath, "userhotkeys", ""));
        }
        
        
            
        int j = clientParams.getInt("KEYBOARDHOOK", 3);
        // The same rule applies to the hook mode. A missing orighookmode reads back as j and so
        // counts as equal, and then a missing userhookmode reads as -1, which the j >= 0 check
        // ignores.
        if (registry.getInt(registry.getRootKey(7), keypadPath, "orighookmode", j) == j)
        {
          j = registry.getInt(registry.getRootKey(7), keypadPath, "userhookmode", -1);
          if (j >= 0) {
            clientParams.putInt("_USERHOOKMODE", j);
          }
        }
      }
     
      
      // Only frame mode restores saved bounds. If any of the four values is missing, KeyException
      // leaves frameBoundsIn null and the frame is positioned from GEOMX/GEOMY alone.
      if (windowMode == 1) {
        if (registry == null) {
          registry = this.config.openRegistry(true);
        }
        RegistryHandle regKey = registry.openKey(registry.getRootKey(7),
          new StringBuffer().append("config/").append(this.config.getConfigName()).append("/").append("sessionwindow").toString());
        try
        {
          int x = registry.readInt(regKey, "boundsx");
          int y = registry.readInt(regKey, "boundsy");
          int w = registry.readInt(regKey, "boundsw");
          int h = registry.readInt(regKey, "boundsh");
          frameBoundsIn = new Rectangle(x, y, w, h);
        }
        catch (KeyException e)
        {
        }
      }
    } catch (RegistryAccessException e) {
    } catch (Exception e) {
      clientParams.reportError("failed to read session settings", e);
    } finally {
      if (registry != null) {
        registry.dispose();
      }
    }
    ScreenSurface screenSurface = null;
    Panel displayPanel = null;
    int javaUi = 1;
    // The native display is tried on Linux or FreeBSD unless X11RDPUI is set, and on Windows when
    // WINRDPUI is true (its default is the BETATEST setting). It also needs Java 1.4 or later and a
    // successfully loaded library.
    if (((SystemInfo.isLinux()) || (SystemInfo.isFreeBsd())) && (!clientParams.isSetToYes("X11RDPUI")) || (
      (SystemInfo.isWindows()) && (clientParams.getBoolean("WINRDPUI", clientParams.isBetaTest()))))
    {

      if (SystemInfo.isJava14OrLater()) {
        try {
          if (c_rdpuimanager.loadLibrary(clientParams))
          {
            RdpPanel rdpPanel = new RdpPanel();
            
            screenSurface = rdpPanel;
            displayPanel = rdpPanel;
            
            // javaUi 0 marks that the display is an RdpPanel. Later casts rely on this: javaUi !=
            // 0 implies a RemoteCanvas.
            javaUi = 0;
            
            System.out.println("Using native RDP extension");
          }
        } catch (Exception e) {
          clientParams.reportError("c_hltcsession_win.connect() - Native RDP extension failed", e);
        }
      }
      


      // Feature 5 records which display was chosen (3 for native, 1 otherwise), and the settings
      // dialog lists it. It is set only on platforms where the native display was considered.
      clientParams.setFeature(5, javaUi == 0 ? 3 : 1);
    }
    
    // Any platform, or any failed native attempt, ends up with the Java RemoteCanvas.
    if ((screenSurface == null) || (displayPanel == null)) {
      RemoteCanvas remoteCanvas = new RemoteCanvas();
      
      screenSurface = remoteCanvas;
      displayPanel = remoteCanvas;
    }
    
    if (layout == null) {
      this.parentContainer = null;
      WindowNode owner = root;
      // In mode 2 a toolbar window is created first, except for the native display on Windows.
      // createWindow then makes the session window a child of that toolbar.
      if (windowMode == 2) {
        if ((javaUi != 0) || (!SystemInfo.isWindows())) {
          ensureToolbarWindow();
        }
        windowNode = createWindow(clientParams.buildWindowTitle(this.connection));
      }
      else {
        windowNode = builder.createItem(owner, windowMode, clientParams.buildWindowTitle(this.connection));
      }
      layout = new PanelWrapper(windowNode, scrollingViewport);
    }
    
    Container content = displayPanel;
    // Seamless start-up wraps the display in a BorderLayout panel with a taskbar below it. The
    // icon cache is registered with the event handler, and the extra wrapper becomes part of the
    // layout chain.
    if (seamless) {
      content = layoutPanel = new LayoutPanel(new BorderLayout());
      layoutPanel.add(displayPanel, "Center");
      IconCache iconCache = new IconCache(clientParams, clientParams.getEventHandler(), this,
        clientParams.getServiceHost().getFlags());
      iconCache.cacheItem = new TaskbarPanel(iconCache.target);
      layoutPanel.add(iconCache.cacheItem, "South");
      clientParams.getEventHandler().setListener(iconCache);
      layout = new PanelWrapper(layout, layoutPanel);
    }
    
    FilteredContainer panelHandle;
    (panelHandle = builder.createPanelHandle(new PanelWrapper(layout, displayPanel))).setData(Cursor.getDefaultCursor());
    screenSurface.setPanelHandle(panelHandle);
    screenSurface.setBlackWhenDisabled(clientParams.equalsValue("DISABLEDSESSIONDISPLAYMODE", "black"));
    
    OrderEncoder inputHandler = MouseInputFilter.createFor(clientParams);
    Vector vector = new Vector();
    String layoutName = BaseSession.applyKeyboardLayout(rdpSettings, clientParams, vector);
    
    int refreshRate = clientParams.getInt("REFRESHRATE", -1);
    
    DisplayHelper displayHelper = DisplayHelper.getInstance();
    boolean fallbackLayout = false;
    // These layouts need the platform input methods switched off on the display panel. If that is
    // refused, the session falls back to the "us" layout and tells AwtKeyboard so through
    // fallbackLayout.
    if (((layoutName.equals("japanese")) || (layoutName.equals("japanese_ime")) || (layoutName
      .equals("korean")) || (layoutName
      .equals("chinese"))) && (!displayHelper.disableInputMethods(displayPanel)))
    {
      clientParams.traceLine(new StringBuffer().append("c_hltcsession_win.connect() - Unable to disable input methods for ").append(layoutName)
        .append(" keyboard. Switching to standard layout.").toString());
      layoutName = "us";
      fallbackLayout = true;
    }
    
    AwtKeyboard awtKeyboard;
    
    try
    {
      // AwtKeyboard is built on every path, because it becomes sessionInput even when native input
      // is used. A failure here aborts connect with WireException 8195.
      awtKeyboard = new AwtKeyboard(this, inputHandler, layoutName, clientParams, vector, fallbackLayout);
    }
    catch (Exception e) {
      throw new WireException(8195, HltcSettings.textDw, e);
    }
    
    DisplayProvider rdpUi;
    KeyboardState keyboardInput;
  
    if (javaUi != 0) {
      // 1: one-button mouse, 0: not, -1: undetermined
      int buttonMode = 0;
      // Only macOS decides a button mode. An explicit MACONEBUTTONMOUSE wins; otherwise a single
      // detected button gives 1 and anything else leaves it undetermined.
      if (SystemInfo.isMac()) {
        if (clientParams.hasText("MACONEBUTTONMOUSE"))
        {
          buttonMode = clientParams.isEnabled("MACONEBUTTONMOUSE") ? 1 : 0;
        }
        else
        {
          buttonMode = displayHelper.getMouseButtonCount() == 1 ? 1 : -1;
        }
      }
      SessionRenderer sessionRenderer = new SessionRenderer(
        (RemoteCanvas)screenSurface, awtKeyboard, awtKeyboard, inputHandler, refreshRate, buttonMode);
      
      TraceWriter traceWriter;
      // With a tracer configured, the renderer receives it and tracing mode 1.
      if ((traceWriter = clientParams.getTraceWriter()) != null) {
        sessionRenderer.tracer = traceWriter;
        sessionRenderer.traceMode = 1;
      }
      rdpUi = sessionRenderer;
      keyboardInput = awtKeyboard;
    } else {
      byte[] keyboardData = null;
      String fileName;
      // Native input loads a keyboard mapping file for the layout, if one is defined, from either
      // the lib folder or the package path. A load failure is logged and keyboardData stays null.
      if ((fileName = ConnectionParams.layoutLanguageOf(layoutName)) != null) {
        String resource = clientParams.hasConfigUrl() ? new StringBuffer().append("lib/x11keyboard/").append("key_").append(fileName).append(".jpg").toString() : new StringBuffer().append("hob/hltc/x11keyboard/").append("key_").append(fileName).append(".kyb").toString();
        try
        {
          keyboardData = FileIoPlatform.readAndClose(clientParams.openResource(resource, HobPlatform.webStart));
        }
        catch (Exception e) {
          clientParams.reportError("Failed to load keyboard resource for X11", e);
        }
      }
      
      X11KeyboardDetector nativeKeyboard = new X11KeyboardDetector(this, inputHandler);
      
      // Bit 0x1 requests direct key mapping and bit 0x2 Unicode input. Both are passed to the
      // native UI manager.
      int flags = 0;
      if (clientParams.isEnabled("DIRECTKEYMAPPING")) {
        flags |= 0x1;
      }
      if (clientParams.isEnabled("USEUNICODEINPUT")) {
        flags |= 0x2;
      }
      rdpUi = new c_rdpuimanager((RdpPanel)screenSurface, 
    		  inputHandler, flags, keyboardData, nativeKeyboard, refreshRate);
      
      keyboardInput = nativeKeyboard;
    }
    this.sessionInput = awtKeyboard;

    // Both references start at the same handler. setKeyboardMode later swaps currentKeyHandler
    // between it and the hook.
    this.defaultKeyHandler = keyboardInput;
    this.currentKeyHandler = keyboardInput;
    
    keyboardInput.enabled = true;

    if (SystemInfo.isWindows()) {
      try {
        this.keyboardHook = new KeyboardHook(this, inputHandler);
      } catch (Exception e) {
        clientParams.reportError("Failed to initialize keyboard hook", e);
      }
    }
    
    // Feature 8 shows whether a keyboard hook exists (3) or not (1).
    clientParams.setFeature(8, this.keyboardHook != null ? 3 : 1);
    
    // 800x600 is used unless the parameters say otherwise. Frame ratios, screen sizes or measured
    // viewport sizes replace it below.
    int width;
    width = clientParams.getInt("SESSIONWIDTH", 800);
    int height;
    height = clientParams.getInt("SESSIONHEIGHT", 600);
    
    int menuMode = 0;
    boolean maximizedFlag = false;
    boolean updateFlag = false;
    int[] monitorIndex = new int[1];
    Rectangle[] screenBounds = parseMonitorRects(clientParams, monitorIndex);
    int primaryMonitor = monitorIndex[0];
    
    // Only a real window gets monitor-based sizing. Embedded mode takes the else branch at the
    // end.
    if (windowNode != null) {
      Rectangle visibleArea = null;
      
      Rectangle[] monitorRects = displayHelper.getScreenBounds();
      Rectangle fullArea = null;
      int screenMode;
      Rectangle[] insetMonitors;
      Rectangle insetBounds;
      Rectangle insetUnion;
      Rectangle screenArea;
      Rectangle spanArea;
      selectScreen: {
        int monitor;
        // SCREEN is honoured only with more than one monitor. -1 picks the monitor best matching
        // hintBounds, 0 spans the first two monitors, 2 picks the second, and any other value
        // picks the first.
        switch (screenMode = monitorRects.length > 1 ? clientParams.getInt("SCREEN", 1) : 1)
        {
        case -1: 
          monitor = DisplayHelper.indexOfBestMonitor(hintBounds, monitorRects);
          break;
        case 0: 
          // Spanning computes its areas with layoutMonitors and then leaves the labelled block
          // with break. That skips the single-monitor computation that follows the switch.
          insetMonitors = new Rectangle[2];
          insetBounds = new Rectangle();
          insetUnion = new Rectangle();
          
          screenArea = layoutMonitors(monitorRects, insetMonitors, insetBounds, insetUnion);
          
          Rectangle firstVisible = displayHelper.getVisibleArea(0, monitorRects);
          Rectangle secondVisible = displayHelper.getVisibleArea(1, monitorRects);
          if ((firstVisible != null) && (secondVisible != null)) {
            visibleArea = DisplayHelper.combineRects(firstVisible, secondVisible);
            // fullArea is used for a maximized frame on Windows, or wherever the visible areas
            // differ from the raw monitor bounds.
            if ((SystemInfo.isWindows()) || (!firstVisible.equals(monitorRects[0])) || (!secondVisible.equals(monitorRects[1])))
            {
              fullArea = visibleArea;
            }
          }
          spanArea = monitorRects[0].union(monitorRects[1]);
          break selectScreen;
        case 2: 
          monitor = 1;
          break;
        default: 
          monitor = 0;
          break;
        }
        // Single-monitor case: the screen area, its inset combination, and its visible area all
        // come from the chosen monitor. insetMonitors holds just that one rectangle.
        insetBounds = DisplayHelper.insetRect(screenArea = displayHelper.getMonitorBounds(monitor),
          displayHelper.getInsetsFor(monitor, monitorRects));
        visibleArea = displayHelper.getVisibleArea(monitor, monitorRects);
        spanArea = screenArea;
        insetUnion = insetBounds;
        insetMonitors = new Rectangle[] { insetBounds };
      }
      
      // The raw screen area is used when DisplayHelper reports no visible area.
      if (visibleArea == null) {
        visibleArea = screenArea;
      }
      if (windowMode == 1) {
        // Ratios are percentages of the screen from 0 to 400, and a single given ratio is used for
        // both axes. Example: SCREENRATIOX 50 with SCREENRATIOY 0 on a 1920x1080 screen gives
        // 960x540, which replaces SESSIONWIDTH/HEIGHT.
        int ratioX = clientParams.getIntClamped("SCREENRATIOX", 0, 0, 400);
        int ratioY = clientParams.getIntClamped("SCREENRATIOY", 0, 0, 400);
        boolean autoscrollFlag = false;
        if ((ratioX > 0) || (ratioY > 0)) {
          if (ratioX <= 0) {
            ratioX = ratioY;
          } else if (ratioY <= 0) {
            ratioY = ratioX;
          }
          width = screenArea.width * ratioX / 100;
          height = screenArea.height * ratioY / 100;
          autoscrollFlag = true;
        }
        
        boolean positioned = false;
        

        // The frame is placed at the origin before layout and receives its real position further
        // down.
        windowNode.setPosition(new Point());
        
        boolean hideDuringLayout = false;
        Frame frame = (Frame)windowNode.getNative();
        // A maximized frame is first packed and set to the requested size at the screen origin.
        // Then either fullArea is taken directly, or the platform is asked to maximize (state 6)
        // and the resulting viewport size is measured.
        if (clientParams.equalsValue("WINDOW", "maximized")) {
          frame.pack();
          maximizedFlag = true;
          frame.setBounds(screenArea.x, screenArea.y, width, height);
          frame.validate();
          
          if (fullArea != null)
          {
            width = fullArea.width;
            height = fullArea.height;
            
            autoscrollFlag = true;
            positioned = true;
            this.preferredFrameBounds = fullArea;
          }
          else {
            Dimension dim = scrollingViewport.getSize();

            // ResizeWaitListener receives the viewport, its size before showing, and the lock.
            // This thread waits until lock[0] is no longer 0.
            if (displayHelper.setFrameState(frame, 6)) {
              int[] lock = { 0 };
              ResizeWaitListener resizeListener = new ResizeWaitListener(scrollingViewport, dim, lock);
              frame.addWindowListener(resizeListener);

              // wait until the frame has been shown maximized
              frame.setVisible(true);
              try {
                synchronized (lock) {
                  if (lock[0] == 0)
                    lock.wait();
                }
              } catch (InterruptedException e) {
              }
              int frameState = displayHelper.getFrameState(frame);
              // If the frame reports state 6 and lock[0] is 1, the frame is hidden and shown
              // again, and the thread waits for the listener once more, for at most 2 s. After
              // that the viewport size becomes the desktop size.
              if ((frameState == 6) && (lock[0] == 1))
                try {
                  synchronized (lock)
                  {
                    lock[0] = 0;
                  }
                  frame.setVisible(false);
                  Thread.sleep(100L);
                  frame.setVisible(true);
                  synchronized (lock) {
                    if (lock[0] == 0)
                      lock.wait(2000L);
                  }
                }
                catch (InterruptedException e) {
                }
              frame.removeWindowListener(resizeListener);
              
              dim = scrollingViewport.getSize();
              width = dim.width;
              height = dim.height;
              
              // window is set here already, because the frame is visible before startSession.
              // hideDuringLayout is true only on Linux, so the viewport is hidden while the
              // surface is attached.
              this.window = windowNode;
              autoscrollFlag = false;
              positioned = true;
              updateFlag = true;
              hideDuringLayout = SystemInfo.isLinux();
            } else {
              // Without maximize support, the frame keeps the size given above and is positioned
              // like a normal frame.
              clientParams.traceLine("The option 'Frame - always maximized' is not supported by the system.");
            }
          }
        }
        // Measuring step: with fill view on and scrolling off, the frame is sized and revalidated,
        // and the viewport's resulting size becomes the desktop size. Scrolling is restored
        // afterwards. On Unix-like systems a FrameResizeListener also gets the frame insets read
        // at this point.
        if (autoscrollFlag) {
          scrollingViewport.setFillView(true);
          scrollingViewport.setScrollEnabled(false);
          windowNode.setSize(new Dimension(width, height));
          windowNode.repaint();
          
          maximizedFlag = true;
          updateFlag = true;
          
          Insets frameInsets = frame.getInsets();
          
          windowNode.revalidate();
          
          Dimension viewSize = scrollingViewport.getSize();
          width = viewSize.width;
          height = viewSize.height;
          
          scrollingViewport.setFillView(false);
          scrollingViewport.setScrollEnabled(true);
          
          if (SystemInfo.isUnixOrLinux()) {
        	  scrollingViewport.addComponentListener(new FrameResizeListener(frameInsets, frame));
            }
          
        }
        screenSurface.setDesktopSize(width, height);
        if (hideDuringLayout) {
          scrollingViewport.setVisible(false);
        }
        scrollingViewport.attachChild(content, screenSurface);
        
        scrollingViewport.validate();
        if (hideDuringLayout) {
          scrollingViewport.setVisible(true);
        }
        

        // A saved position is used only when a strip the height of the title bar at the saved spot
        // intersects a screen, and only for coordinates the user did not set. Example: saved x 300
        // with visibleArea.x 0 gives GEOMX "300".
        if (!positioned) {
          String geomX = "0";
          String geomY = "0";
          
          if (!maximizedFlag) {
            frame.pack();
          }
          if (frameBoundsIn != null) {
            Dimension frameSize = frame.getSize();
            Insets frameInsets = frame.getInsets();
            Rectangle titleBar = new Rectangle(frameBoundsIn.x + 
              frameInsets.left, frameBoundsIn.y, frameSize.width - frameInsets.left - frameInsets.right, frameInsets.top);
            
            Rectangle titleScreen = DisplayHelper.findScreen(titleBar, 
              monitorRects);
            // use the saved position only if its title bar is on a screen
            if ((titleScreen != null) && (titleScreen.intersects(titleBar)))
            {
              if (clientParams.isUnset("GEOMX")) {
                geomX = Integer.toString(frameBoundsIn.x - visibleArea.x);
              }
              if (clientParams.isUnset("GEOMY")) {
                geomY = Integer.toString(frameBoundsIn.y - visibleArea.y);
              }
            }
          }
          windowNode.setPosition(JwtSession.alignRect(clientParams.getOrDefault("GEOMX", geomX), clientParams.getOrDefault("GEOMY", geomY),
            visibleArea, visibleArea, ((Component)windowNode.getNative()).getSize()));
        }
        // Virtual monitors take priority. Their layout goes to rdpSettings unless
        // RDPUSEMONITORLAYOUT is set, and the viewport only learns the origin point computed by
        // toRdpRects.
        if (screenBounds != null)
        {
          Point[] points = new Point[1];
          Rect[] monitorDefs = BaseSession.toRdpRects(screenBounds, primaryMonitor, points);
          scrollingViewport.setClipRegions(null, null, points[0]);
          if (!clientParams.isSetToYes("RDPUSEMONITORLAYOUT")) {
            rdpSettings.setClipRects(monitorDefs, primaryMonitor);
          }
        } else {
          Point location;
          Rectangle[] clippedRects;
          // Otherwise a maximized frame spanning two monitors with BETATEST clips the monitors
          // to the viewport's on-screen rectangle. A layout is sent only if at least two pieces
          // remain.
          if ((maximizedFlag) && (screenMode == 0) && (clientParams.isBetaTest())
              && ((location = AwtUtils.getLocationInWindow(scrollingViewport)) != null)
              && ((clippedRects = BaseSession.intersectRects(monitorRects, new Rectangle(location.x, location.y, width, height))).length >= 2))
          {
            Point[] points = new Point[1];
            Rect[] monitorDefs = BaseSession.toRdpRects(clippedRects, 0, points);
            scrollingViewport.setClipRegions(clippedRects, null, points[0]);
            if (!clientParams.isSetToYes("RDPUSEMONITORLAYOUT")) {
              rdpSettings.setClipRects(monitorDefs, 0);
            }
          }
        }
        

        windowNode.setIcon("/hob/hltc/jwt33_32.png");
        // Registering this as filter routes the frame's events into test(). The window listener
        // drives focus state and iconify handling.
        windowNode.addFilter(this);
        windowNode.layout();
        frame.addWindowListener(this);
      }
      else
      {
        c_macjni macJni;
        // The menu-bar mode matters only when a Mac JNI object exists; otherwise menuMode stays 0.
        if ((macJni = clientParams.getMacJni()) != null) {
          if (clientParams.equalsValue("MACMENUBARMODE", "below")) {
            menuMode = 0;
          } else if (clientParams.equalsValue("MACMENUBARMODE", "auto")) {
            menuMode = 2;
          } else
            menuMode = 1;
        }
        Rectangle[] targetMonitors;
		// On macOS with the menu bar "below", the window uses the inset-combined rectangles from
		// the screen selection instead of the raw monitor bounds.
		if ((SystemInfo.isMac()) && (menuMode == 0))
        {
          spanArea = insetUnion;
          targetMonitors = insetMonitors;
          width = insetBounds.width;
          height = insetBounds.height;
        }
        else
        {
          targetMonitors = monitorRects;
          width = screenArea.width;
          height = screenArea.height;
        }
        
        // savedBounds becomes the frame size used when the user later leaves this mode: the
        // visible area if it differs from the covered span, else 800x600 at the screen origin.
        if ((visibleArea != null) && (!visibleArea.equals(spanArea)))
        {
          this.savedBounds = visibleArea;
        }
        else
        {
          this.savedBounds = new Rectangle(screenArea.x, screenArea.y, 800, 600);
        }
        
        // Monitor rectangles are shifted so that the span's top-left corner is the origin, to
        // match the window's own coordinates. Example: a span starting at (-1920, 0) moves a
        // monitor at (0, 0) to (1920, 0).
        if (screenBounds != null)
        {
          Point[] points = new Point[1];
          Rect[] monitorDefs = BaseSession.toRdpRects(screenBounds, primaryMonitor, points);
          Rectangle[] headRects = BaseSession.offsetRects(targetMonitors, -spanArea.x, -spanArea.y);
          Rectangle primaryRect = new Rectangle(screenArea);
          primaryRect.translate(-spanArea.x, -spanArea.y);
          scrollingViewport.setClipRegions(headRects, primaryRect, points[0]);
          if (!clientParams.isSetToYes("RDPUSEMONITORLAYOUT")) {
            rdpSettings.setClipRects(monitorDefs, primaryMonitor);
          }
        } else if (screenMode == 0) {
          Point[] points = new Point[1];
          Rectangle[] headRects = BaseSession.offsetRects(targetMonitors, -spanArea.x, -spanArea.y);
          Rect[] monitorDefs = BaseSession.toRdpRects(headRects, 0, points);
          Rectangle primaryRect = new Rectangle(screenArea);
          primaryRect.translate(-spanArea.x, -spanArea.y);
          scrollingViewport.setClipRegions(headRects, primaryRect, points[0]);
          if (!clientParams.isSetToYes("RDPUSEMONITORLAYOUT")) {
            rdpSettings.setClipRects(monitorDefs, 0);
          }
          
        }
        
        this.maximizedBounds = targetMonitors[0];
        
        updateFlag = true;
        // The window covers the whole span, and sizeLocked stays true, so later moves snap it back
        // through computeBounds.
        windowNode.setPosition(spanArea.getLocation());
        windowNode.setSize(spanArea.getSize());
        if ((menuMode != 0) && (macJni != null))
        {
          FocusWatcher focusWatcher = new FocusWatcher(macJni, menuMode);
          if (displayHelper.addFocusWatcher((Window)windowNode.getNative(), focusWatcher)) {
            this.macMenuBarHook = focusWatcher;
          }
        }
        // With a toolbar, the toolbar is centred on the span and shown; its listener, added at
        // creation, handles window events. Without a toolbar, the session window itself is
        // listened to. The session window is shown in both cases.
        TitledNode toolbar;
        if ((toolbar = getToolbarWindow()) != null) {
          toolbar.repaint();
          toolbar.setPosition(displayHelper.computeCenteredLocation(spanArea, toolbar.getSize()));
          toolbar.setVisible(true);
        }
        else {
          ((Frame)windowNode.getNative()).addWindowListener(this);
        }
        windowNode.setVisible(true);
      }
    }
    else
    {
      // Embedded ratios set a minimum relative to the host container rather than replacing the
      // size. The container hierarchy up to the top-level window is validated first so that
      // getSize is current. Example: a 1000x700 host with ratio 50 gives a 500x350 minimum, so
      // 800x600 stays.
      int ratioX = clientParams.getIntClamped("SCREENRATIOX", 0, 0, 400);
      int ratioY = clientParams.getIntClamped("SCREENRATIOY", 0, 0, 400);
      if ((ratioX > 0) || (ratioY > 0)) {
        if (ratioX <= 0) {
          ratioX = ratioY;
        } else if (ratioY <= 0) {
          ratioY = ratioX;
        }
        // find the top-level container of the applet
        Container top;
        Container parent;
        for (top = this.parentContainer; (top != null) && (!(top instanceof Window)) && (
          (parent = top.getParent()) != null); top = parent) {}
        
        scrollingViewport.invalidate();
        if (top != null) {
          top.validate();
        }
        
        Dimension dim2 = this.parentContainer.getSize();
        int minWidth = dim2.width * ratioX / 100;
        int minHeight = dim2.height * ratioY / 100;
        if (width < minWidth) {
          width = minWidth;
        }
        if (height < minHeight) {
          height = minHeight;
        }
      }
      
      // Embedded mode uses virtual monitors only when they are configured explicitly.
      if (screenBounds != null)
      {
        Point[] points = new Point[1];
        Rect[] monitorDefs = BaseSession.toRdpRects(screenBounds, primaryMonitor, points);
        scrollingViewport.setClipRegions(null, null, points[0]);
        if (!clientParams.isSetToYes("RDPUSEMONITORLAYOUT")) {
          rdpSettings.setClipRects(monitorDefs, primaryMonitor);
        }
      }
    }
    // Common step for all modes. Frame mode has already attached the surface above, and here it is
    // attached again with the final size.
    screenSurface.setDesktopSize(width, height);
    scrollingViewport.attachChild(content, screenSurface);
    
    // Seamless mode measures the display panel with the taskbar in place and uses that as the
    // desktop size. The layout panel is pinned to the requested size only when no maximize path
    // has already measured it.
    if (seamless) {
      scrollingViewport.setFillView(true);
      scrollingViewport.setScrollEnabled(false);
      if (!updateFlag) {
        layoutPanel.setFixedSize(new Dimension(width, height));
      }
      scrollingViewport.invalidate();
      if (windowNode != null) {
        if (!maximizedFlag) {
          windowNode.repaint();
          maximizedFlag = true;
        }
        windowNode.revalidate();
      }
      Dimension scrollSize = displayPanel.getSize();
      width = scrollSize.width;
      height = scrollSize.height;
      
      screenSurface.setDesktopSize(width, height);
      scrollingViewport.setScrollEnabled(true);
      scrollingViewport.setFillView(false);
      scrollingViewport.invalidate();
    }
    
    // Only frame mode starts unlocked. needsFrame keeps this initial choice for the lifetime of
    // the session.
    this.sizeLocked = (windowMode != 1);
    this.needsFrame = this.sizeLocked;
    this.menuBarMode = menuMode;
    
    // The size written here is the one requested from the server, after all ratio, maximize and
    // seamless adjustments.
    rdpSettings.setSize(width, height);
    
    ConnectionBar connBar;
    // The connection bar starts hidden at the panel's top-left corner, spanning the full desktop
    // width. It is also the viewport's pointer target, and most later callbacks reach it through
    // that.
    connBar = new ConnectionBar(this, clientParams);
    
    connBar.setVisible(false);
    connBar.setVisibleState(this.sizeLocked);
    displayPanel.add(connBar);
    connBar.placeAt(0, 0, width);
    scrollingViewport.setPointerTarget(connBar);
    
    displayPanel.addFocusListener(this);
    displayPanel.addMouseListener(this);
    
    this.sessionPanel = scrollingViewport;
    
    // Windows already repainted by the maximize paths are not repainted again.
    if ((windowNode != null) && (!maximizedFlag)) {
      windowNode.repaint();
    }
    // Frame mode hands the frame to positionWindow before the session starts.
    if (!this.sizeLocked) {
      positionWindow();
    }
    
    // Only mode 2 listens for moves and resizes on the session window itself. Frame mode gets them
    // after updateLayout creates its frame.
    if ((windowMode == 2) && (windowNode != null)) {
      ((Window)windowNode.getNative()).addComponentListener(this);
    }
    initSession(rdpUi, rdpSettings);
    
    this.window = windowNode;
    this.windowLayout = layout;
  }

  /**
   * Shows the session window again (and the toolbar in screen-covering mode), gives the viewport
   * input focus, reopens the connection bar and reinstalls the hook mode before the base class
   * continues.
   */
  public final void onReconnected()
  {
    WindowNode window;
    if ((window = this.window) != null) {
      TitledNode toolbar;
      if ((this.sizeLocked) && (
        (toolbar = getToolbarWindow()) != null)) {
        toolbar.setVisible(true);
      }
      window.setVisible(true);
    }
    ScrollingViewport scrollingViewport = this.sessionPanel;
    Container container;
    if ((container = this.parentContainer) != null)
      container.validate();
    scrollingViewport.requestChildFocus();
    scrollingViewport.getPointerTarget().reopen();
    // Mode 0 without a hook makes setKeyboardMode fall back to the default handler.
    setKeyboardMode(this.keyboardHook != null ? this.keyboardHook.getMode() : 0);
    super.onReconnected();
  }

  /**
   * Cleanup runs in finally, so the windows are taken down and the hook released even if the base
   * close throws.
   */
  public final void dispose()
    throws IOException
  {
    try
    {
      super.dispose();
    }
    finally {
      ScrollingViewport scroller = this.sessionPanel;
      
      ConnectionParams clientParams = this.config;
      RegistryBase registry = null;
      try {
        registry = this.config.openRegistry(false);
        WindowNode frame = this.window;
        // Bounds are saved only for a visible frame in frame mode. connect reads them back only
        // when the next session opens in frame mode.
        if ((!this.sizeLocked) && (frame != null) && (frame.isVisible()))
        {
          Rectangle saveBounds = new Rectangle(frame.getLocation(), frame.getSize());
          RegistryHandle regKey = registry.openKey(registry.getRootKey(7),
            new StringBuffer().append("config/").append(this.config.getConfigName()).append("/").append("sessionwindow").toString());
          
          registry.setInt(regKey, "boundsx", saveBounds.x);
          registry.setInt(regKey, "boundsy", saveBounds.y);
          registry.setInt(regKey, "boundsw", saveBounds.width);
          registry.setInt(regKey, "boundsh", saveBounds.height);
          
          registry.closeKey(regKey);
        }
        // Connection-bar settings are saved regardless of the mode. A RegistryAccessException is
        // ignored, while other failures are only logged.
        if (scroller != null)
          scroller.getPointerTarget().saveSettings(registry);
      } catch (RegistryAccessException e) {
      } catch (Exception e) {
        clientParams.reportError("failed to save connection settings", e);
      }
      if (registry != null) {
        registry.dispose();
      }
      WindowNode window;
      // Each reference is cleared before its window is taken down, so later callbacks see null and
      // return early.
      if ((window = this.window) != null) {
        this.window = null;
        window.setState(0);
        window.removeFilter(this);
      }
      WindowNode frameWindow;
      if ((frameWindow = this.frameWindow) != null) {
        this.frameWindow = null;
        frameWindow.setState(0);
        frameWindow.removeFilter(this);
      }
      
      WindowNode toolbar;
      if ((toolbar = this.toolbarWindow) != null) {
        this.toolbarWindow = null;
        toolbar.setState(0);
      }
      
      // The viewport is detached from whatever container holds it, host container or window.
      Container parent;
      if ((scroller != null) && (
        (parent = scroller.getParent()) != null)) {
        parent.remove(scroller);
      }
      KeyboardHook hook;
      if ((hook = this.keyboardHook) != null)
        hook.releaseHook();
    }
  }
  
  /**
   * Filter callback for windows registered with addFilter. It returns true for event codes 2 to 5,
   * which it handles, and false for all others.
   */
  public final boolean test(WindowNode source, int eventId)
  {
    // Event 2 closes the session. If that throws IOException, onClose still runs, and its own
    // IOException is swallowed.
    if (eventId == 2) {
      try {
        closeSession(true);
      } catch (IOException e) {
        try {
          dispose();
        } catch (IOException e2) {
        }
      } return true;
    }
    if (eventId == 3) {
      try {
        dispose();
      } catch (IOException e) {
      } return true;
    }
    if (eventId == 4) {
      // Sessions that started in frame mode clamp the frame to getMaxSize. Example: 1300x900 with
      // a maximum of 1280x1024 becomes 1280x900, marked clipped.
      if (!this.needsFrame)
      {
        WindowNode frame = this.window;
        Dimension size = frame.getSize();
        Dimension free = frame.getMaxSize();
        boolean clipped = false;
        int width = size.width;
        int height = size.height;
        if (width > free.width) {
          width = free.width;
          clipped = true;
        }
        if (height > free.height) {
          height = free.height;
          clipped = true;
        }
        Rectangle bounds;
        // A maximized two-monitor frame is restored to its full visible area when both width and
        // height differ from it.
        if (((bounds = this.preferredFrameBounds) != null) && (width != bounds.width) && (height != bounds.height))
        {
          Point point = bounds.getLocation();
          frame.setPosition(point);
          frame.setSize(bounds.getSize());
        }
        else if (clipped)
        {
          Frame awtFrame = (Frame)frame.getNative();
          Insets insets = awtFrame.getInsets();
          int insetWidth = insets.left + insets.right;
          int insetHeight = insets.top + insets.bottom;
          // If the frame exceeds the maximum by exactly its insets, the maximum is taken as the
          // client area. The insets are subtracted and those bounds are applied at the current
          // location before the clamped size is set.
          if ((free.width + insetWidth == size.width) && 
            (free.height + insetHeight == size.height))
          {

            free.width -= insetWidth;
            free.height -= insetHeight;
            
            Point frameLocation = frame.getLocation();
            

            DisplayHelper displayHelper = DisplayHelper.getInstance();
            Rectangle frameBounds = new Rectangle(frameLocation,
                    free);

            displayHelper.setFrameBounds(awtFrame, frameBounds);
          }
          
          frame.setSize(new Dimension(width, height));
        }
      }
      else if ((!this.sizeLocked) && (this.stateCode != 4)) {
        this.stateCode = 4;
        
        pollPendingBounds();
        updateLayout();
      }
      
      return true;
    }
    if (eventId == 5) {
      // Recording 5 re-arms event 4 so that the next one switches layout again.
      this.stateCode = 5;
      return true;
    }
    return false;
  }
  
  /**
   * Synchronized lazy creation: the first caller builds the window and its button, and every
   * caller gets a refreshed title. The button action reaches actionPerformed, which calls
   * onActivate.
   */
  private synchronized TitledNode ensureToolbarWindow()
  {
    TitledNode token;
    
    if ((token = this.toolbarWindow) == null) {
      ComponentBuilder builder = this.rootWindow.getContainer();
      token = (TitledNode)builder.createItem(this.rootWindow, 1, this.config.buildWindowTitle(this.connection));
      
      token.setIcon("/hob/hltc/jwt33_32.png");
      
      ActionComponent menuSource = builder.addButton(token, "North", HltcSettings.textDC);
      

      ((Frame)token.getNative()).addWindowListener(this);
      menuSource.addActionListener((ActionListener)this);
      
      this.toolbarWindow = token;
    }
    token.setTitle(this.config.buildWindowTitle(this.connection));
    return token;
  }
  
  /**
   * Like ensureToolbarWindow but never creates the window, so callers must handle null.
   */
  final TitledNode getToolbarWindow()
  {
    TitledNode token;
    
    if ((token = this.toolbarWindow) == null) {
      return null;
    }
    token.setTitle(this.config.buildWindowTitle(this.connection));
    return token;
  }
  
  /**
   * With a toolbar, the session window is created as a kind-2 item owned by it; without one, as a
   * kind-1 item of the root with an icon and prepareFrame applied.
   */
  private WindowNode createWindow(String title)
  {
    WindowNode token;
    
    WindowNode parent = this.rootWindow;
    TitledNode toolbar;
    
    if ((toolbar = getToolbarWindow()) != null) {
      return toolbar.getContainer().createItem(toolbar, 2, title);
    }
    
    token = parent.getContainer().createItem(
        parent, 1, title);
      
    token.setIcon("/hob/hltc/jwt33_32.png");
    DisplayHelper.getInstance().prepareFrame((Frame)token.getNative());
    
    return token;
  }
  
  /**
   * Brings the session back only in the screen-covering mode. Frame mode relies on the normal
   * window manager.
   */
  private void onActivate() {
    WindowNode window;
    
    if ((window = this.window) == null) {
      return;
    }
    if (!this.sizeLocked) {
      return;
    }
    onStateChange(2);
    window.setVisible(true);
    
    window.toFront();
    
    this.sessionPanel.requestChildFocus();
  }
  
  /**
   * Frame mode simply iconifies the frame; its iconify event calls onStateChange(0). In
   * screen-covering mode, the toolbar is iconified and the full-screen window hidden if a toolbar
   * exists, otherwise the window is iconified. The session is then marked background.
   */
  public final void hideWindow() {
    WindowNode window;
      
    if ((window = this.window) == null) {
      return;
    }
    if (!this.sizeLocked) {
      window.iconify();
      return;
    }
    WindowNode toolbar;
    if ((toolbar = getToolbarWindow()) != null) {
      toolbar.iconify();
      window.setVisible(false);
    } else {
      window.iconify();
    }
        
    onStateChange(0);
    ScrollingViewport scroller;
    if ((scroller = this.sessionPanel) != null) {
      scroller.getPointerTarget().setHover(false);
    }
  }
  
  /**
   * Returns the rectangle the screen-covering window should occupy, based on the monitor best
   * matching bounds. isMenuBar is true on macOS without JNI support or with the menu bar "below",
   * and it selects the inset-combined rectangles.
   */
  private Rectangle computeBounds(Rectangle bounds, Dimension minSize)
  {
    DisplayHelper display = DisplayHelper.getInstance();
    ConnectionParams clientParams = this.config;
    Rectangle[] monitorRects = display.getScreenBounds();
    boolean isMenuBar = (SystemInfo.isMac()) && ((clientParams.getMacJni() == null) || (clientParams.equalsValue("MACMENUBARMODE", "below")));
    
    int index = DisplayHelper.indexOfBestMonitor(bounds, monitorRects);
    Rectangle targetRect = monitorRects[index];

    // With SCREEN 0 and several monitors, the first monitor of the two that is at least minSize is
    // preferred, starting with the best-matching one; otherwise the whole two-monitor area is
    // returned. Example: a 1920x1080 display on 1280x1024 and 1920x1080 monitors picks the second.
    if ((monitorRects.length > 1) && (clientParams.getInt("SCREEN", 1) == 0)) {
      Rectangle boundsCopy1 = isMenuBar ? new Rectangle() : null;
      Rectangle boundsCopy2 = isMenuBar ? new Rectangle() : null;
      Rectangle[] insetRects = new Rectangle[2];
      
      layoutMonitors(monitorRects, insetRects, boundsCopy1, boundsCopy2);
      

      // boundsCopy1 is non-null exactly when isMenuBar is true. In that case the union of the
      // inset rectangles is used, else the union of the raw monitors.
      Rectangle visibleRect = boundsCopy1 != null ? boundsCopy2 : monitorRects[0].union(monitorRects[1]);
      
      // Monitors beyond the first two cannot be chosen singly in this mode, so the whole area is
      // returned.
      if (index >= 2) {
        return visibleRect;
      }
      
      Rectangle[] candidateMonitors = isMenuBar ? insetRects : monitorRects;
      
      Rectangle targetMonitorBounds = candidateMonitors[index];
      if ((targetMonitorBounds.width >= minSize.width) && (targetMonitorBounds.height >= minSize.height)) {
        return targetMonitorBounds;
      }
      
      for (int i = 0; i < candidateMonitors.length; i++) {
        if (i != index)
        {
          targetMonitorBounds = candidateMonitors[i];
          if ((targetMonitorBounds.width >= minSize.width) && (targetMonitorBounds.height >= minSize.height)) {
            return targetMonitorBounds;
          }
        }
      }
      return visibleRect;
    }
    

    // Single-monitor mode on macOS with the menu bar applies that monitor's insets.
    if (isMenuBar) {
      Insets insetRect = display.getInsetsFor(index, monitorRects);
      
      targetRect = DisplayHelper.insetRect(targetRect, insetRect);
    }
    
    TitledNode toolbar;
    Rectangle toolbarBounds;
    // A toolbar on another monitor is recentred on the target monitor, so it follows the session.
    if (((toolbar = this.toolbarWindow) != null)
        && (DisplayHelper.indexOfBestMonitor(toolbarBounds = ComponentBuilder.boundsOf(toolbar), monitorRects) != index))
    {
      Point newLocation = display.computeCenteredLocation(monitorRects[index], toolbarBounds.getSize());
      toolbar.setPosition(newLocation);
    }
    
    return targetRect;
  }
  
  /**
   * Toggles between the two layouts. Frame mode (sizeLocked false) switches to a screen-covering
   * window or back into the host container; screen-covering mode switches to the normal frame.
   * Afterwards the keyboard mode, menu-bar hook and foreground state are re-applied for the new
   * sizeLocked.
   */
  final synchronized void updateLayout()
  {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    ConnectionParams clientParams = this.config;
    DisplayHelper display = DisplayHelper.getInstance();
    TitledNode toolbar = getToolbarWindow();
    
    if (!this.sizeLocked)
    {
      WindowNode frame = this.window;
                  

      Container container = this.parentContainer;
      
      scroller.getPointerTarget().setVisibleState(true);
      
      if (container == null)
      {


        // Unsettled frame bounds are dropped. The frame's current bounds pick the target monitor
        // instead.
        this.pendingBounds = null;
        Rectangle bounds = ComponentBuilder.boundsOf(frame);
        
        WindowNode windowNode = createWindow(clientParams.buildWindowTitle(this.connection));
        
        // The display moves first. Only afterwards is the old frame stripped of listeners and
        // hidden; it is kept in frameWindow for reuse, not disposed.
        this.windowLayout.reparent(windowNode, null);
        if (this.macMenuBarHook != null) {
          display.addFocusWatcher((Window)windowNode.getNative(), this.macMenuBarHook);
        }
        
        Rectangle frameBounds = computeBounds(bounds, this.sessionPanel.getPreferredSize());
        windowNode.setPosition(frameBounds.getLocation());
        windowNode.setSize(frameBounds.getSize());
        if (frame != null) {
          Window awtWindow;
          (awtWindow = (Window)frame.getNative()).removeComponentListener(this);
          awtWindow.removeWindowListener(this);
          frame.setVisible(false);
        }
        // A toolbar just becomes visible again, because its listener is already registered.
        // Without one, the new window needs this listener itself.
        if (toolbar != null) {
          toolbar.setVisible(true);
        } else {
          ((Window)windowNode.getNative()).addWindowListener(this);
        }
        this.sizeLocked = true;
        
        scroller.setAlignment(true, 
          clientParams.getOrDefault("GEOMX", "auto"), 
          clientParams.getOrDefault("GEOMY", "auto"));
        
        ((Window)windowNode.getNative()).addComponentListener(this);
        
        windowNode.setVisible(true);
        
        this.window = windowNode;
      }
      else
      {
        // Embedded case: the display goes back into the host container with its original
        // constraint, and window becomes null, so window-based callbacks stop.
        PanelWrapper content;
        content = new PanelWrapper(this.rootWindow, this.parentContainer, (byte)0);
        
        this.windowLayout.reparent(content, this.layoutConstraint);
        if (frame != null) {
          frame.setVisible(false);
        }
        container.validate();
        
        this.window = null;
        this.sizeLocked = true;
      }
    }
    else {
      WindowNode windowNode = this.window;
      WindowNode frame = this.frameWindow;
      Rectangle bounds = this.savedBounds;
      
      // The normal frame is created once, as a filtered top-level item using savedBounds or
      // 800x600 at the origin. Its layout is applied only for sessions that started
      // screen-covering.
      if (frame == null) {
        frame = this.rootWindow.getContainer().createItem(
          this.rootWindow, 1, clientParams.buildWindowTitle(this.connection));
        frame.setIcon("/hob/hltc/jwt33_32.png");
        frame.addFilter(this);
        
        if (bounds == null) {
          bounds = new Rectangle(0, 0, 800, 600);
        }
        frame.setPosition(bounds.getLocation());
        frame.setSize(bounds.getSize());
        if (this.needsFrame) {
          frame.layout();
        }
      }
      
      this.sessionPanel.getPointerTarget().setVisibleState(false);
      this.windowLayout.reparent(frame, null);
      
      // The screen-covering window is set to state 0 and its focus watcher and component listener
      // are removed, but it stays referenced only until window is replaced below.
      if (windowNode != null) {
        windowNode.setState(0);
        if (this.macMenuBarHook != null) {
          display.removeFocusWatcher((Window)windowNode.getNative(), this.macMenuBarHook);
        }
        ((Window)windowNode.getNative()).removeComponentListener(this);
      }
      
      if (toolbar != null) {
        toolbar.setVisible(false);
      }
      
      Frame awtFrame = (Frame)frame.getNative();
      

      scroller.setAlignment(false, "auto", "auto");
      
      // A frame that reports a non-normal state (neither -1 nor 0) is reset to 0 both before and
      // after it is shown, so it opens with savedBounds rather than in a stored maximized or
      // iconified state.
      int state = DisplayHelper.getInstance().getFrameState(awtFrame);
      
      if ((state != -1) && (state != 0)) {
        display.setFrameState(awtFrame, 0);
      }
      
      // Code 5 arms test so that the next event 4 from this frame switches back.
      this.stateCode = 5;
      frame.setPosition(bounds.getLocation());
      frame.setSize(bounds.getSize());
      frame.setVisible(true);
      
      if ((state != -1) && (state != 0)) {
        display.setFrameState(awtFrame, 0);
      }
      this.window = frame;
      this.frameWindow = frame;
      
      this.sizeLocked = false;
      
      awtFrame.addComponentListener(this);
      awtFrame.addWindowListener(this);
    }
    

    // An active hook is re-installed in its current mode for the new sizeLocked value; otherwise
    // the default handler is kept.
    setKeyboardMode(this.currentKeyHandler instanceof KeyboardHook ? this.keyboardHook.getMode() : 0);
    

    updateHook(this.sizeLocked);
    
    onStateChange(2);
  }
  
  final void refreshPreferences() {
    // Assumes connect has run, because sessionPanel is used without a null check.
    this.sessionPanel.getPointerTarget().reopen();
  }
  
  /**
   * Engages the keyboard hook when newMode > 0 and a hook and window exist, passing the current
   * mode (sizeLocked) along. An already active hook only switches mode; otherwise the hook is
   * installed and takes state over from the old handler. In every other case the hook is released
   * and the default handler takes over. The result is true when the hook was engaged, or when mode
   * 0 was requested. Example: newMode 2 with a failed install leaves the default handler active
   * and returns false.
   */
  final boolean setKeyboardMode(int newMode)
  {
    KeyboardState currentInput = this.currentKeyHandler;
    
    TraceWriter tracer = this.config.getTraceWriter();
    

    KeyboardHook hook;
    
    if ((newMode > 0) && ((hook = this.keyboardHook) != null) && (this.window != null)) {
      if (((currentInput instanceof KeyboardHook)) && (hook.setHookMode(newMode, this.sizeLocked))) {
        return true;
      }
      if (hook.setKeyboardMode(newMode, this.sizeLocked)) {
        if (currentInput != null) {
          currentInput.enabled = false;
          hook.copyStateFrom(currentInput);
        }
        
        hook.enabled = true;
        this.currentKeyHandler = hook;
        
        if (tracer != null) {
          tracer.writeKeyValue("hltc.keyboard.mode", hook.name);
        }
        return true;
      }
    }
    
    // The default handler takes over state from the released hook, so keys held down are not lost
    // between handlers.
    if ((currentInput instanceof KeyboardHook)) {
      ((KeyboardHook)currentInput).releaseHook();
      this.defaultKeyHandler.copyStateFrom(currentInput);
    }
    
    KeyboardState activeHandler;
    (activeHandler = this.defaultKeyHandler).enabled = true;
    this.currentKeyHandler = activeHandler;
    
    if (tracer != null) {
      tracer.writeKeyValue("hltc.keyboard.mode", activeHandler.name);
    }
    return newMode == 0;
  }
  
  final boolean isKeyboardHookActive() {
    return this.currentKeyHandler instanceof KeyboardHook;
  }
  
  final int getHookMode() {
    return this.keyboardHook != null ? this.keyboardHook.getMode() : 0;
  }
  
  /**
   * In screen-covering mode on Unix-like systems, dialogs are parented to the display target;
   * everywhere else to the active window.
   */
  final ContainerHandle getDisplayWindow()
  {
    boolean[] flag = new boolean[1];
    
    if ((this.sizeLocked) && (SystemInfo.isUnixOrLinux()))
      return createContainer(flag);
    return createWindow();
  }
  
  /**
   * The snapshot is taken every time the dialog is requested, so the report shows the state at
   * that moment. An open dialog is refreshed and brought to the front instead of being rebuilt.
   */
  final void showKeypadDialog() {
    ComponentBuilder builder = null;
    ConnectionParams clientParams = this.config;
    if ((clientParams.isEnabled("PROBLEMSNAPSHOT")) && (clientParams.getSessionCallback() != null))
      this.snapshotLines = RdpClipboard.getLogEntries();
    ContainerHandle parent;
    builder = (parent = getDisplayWindow()).getContainer();
    
    TraversableNode keypad;
    if ((keypad = this.keypadDialog) != null) {
      this.keypadDialogHandle.refresh();
      keypad.forEach(this, "Keypad");
      keypad.toFront();
      return;
    }
    
    NativeWidget[] panelHandle = new NativeWidget[1];
    // Button order matters: accept(int, Object) handles index 1 as Reset and index 2 as Snapshot.
    // Any other index saves the settings and closes the dialog.
    String[] options = {
      HltcSettings.textBz, 
      HltcSettings.textBI };
    if (clientParams.isEnabled("PROBLEMSNAPSHOT")) {
      String[] tmp = new String[options.length + 1];
      for (int i = 0; i < options.length; i++) {
        tmp[i] = options[i];
      }
      tmp[options.length] = "Snapshot";
      options = tmp;
    }
    
    keypad = builder.createDialog(parent, 0, 
        HltcSettings.textBw, options, 0, panelHandle);
    
    this.keypadDialogHandle = new KeypadPanel(panelHandle[0], "Center", this, this.saveKeypadSettings);
    this.keypadDialog = keypad;
    keypad.forEach(this, "Keypad");
  }
  
  /**
   * Builds an information dialog listing the work directory, install info, the ten feature states
   * and optional extra info. Features 5 and 8 are among those set in connect.
   */
  final void showSettingsDialog()
  {
    ContainerHandle parent = createContainer(new boolean[1]);
    

    ConnectionParams clientParams = this.config;
    ComponentBuilder builder = parent.getContainer();
    
    NativeWidget[] panelHandle = new NativeWidget[1];
    
    String[] options = { HltcSettings.okButton };
    
    TraversableNode frameWindow = builder.createDialog(parent, 0, 
      HltcSettings.textBt, options, 0, panelHandle);
    
    NativeHandleNode settingsList = builder.createSubPanel(panelHandle[0], "Center", 2);
    
    Insets dialogMargin = new Insets(5, 5, 5, 5);
    Insets buttonMargin = new Insets(5, 25, 5, 25);
    
    DialogActions.buildAboutPanel(settingsList, buttonMargin);
    DialogActions.buildInfoPanel(settingsList, dialogMargin, clientParams.getHomeDir(), clientParams.getConfigUrl());
    ComponentBuilder builder2 = settingsList.getContainer();
    
    NativeWidget panel = builder2.createGroup(
      settingsList, 
      HltcSettings.textFg, 
      builder2
      .getGroupStyle(), dialogMargin);
    
    ReadOnlyText fieldPanel = builder2.createTextArea(panel, "Center", 20);
    fieldPanel.setReadOnly(false);
    StringBuffer buffer = new StringBuffer(256);
    
    DialogActions.appendField(buffer, HltcSettings.textK, 
      DialogActions.titleFor(clientParams.getFeature(0)));
    DialogActions.appendField(buffer, HltcSettings.textER, 
      DialogActions.titleFor(clientParams.getFeature(1)));
    DialogActions.appendField(buffer, HltcSettings.textFb, 
      DialogActions.titleFor(clientParams.getFeature(2)));
    DialogActions.appendField(buffer, HltcSettings.textFd, 
      DialogActions.titleFor(clientParams.getFeature(3)));
    DialogActions.appendField(buffer, HltcSettings.textFh, 
      DialogActions.titleFor(clientParams.getFeature(4)));
    DialogActions.appendField(buffer, HltcSettings.textFi, 
      DialogActions.titleFor(clientParams.getFeature(5)));
    DialogActions.appendField(buffer, HltcSettings.textFj, 
      DialogActions.titleFor(clientParams.getFeature(6)));
    DialogActions.appendField(buffer, HltcSettings.textFk, 
      DialogActions.titleFor(clientParams.getFeature(7)));
    DialogActions.appendField(buffer, HltcSettings.textFl, 
      DialogActions.titleFor(clientParams.getFeature(8)));
    DialogActions.appendField(buffer, HltcSettings.textFm, 
      DialogActions.titleFor(clientParams.getFeature(9)));
    
    String extraInfo;
    if ((extraInfo = clientParams.getSessionTag()) != null) {
      DialogActions.appendField(buffer, HltcSettings.textFn, 
        extraInfo);
    }
    fieldPanel.setText(buffer.toString());
    
    frameWindow.setVisible(true);
  }
  
  /**
   * Screen-covering mode recomputes the window bounds through computeBounds. Frame mode passes a
   * rectangle at the origin, sized to getMaxSize, to setFrameBounds.
   */
  private void positionWindow() {
    WindowNode windowNode;
    if ((windowNode = this.window) == null) {
      return;
    }
    if (this.sizeLocked) {
      Rectangle frameBounds = ComponentBuilder.boundsOf(windowNode);
      Rectangle wrapRect = computeBounds(frameBounds, 
        this.sessionPanel.getPreferredSize());
      windowNode.setPosition(wrapRect.getLocation());
      windowNode.setSize(wrapRect.getSize());
    } else {
      Frame awtFrame = (Frame)windowNode.getNative();
      Dimension wrapSize = windowNode.getMaxSize();
      
      DisplayHelper displayHelper = DisplayHelper.getInstance();
      Rectangle bounds = new Rectangle(wrapSize);
      

      displayHelper.setFrameBounds(awtFrame, bounds);
    }
  }
  
  /**
   * Called after the server changes the desktop size. Frame mode grows the frame to its maximum
   * size; the other modes revalidate the container or window. Both then reposition and move the
   * connection bar to the top of the visible part of the view.
   */
  protected final void setSize(int width, int height)
  {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    System.out.println(new StringBuffer().append("desktop_size_changed: width=").append(width).append(" height=").append(height).toString());
    
    super.setSize(width, height);
    
    Container container;
    Rectangle visibleRect;
    ConnectionBar connBar;
    WindowNode windowNode;

    if (!this.sizeLocked){
    	
       if ((windowNode = this.window) != null) {
        windowNode.setSize(windowNode.getMaxSize());
      }
    }else {
      if ((container = this.parentContainer) != null) {
        container.validate();
      }
      if ((windowNode = this.window) != null) {
        windowNode.revalidate();
      }
    }
    positionWindow();
    
    visibleRect = scroller.getVisibleArea();
    connBar = scroller.getPointerTarget();
    connBar.placeAt(visibleRect.x, visibleRect.y, visibleRect.width);
    
    DeviceRedirector eventHandler;
    if ((eventHandler = this.config.getEventHandler()) != null) {
      eventHandler.refresh();
    }
  }
  
  protected final void setServerMonitors(int[] headOffsets)
  {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    // Five values per monitor, with inclusive right and bottom edges. Example: 0, 0, 1919, 1079, 1
    // gives Rectangle(0, 0, 1920, 1080) and marks it primary. Trailing values short of five are
    // dropped by the division.
    Rectangle[] rdpHeads = new Rectangle[headOffsets.length / 5];
    int primaryIndex = 0;
    

    // five values per monitor: left, top, right, bottom, flags
    for (int i = 0, j = 0; i < rdpHeads.length; i++) {
      int left = headOffsets[(j++)];
      int top = headOffsets[(j++)];
      int right = headOffsets[(j++)];
      int bottom = headOffsets[(j++)];
      int flags = headOffsets[(j++)];
      
      // If several entries set bit 0x1, the last one becomes primary; if none does, index 0 is
      // used.
      if ((flags & 0x1) != 0) {
        primaryIndex = i;
      }
      rdpHeads[i] = new Rectangle(left, top, right - left + 1, bottom - top + 1);
    }
    
    WindowNode window;
    // Without a window, nothing is applied: the embedded layout does not use these heads.
    if ((window = this.window) == null) {
      return;
    }
    
    scroller.setClipIndexRegions(rdpHeads, primaryIndex);
    positionWindow();
    
    Rectangle visibleRect = scroller.getVisibleArea();
    ConnectionBar connBar = scroller.getPointerTarget();
    connBar.placeAt(visibleRect.x, visibleRect.y, visibleRect.width);
    
    window.revalidate();
  }
  
  protected final void updateTitle()
  {
    ConnectionParams clientParams = this.config;
    WindowNode windowNode;
    // Only windows with a title bar are renamed. The connection bar's caption is always updated if
    // it exists.
    if (((windowNode = this.window) instanceof TitledNode)) {
      ((TitledNode)windowNode).setTitle(clientParams.buildWindowTitle(this.connection));
    }
    ScrollingViewport scroller = this.sessionPanel;
    
    ConnectionBar connBar;
    if ((scroller != null) && ((connBar = scroller.getPointerTarget()) != null))
      connBar.setTitle(clientParams.getDisplayName());
  }
  
  /**
   * Only states 0 and 2 change the connection's foreground flag. The key handler is active only in
   * state 2. If the hook cannot be paused or resumed, a warning is logged and input falls back to
   * the default handler.
   */
  protected final void onStateChange(int newState) {
    super.onStateChange(newState);
    
    switch (newState)
    {
    case 0: 
      setConnectionActive(false);
      break;
    case 2: 
      setConnectionActive(true);
      break;
    default:
      break;
    }
    
    KeyboardState handler = this.currentKeyHandler;
    boolean active = newState == 2;
    if ((handler != null) && (!handler.refreshKeys(active)) && (handler == this.keyboardHook)) {
      String action = active ? "reactivate" : "pause";
      this.config.traceLine(new StringBuffer().append("Failed to ").append(action).append(" keyboard hook!").toString());
      
      setKeyboardMode(0);
    }
  }
  
  protected final ContainerHandle createContainer(boolean[] seamlessOut)
  {
    WindowNode windowNode;
    // Condition reads as (window visible) or (host container showing). seamlessOut reports
    // sizeLocked in those cases and true for the root fallback.
    if (((windowNode = this.window) != null) && (windowNode.isVisible()) || ((this.parentContainer != null) && 
      (this.parentContainer.isShowing()))) {
      seamlessOut[0] = this.sizeLocked;
      
      ScreenSurface surface;
      // The surface's own handle is preferred. A FilteredContainer also receives the viewport's current
      // clip rectangle, so dialogs stay inside the visible part.
      if ((surface = this.sessionPanel.getChildInfo()) != null)
      {
        ContainerHandle handle;
        if (((handle = surface.getContainerHandle()) instanceof FilteredContainer))
          ((FilteredContainer)handle)
            .setBounds(this.sessionPanel.getCurrentClipRect());
        return handle;
      }
      if (windowNode != null) {
        Rectangle rectangle;
        if (((rectangle = this.maximizedBounds) != null) && (this.sizeLocked)) {
          windowNode.setBounds(rectangle);
        }
        return windowNode;
      }
    }
    
    seamlessOut[0] = true;
    
    return this.rootWindow;
  }
  
  final boolean isSizeLocked() {
    return this.sizeLocked;
  }
  
  final ConnectionBar getSessionCanvas() {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return null;
    }
    return scroller.getPointerTarget();
  }
  
  final KeyboardState getKeyHandler() {
    return this.currentKeyHandler;
  }
  
  final AwtKeyboard getSessionInput() {
    return this.sessionInput;
  }
  
  final ScreenSurface getRemoteDisplay()
  {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return null;
    }
    return scroller.getChildInfo();
  }
  
  /**
   * Keypad dialog button handler. Reset and Snapshot return false; every other button saves the
   * keypad settings, clears keypadDialog and returns true.
   */
  public final boolean accept(int buttonIndex, Object source)
  {
    if (buttonIndex == 1) {
      this.keypadDialogHandle.refresh();
      return false;
    }
    ConnectionParams clientParams = this.config;
    if (buttonIndex == 2)
    {
      String[] lines = this.snapshotLines;
      // Without a captured snapshot, the Snapshot button does nothing.
      if (lines == null) {
        return false;
      }
      String directory = clientParams.getHomeDir();
      // The listed characters are stripped from the profile name before it becomes part of the
      // default file name.
      String name = StringUtil.removeChars(clientParams.getConfigName(), "\000\\/:*?\"<>|~");
      // Default name jwt_<profile>_snapshot<n>.log in the work directory. The user may edit it in
      // the dialog.
      File reportFile = new File(directory, new StringBuffer().append("jwt_").append(name).append("_snapshot").append(this.snapshotCounter).append(".log").toString());
      

      this.snapshotCounter += 1;
      TraversableNode keypad = this.keypadDialog;
      ComponentBuilder builder = keypad.getContainer();
      NativeWidget[] panelHandle = new NativeWidget[1];
      TraversableNode reportDialog = builder.createModalDialog(keypad, null, "Problem Report",
        new String[] { HltcSettings.okButton, HltcSettings.cancelButton }, panelHandle);
      NativeWidget panel = builder.createPanel(panelHandle[0], "Center", builder.gridBagLayout());
      
      builder.addLabel(panel, builder.constraints(0, 0, 1, 1, 17), "Filename:");
      ReadOnlyText fileField = builder.addTextField(panel, builder
        .weightedConstraints(1, 0, 0, 1, 0.0D, 17, 2), 16);
      builder.addLabel(panel, builder.constraints(0, 1, 1, 1, 17), "Report:");
      ReadOnlyText reportField = builder.addTextArea(panel, builder
        .weightedConstraints(0, 2, 0, 0, 1.0D, 17, 1), 40);
      
      fileField.setText(reportFile.getPath());
      // The report dialog repeats until a write succeeds or the first button is no longer chosen.
      // A failed write shows a message box and returns to the dialog.
      while (reportDialog.showModal() == 0) {
        File outFile = new File(fileField.getText());
        try {
          FileOutputStream outStream = new FileOutputStream(outFile);
          PrintStream printer;
          (printer = new PrintStream(outStream)).println("# Version:");
          printer.println("HOBLink JWT 3.3.0669");
          printer.println();
          printer.println("# Report:");
          printer.println(reportField.getText());
          printer.println();
          printer.println("# Snapshot:");
          for (int i = 0; i < lines.length; i++) {
            printer.println(lines[i]);
          }
          outStream.close();
          return false;
        } catch (IOException e) {
          builder.createMessageBox(reportDialog, 3, "Problem Report", new StringBuffer().append("Failed to write file:\n").append(e.getMessage()).toString(), new String[] { HltcSettings.okButton })
            .showModal();
        }
      }
      return false;
    }
    RegistryBase registry = null;
    try
    {
      registry = this.config.openRegistry(false);
      
      this.saveKeypadSettings = this.keypadDialogHandle.isFooterChecked();

      RegistryHandle regKey = registry.openKey(registry.getRootKey(7),
        new StringBuffer().append("config/").append(clientParams.getConfigName()).append("/").append("keypad").toString());
      
      // The save flag is always stored. Handler settings and hook modes are stored only when it is
      // checked.
      registry.setBoolean(regKey, "savesettings", this.saveKeypadSettings);
      if (this.saveKeypadSettings) {
        this.currentKeyHandler.saveHotkeys(registry);
        // The configured KEYBOARDHOOK is stored next to the user's mode, so that connect
        // re-applies the user's mode only while the configuration is unchanged.
        registry.setInt(regKey, "orighookmode", clientParams.getInt("KEYBOARDHOOK", 3));
        
        int newHookMode = (this.currentKeyHandler instanceof KeyboardHook) ? getHookMode() : 0;
        registry.setInt(regKey, "userhookmode", newHookMode);
      }
      registry.closeKey(regKey);
      registry.flush();
    }
    catch (RegistryAccessException e) {
    }
    catch (Exception e) {
      clientParams.reportError("failed to save keypad settings", e);
    } finally {
      if (registry != null) {
        registry.dispose();
      }
    }
    this.keypadDialog = null;
    return true;
  }
  
  private void updateHook(boolean activate) {
    // Acts only on macOS with a Mac JNI object and a menu-bar mode other than "below". Activation
    // applies the mode, deactivation restores the system default.
    if ((SystemInfo.isMac()) && (this.menuBarMode != 0) && (this.config.getMacJni() != null)) {
      if (activate) {
        FocusWatcher.setFocusState(this.menuBarMode);
        return;
      }
      FocusWatcher.resetFocus();
    }
  }
  
  /**
   * Focus regained: the session becomes foreground, and the click listener that focusLost added to
   * the display child is removed.
   */
  public final void focusGained(FocusEvent focusEvent) {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    onStateChange(2);
    
    Component child = scroller.getChild();
    child.removeMouseListener(this);

    if (this.sizeLocked) {
      updateHook(true);
    }
  }
  
  /**
   * Focus is treated as lost only when the display surface does not hold it itself. A mouse
   * listener is then added so that a click calls focusGained; removing it first keeps a single
   * copy.
   */
  public final void focusLost(FocusEvent focusEvent) {
    ScrollingViewport scroller;
    
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    ScreenSurface child;
    if (((child = scroller.getChildInfo()) == null) || (!child.ownsFocus()))
    {

      onStateChange(1);
      
      Component component;
      (component = scroller.getChild()).removeMouseListener(this);
      component.addMouseListener(this);
      if (this.sizeLocked) {
        updateHook(false);
      }
    }
  }
  
  /**
   * A click on the display counts as regained focus.
   */
  public final void mouseClicked(MouseEvent mouseEvent) {
    focusGained(null);
  }
  
  public final void mouseEntered(MouseEvent mouseEvent) {
    // The handler's modifier state is synchronized with the keys reported by the pointer event, so
    // modifiers pressed or released while outside the display are not left stale.
    KeyboardState handler;
    if ((handler = this.currentKeyHandler) != null) {
      handler.updateModifiers(mouseEvent.isShiftDown(), mouseEvent.isControlDown(), 
        mouseEvent.isAltDown(), mouseEvent.isMetaDown());
    }
  }
  
  public final void mouseExited(MouseEvent mouseEvent) {}
  
  public final void mousePressed(MouseEvent mouseEvent) {}
  
  public final void mouseReleased(MouseEvent mouseEvent) {}
  
  /**
   * Matches only the toolbar window. Events from any other window count as session-window events.
   */
  private boolean isOwnWindowEvent(WindowEvent windowEvent) {
    TitledNode toolbar;
    
    return ((toolbar = this.toolbarWindow) != null) && (toolbar.getNative() == windowEvent.getWindow());
  }
  
  private void setConnectionActive(boolean active) {
	Rdpext1Connection connection;
    // Does nothing before the connection exists; the connection itself ignores an IOException.
    if ((connection = this.connection) == null) return;
    connection.setForeground(active);
  }
  
  public final void windowActivated(WindowEvent windowEvent) {
    // Activating the toolbar restores the session only on Unix-like systems; elsewhere the
    // toolbar's button or its deiconify event does that.
    if (isOwnWindowEvent(windowEvent)) {
      if (!SystemInfo.isUnixOrLinux())
      {
        return; }
      onActivate();
    }
    else {
      ScreenSurface surface;
      // Other windows make the session foreground when no surface exists or the surface holds
      // focus.
      if (((surface = this.sessionPanel.getChildInfo()) == null) || (surface.ownsFocus()))
      {
    	  onStateChange(2);
      }
    }
  }
  
  public final void windowClosed(WindowEvent windowEvent) {}
  
  public final void windowClosing(WindowEvent windowEvent) {}
  
  public final void windowDeactivated(WindowEvent windowEvent) {
	ScrollingViewport scroller;
	
    if ((scroller = this.sessionPanel) == null) {
      return;
    }
    // Non-toolbar windows move the session to background unless the display surface still holds
    // focus.
    if (!isOwnWindowEvent(windowEvent)) {
      ScreenSurface surface;
      if (((surface = scroller.getChildInfo()) == null) || (!surface.ownsFocus()))
      {
    	  onStateChange(1);
      }
    } else {
      // Toolbar deactivation always collapses the connection bar. On Unix-like systems the window
      // is then hidden, but only if the surface lacks focus and no owned window is visible and not
      // iconified.
      scroller.getPointerTarget().setHover(false);
      if (!SystemInfo.isUnixOrLinux())
      {
        return;
      }
      ScreenSurface surface;
      if (((surface = scroller.getChildInfo()) == null) || surface.ownsFocus()) {
        return;
      }
      if (this.window == null) {
        return;
      }
      WindowNode[] ownedWindows = this.window.getOwnedWindows();
      for (int i = 0; i < ownedWindows.length; i++) {
        if ((!ownedWindows[i].isIconified()) && (ownedWindows[i].isVisible())) {
          return;
        }
      }
      
      DisplayHelper.getInstance();
      // The hide is posted as an "I" event rather than done here. accept(Object, Object) checks
      // focus again when it runs.
      DisplayHelper.postEvent(new TextChangeEvent(this, this, new Object[] { "I" }));
    }
  }
  
  public final void windowDeiconified(WindowEvent windowEvent) {
    // Deiconifying the toolbar restores the session, and deiconifying the session window itself
    // marks it foreground.
    if (isOwnWindowEvent(windowEvent)) {
      onActivate();
    }
    else
    {
      WindowNode windowNode; if (((windowNode = this.window) != null) && (windowNode.getNative() == windowEvent.getWindow()))
      {
        onStateChange(2);
    }} }
  
  public final void windowIconified(WindowEvent windowEvent) {
    // Iconifying the toolbar also hides the session window, and iconifying the session window
    // marks it background.
    if (isOwnWindowEvent(windowEvent)) {
      hideWindow();
    }
    else
    {
      WindowNode windowNode; if (((windowNode = this.window) != null) && (windowNode.getNative() == windowEvent.getWindow()))
      {

        onStateChange(0);
      }
    }
  }
  
  public final void windowOpened(WindowEvent windowEvent) {}
  
  public final void actionPerformed(ActionEvent actionEvent)
  {
    // Only the toolbar's button is registered with this listener, so every action restores the
    // session.
    onActivate();
  }
  
  public final void componentHidden(ComponentEvent componentEvent) {}
  
  // takes over the pending frame bounds once they have been stable for 500 ms
  private Rectangle pollPendingBounds() {
    // Example: pending bounds set at t=1000 and polled at t=1400 stay pending, and the old
    // savedBounds is returned; polled at t=1600 they become savedBounds.
    Rectangle pending = this.pendingBounds;
    long t = System.currentTimeMillis();
    if ((pending != null) && (t - this.lastChangeTime >= 500L)) {
      this.savedBounds = pending;
      this.pendingBounds = null;
    }
    return this.savedBounds;
  }
  
  public final void componentMoved(ComponentEvent componentEvent) {
    ScrollingViewport scroller;
    // Screen-covering mode, on Windows only, snaps a visible window back to computeBounds after
    // every move or resize.
    if (this.sizeLocked) {
      if (!SystemInfo.isWindows())
      {
    	  return;
      }
      
      WindowNode windowNode;
      if (((windowNode = this.window) == null) || (!windowNode.isVisible()))
      {
        
        return;
      }
      if ((scroller = this.sessionPanel) == null) {
        return;
      }
      
      Rectangle frameBounds = ComponentBuilder.boundsOf(windowNode);
      Rectangle bounds = computeBounds(frameBounds, scroller
        .getPreferredSize());
      windowNode.setPosition(bounds.getLocation());
      windowNode.setSize(bounds.getSize());

      return;
    }
    
    WindowNode windowNode;
    if ((windowNode = this.frameWindow) == null) {
      return;
    }
    
    Rectangle frameBounds = ComponentBuilder.boundsOf(windowNode);
    DisplayHelper display = DisplayHelper.getInstance();
    Rectangle monitorBounds = DisplayHelper.findScreen(frameBounds, 
        display.getScreenBounds());
    

    // Frame mode ignores frames that are not in state 0 or -1. Maximized or iconified bounds must
    // not be remembered.
    int maximizedState = DisplayHelper.getInstance().getFrameState((Frame)windowNode.getNative());
    if ((maximizedState != -1) && (maximizedState != 0)) {
      return;
    }
    

    // An "F" event is posted when the frame is right of its monitor's left edge or narrower than
    // the monitor, and also below its top edge or shorter than it. Example: on a 1920x1080 monitor
    // at the origin, a 1920x1080 frame at (0, 0) posts nothing, while an 800x600 frame at (100,
    // 50) posts its bounds.
    if ((frameBounds.x > monitorBounds.x) || 
      (frameBounds.x + frameBounds.width < frameBounds.x + monitorBounds.width))
    {


      if ((frameBounds.y > monitorBounds.y) || 
        (frameBounds.y + frameBounds.height < frameBounds.y + monitorBounds.height))
      {


        DisplayHelper.getInstance();
        DisplayHelper.postEvent(new TextChangeEvent(this, this, new Object[] { "F", frameBounds }));
      } } }
  
  /**
   * Resizes take the same path as moves, so size changes are also recorded as pending bounds.
   */
  public final void componentResized(ComponentEvent componentEvent) { componentMoved(componentEvent); }
  
  public final void componentShown(ComponentEvent componentEvent)
  {
  }
   
  /**
   * Handles events posted by the window and component callbacks. "I" hides the window if the
   * surface exists and still lacks focus. "F" records frame bounds as pending.
   */
  public final void accept(Object source, Object data) { Object[] values;
    String event = (String)(values = (Object[])data)[0];
    
    if (event.equals("I")) {
      ScreenSurface surface;
      if (((surface = this.sessionPanel.getChildInfo()) != null) && 
        (!surface.ownsFocus()))
      {

        hideWindow();
      }
      return;
    } else if (event
      .equals("F"))
    {
      Rectangle rectangle = (Rectangle)values[1];
      // A posted "F" is dropped if the layout has since switched, if the frame has moved again
      // (the newer event carries the current bounds), or if the frame is no longer in its normal
      // state.
      if (this.sizeLocked) {
        return;
      }
      if (!rectangle.equals(
        ComponentBuilder.boundsOf(this.frameWindow))) {
        return;
      }
      int state = DisplayHelper.getInstance().getFrameState((Frame)this.frameWindow.getNative());
      if ((state != -1) && (state != 0)) {
        return;
      }
      // The previous pending bounds get one chance to settle before the new ones replace them and
      // restart the 500 ms wait.
      pollPendingBounds();
      
      this.pendingBounds = rectangle;
      this.lastChangeTime = System.currentTimeMillis();
    } }
}
