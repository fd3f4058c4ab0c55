/*
 * Shared helpers for rewriting formula columns. They provide numeric literal expressions to use as
 * operands, a test for whether a column is a named scalar function, and builders for replacement
 * formula and operation columns. The builders carry over the source column's alias, so the
 * rewritten column is labelled as before.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

abstract class FormulaHelper {
  /**
   * Each constant is one shared instance, so every expression that uses it refers to the same
   * object.
   */
  public static final SqlValueExpression thousand = new SqlValueExpression(
      SqlValueType.NUMBER,
      "1000");
  public static final SqlValueExpression million = new SqlValueExpression(
      SqlValueType.NUMBER,
      "1000000");
  public static final SqlValueExpression sixty = new SqlValueExpression(
      SqlValueType.NUMBER,
      "60");
  public static final SqlValueExpression secondsPerHour = new SqlValueExpression(
      SqlValueType.NUMBER,
      "3600");
  public static final SqlValueExpression seven = new SqlValueExpression(
      SqlValueType.NUMBER,
      "7");
  public static final SqlValueExpression four = new SqlValueExpression(
      SqlValueType.NUMBER,
      "4");
  public static final SqlValueExpression ten = new SqlValueExpression(
      SqlValueType.NUMBER,
      "10");
  public static final SqlValueExpression two = new SqlValueExpression(
      SqlValueType.NUMBER,
      "2");
  public static final SqlValueExpression three = new SqlValueExpression(
      SqlValueType.NUMBER,
      "3");

  /**
   * Non-formula columns and non-scalar formulas give false. Otherwise the column name, minus its
   * first two characters and trimmed, is compared with functionName, ignoring case.
   */
  protected static boolean isScalarFunctionNamed(String functionName, SqlColumn column) {
    if (!(column instanceof SqlFormulaColumn)) {
      return false;
    } else if (((SqlFormulaColumn) column).isScalarFunction() && StringUtils3.equalsIgnoreCase(
        column.getColumnName().substring(2).trim(),
        functionName)) {
      return true;
    } else {
      return false;
    }
  }

  protected static SqlFormulaColumn createFormulaColumn(
      String functionName,
      SqlCollection<SqlExpression> args,
      SqlFormulaColumn source) {
    // A source without an alias passes null, which selects the constructor that takes no alias.
    return source.hasAlias() ? createFormulaColumn(functionName, source.getAlias(), args)
        : createFormulaColumn(functionName, null, args);
  }

  protected static SqlFormulaColumn createFormulaColumn(
      String functionName,
      String alias,
      SqlCollection<SqlExpression> args) {
    return alias != null ? new SqlFormulaColumn(functionName, alias, args)
        : new SqlFormulaColumn(functionName, args);
  }

  /**
   * The source column is used only for its alias or name. The new operation applies type to left
   * and right.
   */
  protected static SqlColumn createOperationColumn(
      SqlOperationType type,
      SqlExpression left,
      SqlExpression right,
      SqlFormulaColumn source) {
    SqlOperationExpression operation = new SqlOperationExpression(
        type,
        left,
        right);
    if (source.hasAlias()) {
      return new SqlOperationColumn(source.getAlias(), operation);
    } else {
      // Without an alias, the source's column name becomes the new column's name, so the output
      // keeps the label of the replaced formula.
      return new SqlOperationColumn(
          source.getColumnName(),
          operation,
          false);
    }
  }
}
