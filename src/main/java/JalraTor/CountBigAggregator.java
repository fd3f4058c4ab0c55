/*
 * Makes COUNT_BIG from the COUNT aggregator: the result is the counter's own value, unchanged, and
 * the column type reported is this class's code.
 */
package JalraTor;

/**
 * COUNT_BIG: returns the counter value as a BIGINT.
 * */
public class CountBigAggregator extends CountAggregator
{
       public CountBigAggregator(AggregateFormulaColumn formulaColumn, ExecutionContext context) {
    super(formulaColumn, context);
  }
    @Override
    protected Object getCountValue(ResettableCounter counter)
    {
        return counter.getCount();
    }

    @Override
    public int getColumnType()
    {
        return -5;
    }

}
