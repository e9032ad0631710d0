package app.fileio;

/**
 * Checked exception carrying an integer code. Only the message reaches the superclass, and the
 * nested throwable is kept separately.
 */
public final class WireException extends Exception {

    private int code;
    private Throwable cause;

    public WireException(int code, String msg, Throwable cause) {
        super(msg);
        this.code = code;
        this.cause = cause;
    }

    public final int getCode() {
        return code;
    }

    public final Throwable getNestedThrowable() {
        return cause;
    }

}
