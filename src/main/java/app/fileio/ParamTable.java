/*
 * Reads typed settings from a Hashtable of string keys and string values. YES and NO, in any case,
 * are the booleans, integers go through StringUtil.parseInt, and byte arrays are hex text. Each
 * getter looks the key up with get and hands the text to a static parser, so a missing or
 * unparsable value yields the caller's default instead of an exception.
 */
package app.fileio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class ParamTable
{
  public static boolean isYes(String s) {
    if (s == null) return false ;
    return s.equalsIgnoreCase("YES") ;
  }

  /**
   * Any other text yields dft: parseBoolean("no", true) is false, while parseBoolean("1", true) is
   * true.
   */
  public static boolean parseBoolean(String value, boolean dft) {
    if (value == null) return dft ;
    if (isYes(value)) return true ;
    if (value==null ? false : value.equalsIgnoreCase("NO")) return false ;
    return dft ;
  }

  public static int parseInt(String value, int dft) {
    if (value == null) return dft ;
    try
    { return StringUtil.parseInt(value) ;
    }
    catch (java.lang.NumberFormatException e)
    { return dft ;
    }
  }

  /**
   * Accepts only a trailing percent sign; the rest is trimmed and parsed, so " 50 %" gives 50. A
   * missing sign or bad digits give Integer.MIN_VALUE as the no-value marker.
   */
  public static int parsePercent(String value) {
    if (value!=null && value.endsWith("%")) {
      value = value.substring(0,value.length()-1).trim() ;
      try
      { return StringUtil.parseInt(value) ;
      }
      catch(java.lang.NumberFormatException e)
      { return Integer.MIN_VALUE ;
      }
    } else {
      return Integer.MIN_VALUE ;
    }
  }

  private
  Hashtable table ;

  public ParamTable(Hashtable table)
  {
    this.table = table ;
  }

  public Hashtable getTable()
  { return table ;
  }

  public
  final
  String[] getKeys()
  {
    // Order follows the Hashtable's enumeration and is unspecified; the array is new and does not
    // track later changes.
    int n = table.size() ;
    Vector v = new Vector(n) ;
    Enumeration e = table.keys() ;
    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }

    String[] keys = StringUtil.toStringArray(v);
    return keys ;
  }

  public final void copyTo(Hashtable table2)
  {
    String[] keys = getKeys() ;
    for (int i=0;i<keys.length;i++) {
      String val ;
      if ((val=get(keys[i])) != null) {
        table2.put(keys[i], val) ;
      }
    } //for
  }

  public final String get(String keyName)
  {
    return (String) table.get(keyName) ;
  }

  public final String getOrDefault(String keyName, String defaultString)
  {
    String result ;
    if ((result = get(keyName)) != null) return result ;
    return defaultString ;
  }

  /**
   * Unlike getOrDefault, an empty value also yields the default, while blank text does not.
   */
  public final String getNonEmpty(String name, String defaultValue) {
    String result ;
    if ((result = get(name)) != null && result.length()!=0) return result ;
    return defaultValue ;
  }

  public final boolean isSetToYes(String name)
  {
    String y ;
    if (((y=get(name)) != null) && y.equalsIgnoreCase("YES"))
      return true ;
    else
      return false ;
  }

  public final boolean isSetToNo(String name)
  {
    String n ;
    if (((n=get(name)) != null) && n.equalsIgnoreCase("NO"))
      return true ;
    else
      return false ;
  }

  public final boolean getBoolean(String name, boolean dft) {
    return parseBoolean(get(name),dft) ;
  }

  /**
   * True only if some non-whitespace character is present, so "  " counts as unset.
   */
  public final boolean hasText(String name) {
    String v ;
    if ((v=get(name)) != null && v.length() != 0 && v.trim().length() != 0)
      return true ;
    return false ;
  }

  /**
   * Compares ignoring case; an absent key equals only a null value2.
   */
  public final boolean equalsValue(String name, String value2)
  {
    String value1 ;
    if ((value1=get(name)) == null)
    { if (value2 == null) return true ;
      return false ;
    }

    return value1.equalsIgnoreCase(value2) ;
  }

  public final int getInt(String keyName, int idefault) {
    return parseInt(get(keyName),idefault) ;
  }

  /**
   * Only parsed numbers are clamped: "500" with range 0..100 gives 100, but a missing or bad value
   * returns defaultInt as given, even outside the range.
   */
  public final
  int
  getIntClamped(String keyName, int defaultInt, int min, int max)
  {
    String v ;
    if ((v=get(keyName)) != null)
    {
      try
      {
        int result = StringUtil.parseInt(v) ;
        if (result < min) result = min ;
        if (result > max) result = max ;
        return result ;
      }
      catch (java.lang.NumberFormatException e)
      { return defaultInt ;
      }
    }

    return defaultInt ;
  }

  public final byte[] getBytes(String keyName)
  {
    String packedValue = get(keyName) ;
    if (packedValue == null) return null ;
    return StringUtil.fromHex(packedValue);
  }

}
