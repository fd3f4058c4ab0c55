/*
 * SQL DATE function over one argument: a DateTimeValue is used as is and other values are
 * converted. The result is a new date-only value holding year, month and day, with kind set to 1.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DateFunction2 extends BaseFunction
{
  public DateFunction2()
  {
    super("DATE", Types.DATE, 1, 1);
  }

  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    DateTimeValue result = null;
    if (args[0] instanceof DateTimeValue) {
      result = (DateTimeValue)args[0];
    } else {
      // A failed conversion is swallowed, so input that cannot be converted returns null.
      try {
        result = sharedUtils.getValueAsRSBDateTime(args[0], null);
      }
      catch (Exception ex) {
      }
    }
    if (result == null) {
      return null;
    }
    result = new DateTimeValue(result.getYear(), result.getMonth(), result.getDay());
    result.setKind(1);
    return result;
  }
}
