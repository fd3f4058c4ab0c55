package JalraTor;

import java.sql.SQLException;

/**
 * An error of the engine that carries what JDBC reports: a vendor code and an SQLSTATE. Its text
 * is the message followed by the detail; subclasses turn it into the matching SQLException
 * subtype.
 */
public class SqlExceptionBase extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;
  private final String sqlState;

  public SqlExceptionBase(int errorCode, String sqlState, String message, String detail, Throwable cause) {
    super(detail == null || detail.isEmpty() ? message : (message == null || message.isEmpty() ? detail : message + " " + detail), cause);
    this.errorCode = errorCode;
    this.sqlState = sqlState;
  }

  public String getSqlState() {
    return sqlState;
  }

  public SQLException toSqlException() {
    return new SQLException(getMessage(), sqlState, errorCode, getCause());
  }

  /**
   * The SQLException to report: the subtype this error maps to.
   */
  public SQLException getSqlException() {
    return toSqlException();
  }
}
