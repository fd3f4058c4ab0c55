package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * STDEVP: the standard deviation of the non-null values of its argument over the whole
 * population.
 */
public class StdevpAggregator extends VarpAggregator {

    public StdevpAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected double finish(double variance) {
        return Math.sqrt(variance);
    }
}
