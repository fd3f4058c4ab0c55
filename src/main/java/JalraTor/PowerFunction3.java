/*
 * SQL POWER function: returns null if either argument is null, otherwise converts both to double
 * and returns the first raised to the second.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class PowerFunction3 extends BaseFunction {

  public static final String NAME = "POWER";

  public PowerFunction3() {
    super(NAME, -99, 2, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context,
                         Object[] params) throws Exception {
    checkArgCount(params);
    
    if (isNullValue(params[0]) || isNullValue(params[1]))
      return null;
   
    // Conversion uses 0.0 as its fallback; for example arguments 2 and 3 give 8.0.
    double arg1 = sharedUtils.getValueAsDouble(params[0],0.0);
    double arg2 = sharedUtils.getValueAsDouble(params[1],0.0);
    
    return Math.pow(arg1,arg2);
  }

  
}
