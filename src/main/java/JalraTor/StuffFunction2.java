/*
 * Implements STUFF(text, start, length, replacement), which deletes length characters at a 1-based
 * start and inserts the replacement there.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class StuffFunction2 extends BaseFunction {
  public StuffFunction2() {
    super("STUFF", 12, 4, 4);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArgCount(args);
    if (isNullValue(args[0]))
      return null; 
    String text = sharedUtils.getValueAsString(args[0], null);
    String replacement = sharedUtils.getValueAsString(args[3], null);
    int i, j;
    try {
      i = sharedUtils.getValueAsInt(args[1], 0) - 1;
    } catch (Exception exception) {
      throw ErrorFactory4.createException("Function", ErrorFactory4.translate("You must specify an integer for the start position."), new Object[0]);
    } 
    try {
      j = sharedUtils.getValueAsInt(args[2], 0);
    } catch (Exception exception) {
      throw ErrorFactory4.createException("Function", ErrorFactory4.translate("You must specify an integer for the length."), new Object[0]);
    } 
    // A start outside the text or a negative length gives null. STUFF('abcdef', 2, 3, 'XY') keeps
    // "a", inserts "XY" and resumes at index 4, giving "aXYef". A length past the end is clamped,
    // and a null replacement only deletes.
    if (i < 0 || i >= text.length() || j < 0)
      return null; 
    return text.substring(0, i) + (replacement == null ? "" : replacement) + text.substring(Math.min(text.length(), i + j));
  }
}
