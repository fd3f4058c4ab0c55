/*
 * Evaluates SCOPE_IDENTITY. On a ConnectionContext it reads the columns of the table named in the
 * connection's scope and returns, for the first key column with a name, that column's value from
 * the first scope row. Any other connection, a missing scope or table name, no key column, no
 * rows, or an exception during the lookup yields null.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;

import java.util.List;

class ScopeIdentityFunction extends BaseFunction {
  public static final String FUNCTION_NAME = "SCOPE_IDENTITY";

  public ScopeIdentityFunction() {
    super(FUNCTION_NAME, 12, 0, 0);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
    IDataConnection connection = context.getConnection();
    if (connection instanceof ConnectionContext) {
      ScopeData scope = ((ConnectionContext) connection).getScope();
      if (scope != null && !StringUtils3.isEmpty(scope.getTableName())) {
        try {
          ColumnInfo[] columns =
              connection.getColumns(scope.getCatalog(), scope.getSchema(), scope.getTableName());
          for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].getIsKey()) {
              String colName = columns[i].getColumnName();
              List rows = scope.getRows();
              if (rows != null && rows.size() > 0 && colName != null) {
                // Only the first row is read, and the attribute is looked up by the lowercased
                // column name; for example, key column "ID" reads attribute "id".
                return ((ResultRow) rows.get(0)).getAttribute(colName.toLowerCase());
              }
            }
          }
        } catch (Exception e) {
          // forget about exception
        }
      }
    }
    return null;
  }
}
