/*
 * Implements a two-argument DATENAME SQL function that returns one named part of a date as a
 * string. The first argument names the part by a full name or alias, matched case-insensitively
 * against a static table that is filled once when the class loads. The second argument is parsed
 * as a date from its string form. A null date yields null. A null or empty part, an unknown part,
 * or the time-zone offset part raises an error.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;

public class DateNameFunction2 extends BaseFunction {
   public DateNameFunction2() {
      super("DATENAME", Types.VARCHAR, 2, 2);
   }

   /**
    * Maps lowercase part names and aliases to DatePart. It is filled only in the static block and
    * only read afterwards, so lookups must use the lowercased argument.
    */
   private static final Hashtable<String, DatePart> dateParts = new Hashtable();

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      checkArgCount(args);
      // The part is checked before the date, so a null or empty part fails even when the date is
      // also null.
      if(isNullValue(args[0]) || DataTypeConverter.getValueAsString(args[0], null).length() <= 0) {
         throw ErrorFactory4.create("Function", ErrorFactory4.localize("The date part cannot be null."), new Object[0]);
      } else if(isNullValue(args[1])) {
         // A null date returns SQL null instead of raising an error.
         return null;
      } else {
         String dateString = DataTypeConverter.getValueAsString(args[1], null);
         // The date is always converted through its string form, whatever type the argument had.
         DateTimeValue dateTime = DataTypeConverter.getValueAsRSBDateTime(dateString, null);
         // An unknown name leaves NONE, which falls to the default branch and raises the
         // invalid-part error.
         DatePart part = DatePart.NONE;
         if(dateParts.containsKey(DataTypeConverter.getValueAsString(args[0], null).toLowerCase())) {
            part = dateParts.get(DataTypeConverter.getValueAsString(args[0], null).toLowerCase());
         }

         switch(part) {
         case YEAR:
            return dateTime.getYear() + "";
         case QUARTER:
            // Integer division groups months in threes: month 11 gives (11-1)/3+1 = 3+1 = 4, and
            // month 3 gives 0+1 = 1.
            return (dateTime.getMonth() - 1) / 3 + 1 + "";
         case MONTH:
            return dateTime.format("MMMM");
         case DAY_OF_YEAR:
            return dateTime.getDayOfYear() + "";
         case DAY:
            return dateTime.getDay() + "";
         case WEEK:
            // The calendar uses the default time zone and locale. First day 1 is Calendar.SUNDAY
            // and field 3 is Calendar.WEEK_OF_YEAR, so weeks start on Sunday and the locale's
            // minimal-days rule decides week 1.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(1);
            calendar.setTime(dateTime.toDate());
            return calendar.get(3) + "";
         case WEEKDAY:
            return dateTime.format("dddd");
         case HOUR:
            return dateTime.getHour() + "";
         case MINUTE:
            return dateTime.getMinute() + "";
         case SECOND:
            return dateTime.getSecond() + "";
         case MILLISECOND:
            return dateTime.getMillisecond() + "";
         case MICROSECOND:
            return dateTime.format("ffffff");
         case NANOSECOND:
            return dateTime.format("fffffff00");
         case TZ_OFFSET:
            throw ErrorFactory4.create("Function", ErrorFactory4.localize("TZoffset is not yet supported."), new Object[0]);
         default:
            throw ErrorFactory4.create("Function", ErrorFactory4.localize("Invalid date-part string."), new Object[0]);
         }
      }
   }

   static {
      // Each part has a full name plus short aliases. Note that "y" selects day of year, not year,
      // "m" selects month, and "n" selects minute.
      dateParts.put("year", DatePart.YEAR);
      dateParts.put("yy", DatePart.YEAR);
      dateParts.put("yyyy", DatePart.YEAR);
      dateParts.put("quarter", DatePart.QUARTER);
      dateParts.put("qq", DatePart.QUARTER);
      dateParts.put("q", DatePart.QUARTER);
      dateParts.put("month", DatePart.MONTH);
      dateParts.put("mm", DatePart.MONTH);
      dateParts.put("m", DatePart.MONTH);
      dateParts.put("dayofyear", DatePart.DAY_OF_YEAR);
      dateParts.put("dy", DatePart.DAY_OF_YEAR);
      dateParts.put("y", DatePart.DAY_OF_YEAR);
      dateParts.put("day", DatePart.DAY);
      dateParts.put("dd", DatePart.DAY);
      dateParts.put("d", DatePart.DAY);
      dateParts.put("week", DatePart.WEEK);
      dateParts.put("wk", DatePart.WEEK);
      dateParts.put("ww", DatePart.WEEK);
      dateParts.put("weekday", DatePart.WEEKDAY);
      dateParts.put("dw", DatePart.WEEKDAY);
      dateParts.put("hour", DatePart.HOUR);
      dateParts.put("hh", DatePart.HOUR);
      dateParts.put("minute", DatePart.MINUTE);
      dateParts.put("mi", DatePart.MINUTE);
      dateParts.put("n", DatePart.MINUTE);
      dateParts.put("second", DatePart.SECOND);
      dateParts.put("ss", DatePart.SECOND);
      dateParts.put("s", DatePart.SECOND);
      dateParts.put("millisecond", DatePart.MILLISECOND);
      dateParts.put("ms", DatePart.MILLISECOND);
      dateParts.put("microsecond", DatePart.MICROSECOND);
      dateParts.put("mcs", DatePart.MICROSECOND);
      dateParts.put("nanosecond", DatePart.NANOSECOND);
      dateParts.put("ns", DatePart.NANOSECOND);
      dateParts.put("tzoffset", DatePart.TZ_OFFSET);
      dateParts.put("tz", DatePart.TZ_OFFSET);
   }
}
