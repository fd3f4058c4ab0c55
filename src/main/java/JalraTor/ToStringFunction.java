/*
 * Defines a one-argument TOSTRING SQL function that returns its argument as a VARCHAR string.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class ToStringFunction
  extends BaseFunction
{
  public ToStringFunction()
  {
    // TOSTRING takes exactly one argument.
    super("TOSTRING", Types.VARCHAR, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    if ((args != null) && (args.length > 0)) {
      return sharedUtils.getValueAsString(args[0], "");
    }
    // Reached only when checkArgCount lets a null or empty array through; the result is then the
    // empty string.
    return "";
  }
}
