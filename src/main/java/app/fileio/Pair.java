/*
 * Holds two objects whose equality and ordering come from the first element alone; the second can
 * be replaced later.
 */
package app.fileio;

final
public
class Pair implements Comparable
{
  private Object first ;
  private Object second ;

  public Pair(Object aFirst, Object aSecond)
  {
    first = aFirst ;
    second = aSecond ;
  }

  public final Object getFirst()
    { return first ;
    }
  public final Object getSecond()
    { return second ;
    }
  public final void setSecond(Object aSecond)
    { second = aSecond ;
    }

  public final boolean equals(Object o)
  {
    if (!( o instanceof Pair)) return false ;

    return first.equals(((Pair)o).first) ;
  }

  public final int compareTo(Object o)
  {
    // Both casts are unchecked, so a non-Comparable first or a non-Pair argument throws
    // ClassCastException.
    return ((Comparable)first).compareTo(((Pair)o).first) ;
  }

} //class Pair
