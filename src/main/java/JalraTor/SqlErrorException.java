package JalraTor;

import java.sql.SQLException;

/**
 * An error that can be converted to a java.sql.SQLException.
 */
public class SqlErrorException
    extends SqlExceptionBase {

  public SqlErrorException(String message, String sqlState, String statement) {
    super(9, sqlState, message, statement, null);
  }

  @Override
  public SQLException toSqlException() {
    // The vendor code is always 0; only the message and SQL state carry over.
    return new SQLException(getMessage(), this.getSqlState(), 0);
  }
}
