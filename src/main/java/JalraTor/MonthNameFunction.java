/*
 * Implements the one-argument SQL function MONTHNAME, which returns the English name of a date's
 * month. It returns null for a null argument or one whose string form is empty.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class MonthNameFunction extends BaseFunction {
  private static String[] MONTH_NAMES = new String[] {
      "January",
      "February",
      "March",
      "April",
      "May",
      "June",
      "July",
      "August",
      "September",
      "October",
      "November",
      "December"
  };
  
  public MonthNameFunction() {
    super("MONTHNAME", Types.VARCHAR, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
    if (isNullValue(arguments[0]))
      return null;
    // The string form is used only to test for empty input. The month itself is read from the date
    // value.
    String value = sharedUtils.getValueAsString(arguments[0], null);
    if (value.length() > 0) {
      int num;
      DateTimeValue date;
      // A DateTimeValue is used directly, and anything else is converted first.
      if (arguments[0] instanceof DateTimeValue)
        date = (DateTimeValue)arguments[0];
      else
        date = sharedUtils.getValueAsRSBDateTime(arguments[0], null);
      num = date.getMonth();
      // The month is taken as 1 to 12. For example, 3 gives index 2, "March".
      return MONTH_NAMES[num - 1];
    } 
    return null;
  }
}
