/*
 * Drives a keyboard hook through jilhinput for a remote session and turns its callbacks into key
 * events sent over an OrderEncoder. The hook mode comes from settings. The hook is opened, or
 * deferred while the client window is not in the foreground, and needsRecheck lets refreshKeys
 * retry on the next activation. onKeyDown and onKeyUp map scancodes, track hook-side modifier
 * flags, apply hotkeys and a few special translations, then call sendKeyEvent. pollKeys and
 * applyModifiers resync those flags from the base KeyboardState.
 */
package hob.rdpsound;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;

import app.awt.AwtUtils;
import app.awt.DisplayHelper;
import app.awt.Widget;
import app.fileio.ParamTable;
import app.fileio.SystemInfo;
import net.jaldetra.OrderEncoder;

final class KeyboardHook extends KeyboardState
{
  /**
   * Opened by tryApply and closed by resetHook and releaseHook.
   */
  private final jilhinput hookInput ;
  /**
   * 0 disables the hook. Any nonzero mode is forced to 1 on Windows 9x or Me.
   */
  private int mode ;
  /**
   * 3 when the flag passed to setHookMode or tryApply is true, otherwise 0.
   */
  private int modifierBits ;
  /**
   * Set when the hook was closed or its opening was deferred. reapply only calls tryApply while
   * this is set.
   */
  private boolean needsRecheck = false ;

  /**
   * Hook-side modifier state. mapModifier updates it per scancode, and pollKeys and applyModifiers
   * overwrite it from the base class.
   */
  private boolean altDown2, ctrlDown2, leftCtrlDown, shiftDown2 ;

  public KeyboardHook (KeyboardContext ctx, OrderEncoder enc)
    throws Exception
  {
    super ("Hook", ctx, enc, 12, true) ;

    hookInput = new jilhinput (this) ;

    ParamTable sets = getSettings() ;
    // Example: KEYBOARDHOOK=NO gives 0, an absent value gives 3, and any other integer is used as
    // is. _USERHOOKMODE then overrides either result.
    if (sets.equalsValue ("KEYBOARDHOOK", "NO"))
    {
      mode = 0 ;
    }
    else
    {
      mode = sets.getInt ("KEYBOARDHOOK", 3) ;
    }

    mode = sets.getInt ("_USERHOOKMODE", mode) ;

    if (SystemInfo.isWin9xOrMe () && mode != 0)
      mode = 1 ;
  }

  final boolean setHookMode (int newmode, boolean modifier)
  {
    if (SystemInfo.isWin9xOrMe () && newmode != 0)
      newmode = 1 ;
    // Mode 0 is refused and leaves the current hook untouched.
    if (newmode == 0)
      return false ;

    int newmodbits = (modifier) ? 3 : 0 ;
    // The hook is rebuilt only when the mode or the modifier bits change. resetHook sets
    // needsRecheck, so reapply really calls tryApply.
    if (mode != newmode || modifierBits != newmodbits)
    {
      resetHook () ;
      mode = newmode ;
      modifierBits = newmodbits ;

      reapply (modifier) ;
    }
    return true ;
  }

  final int getMode ()
  {
    return mode ;
  }

  final boolean setKeyboardMode (int newmode, boolean nomodifier)
  {
    boolean protmode = SystemInfo.isProtectedMode (getSettings().getHomeDir()) ;
    if (SystemInfo.isWin9xOrMe () && newmode != 0)
    {
      newmode = 1 ;
    }
    // In protected mode the mode is capped at 1.
    if (protmode && newmode > 1)
    {
      System.out.println ("Warning: Switching the keyboard settings, since JWT is running within Internet Explorer's protected mode!") ;
      System.out.println ("   Hence, the windows key combinations can't applied on the server!") ;
      newmode = 1 ;
    }

    if (!tryApply (newmode, nomodifier))
    {
      return false ;
    }
    // The mode is stored only after tryApply succeeded, whether it opened the hook or deferred it.
    mode = newmode ;
    return true ;
  }

  final void releaseHook ()
  {
    hookInput.closeKeyHook2 () ;
  }

