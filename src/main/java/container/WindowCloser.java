/*
 * Runnable that disposes its owner's window; WindowWrapper.dispatchPending posts it so that
 * disposal happens on the event thread.
 */
package container;

/**
 * Closes the window asynchronously.
 */

final class WindowCloser implements Runnable
{
	private final WindowWrapper owner;

	WindowCloser(WindowWrapper owner)
	{
		this.owner = owner;
	}

/**
 * Executes this action.
 */

	public final void run()
	{
		owner.getWindow().dispose();
	}
}
