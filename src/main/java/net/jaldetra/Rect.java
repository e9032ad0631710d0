package net.jaldetra;

/** A rectangle given by its top-left corner and its size, in pixels. */
public final class Rect {
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
