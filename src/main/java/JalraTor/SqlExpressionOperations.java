package JalraTor;

import cdata.sql.SqlExpression;

/**
 * Tests whether two SQL expressions match and merges two of them into one.
 */
interface SqlExpressionOperations {
    boolean matches(SqlExpression left, SqlExpression right);

    SqlExpression combine(SqlExpression left, SqlExpression right);
}
