package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * The Class CountBigFunction.
 */
class CountBigFunction extends AbstractAggregateFunction {
	public CountBigFunction(boolean supportsServerSide) {
		// -5 is passed as the result type code.
		super("COUNT_BIG", -5, supportsServerSide);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] arguments) throws Exception {
		// Returns 1 for every row, so the count comes from the aggregation summing these.
		return 1;
	}
}
