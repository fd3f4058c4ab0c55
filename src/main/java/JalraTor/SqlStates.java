/*
 * Holds the five-character SQLSTATE strings for invalid authorization, connection failures,
 * insufficient privilege, invalid object and syntax error.
 */
package JalraTor;

public final class SqlStates
{
  public static final String SQLSTATE_INVALID_AUTH = "07007";
  public static final String SQLSTATE_CONNECTION_FAILURE = "08001";
  public static final String SQLSTATE_CONNECTION_FAILURE_CLIENT = "08004";
  public static final String SQLSTATE_INSUFFICIENT_PRIVILEGE = "42501";
  public static final String SQLSTATE_INVALID_OBJECT = "42506";
  public static final String SQLSTATE_SYNTAX_ERROR = "42601";
}
