/*
 * Runs a job by treating its payload as a Runnable.
 */
package hob.concurrent;

final class RunnableJobRunner implements JobHandler
{
	public final void runJob(TimerJob job)
	{
		((Runnable)job.payload).run();
	}
}
