/*
 * Signals a disconnect with message "disconnect", carrying a reason value and whether the
 * disconnect was forced.
 */
package net.jaldetra;

public final class DisconnectException extends RdpException {
  private int reason;
  private boolean forced;

  DisconnectException(int code, int reason, boolean forced) {
    super(code, "disconnect");
    this.reason = reason;
    this.forced = forced;
  }

  public final int getReason() {
    return reason;
  }

  final boolean isForced() {
    return forced;
  }
}
