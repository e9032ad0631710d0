package hob.rdpsound;

import java.io.PrintWriter;

/**
 * an entry of a keyboard map list, kept sorted by its key.
 * @see KeyCommandList
 */
abstract class KeyCommand implements Cloneable
{
  public abstract int getKey () ;

  public abstract void dump (PrintWriter out, String prefix) ;

  public abstract int parse (AwtKeyboard keyhelper, byte[] buffer, int offs) ;

  public KeyCommandList getList ()
  {
    return null ;
  }

  public Object clone ()
  {
    try {
      return super.clone() ;
    }
    catch (CloneNotSupportedException e) {
      throw new Error (e.toString()) ;
    }
  }
}
