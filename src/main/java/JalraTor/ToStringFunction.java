package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class ToStringFunction
  extends BaseFunction
{
  public ToStringFunction()
  {
    // TOSTRING takes exactly one argument. The 12 is passed to BaseFunction as it stands.
    super("TOSTRING", 12, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext paramFunctionEvaluationContext, Object[] paramArrayOfObject)
    throws Exception
  {
    checkArgCount(paramArrayOfObject);
    // A null or empty argument array gives an empty string after the count check. A null value is
    // handled with "" as the default.
    if ((paramArrayOfObject != null) && (paramArrayOfObject.length > 0)) {
      return sharedUtils.getValueAsString(paramArrayOfObject[0], "");
    }
    return "";
  }
}
