/*
 * Declares a function that always reports itself as server-side and gives null from local
 * evaluation; isAggregateFunction returns the aggregate flag, which is false through the
 * four-argument constructor.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class ServerSideFunction extends BaseFunction2 {
	/** Flag indicating if the function is evaluated aggregated. */
	private boolean aggregate;
	

	public ServerSideFunction(
		String name,
		int returnType,
		int minArgs,
		int maxArgs
	) {
	   this(name, returnType, minArgs, maxArgs, false);
	}


	public ServerSideFunction(
		String name,
		int returnType,
		int minArgs,
		int maxArgs,
		boolean aggregate
	) {
		super(name, returnType, minArgs, maxArgs);
		this.aggregate = aggregate;
	}


	@Override
	public Object evaluate(FunctionEvaluationContext c, Object[] args) throws Exception {
	   // Nothing is computed locally; null is the fixed result.
	   return null;
	}


	@Override
	public boolean isServerSideFunction() {
	   return true;    
	}

	@Override
	public boolean isAggregateFunction() {
	   return aggregate;
	}
}
