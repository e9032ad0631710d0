/*
 * Declares a channel's calls: event and error callbacks, a command send that may throw I/O or RDP
 * errors, integer queries, a version and close.
 */
package hob.rdp.ui;

import net.jaldetra.RdpException;

import java.io.IOException;

public interface Channel
{
	public abstract void onEvent(int i, Object obj);

	public abstract int onError(int i, Object obj, Throwable throwable, int j);

	public abstract boolean sendCommand(int cmd, String host, Object con) throws IOException, RdpException, Exception;

	public abstract int query(int cmd, int arg);

	public abstract int getVersion();

	public abstract void close();
}
