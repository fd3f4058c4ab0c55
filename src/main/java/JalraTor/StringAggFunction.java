/*
 * Declares the STRING_AGG aggregate and passes its name, the value 12 and the server-side flag to
 * the base constructor.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class StringAggFunction extends AbstractAggregateFunction
{
  public StringAggFunction(boolean serverSide)
  {
    super("STRING_AGG", 12, serverSide);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] values) throws Exception
  {
    return null;
  }
}
