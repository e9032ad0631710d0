/*
 * Interface for anything that reports its location as a Point.
 */
package app.awt;

import java.awt.Point;

/**
 * Provides location data to another source.
 */
public interface Anchored
  {
    public Point findAnchorPoint();
  }
