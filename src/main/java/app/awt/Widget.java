package app.awt;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** Interface for generalised GUI elements.
 */

public interface Widget {

  /** Return the {@link ComponentBuilder} of this Widget.
   */
  ComponentBuilder getContainer();

  /** Return the {@link ComponentBuilder} of this Widget, the same as {@link #getContainer()}.
   */
  ComponentBuilder getBuilder();

  /** Return the native component of this Widget.
   */
  Object getNative();

  /** Determine if the Widget is visible or not.
   */
  boolean isVisible();
  void setVisible(boolean consume);

  /** Determine if the Widget is enabled or not.
   */
  boolean isEnabled();

  /** Set the second enable condition of the Widget; it takes input only while
   * both this and {@link #setFocusable(boolean)} are on.
   */
  void setEnabled(boolean state);

  /** Retrieve the position of the Widgets interior.
   */
  Point getLocation();

  /** Retrieve the outer position of the Widget.
   */
  Point getPosition();

  /** Set the position of the Widget.
   */
  void setPosition(Point p);

  /** Retrieve the inner size of the Widget.
   */
  Dimension getSize();

  /** Set the size of the Widget.
   */
  void setSize(Dimension dim);

  /**
   * Retrieve the preferred size of the Widget.
   */
  Dimension getPreferredSize();

  /**
   * Set the user data object on a Component.
   */
  void setData(Object data);

  /**
   * Set the widget to accept focus.
   */
  void setFocusable(boolean state);

  /**
   * Determine if the widget has the focus.
   */
  boolean hasFocus();

  /**
   * Focus on component.
   */
  void requestFocus();

  /**
   * Force a widget revalidate.
   */
  void revalidate();

  /**
   * Return the {@link NativeWidget} for access to native implementation.
   */
  NativeWidget getHandle();

  /** Add key listener.
   */
  void addKeyListener(KeyListener listener);

  void addFocusListener(FocusListener listener);

  /** Set a property.
   * @param property An object that identifies the property.
   * @param value An object that represents the value of the property.
   */
  void setProperty(Object property, Object value);

  /** Add an action.
   * @param type An object that identifies the type of listener to add.
   * @param listener The action listener.
   * @param property An object that identifies the property.
   */
  void addAction(Object type, ActionListener listener, String property);

  /** Handle a key event.
   * @param keyEvent A key event.
   */
  boolean handleKey(KeyEvent keyEvent);
}
