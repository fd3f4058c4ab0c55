/*
 * STARTSWITH(text, prefix) returns 1 if text begins with prefix regardless of case and 0
 * otherwise; a null in either argument gives 0.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class StartsWithFunction2
  extends BaseFunction
{
  public StartsWithFunction2()
  {
    super("STARTSWITH", 4, 2, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    if ((isNullValue(args[0])) || (isNullValue(args[1]))) {
      return Integer.valueOf(0);
    }
    String text = this.sharedUtils.getValueAsString(args[0], "");
    String prefix = this.sharedUtils.getValueAsString(args[1], "");
    
    // A match under either lower-case or upper-case folding counts; e.g. ("Hello", "he") gives 1.
    boolean lowerCaseMatch = text.toLowerCase().startsWith(prefix.toLowerCase());
    boolean upperCaseMatch = text.toUpperCase().startsWith(prefix.toUpperCase());
    return Integer.valueOf((!lowerCaseMatch) && (!upperCaseMatch) ? 0 : 1);
  }
}
