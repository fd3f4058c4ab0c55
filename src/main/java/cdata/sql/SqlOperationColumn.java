/*
 * A select-list column whose value is an operation expression, with the alias used as both its
 * column name and its alias.
 */
package cdata.sql;

public final class SqlOperationColumn extends SqlColumn implements ISqlElement {

    private final SqlOperationExpression expr;

    /**
     * Without an alias, the name is null and hasAlias is false.
     */
    public SqlOperationColumn(SqlOperationExpression expr) {
        super(null, null, false);
        this.expr = expr;
    }

    /**
     * Here hasAlias follows from whether the alias is non-null.
     */
    public SqlOperationColumn(String alias, SqlOperationExpression expr) {
        super(alias, alias, alias != null);
        this.expr = expr;
    }

    public SqlOperationColumn(String alias, SqlOperationExpression expr, boolean hasAlias) {
        super(alias, alias, hasAlias);
        this.expr = expr;
    }

    @Override
    public SqlExpression getExpr() {
        return expr;
    }

    @Override
    public boolean equals(String other) {
        return false;
    }

    @Override
    public boolean isEvaluatable() {
        return expr != null && expr.isEvaluatable();
    }

    /**
     * Returns the expression's value only when the expression exists and is evaluatable; otherwise
     * it returns the shared SQL null value.
     */
    @Override
    public SqlValue evaluate() {
        if (isEvaluatable()) {
            return expr.evaluate();
        } else {
            return SqlValue.getNullValueInstance();
        }
    }

    @Override
    public Object clone() {
        // The clone shares the same expression object and takes the column name as its alias,
        // which holds because the constructors set both from the alias.
        final SqlOperationColumn clone = new SqlOperationColumn(getColumnName(), expr, hasAlias());
        clone.copyFrom(this);
        return clone;
    }
}
