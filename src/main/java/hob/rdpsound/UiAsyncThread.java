/*
 * Runs a Runnable on its own thread while holding a shared lock, skipping it when done[0] is
 * already set, so a caller that sets that flag under the lock stops a run not yet started.
 */
package hob.rdpsound;

/**
  * thread running a runnable under a lock
  * unless the caller flagged it as done.
  * 
  * @threading class is multi-thread safe
  * 
  */
public final class UiAsyncThread extends Thread {
	
	/** caller or worker lock object */
	private Object lock;
	/** flag to be set by caller */
	private boolean[] done;
	
	
	public UiAsyncThread(Runnable delegate, Object lock, boolean[] done) {
		super(delegate, "JWT - UI async exec");
		this.lock = lock;
		this.done = done;
	}
	
	
	public final void run() {
		synchronized (lock) {
			if (done[0])
				return;
			super.run();
		}
	}
	
}
