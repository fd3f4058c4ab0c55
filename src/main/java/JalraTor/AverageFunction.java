/*
 * Defines the AVG aggregate: each evaluation converts the first argument to a double, passing 0.0
 * as the converter's fallback.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class AverageFunction extends AbstractAggregateFunction {
  public static final String FUNCTION_NAME = "AVG";
  
  public AverageFunction(final boolean serverSide) {
    super("AVG", -99, serverSide);
  }
  
  @Override
  public Object evaluate(final FunctionEvaluationContext functionEvaluationContext, final Object[] array) throws Exception {
    if (array != null && array.length > 0) {
      return DataTypeConverter.getValueAsDouble(array[0], 0.0);
    }
    // With null or empty arguments this returns an Integer 0 rather than a Double.
    return 0;
  }
}
