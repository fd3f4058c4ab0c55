/*
 * Aggregate function named COUNT_BIG with a BIGINT result type; evaluate yields 1 on every call
 * and ignores its context and arguments.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * The Class CountBigFunction.
 */
class CountBigFunction extends AbstractAggregateFunction {
	public CountBigFunction(boolean supportsServerSide) {
		super("COUNT_BIG", Types.BIGINT, supportsServerSide);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object[] arguments) throws Exception {
		return 1;
	}
}
