/*
 * Holds an API failure's code, detail and banned flag; the code-based constructors all funnel into
 * the four-argument one, while the cause-wrapping constructor sets its own defaults.
 */
package app.account;

/** API 业务异常；detail 为 DEVICE_BANNED 时 banned 为 true。 */
public final class ApiException extends Exception {
  public final int code;
  public final String detail;
  public final boolean banned;

  /**
   * With no detail given, banned is false even if the message text mentions a ban.
   */
  public ApiException(int code, String message) {
    this(message, code, null, false);
  }

  public ApiException(int code, String message, String detail) {
    this(message, code, detail, "DEVICE_BANNED".equalsIgnoreCase(detail));
  }

  /**
   * The second argument becomes the exception's cause; code is 0, detail null and banned false.
   */
  public ApiException(String message, Exception errorCode) {
    super(message, errorCode);
    this.code = 0;
    this.detail = null;
    this.banned = false;
  }

  public ApiException(String message, int code, String detail, boolean banned) {
    super(message);
    this.code = code;
    this.detail = detail;
    this.banned = banned;
  }
}
