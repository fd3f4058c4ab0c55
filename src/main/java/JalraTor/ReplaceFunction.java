/*
 * REPLACE over three string arguments: it replaces occurrences of the second in the first with the
 * third.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class ReplaceFunction extends BaseFunction {
  public ReplaceFunction() {
    super("REPLACE", 12, 3, 3);
  }
  
  public Object evaluate(FunctionEvaluationContext evalCtx, Object[] parameters) throws Exception {
    checkArgCount(parameters);
    if (isNullValue(parameters[0]) || isNullValue(parameters[1]) || isNullValue(parameters[2]))
      return null; 
    String str = this.sharedUtils.getValueAsString(parameters[0], null);
    // An empty source gives null rather than an empty string.
    if (StringUtils3.isNullOrEmpty(str))
      return null; 
    String oldStr = this.sharedUtils.getValueAsString(parameters[1], null);
    // An empty search string returns the replacement alone, so REPLACE('abc', '', 'x') gives 'x'.
    if (StringUtils3.isNullOrEmpty(oldStr))
      return this.sharedUtils.getValueAsString(parameters[2], null); 
    return StringUtils3.replace(str, oldStr, this.sharedUtils.getValueAsString(parameters[2], null));
  }
}
