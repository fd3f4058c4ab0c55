package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * MIN: keeps the smallest non-null value of its argument.
 */
public class MinAggregator extends Aggregator {

    public MinAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected Value computeValue(ResettableCounter least, Value value) throws Exception {
        Value kept = least.isEmpty() ? value : least.compareTo(value, getExecutionContext()) > 0 ? value : least;
        least.setValue(kept.getValue());
        return least;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }
}
