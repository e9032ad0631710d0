/*
 * Decodes how one key maps to a scancode with modifiers, or to Unicode text, from a varint stream.
 * Type 1 entries set isPrev and own a chained entry parsed right after them, and any entry may be
 * followed by a nextMod entry parsed after that. root follows chained to its end, and dump walks
 * both links. While parsing, scancode entries register their scancodeDsc in keyhelper.pendingCodes
 * under scancodeWsc and get a bit for their position there.
 */
package hob.rdpsound;

import java.awt.event.KeyEvent;
import java.io.PrintWriter;

import app.fileio.ReadBuffer;

/**
 * key model of keyboard map.
 * @see KeyCommandList
 */
final class ModifierEntry
{
  int scancodeDsc ;
  int dmod ;
  int scancodeWsc ;
  int wmod ;
  private int shifted ;
  char[] unicode ;
  private boolean hasUnicode ;
  private boolean isPrev ;
  byte bit ;
  ModifierEntry chained ;
  ModifierEntry nextMod ;

  public ModifierEntry ()
  {
  }

  public final boolean isScancode ()
  { return (!hasUnicode) ; }

  /**
   * Requires unicode to be set, which parse does only for types 2 and 3. Example: the chars 0x41
   * and 0x20ac give "0x41,0x20ac".
   */
  public final String unicodeHex ()
  {
    String result = "" ;
    for (int i = 0, len = unicode.length ; i < len ; i++)
    {
      if (i > 0)
        result += "," ;
      result += "0x"+Integer.toHexString((int)unicode[i] & 0xffff) ;
    }
    return result ;
  }

  /**
   * Pressed and typed events always take the code, and a release takes it only when shifted was
   * set. Any other event id yields false.
   */
  public final boolean acceptsCode (int eventId)
  {
    switch (eventId)
    {
      case KeyEvent.KEY_TYPED:
      case KeyEvent.KEY_PRESSED:
        return true ;
      case KeyEvent.KEY_RELEASED:
        return (shifted == 1) ;
    }
    return false ;
  }

  /**
   * The mirror of acceptsCode: a release always qualifies, and pressed or typed events qualify
   * only when shifted was set.
   */
  public final boolean acceptsOther (int eventId)
  {
    switch (eventId)
    {
      case KeyEvent.KEY_TYPED:
      case KeyEvent.KEY_PRESSED:
        return (shifted == 1) ;
      case KeyEvent.KEY_RELEASED:
        return true ;
    }
    return false ;
  }

  public final ModifierEntry root ()
  {
    ModifierEntry me ;
    // Follows chained links to the last entry, and returns this when there is none.
    for (me = this ; me.chained != null ; me = me.chained) ;
    return me ;
  }

  public final String toString ()
  {
    // Adds a flag name for each set bit among wmod bits 0 to 4, then scancodeWsc in hex. Example:
    // wmod 0x12 with wsc 0x1e gives "MOD_SHIFT,MOD_CTRL,0x1e".
    int wmod = this.wmod ;
    String modlist = "" ;
    if ((wmod & 1) != 0)
      modlist += "MOD_NONE," ;
    if ((wmod & 2) != 0)
      modlist += "MOD_SHIFT," ;
    if ((wmod & 4) != 0)
      modlist += "MOD_SHIFT_LOCK," ;
    if ((wmod & 8) != 0)
      modlist += "MOD_ALT_GR," ;
    if ((wmod & 0x10) != 0)
      modlist += "MOD_CTRL," ;
    return (modlist + "0x"+Integer.toHexString(scancodeWsc)) ;
  }

  public final void dump (PrintWriter out, String prefix)
  {
    for (ModifierEntry me = this ;;)
    {
      String line = prefix ;
      if (me.isPrev)
        line += "(PREV) " ;
      if (me.isScancode())
      {
        out.println (line+"scancode dsc=0x"+Integer.toHexString(me.scancodeDsc)+
                     " dmod=0x"+Integer.toHexString(me.dmod)+
                     " wsc=0x"+Integer.toHexString(me.scancodeWsc)+
                     " wmod=0x"+Integer.toHexString(me.wmod)) ;
      }
      else
      {
        out.println (line+"scancode dsc=0x"+Integer.toHexString(me.scancodeDsc)+
                     " dmod=0x"+Integer.toHexString(me.dmod)+
                     " UNICODE "+me.unicodeHex()) ;
      }
      // A chained entry prints with the same prefix, before the separator for this entry's
      // nextMod.
      if (me.chained != null)
        me.chained.dump (out, prefix) ;
      if (me.nextMod == null)
        break ;
      out.println (prefix+"----- next mod -----") ;
      me = me.nextMod ;
    }
  }

