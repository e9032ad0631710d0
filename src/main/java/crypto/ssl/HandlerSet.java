/*
 * Groups five CertEntry references, one per handler role, with no logic.
 */
package crypto.ssl;

public final class HandlerSet {

	public CertEntry handshakeHandler;

	public CertEntry alertHandler;

	public CertEntry appDataHandler;

	public CertEntry changeCipherHandler;

	public CertEntry closeHandler;
}
