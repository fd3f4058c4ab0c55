package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

/**
 * DISTINCT applied to the argument of an aggregate, as in SUM(DISTINCT x): it passes the value and
 * column info of its argument on, and tells the nodes below it that they are in a DISTINCT.
 */
class DistinctExpr extends ExpressionColumn {

    public DistinctExpr(SqlFormulaColumn column, ExprNode parent) {
        super(column, column.getColumnName(), parent);
    }

    private ChannelAccess getArgument() throws Exception {
        if (getChildren().size() != 1) {
            throw new Exception("DISTINCT takes exactly one argument.");
        }
        return getChildren().get(0);
    }

    @Override
    protected ColumnInfo buildColumnInfo(ExecutionContext context) throws Exception {
        ChannelAccess argument = getArgument();
        argument.bindContext(context);
        return argument.getColumnInfo(-1, 0);
    }

    @Override
    public Value evaluateRow(ValueList row) throws Exception {
        return getArgument().evaluate(row);
    }

    @Override
    protected Value evaluateRowOrNull(ValueList row) throws Exception {
        return getArgument().getRowValue(row);
    }

    @Override
    public boolean parentIsDistinct() {
        return true;
    }
}
