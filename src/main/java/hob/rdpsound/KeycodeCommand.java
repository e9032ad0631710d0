/*
 * Each entry is keyed by a keycode and holds either a ModifierEntry or a nested KeyCommandList,
 * chosen by the low bit of its leading varint. findChild looks up keychar commands in that nested
 * list, and clone gives the copy a list of its own.
 */
package hob.rdpsound;

import java.io.PrintWriter;

import app.fileio.ReadBuffer;

/**
 * key model of keyboard map.
 * @see KeyCommandList
 */
final class KeycodeCommand extends KeyCommand
{
  private int keycode = 0 ;
  private KeyCommandList list ;
  ModifierEntry entry ;

  public KeycodeCommand ()
  {
  }

  @Override
  public final int getKey () {
    return keycode ;
  }

  /**
   * The cast assumes the nested list holds keychar entries. Returns null when there is no nested
   * list or no matching key.
   */
  public final KeyCharCommand findChild (int keychar) {
    return list == null
      ? null : (KeyCharCommand)list.getEntry(keychar) ;
  }

  public final void dump (PrintWriter out, String prefix)
  {
    out.println (prefix+"keycode=0x"+Integer.toHexString(keycode)+"("+keycode+")") ;
    if (list != null)
      list.dump (out, prefix+"   ") ;
    else if (entry != null)
      entry.dump (out, prefix+"   ") ;
  }

  public final int parse (AwtKeyboard keyhelper, byte[] buffer, int offs)
  {
    int offs0 = offs ;
    long[] code = new long[1] ;
    offs += ReadBuffer.decodeVarint64 (buffer, offs, buffer.length, code);

    // Bit 0 of the varint selects a nested list (1) or a ModifierEntry (0), and the remaining bits
    // form the keycode.
    keycode = (int)(code[0] >> 1) ;
    if ((code[0] & 1L) == 0)
    {
      entry = new ModifierEntry () ;
      offs += entry.parse (keyhelper, buffer, offs) ;
    }
    else
    {
      list = new KeyCommandList () ;
      offs += list.parse (keyhelper, buffer, offs) ;
    }
    return (offs - offs0) ;
  }

  public final KeyCommandList getList ()
  {
    return (list != null) ? list : null ;
  }

  @Override
  public final Object clone ()
  {
    // The nested list is rebuilt with the same child entries. Inserts or removals on the clone's
    // list then leave this list unchanged, while the children themselves stay shared.
    KeycodeCommand newcmd = (KeycodeCommand)super.clone() ;
    if (list != null)
    {
      KeyCommandList newlist = new KeyCommandList (list.size) ;
      list.copyTo (newlist) ;
      newcmd.list = newlist ;
    }
    return newcmd ;
  }
}
