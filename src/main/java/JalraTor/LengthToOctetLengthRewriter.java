/*
 * Rewrites a one-argument LENGTH formula column into OCTET_LENGTH with the same parameters.
 * isResolvable selects such columns, matching the name case-insensitively, and resolveExpression
 * builds the replacement.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class LengthToOctetLengthRewriter implements ColumnResolver2 {
    private static final String LENGTH_FUNCTION = "LENGTH";
    @Override
    public boolean isResolvable(SqlColumn column) {
        if (column instanceof SqlFormulaColumn) {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
            String columnName = formulaColumn.getColumnName();
            if (StringUtils3.equalsIgnoreCase("LENGTH", columnName) && 1 == formulaColumn.getParameters().size()) {
                return true;
            }
        }
        return false;
    }
    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        // The cast assumes that isResolvable returned true for this column. Without an alias,
        // LENGTH is used as the alias, so the result column keeps the name LENGTH.
        SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
        SqlFormulaColumn replacementColumn = null;
        if (formulaColumn.hasAlias()) {
            replacementColumn = new SqlFormulaColumn("OCTET_LENGTH", formulaColumn.getAlias(), formulaColumn.getParameters());
        }
        else {
            replacementColumn = new SqlFormulaColumn("OCTET_LENGTH", "LENGTH", formulaColumn.getParameters());
        }
        return replacementColumn;
    }
}