  @Override
  protected final boolean refreshKeys (boolean activate)
  {
    if (!super.refreshKeys (activate))
      return false ;

    // send earlier toggle keys to inform remote server

    OrderEncoder enc = channel ;
    // On activation, a release event is sent for each of codes 347 to 349 that the encoder reports
    // as cached.
    if (activate && enc != null)
    {
      if (enc.isCached (347))
        sendKeyEvent (347, true) ; // VK_WIN_LEFT
      if (enc.isCached (348))
        sendKeyEvent (348, true) ; // VK_WIN_RIGHT
      if (enc.isCached (349))
        sendKeyEvent (349, true) ; // VK_WIN_APP
    }

    // Deactivation closes the hook and marks a recheck, so the next activation reopens it through
    // reapply.
    if (activate)
    {
      if (mode > 0 && needsRecheck && !reapply (modifierBits != 0))
        return false ;
    }
    else
    {
      resetHook () ;
    }
    return true ;
  }

  private void resetHook ()
  {
    hookInput.closeKeyHook2 () ;
    needsRecheck = true ;
  }

  private boolean tryApply (int kbdmode, boolean nomodifier)
  {
    long subhwnd = 0 ;

    KeyboardContext ctx = context ;
    Component comp = null ;
    Widget widg ;
    // When the flag is set, a window from createWindow is preferred. Otherwise, or when none is
    // created, the context component is used.
    if (nomodifier && (widg = ctx.createWindow ()) != null)
    {
      comp = (Component)widg.getNative () ;
    }
    if (comp == null)
    {
      comp = ctx.getComponent () ;
    }
    if (comp != null)
    {
      Window window = AwtUtils.findAncestorWindow (comp) ;
      if (window != null)
      {
        // The handle found for the ancestor window comes first, with the handle DisplayHelper
        // reports for the context component as the fallback.
        subhwnd = jilhinput.findSunVmWindow (window,
          System.getProperty ("java.home")) ;
      }
      if (subhwnd == 0L)
      {
        subhwnd = DisplayHelper.getInstance ().getComponentHandle (
          ctx.getComponent ()) ;
      }
    }

    int newmodbits = (nomodifier) ? 3 : 0 ;
    modifierBits = newmodbits ;

    // If the window is known but not in the foreground and decorations are supported, opening is
    // deferred: needsRecheck stays set and the call still reports success.
    if (subhwnd != 0L &&
        !jilhinput.isWindowForeground (ctx.config, subhwnd) &&
        DisplayHelper.getInstance ().supportsDecorations ())
    {
      needsRecheck = true ;
      return true ;
    }

    // A failed open returns false and leaves needsRecheck unchanged.
    if (hookInput != null &&
        !hookInput.openKeyHook (kbdmode, newmodbits))
    {
      return false ;
    }

    needsRecheck = false ;
    return true ;
  }

  private boolean reapply (boolean modifier)
  {
    if (!needsRecheck)
      return true ;

    return tryApply (mode, modifier) ;
  }

  //
  // VK_PRESS|RELEASE
  //

  public final void sendKeyCode (int ckc)
  {
    try
    {
      OrderEncoder enc = channel ;
      // Negative and non-negative codes go out through different encoder calls, stamped with the
      // current milliseconds truncated to int. I/O errors are only logged.
      if (ckc < 0)
        enc.sendLineTo ((int)System.currentTimeMillis(), 0, 0, ckc) ;
      else 
        enc.sendGlyph ((int)System.currentTimeMillis(), 0, 0, ckc) ;
    }
    catch (IOException e) {
      System.out.println ("Warning: key code could not be sent: " + e) ;
    }
  }

  public final void sendKeyEvent (int vkey, int sc, int dmod, boolean release)
  {
    try
    {
      OrderEncoder enc = channel ;
      // A press goes through sendMemBlt and a release through sendScrBlt. Failures are logged, not
      // thrown.
      if (!release)
        enc.sendMemBlt ((int)System.currentTimeMillis(), sc, dmod, vkey) ;
      else
        enc.sendScrBlt ((int)System.currentTimeMillis(), sc, dmod, vkey) ;
    }
    catch (IOException e) {
      System.out.println ("Warning: key event could not be sent: " + e) ;
    }
  }

  private int mapModifier (int sc, int vkey, boolean down)
  {
    switch (sc)
    {
      // There is no break here, so the left-control scancode also sets ctrlDown2, while the right
      // one sets only ctrlDown2.
      case 0x1d: // VK_CONTROL
        leftCtrlDown = down ;
      case 0x11d: // VK_CONTROL (right)
        ctrlDown2 = down ;
        return KeyEvent.VK_CONTROL ;
      case 0x2a: // VK_SHIFT (left)
        shiftDown2 = down ;
        return KeyEvent.VK_SHIFT ;
      case 0x36: // VK_SHIFT (right)
        shiftDown2 = down ;
        return KeyEvent.VK_SHIFT ;
      case 0x38: // VK_ALT
        altDown2 = down ;
        return KeyEvent.VK_ALT ;
      case 0x138: // VK_ALTGR
        // If AltGr is pressed while left Control is down, altDown2 stays false unless
        // altGrDisabled is set.
        altDown2 = down && (!leftCtrlDown || altGrDisabled) ;
        return KeyEvent.VK_ALT ;
    }
    return vkey ;
  }

