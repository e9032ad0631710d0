/*
 * Holds a width and a height, with no behaviour.
 */
package net.jaldetra;

public final class Size {
  public int width;
  public int height;
}
