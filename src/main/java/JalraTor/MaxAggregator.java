package JalraTor;

import cdata.sql.ColumnInfo;

public class MaxAggregator extends Aggregator
{
	public MaxAggregator(AggregateFormulaColumn column, ColumnInfo column_info, ExecutionContext context)
	{
		super(column, column_info, context);
	}

	/**
	 * Keeps the running extreme chosen by counter.compare against the execution context. The first value seen
	 * is taken as is.
	 */
	@Override
	protected Value computeValue(ResettableCounter counter, Value value) throws Exception
	{
		// Check if this value is less than current value
		Value fv = counter.isEmpty() ? value : counter.compareTo(value, getExecutionContext()) < 0 ? value : counter;

		counter.setValue(fv.getValue());
		return counter;
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}
}
