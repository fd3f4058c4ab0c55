/*
 * Turns a UCASE formula column into an UPPER formula column with the same parameters, keeping its
 * alias when it has one; isResolvable picks the columns that qualify.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class UpperCaseRewriter implements ColumnResolver2 {

    private static final String SOURCE_FUNCTION = "UCASE";

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        // The cast relies on isResolvable having passed; other column types throw
        // ClassCastException.
        SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;

        if (formulaColumn.hasAlias()) {
            return new SqlFormulaColumn("UPPER", formulaColumn.getAlias(), formulaColumn.getParameters());
        }

        return new SqlFormulaColumn("UPPER", formulaColumn.getParameters());
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        return (column instanceof SqlFormulaColumn)
                && StringUtils3.equalsIgnoreCase(SOURCE_FUNCTION, ((SqlFormulaColumn) column).getColumnName());
    }
}
