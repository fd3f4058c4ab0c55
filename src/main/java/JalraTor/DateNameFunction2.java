package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.util.Calendar;
import java.util.Hashtable;

public class DateNameFunction2 extends BaseFunction {
   public DateNameFunction2() {
      // Takes exactly two arguments: the date part and the date.
      super("DATENAME", 12, 2, 2);
   }

   private static final Hashtable<String, DateTruncPart> dateParts = new Hashtable();

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      checkArgCount(args);
      // A missing date part is an error, but a null date gives null.
      if(isNullValue(args[0]) || DataTypeConverter.getValueAsString(args[0], null).length() <= 0) {
         throw ErrorFactory4.create("Function", ErrorFactory4.localize("The date part cannot be null."), new Object[0]);
      } else if(isNullValue(args[1])) {
         return null;
      } else {
         String dateString = DataTypeConverter.getValueAsString(args[1], null);
         DateTimeValue dateTime = DataTypeConverter.getValueAsRSBDateTime(dateString, null);
         DateTruncPart part = DateTruncPart.NONE;
         if(dateParts.containsKey(DataTypeConverter.getValueAsString(args[0], null).toLowerCase())) {
            part = dateParts.get(DataTypeConverter.getValueAsString(args[0], null).toLowerCase());
         }

         switch(part) {
         case YEAR:
            return dateTime.getYear() + "";
         case QUARTER:
            // Months 1-3 give quarter 1; for example month 5 gives (4/3)+1 = 2.
            return (dateTime.getMonth() - 1) / 3 + 1 + "";
         case MONTH:
            return dateTime.format("MMMM");
         case DAY_OF_YEAR:
            return dateTime.getDayOfYear() + "";
         case DAY:
            return dateTime.getDay() + "";
         case WEEK:
            Calendar calendar = Calendar.getInstance();
            // Weeks start on Sunday (1); field 3 is WEEK_OF_YEAR, using the default locale's
            // minimal days in the first week.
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
            // Seven digits of fraction with two zeros padded to reach nine nanosecond digits.
            return dateTime.format("fffffff00");
         case TZ_OFFSET:
            throw ErrorFactory4.create("Function", ErrorFactory4.localize("TZoffset is not yet supported."), new Object[0]);
         default:
            throw ErrorFactory4.create("Function", ErrorFactory4.localize("Invalid date-part string."), new Object[0]);
         }
      }
   }

   static {
      // Keys are lowercase because the lookup lowercases the argument; unknown names fall to NONE
      // and raise "Invalid date-part".
      dateParts.put("year", DateTruncPart.YEAR);
      dateParts.put("yy", DateTruncPart.YEAR);
      dateParts.put("yyyy", DateTruncPart.YEAR);
      dateParts.put("quarter", DateTruncPart.QUARTER);
      dateParts.put("qq", DateTruncPart.QUARTER);
      dateParts.put("q", DateTruncPart.QUARTER);
      dateParts.put("month", DateTruncPart.MONTH);
      dateParts.put("mm", DateTruncPart.MONTH);
      dateParts.put("m", DateTruncPart.MONTH);
      dateParts.put("dayofyear", DateTruncPart.DAY_OF_YEAR);
      dateParts.put("dy", DateTruncPart.DAY_OF_YEAR);
      dateParts.put("y", DateTruncPart.DAY_OF_YEAR);
      dateParts.put("day", DateTruncPart.DAY);
      dateParts.put("dd", DateTruncPart.DAY);
      dateParts.put("d", DateTruncPart.DAY);
      dateParts.put("week", DateTruncPart.WEEK);
      dateParts.put("wk", DateTruncPart.WEEK);
      dateParts.put("ww", DateTruncPart.WEEK);
      dateParts.put("weekday", DateTruncPart.WEEKDAY);
      dateParts.put("dw", DateTruncPart.WEEKDAY);
      dateParts.put("hour", DateTruncPart.HOUR);
      dateParts.put("hh", DateTruncPart.HOUR);
      dateParts.put("minute", DateTruncPart.MINUTE);
      dateParts.put("mi", DateTruncPart.MINUTE);
      dateParts.put("n", DateTruncPart.MINUTE);
      dateParts.put("second", DateTruncPart.SECOND);
      dateParts.put("ss", DateTruncPart.SECOND);
      dateParts.put("s", DateTruncPart.SECOND);
      dateParts.put("millisecond", DateTruncPart.MILLISECOND);
      dateParts.put("ms", DateTruncPart.MILLISECOND);
      dateParts.put("microsecond", DateTruncPart.MICROSECOND);
      dateParts.put("mcs", DateTruncPart.MICROSECOND);
      dateParts.put("nanosecond", DateTruncPart.NANOSECOND);
      dateParts.put("ns", DateTruncPart.NANOSECOND);
      dateParts.put("tzoffset", DateTruncPart.TZ_OFFSET);
      dateParts.put("tz", DateTruncPart.TZ_OFFSET);
   }
}
