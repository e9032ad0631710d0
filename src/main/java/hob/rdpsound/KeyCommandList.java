/*
 * Holds key commands in an array sorted by getKey, with size counting the used slots. Lookup,
 * insert and remove all rely on that order through binary search. parse fills the array from a
 * varint stream, creating keycode, keychar or combined entries according to the header's type and
 * letting each entry consume its own bytes, so entries must be encoded in ascending key order. A
 * list can also carry a parent id and a set of ids removed from that parent, and mergeFrom applies
 * them to this list.
 */
package hob.rdpsound;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.fileio.ReadBuffer;

/**
 * a key entry of keyboard map.
 * @see KeyCommandList
 */
class KeyCommandList
{
  protected int size ;
  protected KeyCommand[] items ;
  protected int parentId ;
  protected KeyCommandList parent ;
  protected int removedCount ;
  protected int[] removedIds ;

  public KeyCommandList () {
    items = new KeyCommand[1] ;
  }

  public KeyCommandList (int size) {
    items = new KeyCommand[size] ;
  }

  /**
   * Binary search over the first size slots. It returns -1 when the key is absent or the list is
   * empty.
   */
  private int indexOfKey (int key) {
    int first = 0 ;
    int last = (size - 1) ;
    while (first <= last)
    {
      int mid = first + ((last - first) >> 1) ;
      if (items[mid].getKey() == key)
        return mid ;
      else if (items[mid].getKey() < key)
        first = mid + 1 ;
      else
        last = mid - 1 ;
    }
    return -1 ;
  }

  public final KeyCommand getEntry (int key)
  {
    int index ;
    return ((index = indexOfKey(key)) != -1)
      ? items[index] : null ;
  }

  public final boolean insert (KeyCommand newitem)
  {
    KeyCommand[] newitems ;
    KeyCommand[] olditems = newitems = items ;

    int first = 0 ;
    int last = (size - 1) ;
    int key = newitem.getKey() ;
    // When the loop ends, first is the sorted insertion point. A duplicate key returns false and
    // leaves the list unchanged.
    while (first <= last)
    {
      int mid = first + ((last - first) >> 1) ;
      if (olditems[mid].getKey() == key)
        return false ;
      else if (olditems[mid].getKey() < key)
        first = mid + 1 ;
      else
        last = mid - 1 ;
    }

    int sizen1,len ;
    // With no spare slot, the array grows to exactly the new size. Example: inserting 20 into the
    // keys 10 and 30 held in a two-slot array ends the search with first 1, and the new three-slot
    // array gets 10 at 0, 20 at 1 and 30 moved to 2.
    if ((++size) >= olditems.length)
    {
      newitems = new KeyCommand[sizen1=size] ;
      if (first > 0)
      {
        System.arraycopy (olditems, 0, newitems, 0, first) ;
      }
      if ((len = sizen1 - first - 1) > 0)
      {
        System.arraycopy (olditems, first, newitems, first + 1, len) ;
      }

      newitems[first] = newitem ;
      items = newitems ;
    }
    else
    {
      // Spare capacity exists here, so the tail starting at first is shifted right in place.
      if ((len = size - first - 1) > 0)
      {
        System.arraycopy (items, first, items, first + 1, len) ;
      }

      items[first] = newitem ;
    }

    return true ;
  }

  public final boolean remove (int key)
  {
    int index ;
    if ((index = indexOfKey(key)) != -1)
    {
      // Later entries shift left over the removed slot, and the array is not shrunk.
      System.arraycopy (items, index + 1, items, index, size - index - 1) ;
      size-- ;
      return true ;
    }
    return false ;
  }

  /**
   * Inserts the same entry objects, not copies. Keys already present in newlist are skipped by
   * insert.
   */
  public final void copyTo (KeyCommandList newlist)
  {
    for (int i = 0 ; i < size ; i++)
      newlist.insert (items[i]) ;
  }

  public final void dump (PrintWriter out, String prefix)
  {
    out.println (prefix+"c_kelist(#"+hashCode()+",len="+size+")") ;
    for (int i = 0 ; i < size ; i++)
      items[i].dump (out, prefix+"   ") ;
    out.println (prefix+"c_kelist(#"+hashCode()+") END") ;
  }

  public final String toDebugString ()
  {
    StringWriter sw = new StringWriter (1024) ;
    PrintWriter out = new PrintWriter (sw) ;
    dump (out, "") ;
    return sw.toString() ;
  }

  public final int parse (AwtKeyboard keyhelper, byte[] buffer, int offs)
  {
    int[] ucode = new int[1] ;
    int offs0 = offs ;
    int code ;
    offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, ucode);
    code = ucode[0] ;

    // Header bits: 0-1 give the entry type, bit 2 marks a parent id and removal list, and bits
    // 3-18 give the entry count.
    int type = (code & 3) ; // kind of the list entries
    parentId = 0 ;
    size = ((code & 0x7fff8) >> 3) ;
    if ((code & 4) != 0)
    {
      offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, ucode);
      parentId = ucode[0] ;
      offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, ucode); // removedCount
      removedCount = ucode[0] ;
      if (removedCount > 0)
      {
        removedIds = new int[removedCount] ;
        for (int i = 0 ; i < removedCount ; i++) {
          offs += ReadBuffer.decodeVarintLE (buffer, offs, buffer.length, ucode); // removedId
          removedIds[i] = ucode[0] ;
        }
      }
    }

    // Replaces any earlier contents. An unknown type throws Error at the first entry, so a list
    // with a count of zero parses without error whatever its type.
    items = new KeyCommand[size] ;
    for (int i = 0 ; i < size ; i++)
    {
      switch (type)
      {
        case 0: // keycode entries
          items[i] = new KeycodeCommand () ;
          break ;
        case 1: // keychar entries
          items[i] = new KeyCharCommand () ;
          break ;
        case 2: // combined entries
          items[i] = new CombinedCommand () ;
          break ;
        default:
          throw new Error ("unknown command") ;
      }
      offs += items[i].parse (keyhelper, buffer, offs) ;
    }

    return (offs - offs0) ;
  }

  public final void mergeFrom (KeyCommandList newlist)
  {
    int i ;
    // Removals run first, so a key that is both removed and sent again ends up with the new entry.
    // Each new entry then replaces any existing entry with the same key.
    for (i = 0 ; i < newlist.removedCount ; i++)
    {
      remove (newlist.removedIds[i]) ;
    }

    KeyCommand newkc ;
    for (i = 0 ; i < newlist.size ; i++)
    {
      newkc = newlist.items[i] ;
      remove (newkc.getKey()) ;
      insert (newkc) ;
    }
  }
}
