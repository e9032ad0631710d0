/*
 * Callback interface that paints using a Graphics and a ClipRect.
 */
package hob.rdp.ui.pixels;

import hob.rdp.ui.ClipRect;

import java.awt.Graphics;

public interface Painter {
    public void paint(Graphics g, ClipRect clip);
}
