package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * CURRENT_TIMESTAMP, taking no arguments and returning the current date and time.
 */
public class CurrentTimestampFunction2 extends BaseFunction
{
  public CurrentTimestampFunction2()
  {
    super("CURRENT_TIMESTAMP", Types.TIMESTAMP, 0, 0);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception
  {
    checkArgCount(arguments);
    return DateTimeValue.now();
  }
}
