/*
 * Contract for a queue that reports how much it holds, can be emptied, and lets a caller block in
 * await.
 */
package app.audio;

public interface WaitableQueue {
	public int available();
	public void clear();
	public void await() throws InterruptedException;
}
