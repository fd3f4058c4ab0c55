package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class NcharFunction
  extends BaseFunction
{
  public NcharFunction()
  {
    super("NCHAR", 12, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext paramFunctionEvaluationContext, Object[] paramArrayOfObject)
    throws Exception
  {
    checkArgCount(paramArrayOfObject);
    if (isNullValue(paramArrayOfObject[0])) {
      // A NULL argument gives a NUL character, not SQL NULL.
      return "\000";
    }
    int i = sharedUtils.getValueAsInt(paramArrayOfObject[0], -1);
    // Codes outside 0 to 65535 give NULL; a non-integer argument turns into -1 and also gives
    // NULL.
    if ((i < 0) || (i > 65535)) {
      return null;
    }
    return "" + (char)i;
  }
}
