/*
 * Callback run by a WorkThread with the dispatched operation and argument.
 */
package hob.concurrent;

public interface Worker
{
	void process(int function, Object instruction);
}
