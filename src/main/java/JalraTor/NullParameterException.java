/*
 * Argument exception whose message names the parameter reported as null.
 */
package JalraTor;

public class NullParameterException extends IllegalArgumentException
{
  public NullParameterException(String paramName)
  {
    super("Parameter " + paramName + " cannot be null.");
  }
}
