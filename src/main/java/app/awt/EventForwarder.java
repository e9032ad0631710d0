/*
 * Receives mouse-wheel, window-focus and window-state events and passes each one unchanged to a
 * single EventSink through dispatch, with null as the second argument. Subclasses add more
 * listener kinds through the same dispatch.
 */
package app.awt;

import app.fileio.EventSink;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;

public class EventForwarder implements
    MouseWheelListener, WindowFocusListener, WindowStateListener
{

private EventSink sink;

protected EventForwarder(EventSink tab)
	{ sink = tab; }

protected final void dispatch(Object so)
	{ sink.accept(so, null); }

public void windowStateChanged(WindowEvent so)
	{ dispatch(so); }

public void mouseWheelMoved(MouseWheelEvent so)
	{ dispatch(so); }

public void windowGainedFocus(WindowEvent so)
	{ dispatch(so); }

public void windowLostFocus(WindowEvent so)
	{ dispatch(so); }

}
