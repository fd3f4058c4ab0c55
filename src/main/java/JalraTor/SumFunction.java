package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class SumFunction
    extends AbstractAggregateFunction {
  public static final String SUM_NAME = "SUM";

  public SumFunction(boolean serverSide) {
    super(SUM_NAME, -99,
          serverSide);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context,
                         Object[] arguments) throws Exception {
    if (arguments != null && arguments.length > 0) {
      // Returns the first argument unchanged, or null when arguments is null or empty, under the
      // name SUM, with -99 passed to the base as given.
      return arguments[0];
    }
    return null;
  }
}
