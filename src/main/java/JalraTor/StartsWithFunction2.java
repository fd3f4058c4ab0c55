package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Case-insensitive prefix test returning 1 or 0; NULL arguments give 0.
 */
public class StartsWithFunction2
  extends BaseFunction
{
  public StartsWithFunction2()
  {
    super("STARTSWITH", 4, 2, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext paramFunctionEvaluationContext, Object[] paramArrayOfObject)
    throws Exception
  {
    checkArgCount(paramArrayOfObject);
    if ((isNullValue(paramArrayOfObject[0])) || (isNullValue(paramArrayOfObject[1]))) {
      return Integer.valueOf(0);
    }
    String str1 = this.sharedUtils.getValueAsString(paramArrayOfObject[0], "");
    String str2 = this.sharedUtils.getValueAsString(paramArrayOfObject[1], "");
    
    // Both lower- and upper-case forms are compared because case mapping can differ between the
    // two for some characters.
    boolean bool1 = str1.toLowerCase().startsWith(str2.toLowerCase());
    boolean bool2 = str1.toUpperCase().startsWith(str2.toUpperCase());
    return Integer.valueOf((!bool1) && (!bool2) ? 0 : 1);
  }
}
