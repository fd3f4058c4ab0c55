package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Helper function to get the first day of the week, optionally shifted by a
 * number of weeks
 */
public class FirstDayOfWeekFunction extends BaseFunction
{
  public FirstDayOfWeekFunction()
  {
    // Returns a date and takes one or two arguments.
    super("FDWEEK", 91, 1, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    
    // A missing or unconvertible date falls back to now.
    DateTimeValue dt = DataTypeConverter.getValueAsRSBDateTime(args[0], DateTimeValue.now());
    
    // Moves back by the day-of-week value, so the week's start depends on how getDayOfWeek counts.
    dt.addDays(-dt.getDayOfWeek());
    
    if (args.length >= 2) {
      dt.addDays(DataTypeConverter.getValueAsInt(args[1], 0) * 7);
    }
    // Drops the time of day, keeping only the date.
    return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay());
  }
}
