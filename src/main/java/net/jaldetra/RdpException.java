/*
 * Carries a code and subcode with its message. The cause-taking constructors copy the cause's
 * message and keep the cause in innerCause. messageOnly is true for the code-and-message
 * constructor, false for the plain three-argument ones, and set explicitly by the four-argument
 * one.
 */
package net.jaldetra;

public class RdpException extends Exception {
  private int code;
  private int subcode;
  private Throwable innerCause;
  private boolean messageOnly;

  public RdpException(int code, int subcode, String message) {
    super(message);
    this.code = code;
    this.subcode = subcode;
  }

  RdpException(int code, String message) {
    this(code, 0, message);
    messageOnly = true;
  }

  public RdpException(int code, int subcode, Throwable cause) {
    this(code, subcode, cause.getMessage());
    innerCause = cause;
  }

  RdpException(int code, int subcode, Throwable cause, boolean messageOnly) {
    this(code, subcode, cause);
    this.messageOnly = messageOnly;
  }

  public final boolean isMessageOnly() {
    return messageOnly;
  }

  public final int getCode() {
    return code;
  }

  public final int getSubcode() {
    return subcode;
  }

  public final Throwable getInnerCause() {
    return innerCause;
  }
}
