package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * DISTINCT applied to the argument of an aggregate, as in COUNT(DISTINCT x): its value for a row is
 * the argument's the first time that value comes in the aggregate's group, and null after it, so
 * the aggregate, which passes nulls over, takes each value once. It reads no column of its own.
 */
class DistinctExpr extends ExpressionList {
    private final Map<ValueList, Set<Object>> seen = new IdentityHashMap<ValueList, Set<Object>>();

    public DistinctExpr(SqlFormulaColumn column, ExprNode parent) {
        super(column.getColumnName(), parent);
    }

    private ChannelAccess getArgument() throws Exception {
        if (getChildren().size() != 1) {
            throw new Exception("DISTINCT takes exactly one argument.");
        }
        return getChildren().get(0);
    }

    @Override
    public Value next(ValueList row) throws Exception {
        Value value = getArgument().evaluate(row);
        if (value == null || value.isNull()) {
            return value;
        }
        ValueList group = getParent() instanceof AggregateFormulaColumn ? ((AggregateFormulaColumn) getParent()).getCurrentRow() : null;
        Set<Object> values = this.seen.computeIfAbsent(group, key -> new HashSet<Object>());
        return values.add(value.getValue()) ? value : OptionValue.NULL_VALUE;
    }

    @Override
    public ColumnInfo getColumnInfo(int ordinal, int length) {
        return getChildren().get(0).getColumnInfo(ordinal, length);
    }
}
