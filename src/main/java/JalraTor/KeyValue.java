package JalraTor;

/**
 * Used for key/value pairs.
 */
class KeyValue
{
  /**
   * A plain holder whose fields are public and may be null.
   */
  public String key;
  public String value;
}
