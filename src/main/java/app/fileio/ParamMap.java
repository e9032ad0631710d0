/*
 * Adds writes to ParamTable. Each typed value is stored as text that the getters parse back:
 * decimal, YES/NO, hex or joined strings. A null value removes the key, because Hashtable holds no
 * nulls.
 */
package app.fileio;

import java.util.Hashtable;

public
class ParamMap extends ParamTable
{
  public ParamMap(int initialCapacity)
  {
    this(new Hashtable(initialCapacity)) ;
  }

  public ParamMap(Hashtable table)
  {
    super(table) ;
  }

  public String putString(String key, String newValue)
  {
    Object oldValue ;
    if (newValue == null) {
      // Either way the removed or replaced value is returned as a String.
      oldValue = getTable().remove(key) ;
    } else {
      oldValue = getTable().put(key,newValue) ;
    }
    return (String)oldValue ;
  }

  public final boolean putChanged(String key, String value)
  {
    // True when the stored value changed, including adding or removing the key. Writing the
    // current value, or null for an absent key, gives false.
    if (!StringUtil.equalsNullable(value,putString(key,value))) return true ;

    return false ;
  }
  public final void putInt(String key, int newValue)
  {
    String newValueString = java.lang.Integer.toString(newValue) ;
    putString(key,newValueString) ;
  }

  public final boolean tryPutString(String key, String value) {
    try {
      putString(key,value) ;
      return true ;
    } catch(java.lang.NumberFormatException e) { return false ; }
  }

  public final void putBoolean(String key, boolean value) {
    putString(key, value ? "YES" : "NO" ) ;
  }

  public final void putBytes(String key, byte []value) {
    String packedValue = (value!=null) ? StringUtil.toHex(value,0,value.length) : null ;
    putString(key,packedValue) ;
  }

  public final void putStrings(String key, String []value) {
    String packedValue = (value!=null) ? StringUtil.joinStrings(value) : null ;
    putString(key,packedValue) ;
  }

  public final boolean containsKey(String key) {
    return getTable().containsKey(key);
  }

  public void clear2() {
    getTable().clear();
  }

}
