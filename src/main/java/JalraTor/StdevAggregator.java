package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * STDEV: the standard deviation of the non-null values of its argument as a sample.
 */
public class StdevAggregator extends VarAggregator {

    public StdevAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected double finish(double variance) {
        return Math.sqrt(variance);
    }
}
