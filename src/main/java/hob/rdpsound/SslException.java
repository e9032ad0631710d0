package hob.rdpsound;

/**
 * Exception thrown on SSL setup or connection failure, carrying an error
 * code, an optional detail code and an optional cause.
 */
public final class SslException extends Exception {


  private int
    errorCode,
    detailCode;
  private Throwable
    cause;







  /**
   * Instantiates the exception.
   *
   * @param code   the error code
   * @param  msg   the message
   */
  public SslException(int code, String msg) {
    super(msg);
    this.errorCode = code;
  }//end constructor


  /**
   * Instantiates the exception with a cause.
   *
   * @param code   the error code
   * @param  msg   the message
   * @param  cause   the origin of this error
   */
  public SslException(int code, String msg, Throwable cause) {
    this(code, msg);
    this.cause = cause;
  }//end constructor


  /**
   * Instantiates the exception with a detail code.
   *
   * @param code   the error code
   * @param  msg   the message
   * @param  detail   the detail code
   */
  public SslException(int code, String msg, int detail) {
    this(code, msg);
    this.detailCode = detail;
  }//end constructor


  /**
   * Returns the error code.
   *
   * @return   the code
   */
  public final int getErrorCode() {
    return errorCode;
  }//end getErrorCode


  /**
   * Returns the detail code.
   *
   * @return   the code, {@code 0} if none was given
   */
  public final int getDetailCode() {
    return detailCode;
  }//end getDetailCode


  /**
   * Returns a description of the error code, its lines joined by newlines.
   *
   * @return   the message
   */
  public final String getDescription() {

    String[]
      m;
    int
      i;

    switch (errorCode) {
    case 0:
      m = HltcSettings.textAu;
      break;
    case 1:
      m = HltcSettings.textAL;
      break;
    case 2:
      m = HltcSettings.textAw;
      break;
    case 3:
      m = HltcSettings.textAw;
      break;
    case 4:
      m = HltcSettings.textAv;
      break;
    case 5:
      m = HltcSettings.textAw;
      break;
    case 6:
      m = HltcSettings.textAx;
      break;
    case 7:
      m = HltcSettings.textAx;
      break;
    default:
      m = HltcSettings.textAx;
    }//end switch

    String
      msg = m[0];

    for (i = 1; i < m.length; i ++)
      msg += "\n" + m[i];

    return msg;

  }//end getDescription


  /**
   * Returns the message, followed by the message of the cause if any.
   *
   * @return   the message
   */
  public final String getLocalizedMessage() {
    String
      msg = super.getLocalizedMessage();

    if (cause != null)
      msg += " (" + cause.getLocalizedMessage() + ")";

    return msg;

  }//end getLocalizedMessage


}//end SslException
