/*
 * Holds an offset expression and its ROWS flag, which are set by the constructor, and a fetch
 * expression with its FIRST and ROWS flags, which are set only through setFetchExpr. Until that
 * call, the fetch expression stays null and both fetch flags stay false.
 */
package cdata.sql;

public final class SqlOffsetFetch {

    private SqlExpression fetchExpr;

    /**
     * Sets all three fetch parts together, replacing any earlier values.
     */
    public void setFetchExpr(SqlExpression fetchExpr, boolean fetchFirst, boolean fetchRows) {
        this.fetchExpr = fetchExpr;
        this.fetchFirst = fetchFirst;
        this.fetchRows = fetchRows;
    }

    public boolean getOffsetRows() {
        return offsetRows;
    }

    public boolean getFetchRows() {
        return fetchRows;
    }

    public SqlExpression getFetchExpr() {
        return fetchExpr;
    }

    public SqlExpression getOffsetExpr() {
        return offsetExpr;
    }

    public boolean getFetchFirst() {
        return fetchFirst;
    }

    private SqlExpression offsetExpr;
    private boolean offsetRows;
    private boolean fetchFirst;
    private boolean fetchRows;

    public SqlOffsetFetch(SqlExpression offsetExpr, boolean offsetRows) {
        this.offsetExpr = offsetExpr;
        this.offsetRows = offsetRows;
    }
}
