/*
 * Rewrites a one-argument MICROSECOND(column) call as EXTRACT with the string literal
 * 'MICROSECOND' followed by the same argument, keeping any alias. It then passes the new column to
 * ExtractFunction, whose rewrite produces the final expression.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * <p>
 * Rewrites MICROSECOND(column) as EXTRACT('MICROSECOND', column).
 *</p>
 */
final class MicrosecondColumnRewriter implements ColumnResolver2 {

    private static final String MICROSECOND_NAME = "MICROSECOND";

    private static final SqlValueExpression microsecondValue = new SqlValueExpression(new SqlValue(SqlValueType.STRING, MICROSECOND_NAME));
    private static final ExtractFunction extractRewriter = new ExtractFunction();

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        // Casts and reads parameter 0 without checks, so callers must first get true from
        // isResolvable. That requires a formula column named MICROSECOND, ignoring case, with
        // exactly one parameter.
        SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
        SqlFormulaColumn extract = null;
        SqlCollection arguments = new SqlCollection();
        // The same static literal expression object is added to every new argument list.
        arguments.add(microsecondValue);
        arguments.add(formulaColumn.getParameters().get(0));
        if(formulaColumn.hasAlias()) {
            extract = new SqlFormulaColumn("EXTRACT",formulaColumn.getAlias(), arguments);
        } else {
            extract = new SqlFormulaColumn("EXTRACT", arguments);
        }
        return extractRewriter.resolveExpression(extract);
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        return column instanceof SqlFormulaColumn
                && StringUtils3.equalsIgnoreCase(MICROSECOND_NAME, column.getColumnName())
                && ((SqlFormulaColumn)column).getParameters().size() == 1;
    }
}
