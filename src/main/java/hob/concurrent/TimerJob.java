/*
 * One scheduled job: its first due time is the creation time plus the interval, next chains jobs
 * into a list, and runner holds the handler.
 */
package hob.concurrent;

public final class TimerJob
{
	TimerJob(int interval, int repeatCount, JobHandler runner, Object payload)
	{
		this.dueTime = java.lang.System.currentTimeMillis() + interval;
		this.interval = interval;
		this.repeatCount = repeatCount;
		this.runner = runner;
		this.payload = payload;
	}

	public int interval;
	public int repeatCount;
	public Object payload;

	TimerJob next = null;
	long dueTime = 0;
	JobHandler runner;
}
