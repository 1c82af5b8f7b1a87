package hdi;

/** General exception used as a catch-all for other exceptions or for general application exceptions */
public class GeneralException extends RuntimeException {

  public GeneralException(String msg, Object... args) {
    super(makeMessage(msg, args));
  }

  /**
   * Constructor that takes a Throwable object as an argument.
   *
   * @param e the Throwable object.
   */
  public GeneralException(Throwable e) {
    super(e);
  }

  public GeneralException(String msg, Throwable e, Object... args) {
    super(makeMessage(msg, args), e);
  }

  protected static String makeMessage(String message, Object... args) {
    // Without args the message is used verbatim, so a literal '%' needs no escaping. With args,
    // String.format throws on a malformed pattern.
    if (args.length == 0) {
      return message;
    }
    return String.format(message, args);
  }
}
