package JalraTor;

/**
 * Exception thrown to stop a query modification.
 */
public class ModificationException extends Exception {

  /**
   * Fixed text for the exception; the constructors never pass it to the superclass.
   */
  public static final String MESSAGE = "Internal query modification error.";

  /**
   * Modification error kind enum.
   */
  public enum ErrorKind {
    JOIN_INVERSION,
    JOIN_SUBQUERY_FILTER_EXECUTION,
    CUSTOM_MODIFICATION
  }

  private ErrorKind type;
  /**
   * Optional extra data for the catcher; it may be null.
   */
  private Object payload;

  /**
   * Parameterized constructor.
   *
   * @param type Kind of error.
   * @param payload Optional payload.
   */
  public ModificationException(final ErrorKind type, final Object payload) {
    this.type = type;
    this.payload = payload;
  }

  /**
   * Retrieves type assigned to this exception.
   * @return type assigned to this exception.
   */
  public ErrorKind getType() {
    return this.type;
  }

  /**
   * Retrieves payload of this exception.
   * @return payload of this exception.
   */
  public Object getPayload() {
    return this.payload;
  }
}