  public final void onKeyDown (int sc, int vkey)
  {
    if (keyTrace != null)
      sendKeyPair ((byte)0, sc, vkey) ;

    // can_combine is computed before mapModifier updates the flags, so a modifier key counts only
    // if some modifier was already down. Scancodes F1 to F10 always qualify.
    int ckey = mapScanCode (vkey) ;
    // scancodes 0x3b..0x44 are the keys F1..F10
    boolean can_combine =
      ((sc >= 0x3b && sc <= 0x44) ||
       shiftDown2 || ctrlDown2 || altDown2) ;

    // Control+Alt+Delete is dropped here and never forwarded.
    if ((ckey = mapModifier (sc, ckey, true)) == KeyEvent.VK_DELETE &&
        altDown2 && ctrlDown2)
    {
      return ;
    }

    if (can_combine)
    {
      // A matchHotkey result of 1 swallows the key. A result of 2 swallows it and also clears
      // every hook-side modifier flag.
      int combostate = matchHotkey (ckey, ctrlDown2, shiftDown2, altDown2) ;
      if (combostate == 1)
        return ;

      if (combostate == 2)
      {
        leftCtrlDown = ctrlDown2 = shiftDown2 = altDown2 = false ;
        return ;
      }
    }
    // With AltGr disabled, AltGr is sent as presses of 0x1d and 0x38, the scancodes mapModifier
    // treats as left Control and Alt.
    if (sc == 0x138 && altGrDisabled)
    {
      sendKeyEvent (0x1d, false) ;
      sendKeyEvent (0x38, false) ;
      return ;
    }
    if (ckey == KeyEvent.VK_PAUSE)
    {
      // translate CTRL+PAUSE -> CTRL+NUMLOCK, NUMLOCK
      sendKeyEvent (541, false) ;
      sendKeyEvent (0x45, false) ;
      return ;
    }
    if (sc == 325) // VK_NUM_LOCK' is pressed (E1-45; E1-C5)
    {
      sc = 0x45 ;
    }

    sendKeyEvent (sc, false) ;
  }

  public final void onKeyUp (int sc, int vkey)
  {
    if (keyTrace != null)
      sendKeyPair ((byte)1, sc, vkey) ;

    int ckey = mapScanCode (vkey) ;
    ckey = mapModifier (sc, ckey, false) ;

    // While a chord is active, consumeKey may swallow the release.
    if (chordActive && consumeKey (ckey))
      return ;

    if (sc == 0x138 && altGrDisabled)
    {
      sendKeyEvent (0x1d, true) ;
      sendKeyEvent (0x38, true) ;
      return ;
    }
    if (ckey == KeyEvent.VK_PAUSE)
    {
      // translate CTRL+PAUSE -> CTRL+NUMLOCK, NUMLOCK
      sendKeyEvent (541, true) ;
      sendKeyEvent (0x45, true) ;
      return ;
    }
    if (sc == 325) // VK_NUM_LOCK' is pressed (E1-45; E1-C5)
    {
      sc = 0x45 ;
    }

    sendKeyEvent (sc, true) ;
  }

  @Override
  protected final void sendKeyEvent (int vkey, boolean release)
  {
    // The trace records 2 for a press and 3 for a release, and then the base class sends the
    // event.
    if (keyTrace != null)
    {
      sendKey (release ? (byte)3 : (byte)2, vkey) ;
    }
    super.sendKeyEvent (vkey, release) ;
  }
  
  //
  // toggle keys
  //

  @Override
  public final int pollKeys () throws IOException
  {
    int ok = super.pollKeys () ;

    if (nativeKeys != null)
    {

      // A negative async state means the key is down. When that differs from extendedStateA, the
      // event is sent with release set to the negation of extendedStateA.
      if ((nativeKeys.getAsyncKeyState (91)) < 0 != extendedStateA)
      {
        sendKeyEvent (0x15b, !extendedStateA) ; // VK_WINDOWS (left)
      }

      if ((nativeKeys.getAsyncKeyState (92)) < 0 != extendedStateB)
      {
        sendKeyEvent (0x15c, !extendedStateB) ; // VK_WINDOWS (right)
      }

    }
    // Resyncs the hook-side flags from the base-class state after polling.
    altDown2 = altDown ;
    ctrlDown2 = ctrlDown ;
    shiftDown2 = shiftDown ;
    leftCtrlDown = ctrlLeft ;
    return ok ;
  }

