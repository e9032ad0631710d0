package crypto.ssl;

public final class HandlerTable {

	/**
	 * callback invoked after read
	 */
	public CertEntry readHandler;

	/**
	 * callback invoked after write
	 */
	public CertEntry writeHandler;

	/**
	 * callback invoked on connect
	 */
	public CertEntry connectHandler;

	/**
	 * callback invoked on close
	 */
	public CertEntry closeHandler;

	/**
	 * callback invoked on timeout
	 */
	public CertEntry timeoutHandler;

	/**
	 * callback invoked on error
	 */
	public CertEntry errorHandler;

	/**
	 * callback invoked on flush
	 */
	public CertEntry flushHandler;
}
