/*
 * Forwards window focus changes to the native system UI mode call: gaining focus applies the
 * stored focus code through setFocusState, and losing focus passes (0, 0) as resetFocus does.
 */
package hob.rdpsound;

import app.fileio.c_macjni;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Passes window focus changes to the native Mac access.
 */

final class FocusWatcher extends WindowAdapter
{

    public static void setFocusState(int state) {
	// Only a state of 2 sets the second argument to 1; any other state passes 0.
	c_macjni.setSystemUiMode (3, (state == 2? 1 : 0));
    }



    public static void resetFocus() {
	c_macjni.setSystemUiMode (0, 0);
    }



    // Members.
    private c_macjni owner;
    private int focusCode;


    FocusWatcher (c_macjni owner, int focusCode) {
	this.owner = owner;
	this.focusCode = focusCode;
    }



    public final void windowGainedFocus (WindowEvent we) {
	c_macjni owner = this.owner;
        FocusWatcher.setFocusState(this.focusCode);
    }



    public final void windowLostFocus (WindowEvent we) {
	c_macjni owner = this.owner;
        c_macjni.setSystemUiMode (0, 0);
    }
}
