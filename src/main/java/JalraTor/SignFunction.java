/*
 * Evaluates SQL SIGN: after the argument-count check, a null input returns null; otherwise the
 * value read as a double maps to 0, -1 or 1.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SignFunction  extends BaseFunction{
	public SignFunction() {
		super("SIGN",4,1,1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
        if (isNullValue(args[0])){
        	return null;
        }
        double d=sharedUtils.getValueAsDouble(args[0],1.0);
        if(d==0){
        	return 0;
        }
        if(d < 0){
        	return -1;
        }
        else
        	return 1;
	}
}