  protected final void applyModifiers (boolean ctrl,
                                       boolean shift,
                                       boolean alt,
                                       boolean caps,
                                       boolean apply)
  {
    // The hook-side flags follow whatever the base class applied.
    super.applyModifiers (ctrl, shift, alt, caps, apply) ;
    altDown2 = altDown ;
    ctrlDown2 = ctrlDown ;
    leftCtrlDown = ctrlLeft ;
    shiftDown2 = shiftDown ;
  }

//
// Windows virtual key to Java key code mapping
//

  private static int[] scanToVk = new int[] {
    -1, -1, -1, 3, //   0.. 3
    -1, -1, -1, -1, //   4.. 7
    8, 9, -1, -1, //   8..11
    12, 10, -1, -1, //  12..15
    16, 17, 18, -1, //  16..19
    20, -1, -1, -1, //  20..23
    -1, -1, -1, 27, //  24..27
    -1, -1, -1, -1, //  28..31
    32, 33, 34, 35, //  32..35
    36, 37, 38, 39, //  36..39
    40, -1, -1, -1, //  40..43
    154, 155, 127, 156, //  44..47
    48, 49, 50, 51, //  48..51
    52, 53, 54, 55, //  52..55
    56, 57, -1, -1, //  56..59
    -1, -1, -1, -1, //  60..63
    -1, 65, 66, 67, //  64..67
    68, 69, 70, 71, //  68..71
    72, 73, 74, 75, //  72..75
    76, 77, 78, 79, //  76..79
    80, 81, 82, 83, //  80..83
    84, 85, 86, 87, //  84..87
    88, 89, 90, 524, //  88..91
    524, 525, -1, 0, //  92..95
    96, 97, 98, 99, //  96..99
    100, 101, 102, 103, // 100..103
    104, 105, 106, 107, // 104..107
    -1, 109, 110, 111, // 108..111
    112, 113, 114, 115, // 112..115
    116, 117, 118, 119, // 116..119
    120, 121, 122, 123, // 120..123
    61440, 61441, 61442, 61443, // 124..127
    61444, 61445, 61446, 61447, // 128..131
    61448, 61449, 61450, 61451, // 132..135
    -1, -1, -1, -1, // 136..139
    -1, -1, -1, -1, // 140..143
    144, 145, -1, -1, // 144..147
    -1, -1, -1, -1, // 148..151
    -1, -1, -1, -1, // 152..155
    -1, -1, -1, -1, // 156..159
    16, 16, 17, 17, // 160..163
    18, 65406, 0, 0, // 164..167
    0, 0, 0, 0, // 168..171
    0, 0, 0, 0, // 172..175
    0, 0, 0, 0, // 176..179
    0, 0, 0, 0, // 180..183
    -1, -1, 0, 521, // 184..187
    44, 45, 46, 520, // 188..191
    0, 0, 0, -1, // 192..195
    -1, -1, -1, -1, // 196..199
    -1, -1, -1, -1, // 200..203
    -1, -1, -1, -1, // 204..207
    -1, -1, -1, -1, // 208..211
    -1, -1, -1, -1, // 212..215
    -1, -1, -1, 0, // 216..219
    130, 129, 0, -1, // 220..223
    -1, -1, 153, -1, // 224..227
    -1, -1, -1, -1, // 228..231
    -1, 0, 0, 0, // 232..235
    -1, 0, 0, -1, // 236..239
    -1, 241, -1, 244, // 240..243
    -1, 245, -1, -1, // 244..247
    -1, 0, -1, 0, // 248..251
    -1, -1, -1, // 252..254
  } ;

  /**
   * Codes above 0xfe pass through, since the table covers indexes 0 to 254. A table entry of -1 or
   * 0 also returns the input unchanged, and any other entry replaces it.
   */
  private static int mapScanCode (int sc)
  {
    if (sc > 0xfe)
      return sc ;

    int ckc = scanToVk[sc] ;
    if (ckc == -1 || ckc == 0)
      return sc ;
    return ckc ;
  }
}
