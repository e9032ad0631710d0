/*
 * Registers, once per process, a frame handler that minimizes a window through its native handle
 * when flag bit 0 is set, provided the native library is available.
 */
package hob.rdpsound;

import app.awt.DisplayHelper;
import app.awt.FrameHandler;
import app.fileio.NativeLoader;
import app.fileio.StringUtil;
import java.awt.Window;

final class NativeKeyboardHook implements FrameHandler{
	private static boolean installed = false;
	
	static synchronized void install(NativeLoader loader) {
		try {
			if (installed)
				return;
			// This is set before the library check, so a missing library or a thrown error is not
			// retried on later calls.
			installed = true;
			if (!loader.hasNativeLibrary("hob.keyboard.jnihkctrl"))
				return;
			
			DisplayHelper.getInstance().setFrameHandler(new NativeKeyboardHook());
		} catch (Throwable ex) {
			StringUtil.logThrowable(ex);
		}
	}
	
	private NativeKeyboardHook() {
	}
	
	public final boolean handleFrame(Window window, int flags) {
		long handle = DisplayHelper.getInstance().getComponentHandle(window);
		// A zero handle means no native window was found, so false is returned and the window is
		// left alone.
		if (handle == 0L)
			return false;
		
		// bit 0 requests minimizing the native window
		if ((flags & 0x1) != 0) {
			jilhinput.minimizeWindow(handle);
		}
		
		return true;
	}
}
