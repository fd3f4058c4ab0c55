/*
 * A column resolver that turns a two-argument STR_TO_DATE formula column into a DATE_FORMAT
 * formula with the same parameters, keeping the alias when one exists.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class StrToDateRewriter implements ColumnResolver2 {
    private static final String STR_TO_DATE_FUNCTION = "STR_TO_DATE";

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        // Casts without checking, so it may only be called after isResolvable has returned true
        // for the same column.
        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        if (formula.hasAlias()) {
            return new SqlFormulaColumn("DATE_FORMAT", formula.getAlias(), formula.getParameters());
        }
        return new SqlFormulaColumn("DATE_FORMAT", formula.getParameters());
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        if (!(column instanceof SqlFormulaColumn)) {
            return false;
        }
        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        return StringUtils3.equalsIgnoreCase(STR_TO_DATE_FUNCTION, formula.getColumnName()) && 2 == formula.getParameters().size();
    }
}
