package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

class NowColumnResolver extends FormulaHelper implements ColumnResolver2 {
    private static final String NOW_NAME = "NOW";

    @Override // JalraTor.ColumnResolver2
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        SqlCollection rhs = ((SqlFormulaColumn) column).getParameters();
        if (rhs.size() == 0) {
            return createFormulaColumn("CURRENT_TIMESTAMP", rhs, (SqlFormulaColumn) column);
        }
        return column;
    }

    @Override // JalraTor.ColumnResolver2
    public boolean isResolvable(SqlColumn column) {
        return isScalarFunctionNamed("NOW", column);
    }
}
