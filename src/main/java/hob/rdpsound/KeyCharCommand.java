/*
 * Each entry is keyed by a keychar and holds either a ModifierEntry or a nested KeyCommandList of
 * further commands, chosen by the low bit of its leading varint. dump prints whichever branch
 * parse filled, and clone always throws Error.
 */
package hob.rdpsound;

import java.io.PrintWriter;

import app.fileio.ReadBuffer;

/**
 * key model of keyboard map.
 * @see KeyCommandList
 */
final class KeyCharCommand extends KeyCommand
{
  private int keychar = 0 ;
  ModifierEntry entry ;
  KeyCommandList combinedList ;

  public KeyCharCommand ()
  {
  }

  @Override
  public final int getKey ()
  { return keychar ; }

  @Override
  public final void dump (PrintWriter out, String prefix)
  {
    // dump expects exactly one of entry and combinedList to be set, which is how parse leaves
    // them.
    if (entry != null)
    {
      out.println (prefix+"keychar=0x"+Integer.toHexString(keychar)+"("+keychar+")") ;
      entry.dump (out, prefix+"   ") ;
    }
    else
    {
      out.println (prefix+"keychar=0x"+Integer.toHexString(keychar)+"("+keychar+") --> COMBINED") ;
      combinedList.dump (out, prefix+"   ") ;
    }
  }

  public final int parse (AwtKeyboard keyhelper, byte[] buffer, int offs)
  {
    int offs0 = offs ;
    long[] code = new long[1] ;
    offs += ReadBuffer.decodeVarint64 (buffer, offs, buffer.length, code);

    // Example: a decoded value 0x83 gives keychar 0x41 with bit 0 set, so a nested list follows.
    keychar = (int)(code[0] >> 1) ;
    if ((code[0] & 1L) == 0)
    {
      entry = new ModifierEntry () ;
      offs += entry.parse (keyhelper, buffer, offs) ;
    }
    else
    {
      combinedList = new KeyCommandList () ;
      offs += combinedList.parse (keyhelper, buffer, offs) ;
    }
    return (offs - offs0) ;
  }

  public final Object clone ()
  {
    throw new Error ("no need to clone it") ;
  }
}
