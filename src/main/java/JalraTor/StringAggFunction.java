package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class StringAggFunction extends AbstractAggregateFunction
{
  public StringAggFunction(boolean resetDefinition)
  {
    super("STRING_AGG", 12, resetDefinition);
  }

  /**
   * Always returns null; no string aggregation is done here.
   */
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] values) throws Exception
  {
    return null;
  }
}
