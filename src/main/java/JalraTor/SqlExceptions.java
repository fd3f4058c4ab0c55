/*
 * Bridges connector errors and warnings to JDBC types: connector warnings are appended to a
 * java.sql.SQLWarning chain, any exception becomes an SQLException, and a JDBC URL is filled in
 * from the configured pattern. All methods are static and keep no state.
 */
package JalraTor;

import cdata.sql.DbOptions;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

public class SqlExceptions {

  /**
   * Walks to the tail of the existing chain and appends one new SQLWarning per entry, copying
   * message, state, code and cause. Returns the original head, or the first new warning when
   * current is null; a null list returns current unchanged.
   */
  public static SQLWarning appendWarnings(SQLWarning current, List<cdata.sql.SQLWarning> sqlWarnings) {
    SQLWarning first = current;
    SQLWarning expTmp = current;
    // walk to the last warning of the chain
    while (expTmp != null) {
      SQLWarning expNext = expTmp.getNextWarning();
      if (expNext == null) {
        break;
      }
      expTmp = expNext;
    }

    current = expTmp;

    if (sqlWarnings != null) {
      for (int i = 0; i < sqlWarnings.size(); i++) {
        final cdata.sql.SQLWarning sqlWarning = sqlWarnings.get(i);
        expTmp = new SQLWarning(sqlWarning.getMessage(), sqlWarning.getSQLState(), sqlWarning.getErrorCode(), sqlWarning.getCause());
        if (current != null) {
          current.setNextWarning(expTmp);
        } else {
          first = expTmp;
        }
        current = expTmp;
      }
    }

    return first;
  }

  public static String buildJdbcUrl(String connectionString) throws SQLException {
    // Fill the ${...} tags of the configured URL pattern from the connection string.
    final String jdbcDbUrlPattern = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.JdbcDbUrlPattern, "${Server}:${Port}/${Database}").toLowerCase();
    return StringUtils3.fillTemplate(connectionString, jdbcDbUrlPattern);
  }

  /**
   * Walks the cause chain, and the first SqlExceptionBase supplies its SQLException as-is.
   * Otherwise a new one is built from the outermost exception's message and an error code read
   * from ConnectorException codes along the chain, where a code read deeper in the chain replaces
   * an earlier one.
   */
  public static SQLException toSqlException(Exception ex) {
    if (ex == null) {
      return null;
    }

    int ec = 0;
    Throwable tmp = ex;
    SQLException sqlEx = null;

    do {
      if (tmp instanceof SqlExceptionBase) {
        sqlEx = ((SqlExceptionBase)tmp).getSqlException();
        break;
      }
      if (tmp instanceof ConnectorException) {
        final ConnectorException connectorException = ((ConnectorException) tmp);
        try {
          ec = StringUtils3.toInt(connectorException.getCode(), 0);
        }
        catch (ConnectorException ignore) {
        }
      }
      tmp = tmp.getCause();
    }
    while (tmp != null);

    if (sqlEx == null) {
      sqlEx = createSqlException(ErrorMessages.getMessage(ex), ec);
    }
    return sqlEx;
  }

  public static SQLException createErrorException(String message) {
    return createSqlException(message, 0);
  }

  /**
   * Every SQLException built here carries SQLSTATE HY000, the general-error class.
   */
  public static SQLException createSqlException(String message, int errorCode) {
    return new SQLException(message, "HY000", errorCode);
  }
}
