/*
 * Hosts a painter object inside an AWT panel and bridges it to AWT focus, mouse motion and
 * painting. The painter is attached when the peer is created in addNotify and detached in
 * removeNotify. The native input thread calls setFocusState and postMotionEvent, which post
 * TextChangeEvents through DisplayHelper; these come back to accept(Object, Object), which
 * dispatches them to the Panel superclass. A resize runs from onResize(0, 1) to onResize(1, 0):
 * the painter is hidden, a captured image or black fill is drawn through accept(Widget, Object),
 * and afterwards the painter is restored. Package-private getters expose the event sink, hit
 * tester, motion mask and painter to c_inputhandler.
 */
package hob.rdp.ui.sys;

import app.awt.ComponentPredicate;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.FilteredContainer;
import app.awt.ResizeListener;
import app.awt.TextChangeEvent;
import app.awt.Widget;
import app.fileio.EventSink;
import net.jaldetra.OrderEncoder;
import net.jaldetra.ScreenSurface;
import hob.rdp.ui.RegionTest;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public final class RdpPanel extends Panel implements ComponentPredicate,
  ResizeListener, EventSink, ScreenSurface
{
  /**
   * Desktop size returned by getPreferredSize; both are 0 until setDesktopSize is called.
   */
  private int width, height;

  /**
   * Every use checks for null, so the panel works with no painter attached.
   */
  private c_rdpuimanager$c_painter painter;
  private ContainerHandle host;
  /**
   * Snapshot taken at resize start, drawn by accept(Widget, Object) and flushed at resize end.
   */
  private Image backBuffer;

  /**
   * focused follows AWT focus events; focusRequested records focus handed to the painter or
   * reported by the native side through setFocusState.
   */
  private boolean focused, focusRequested;
  /**
   * skipCapture, set by setBlackWhenDisabled, skips the snapshot so a resize shows a black fill
   * instead.
   */
  private boolean resizing, skipCapture;

  /**
   * While true, repaint and accept(Widget, Object) do nothing; it brackets the visibility switches
   * in onResize.
   */
  private boolean repaintBlocked;

  private OrderEncoder eventSink;
  /**
   * Bit 1 of the mask is read by the input thread to decide whether to post motion events; the
   * counter tracks how many listeners set it.
   */
  private int mouseMotionMask, mouseMotionListeners;
  private RegionTest hitTester;

  public RdpPanel()
  {
    // A null layout means child components keep the bounds they are given.
    setLayout(null);
    // Lets processFocusEvent receive focus events even when no focus listener is registered.
    enableEvents(AWTEvent.FOCUS_EVENT_MASK);
    DisplayHelper.getInstance().setComponentEnabled(this, true);
    DisplayHelper.getInstance().setComponentVisible(this, false);
    setBackground(Color.black);
  }

  public final void setBlackWhenDisabled(boolean val)
  {
    skipCapture = val;
  }

  final void setEventSink(OrderEncoder eventSink)
  {
    this.eventSink = eventSink;
  }

  final void setHitTester(RegionTest hitTester)
  {
    this.hitTester = hitTester;
  }

  public final boolean isFocusTraversable()
  {
    return true;
  }

  protected final void processFocusEvent(FocusEvent evt)
  {
    switch (evt.getID())
    {
    case FocusEvent.FOCUS_GAINED:
      if (painter != null && !resizing)
      {
        focusRequested = true;
        painter.requestFocus();
      }
      focused = true;
      break;
    case FocusEvent.FOCUS_LOST:
      focused = false;
      if (focusRequested)
        return;
      break;
    }
    super.processFocusEvent(evt);
  }

  public final void addImpl(Component comp, Object constraints, int index)
  {
    // After each child is added, painter.lowerWindow() is called.
    super.addImpl(comp, constraints, index);
    if (painter != null)
      painter.lowerWindow();
  }

  public final synchronized void addMouseMotionListener(MouseMotionListener ml)
  {
    if (ml == null)
      return;
    super.addMouseMotionListener(ml);
    // bit 1: motion events are forwarded to the listeners
    mouseMotionMask |= 1;
    mouseMotionListeners++;
  }

  public final synchronized void removeMouseMotionListener(MouseMotionListener listener)
  {
    if (listener == null)
      return;
    super.removeMouseMotionListener(listener);
    // The count is clamped at 0, so extra removals cannot make it negative; bit 1 clears when the
    // count reaches 0.
    if (--mouseMotionListeners <= 0)
    {
      mouseMotionMask &= ~1;
      mouseMotionListeners = 0;
    }
  }

  final synchronized void setPainter(c_rdpuimanager$c_painter painter)
  {
    this.painter = painter;
  }

  public final void setDesktopSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    invalidate();
  }

  public final Dimension getPreferredSize()
  {
    return new Dimension(width, height);
  }

  public final void setPanelHandle(ContainerHandle host)
  {
    this.host = host;

    if (host instanceof FilteredContainer)
    {
      FilteredContainer fc = (FilteredContainer) host;
      fc.setFilter(this);
      fc.setVisible(false);
    }

    host.setLayout(this);
  }

  public final ContainerHandle getContainerHandle()
  {
    return host;
  }

  public final void addNotify()
  {
    super.addNotify();
    if (painter != null)
    {
      if (!painter.addToComponent())
        DisplayHelper.getInstance().postEvent(
          new TextChangeEvent("X11Reparent", this, null));
      else
        painter.setVisible(true);
    }
  }

  public final void removeNotify()
  {
    // The painter is detached before super.removeNotify removes the peer.
    if (painter != null)
      painter.removeFromComponent();
    super.removeNotify();
  }

  final boolean isFocused()
  {
    return focused;
  }

  final void setFocusState(boolean focused)
  {
    if (focusRequested == focused)
      return;

    focusRequested = focused;
    DisplayHelper.getInstance().postEvent(
      new TextChangeEvent("X11Focus", this, new FocusEvent(this,
        focused ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST)));
  }

  final void postMotionEvent(int x, int y)
  {
    DisplayHelper.getInstance().postEvent(
      new TextChangeEvent("X11Motion", this, new MouseEvent(this,
        MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
  }

  public final boolean ownsFocus()
  {
    return (focusRequested || focused) && isFocusTraversable();
  }

  public final boolean isReady()
  {
    return true;
  }

  public final boolean accept(Widget widget, Object impl)
  {
    if (repaintBlocked)
      return false;

    Graphics g = (Graphics) impl;
    Rectangle clip = g.getClipBounds();
    if (clip == null)
    {
      clip = new Rectangle(((Component) widget.getNative()).getSize());
    }

    if (backBuffer != null)
      g.drawImage(backBuffer, 0, 0, null);
    else
    {
      g.setColor(Color.black);
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
    return true;
  }

  public final void repaint(long tm, int x, int y, int width, int height)
  {
    if (repaintBlocked)
      return;
    super.repaint(tm, x, y, width, height);
  }

  public final void onResize(int type, int pos)
  {
    final Widget host = this.host;

    if (type == 0)
    {
      if (pos != 1)
        return;

      // start resizing

      resizing = true;
      repaintBlocked = true;

      setFocusState(false);

      if (painter != null && !skipCapture)
        backBuffer = painter.captureScreen();

      if (painter != null)
        painter.setVisible(false);

      if (host instanceof FilteredContainer)
      {
        host.setSize(getSize());
        host.setVisible(true);
        host.requestFocus();

        // Cleared before the host repaints so that the host's filter call to accept draws the
        // snapshot instead of returning false.
        repaintBlocked = false;
        ((Component) host.getNative()).repaint();
      }
      
      DisplayHelper.getInstance().setComponentVisible(this, true);
      repaintBlocked = false;
      repaint();

    }
    else if (type == 1)
    {
      if (pos != 0)
        return;

      // stop resizing

      resizing = false;
      // End blocks repaint while the host is hidden, the snapshot is released and the panel is
      // hidden, then shows the painter, requests focus and repaints once.
      repaintBlocked = true;

      if (host instanceof FilteredContainer)
        host.setVisible(false);

      if (backBuffer != null)
        backBuffer.flush();

      DisplayHelper.getInstance().setComponentVisible(this, false);
      backBuffer = null;

      if (painter != null)
        painter.setVisible(true);
      requestFocus();

      repaintBlocked = false;

      repaint();
    }
  }

  final OrderEncoder getEventSink()
  {
    return eventSink;
  }

  final int getMouseMotionMask()
  {
    return mouseMotionMask;
  }

  final RegionTest getHitTester()
  {
    return hitTester;
  }

  final c_rdpuimanager$c_painter getPainter()
  {
    return painter;
  }

  public final void accept(Object token, Object eventImpl)
  {
    // Tokens are compared by identity, which matches because they are the same interned literals
    // used when posting.
    if (token == "X11Reparent")
    {
      // The reparent is retried only if the panel still has a peer.
      if (painter != null && DisplayHelper.hasPeer(this))
      {
        if (painter.addToComponent())
          painter.setVisible(true);
      }
    }
    else if (token == "X11Focus")
    {
      // Calling the superclass skips this class's processFocusEvent, so focus changes reported
      // natively reach listeners directly.
      super.processFocusEvent((FocusEvent) eventImpl);
    }
    else if (token == "X11Motion")
    {
      super.processMouseMotionEvent((MouseEvent) eventImpl);
    }
  }
}
