/*
 * Callback interface for messages, errors, progress positions, and updates to remote entries and
 * hosts.
 */
package hob.rdpsound;

public interface StatusListener {
    void onMessage(String messageClass, String msg);

    void onError(String errorClass, Throwable th);

    void onProgress(LoadBalancer wnd, int pos);

    void onEntryUpdate(RemoteEntry entry);

    void onHostUpdate(RemoteHost host);
}
