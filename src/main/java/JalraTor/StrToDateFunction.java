/*
 * Parses the first argument as a date, using the second argument as the format, through
 * DateTimeValue.parse. A null first argument, or any exception thrown while parsing, returns null
 * instead of raising an error.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * Implements the STRTODATE() scalar function.
 * 
 */
public class StrToDateFunction extends BaseFunction {
  /**
   * Creates a new instance of the class.
   */
  public StrToDateFunction() {
    super("STRTODATE", Types.TIMESTAMP, 2, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArgCount(args);
    if (isNullValue(args[0])) {
      return null;
    }
    String arg = sharedUtils.getValueAsString(args[0], "");
    String format = sharedUtils.getValueAsString(args[1], "");
    try {
      return DateTimeValue.parse(arg, format);
    } catch (Exception ex) {
      return null;
    }
  }
}
