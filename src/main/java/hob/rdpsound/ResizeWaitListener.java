package hob.rdpsound;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Waits until the window has been activated and opened, or has been resized,
 * and notifies the waiting thread through the sync array.
 */
final class ResizeWaitListener extends WindowAdapter
{

    /**
     * The window we expect to be resized.
     */
    private final Component component;
    
    /**
     * The size the window had when waiting started.
     */
    private final Dimension expectedSize;
    /**
     * The sync array to use for wait()ing, so we can pass on receiving the result back to the caller.
     */
    private final int[] syncArray;

    /** One bit is set per event received: 1 for activated, 2 for opened. */
    private int state;



    ResizeWaitListener(Component component,
                       Dimension expectedSize,
                       int[] sync)
    {
        this.component = component;
        this.expectedSize = expectedSize;
        this.syncArray = sync;
    }




    /**
     * Check state and notify the waiting thread if necessary.
     */
    private void notifyIfReady()
    {
        // If the component is not the size we started with, note a resize event.
        boolean resized = !(this.component.getSize().equals(this.expectedSize));
        if ((this.state & 3) == 3 || resized)
        {
            synchronized(this.syncArray)
            {
                // 2: resized, 1: activated and opened
                this.syncArray[0] = (resized)? 2 : 1;
                this.syncArray.notify();
                this.state = 0;
            }
        }
    }



    public final void windowActivated(WindowEvent ev)
    {
        this.state |= 1;
        this.notifyIfReady();
    }



    public final void windowOpened(WindowEvent ev)
    {
        this.state |= 2;
        this.notifyIfReady();
    }
}
