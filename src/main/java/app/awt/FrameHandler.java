package app.awt;

import java.awt.Window;

/**
 * Application specific handler for frame actions.
 */
public interface FrameHandler {

	/**
	 * Handle given frame action or return 'false' if frame action was
	 * not performed.
	 * @param frame
	 * @param code frame action
	 * @return 'true' if the action was performed
	 */
	boolean handleFrame(Window frame, int code);
}