  public final int parse (AwtKeyboard keyhelper, byte[] buffer, int offs)
  {
    boolean hasNextMod = false ;
    int offs0 = offs ;
    long[] ucode = new long[1] ;
    offs += ReadBuffer.decodeVarint64 (buffer, offs, buffer.length, ucode);
    // Bit 0 flags a following nextMod. The rest, held in code, carries vkcode in bits 0-6, shifted
    // in bit 7, dmod in bits 8-13 and the scancode type in bits 14-15.
    int code = (int)(ucode[0] >> 1);
    if ((ucode[0] & 1L) != 0)
      hasNextMod = true ;
    // ucode now equals code, so ucode >> 16 below yields the bits of code above bit 15, which
    // types 2 and 3 use as their first character.
    ucode[0] >>= 1 ;

    int vkcode = (code & 0x7f) ;
    int scancodeType = (code & 0xc000) >>> 14 ;
    scancodeDsc = AwtKeyboard.keyCharAt (vkcode) ;
    dmod = (code & 0x3f00) >>> 8 ;
    // A zero dmod field becomes 0x3f.
    if (dmod == 0)
      dmod = 0x3f ;
    shifted = (code & 0x80) >>> 7 ;
    if (scancodeType == 2)
    {
      hasUnicode = true ;
      unicode = new char[1] ;
      unicode[0] = (char)((long)ucode[0] >> 16) ;
    }
    else
    if (scancodeType == 3)
    {
      hasUnicode = true ;
      StringBuffer sb = new StringBuffer () ;
      int[] tmp = new int[1] ;
      sb.append ((char)((long)ucode[0] >> 16)) ;
      // Each further varint carries a character above bit 0, and bit 0 stays set while more
      // follow. Example: 0x83 then 0x84 append 0x41 and 0x42 and stop.
      do {
        offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, tmp);
        sb.append ((char)(tmp[0] >> 1)) ;
      } while ((tmp[0] & 1) != 0) ;
      unicode = sb.toString().toCharArray() ;
    }
    else
    {
      // Bits 21-27 give a second key index, and 0 reuses scancodeDsc. wmod keeps bits 16-20 XORed
      // with the low five bits of dmod.
      int wsc = (code & 0xfe00000) >>> 21 ;
      hasUnicode = false ;
      if (wsc != 0)
        scancodeWsc = AwtKeyboard.keyCharAt (wsc) ;
      else
        scancodeWsc = scancodeDsc ;
      wmod = ((code & 0x1f0000) >>> 16) ;
      wmod = ((dmod ^ wmod) & 0x1f) ;
  
      // collect all modified keys with same scancode
      if (scancodeWsc == 0x1ff ||
          (scancodeWsc == 0x39 && scancodeDsc != 0x39))
      {
        bit = 1 ;
      }
      else
      {
        // pendingCodes[scancodeWsc] lists every scancodeDsc seen under that scancode, and bit
        // marks this one's position in the list. Example: an existing {0x10, 0x1e} gives bit 2 for
        // 0x1e, while a new 0x20 is appended and gets bit 4.
        int[] pscancode = keyhelper.pendingCodes[scancodeWsc] ;
        if (scancodeWsc == 0) // NOT POSSIBLE
          throw new Error ("corrupted scancode entry") ;
  
        if (pscancode != null)
        {
          int i, len = pscancode.length ;
          for (i = 0 ; i < len ; i++)
            if ((pscancode[i] & 0x1ff) == scancodeDsc)
              break ;
          if (i == len)
          {
            int[] tmpptr = new int[len + 1] ;
            System.arraycopy (pscancode, 0, tmpptr, 0, len) ;
            pscancode = tmpptr ;
            pscancode[len] = scancodeDsc ;
            keyhelper.pendingCodes[scancodeWsc] = pscancode ;
          }
          bit = (byte) (1 << i) ;
        }
        else
        {
          pscancode = new int[1] ;
          pscancode[0] = scancodeDsc ;
          bit = 1 ;
          keyhelper.pendingCodes[scancodeWsc] = pscancode ;
        }
      }
    }

    // Type 1 entries consume their chained entry next, before any nextMod.
    if (scancodeType == 1)
    {
      isPrev = true ;
      chained = new ModifierEntry () ;
      offs += chained.parse (keyhelper, buffer, offs) ;
    }
    if (hasNextMod)
    {
      nextMod = new ModifierEntry () ;
      offs += nextMod.parse (keyhelper, buffer, offs) ;
    }

    return (offs - offs0) ;
  }
}
