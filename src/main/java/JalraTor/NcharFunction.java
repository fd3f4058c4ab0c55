/*
 * NCHAR(n) returns a one-character string for UTF-16 code unit n, or null for a null or
 * out-of-range argument.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class NcharFunction
  extends BaseFunction
{
  public NcharFunction()
  {
    super("NCHAR", Types.VARCHAR, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    if (isNullValue(args[0])) {
      return null;
    }
    int code = sharedUtils.getValueAsInt(args[0], -1);
    // Values outside 0 to 65535 return null, including the -1 fallback given to getValueAsInt;
    // e.g. 65 returns "A".
    if ((code < 0) || (code > 65535)) {
      return null;
    }
    return "" + (char)code;
  }
}
