package app.awt;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A frame which reports the visibility and geometry of an applet.
 *
 * @see Applet
 */
public final class AppletFrame extends Frame {
  /**
   * Creates a frame reporting the details of the given applet.
   *
   * @param title The frame title
   * @param applet The applet whose details are reported
   */
  public AppletFrame(String title, Applet applet) {
    super(title);
    this.applet = applet;
  }

  public boolean isShowing() {
    return applet.isShowing();
  }

  public Point getLocation() {
    return applet.getLocation();
  }

  /**
   * Retrieve the {@link Dimension} of the underlying {@link Applet} object
   *
   * @return A {@link Dimension} Object representing the {@link Applet Applet}'s size.
   */
  public Dimension getSize() {
    return applet.getSize();
  }

  public Rectangle getBounds() {
    return applet.getBounds();
  }

  public Point getLocationOnScreen() {
    return applet.getLocationOnScreen();
  }

  private final Applet applet;
}
