/*
 * A synchronized FIFO of Message objects that one thread drains while other threads add commands.
 * The incarnation counter is bumped on each wake, which lets waitFor tell a real wake-up from a
 * timeout. Only enqueue counts bytes and wakes waiters; the add methods do neither, so a caller
 * needing a prompt reaction must call notifyWaiters.
 */
package hob.rdpsound;

import java.util.LinkedList;

/**
 * <p>Warteschlange für Kommandos</p>
 *
 *
 */
final class CommandQueue extends LinkedList {

	private long totalBytes = 0;
	private volatile int incarnation;

	public CommandQueue() {
		super();
	}

	protected final synchronized void enqueue(Message mMsg) {
		addLast(mMsg);
		totalBytes += mMsg.length;
		try {
			wakeAll();
		}
		catch(Exception e) {
			System.out.println("push:notify 1 failed");
		}
	}

	protected final synchronized Message dequeue() {
		if (size() > 0)	{
			return (Message) removeFirst();
		}
		else {
			return null;
		}
	}

	protected final synchronized void clearQueue() {
		clear();
		totalBytes = 0;
	}

	public final synchronized long getTotalBytes() {
		return totalBytes;
	}

	// notify for passive wait
	public final synchronized void notifyWaiters() {
		try {
			wakeAll();
		}
		catch(Exception e) {
			System.out.println("notifyQueue failed");
		}
	}

	// append a normal command
	public final synchronized void addCommand(byte mType, int iParam1, int iParam2)	{
		Message mMsg = new Message(mType);
		mMsg.arg1 = iParam1;
		mMsg.arg2 = iParam2;
		addLast(mMsg);
	}

	// make an URGENT COMMAND (change settings)
	public final synchronized void addUrgent(int iParam1, int iParam2) {
		Message mMsg = new Message((byte) 10);
		mMsg.arg1 = iParam1;
		mMsg.arg2 = iParam2;
		// Jumps ahead of everything already queued, so it is dequeued next.
		addFirst(mMsg);
	}

	public final synchronized void addTail(Message mMsg) {
		addLast(mMsg);
	}

	/**
	 * The caller must hold this queue's monitor, as Object.wait requires; the result is false on a
	 * timeout or a spurious wake-up.
	 */
	public final boolean waitFor(long timeoutMs) throws InterruptedException {
		boolean woken;
		int savedIncarnation = incarnation;
		wait(timeoutMs);
		woken = incarnation != savedIncarnation;
		return woken;
	}

	public final void wakeOne() {
		incarnation++;
		notify();
	}

	private void wakeAll() {
		incarnation++;
		notifyAll();
	}

}
