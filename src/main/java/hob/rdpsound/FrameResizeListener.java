package hob.rdpsound;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A ComponentListener that resizes the frame to its preferred size when its
 * insets change while its size is unchanged.
 */
final class FrameResizeListener implements ComponentListener
{

    private final Insets initialInsets;
    private final Frame frame;

    // The last known insets and size of the frame
    private Insets insets;
    private Dimension size;

    FrameResizeListener(Insets initialInsets, Frame frame)
    {
        this.initialInsets = initialInsets;
        this.frame = frame;
        this.insets = this.initialInsets;
        this.size = frame.getSize();
    }

    public final void componentHidden(ComponentEvent e)
    {
    }

    public final void componentMoved(ComponentEvent e)
    {
    }

    public final void componentResized(ComponentEvent e)
    {
        Insets frameInsets = this.frame.getInsets();

        if (frameInsets.equals(this.insets))
        {
            // the insets have not changed
            return;
        }

        if (!this.frame.getSize().equals(this.size))
        {
            // the frame was given another size, we have to allow this
            return;
        }

        // determine the size the frame wants to have:
        Dimension preferredSize = this.frame.getPreferredSize();
        // save the current values
        this.insets = frameInsets;
        this.size = preferredSize;
        // set the computed size
        this.frame.setSize(preferredSize);
    }

    public final void componentShown(ComponentEvent e)
    {
    }
}
