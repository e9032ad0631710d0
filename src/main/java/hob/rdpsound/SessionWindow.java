/*
 * Runs a remote session inside a window supplied by the caller instead of creating one.
 * startSession builds an input filter and keyboard handlers from the connection parameters, links
 * a TrueWindowsSession to the parameters' event handler, and hands it to initSession. Both window
 * hooks return the given canvas, close refreshes the event handler's listener, and accept turns
 * focus events into state changes.
 */
package hob.rdpsound;

import app.awt.ContainerHandle;
import app.awt.WindowNode;
import app.fileio.EventSink;
import app.fileio.WireException;
import hob.hltc.display.MouseInputFilter;
import net.jaldetra.Rdpext1Connection;
import hob.hltc.display.TrueWindowsSession;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpException;
import net.jaldetra.RdpSettings;
import net.jaldetra.SocketStreams;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Vector;

/**
 * A session that runs in a window.
 */
final class SessionWindow extends BaseSession
                          implements EventSink
{

    /** Window this session is running in. */
    private WindowNode canvas;



    /**
     * Creates a new SessionWindow.
     * 
     * @param socket the session
     * @param form the session configuration
     * @param net the network streams
     * @param exthandler
     * @param canvas the window the session runs in
     */
    public SessionWindow(JwtSession socket,
                         ConnectionParams form,
                         SocketStreams net,
                         Rdpext1Connection exthandler,
                         WindowNode canvas)
    {
        super(socket, form, net, exthandler);
        this.canvas = canvas;
    }



    public final void startSession(RdpSettings settings, Rectangle screenrect)
        throws IOException, RdpException, WireException, SslException
    {
        ConnectionParams form = this.config;
        OrderEncoder oc = MouseInputFilter.createFor(form);
        Vector rdpHandlers = new Vector();
        BaseSession.applyKeyboardLayout(settings, form, rdpHandlers);
        
        TrueWindowsSession rdpsound = new TrueWindowsSession(form, form.getEventHandler(), oc, HltcSettings.windowMode, this);
        // Registering the session as the listener is what lets close later reach this same object
        // through getListener.
        form.getEventHandler().setListener(rdpsound);
        this.initSession(rdpsound, settings);
    }



    protected final WindowNode createWindow()
    {
        return this.canvas;
    }



    protected final ContainerHandle createContainer(boolean[] canvasIsWindow)
    {
        // Reports through the one-element array that the returned container is itself the window,
        // since both hooks return the same canvas.
        canvasIsWindow[0] = true;
        return this.canvas;
    }



    public final void close()
    {
        DeviceRedirector handler;
        if ((handler=this.config.getEventHandler()) != null)
            handler.getListener().refresh();
    }



    public final void accept(Object event, Object context)
    {
        // The comparison is by reference, so it matches the interned literals; an equal string
        // built at runtime would not match. Gained focus maps to state 2 and lost focus to state
        // 1.
        if (event == (Object)"FocusGained")
            this.onStateChange(2);
        else if (event == (Object)"FocusLost")
            this.onStateChange(1);
    }
}
