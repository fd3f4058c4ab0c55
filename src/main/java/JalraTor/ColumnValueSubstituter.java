/*
 * Replaces qualified column references in a SQL expression with literal values taken from the
 * plan's resolvers. When a column has a table, it is compared with each resolver's wrapped column
 * by table alias and column alias, ignoring case. On a match, the resolver is evaluated, its value
 * is returned as a value expression, and that resolver is marked as used. Any expression that does
 * not match goes to the base SqlModifier. allMatched then reports whether every resolver has
 * replaced at least one column.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.List;

class ColumnValueSubstituter extends SqlModifier {

  private List<Column> columnMappings;
  /**
   * One slot per resolver, at the same index as in columnMappings; a slot stays 0 until that
   * resolver has replaced a column.
   */
  private int[] matchedFlags;

  public ColumnValueSubstituter(StatementPlan plan) {
    columnMappings = plan.getResolvers();
    matchedFlags = new int[columnMappings.size()];
  }

  @Override
  protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
    SqlExpression result = expression;

    if (result instanceof SqlColumn) {
      SqlColumn column1 = (SqlColumn) result;
      if (column1.getTable() != null) {
        for (int i = 0; i < columnMappings.size(); i++) {
          Column map = columnMappings.get(i);
          SqlExpression td1 = map.getWrapped().getExpression();
          if (td1 instanceof SqlColumn) {
            SqlColumn column2 = (SqlColumn) td1;
            if (column2.getTable() != null) {

              String t1 = column2.getTable().getAlias();
              String c1 = column2.getAlias();

              if (StringUtils2.equalsIgnoreCase(t1, column1
                  .getTable().getAlias())
                  && StringUtils2.equalsIgnoreCase(c1, column1.getAlias())) {
                // The resolver is evaluated with no row values, and the literal is returned
                // directly, so the base modifier never sees the replaced column.
                Value value = map.evaluate((ValueList) null);
                SqlValueExpression valueExpression = new SqlValueExpression(
                    new SqlValue(value.getValueType(), value
                        .getValue(), null));
                matchedFlags[i] = 1;
                return valueExpression;
              }
            }
          }
        }
      }
    }

    return super.modifyExpression(result);
  }

  /**
   * An empty resolver list gives true, because the loop has nothing to check.
   */
  public boolean allMatched() {
    for (int i = 0; i < matchedFlags.length; i++) {
      if (matchedFlags[i] == 0) {
        return false;
      }
    }
    return true;
  }
}
