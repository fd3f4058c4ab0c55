/*
 * Defines a COUNT aggregate with an INTEGER result type; evaluate returns 1 for every call,
 * whatever its arguments.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

class CountFunction extends AbstractAggregateFunction {

	public CountFunction(boolean serverSide) {
		super("COUNT", Types.INTEGER, serverSide);
	}
	
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		return 1;
	}

}
