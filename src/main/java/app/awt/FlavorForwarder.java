/*
 * Adds clipboard flavor-change events to the EventForwarder path, sending each one to the same
 * EventSink through dispatch.
 */
package app.awt;

import app.fileio.EventSink;

import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;

public final class FlavorForwarder extends EventForwarder implements FlavorListener
{

protected FlavorForwarder(EventSink tab)
	{
	super(tab);
	}

public final void flavorsChanged(FlavorEvent so)
    { dispatch(so); }

}
