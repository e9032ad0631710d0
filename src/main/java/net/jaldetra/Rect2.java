/*
 * Holds four edge coordinates and a flags word, with no behaviour.
 */
package net.jaldetra;

public final class Rect2 {
  public int left;
  public int top;
  public int right;
  public int bottom;
  public int flags;
}
