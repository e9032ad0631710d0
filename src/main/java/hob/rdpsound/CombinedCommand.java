/*
 * Decodes one link of a combined key condition from a varint stream and can chain further links
 * through next. parse recurses until a link has its low bit clear, and only that last link can
 * carry a ModifierEntry, which dump prints after the whole chain. getKey folds type, keycode and
 * keychar into one int so KeyCommandList can sort and binary-search these entries. clone always
 * throws Error.
 */
package hob.rdpsound;

import java.io.PrintWriter;

import app.fileio.ReadBuffer;

/**
 * key model of keyboard map.
 * @see ModifierEntry
 */
final class CombinedCommand extends KeyCommand
{
  int type ;
  int imKeycode ;
  int imKeychar ;
  CombinedCommand next ;
  ModifierEntry entry ;
  boolean flag ;
  CombinedCommand spare ;

  @Override
  public final int getKey ()
  {
    // Example: keychar 0x10041, keycode 0x20, type 1 gives low half 0x0041 ^ 0x2000 = 0x2041 and
    // high half 0x20 ^ 0x4000 = 0x4020, so the key is 0x40202041. Only keychar bits 16 to 18
    // survive the 16-bit mask.
    int id = ((imKeychar & 0x00ffff) ^ ((imKeychar & 0xff0000) >> 3)) ;
    id = (id & 0xffff) | ((imKeycode ^ (type << 14)) << 16) ;
    return id ;
  }

  public final boolean isSentinel ()
  {
    return (imKeycode == 0x7fff &&
            imKeychar == 0xffff) ;
  }

  public final void dump (PrintWriter out, String prefix)
  {
    CombinedCommand cc ;
    for (cc = this ;;)
    {
      out.print (prefix+"COMBINED("+cc.type+") im_keycode=0x"+Integer.toHexString(cc.imKeycode) +
                                                                "("+cc.imKeycode+")"+
                                                 " im_keychar=0x"+Integer.toHexString(cc.imKeychar)) ;
      if (cc.next == null) break ;
      out.println (" AND") ;
      cc = cc.next ;
    }

    if (cc.entry != null)
    {
      out.println (" ->") ;
      cc.entry.dump (out, prefix+"   ") ;
    }
    else
      out.println (" -> NO ENTRY") ;
  }

  public final int parse (AwtKeyboard keyhelper, byte[] buffer, int offs)
  {
    int offs0 = offs ;
    long[] code = new long[1] ;
    int[] ucode = new int[1] ;
    offs += ReadBuffer.decodeVarint64 (buffer, offs, buffer.length, code);
    // Bit 0 says another link follows, bits 1-2 hold the type and the remaining bits hold the
    // keycode.
    type = ((int)(code[0]>>1) & 3) ;
    imKeycode = (int)(code[0]>>3) ;

    offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, ucode) ;
    imKeychar = (ucode[0] & 0x7ffff) ;
    if ((code[0] & 1) == 0)
    {
      // Bit 19 of the keychar varint set means this final link has no ModifierEntry. Only the low
      // 19 bits are kept as the keychar.
      if ((ucode[0] & 0x80000) == 0)
      {
        entry = new ModifierEntry () ;
        offs += entry.parse (keyhelper, buffer, offs) ;
      }
    }
    else
    {
      next = new CombinedCommand () ;
      offs += next.parse (keyhelper, buffer, offs) ;
    }
    return (offs - offs0) ;
  }

  public final Object clone ()
  {
    throw new Error ("no need to clone it") ;
  }
}
