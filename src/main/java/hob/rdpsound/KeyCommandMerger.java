/*
 * Lazily parses a KeyCommandList from a byte array, and through parentIds the chain of parent
 * lists it builds on. mergeInto then replays that chain from the root down into a target list, so
 * removals and replacements apply in order from oldest to newest.
 */
package hob.rdpsound;

import java.util.Vector;

/**
 * Merger class for merging multiple KeyCommandList objects.
 */
final class KeyCommandMerger extends KeyCommandList
{
  private byte[] data ;
  private int offset ;
  private Vector parentIds ;

  public KeyCommandMerger (byte[] data, int offset, Vector pList) {
    this.data = data ;
    this.offset = offset ;
    this.parentIds = pList ;
  }

  /**
   * Parent ids are 1-based indexes into parentIds, and 0 means no parent. Clearing data makes
   * later calls return at once, so a parent shared by several lists is parsed only once.
   */
  public final void load (AwtKeyboard keyhelper)
  {
    if (data == null)
      return ;
    parse (keyhelper, data, offset) ;

    if (parentId != 0)
    {
      parent = (KeyCommandList)parentIds.elementAt (parentId - 1) ;
      ((KeyCommandMerger)parent).load (keyhelper) ;
    }

    data = null ;
  }

  public final void mergeInto (KeyCommandList newlist, boolean deep)
  {
    int i ;
    KeyCommand oldkc ;
    KeyCommand newkc ;

    // Ancestors merge first, so this list's removals and entries apply on top of theirs.
    if (deep && parent != null)
      ((KeyCommandMerger)parent).mergeInto (newlist, deep) ;

    if (deep)
    {
      for (i = 0 ; i < removedCount ; i++)
      {
        // A removal that names a key the target lacks throws Error instead of being ignored.
        if (!newlist.remove (removedIds[i]))
          throw new Error ("the entry could not be found: id=0x" +
            Integer.toHexString (removedIds[i])) ;
      }
    }

    for (i = 0 ; i < size ; i++)
    {
      newkc = items[i] ;
      // Cloning a keychar or combined entry throws Error, so only keycode entries can be copied
      // here. When both the old and the new entry carry nested lists, those lists are merged;
      // otherwise the new entry replaces the old.
      if ((oldkc = newlist.getEntry (newkc.getKey())) == null)
      { // (new) entry
        newlist.insert ((KeyCommand)newkc.clone()) ;
      }
      else
      {
        // already exists, assume conflicting entry
        KeyCommandList oldlist = oldkc.getList() ;
        KeyCommandList newlist2 = newkc.getList() ;
        if (newlist2 != null && oldlist != null)
        {
          oldlist.mergeFrom (newlist2) ;
        }
        else
        {
          newlist.remove (newkc.getKey()) ;
          newlist.insert ((KeyCommand)newkc.clone()) ;
        }
      }
    }
  }
}
