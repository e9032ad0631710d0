/*
 * Adds precise mouse-wheel rotation on top of c_tools15; getMouseEventWeight requires a
 * MouseWheelEvent argument.
 */
package app.awt;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class c_tools17 extends c_tools15 {

    public c_tools17() {
        super((byte) 0);
    }

    // === events

    @Override
    public final double getMouseEventWeight(MouseEvent ev) {
        return ((MouseWheelEvent) ev).getPreciseWheelRotation();
    }

}
