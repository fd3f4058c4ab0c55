/*
 * Implements the one-argument SQL function SQUARE, which returns its argument multiplied by itself
 * as a double, or null for a null argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SquareFunction extends BaseFunction {
  public SquareFunction() {
    super("SQUARE", 8, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
    // The argument count is checked before the first argument is read.
    super.checkArgCount(arguments);
    if (isNullValue(arguments[0]))
      return null;
    double num = sharedUtils.getValueAsDouble(arguments[0], 0.0D);
    return num * num;
  }
}
