/*
 * Holds a payload, positions, flags and state; the constructor sets only capacity.
 */
package net.jaldetra;

public final class Slot {
  public Object payload;

  int capacity;
  int readPos;
  int writePos;
  public int flags;
  public int state;

  Slot(int capacity) {
    this.capacity = capacity;
  }
}
