package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/**
 * Column resolver that handles no column: both resolve methods return null and both checks return
 * false, so a subclass overrides only what it supports.
 */
abstract class DefaultSqlFilter implements ColumnResolver2 {

    @Override
    public SqlExpression resolveExpression(SqlColumn column) throws Exception {
        return null;
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        return false;
    }

    public SqlExpression toExpression(SqlColumn column, ClauseHolder holder) throws Exception {
        return null;
    }

    public boolean canPushDown(SqlColumn column, ClauseHolder holder) {
        return false;
    }

}
