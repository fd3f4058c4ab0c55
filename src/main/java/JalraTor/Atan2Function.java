package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * <p>Returns the angle theta from the cartesian point (x,y)</p>
 * 
 */
public class Atan2Function extends BaseFunction {

	/**
	 * <p>Create a new instance</p>
	 */
	public Atan2Function() {
		super("ATN2", 8, 2, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext ctx, Object argvs[])
		throws Exception {
		checkArgCount(argvs);
		
		if (isNullValue(argvs[0]) || isNullValue(argvs[1])) {
			return null;
		}
		
		// Arguments go to Math.atan2 in order, so the first argument is the y of atan2(y, x)
		// whatever the local names say.
		double x = sharedUtils.getValueAsDouble(argvs[0], 0D);
		double y = sharedUtils.getValueAsDouble(argvs[1], 0D);
		
		// Non-finite results are passed through toFiniteValue before returning.
		return toFiniteValue(Math.atan2(x, y));
	}

}
