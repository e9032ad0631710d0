package app.awt;

/** Listens for resize events. */

public interface ResizeListener {

  /**
   * Called when the size has changed.
   */
  void onResize(int width, int height);
}
