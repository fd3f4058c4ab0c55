package JalraTor;

import java.sql.SQLException;

/**
 * Uses code 9 with no cause. The JDBC conversion keeps the message and SQL state and sets the
 * vendor code to 0.
 */
public class SqlErrorException extends BaseSqlException
{
   public SqlErrorException(String callSite, String sqlState, String message) {
      super(9, callSite, sqlState, message, null);
   }

   @Override
   public SQLException toSqlException() {
      return new SQLException(getMessage(), getSqlState(), 0);
   }
}
