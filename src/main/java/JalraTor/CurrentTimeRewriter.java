/*
 * Rewrites a call to CURTIME() or CURRENT_TIME() into DATE_FORMAT(CURRENT_TIMESTAMP, '%H:%i:%s').
 * isResolvable accepts only formula columns with either name, matched ignoring case, that have no
 * parameters. resolveExpression builds the replacement and keeps the column's alias if it has one.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class CurrentTimeRewriter implements ColumnResolver2 {
  private final static String CURTIME_NAME = "CURTIME";
  private final static String CURRENT_TIME_NAME = "CURRENT_TIME";
  /**
   * Argument list shared by every rewritten DATE_FORMAT call, built once at class load: the
   * current timestamp and the hour:minute:second pattern.
   */
  private static final SqlCollection<SqlExpression> TIME_FORMAT_COLUMNS;

  static {
    TIME_FORMAT_COLUMNS = new SqlCollection<SqlExpression>();
    TIME_FORMAT_COLUMNS.add(new SqlFormulaColumn("CURRENT_TIMESTAMP", new SqlCollection<SqlExpression>()));
    TIME_FORMAT_COLUMNS.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, "%H:%i:%s")));
  }

  public SqlExpression resolveExpression(SqlColumn col) throws Exception {
    // The cast holds only after isResolvable has returned true for col.
    final SqlFormulaColumn fc = (SqlFormulaColumn) col;
    if (fc.hasAlias()) {
      return new SqlFormulaColumn("DATE_FORMAT", fc.getAlias(), TIME_FORMAT_COLUMNS);
    } else {
      return new SqlFormulaColumn("DATE_FORMAT", TIME_FORMAT_COLUMNS);
    }
  }

  public boolean isResolvable(final SqlColumn col) {
    if (!(col instanceof SqlFormulaColumn)) {
      return false;
    }

    final SqlFormulaColumn temp = (SqlFormulaColumn) col;
    return (StringUtils3.equalsIgnoreCase(CURTIME_NAME, temp.getColumnName())
        || StringUtils3.equalsIgnoreCase(CURRENT_TIME_NAME, temp.getColumnName()))
        && (0 == temp.getParameters().size());
  }
}
