package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * The evaluator of a function that aggregates nothing: it holds the value of its argument in
 * the current row.
 */
public class ScalarExpression extends Aggregator {

    public ScalarExpression(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected Value computeValue(ResettableCounter current, Value value) throws Exception {
        current.setValue(value.getValue());
        return current;
    }
}
