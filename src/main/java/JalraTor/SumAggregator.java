package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * STDEVP: the standard deviation of the non-null values of its argument over the whole
 * population.
 */
public class SumAggregator extends VarpAggregator {

    public SumAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    @Override
    protected double finish(double variance) {
        return Math.sqrt(variance);
    }
}
