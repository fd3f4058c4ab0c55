/*
 * Rewrites a scalar function call matched by name as CHARACTER_LENGTH into a CHAR_LENGTH formula
 * column with the same parameters; isResolvable picks the columns and resolveExpression does the
 * rewrite.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

/**
 * Translates the CHARACTER_LENGTH function with a single parameter to CHAR_LENGTH,
 * with the same parameters.
 */
class CharacterLengthColumnRewriter extends FormulaHelper implements ColumnResolver2 {


    private static final String CHARACTER_LENGTH_FUNCTION = "CHARACTER_LENGTH";

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        SqlCollection parameters = ((SqlFormulaColumn)column).getParameters();
        if (parameters.size() == 1) {
            return createFormulaColumn("CHAR_LENGTH", parameters, (SqlFormulaColumn)column);
        }
        // Calls with zero, two or more parameters leave the column unchanged.
        return column;
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        return isScalarFunctionNamed(CHARACTER_LENGTH_FUNCTION, column);
    }

}
