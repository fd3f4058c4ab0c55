/*
 * SQL CHAR function: turns one integer argument from 0 to 255 into a one-character string, and
 * returns null for a null or out-of-range argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class CharFunction extends BaseFunction
{
  public CharFunction()
  {
    super("CHAR", java.sql.Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
  {
    checkArgCount(args);

    if (isNullValue(args[0]))
      return null;

    int code = sharedUtils.getValueAsInt(args[0], -1);
    if (code < 0 || code > 255)
      return null;

    return "" + (char)code;
  }
}
