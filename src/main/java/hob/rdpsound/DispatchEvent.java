/*
 * AWT event that, when the event queue dispatches it, passes its stored integer code to its
 * owner's handleEvent; the owner is also the event source.
 */
package hob.rdpsound;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

final class DispatchEvent extends AWTEvent implements ActiveEvent {
    private int code;
    private final DispatchTarget owner;

    public DispatchEvent(DispatchTarget owner, int arg) {
        super(owner, 0);
        this.owner = owner;
        this.code = arg;
    }

    public final void dispatch() {
        owner.handleEvent(code);
    }
}
