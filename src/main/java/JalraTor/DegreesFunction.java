/*
 * SQL DEGREES function: converts one radian argument to degrees as a double, so pi gives 180.0. A
 * null argument gives null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class DegreesFunction extends BaseFunction
{
  public DegreesFunction()
  {
    super("DEGREES", java.sql.Types.DOUBLE, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
  {
    checkArgCount(args);

    if (isNullValue(args[0]))
      return null;

    return sharedUtils.getValueAsDouble(args[0], 0.0) * (180.0 / Math.PI);
  }
}
