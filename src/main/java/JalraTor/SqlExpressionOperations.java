package JalraTor;

import cdata.sql.SqlExpression;

/**
 * Decides whether an expression is to be rewritten, given its parent, and gives its replacement.
 */
interface SqlExpressionOperations {
    boolean matches(SqlExpression expr, SqlExpression parentCondition);

    SqlExpression combine(SqlExpression expr, SqlExpression parentCondition);
}
