/*
 * Formats a broken-down timestamp either through java.time or through DateTimeValue with a fixed
 * pattern. java.time is reached by reflection, so the class still loads where that API is missing.
 * The static block looks up ZonedDateTime.of, the system zone, DateTimeFormatter.ofPattern and
 * format once for all instances, and each instance keeps only its own formatter. formatTimestamp
 * uses java.time only when both the formatter and the format method were found. Otherwise it falls
 * back and splices the sub-millisecond digits into the fallback text by hand.
 */
package JalraTor;

import java.lang.reflect.Method;

class DateTimeFormatHelper {
  private static Method ofMethod;
  private static Method ofPatternMethod;
  private static Method formatMethod;
  private static Object systemZone;
  private Object formatter;

  static {
    // A failure here is swallowed and keeps the fields already assigned. Because ofMethod and
    // systemZone are set before the formatter lookups, formatMethod is non-null only when those
    // two are set too, and the java.time branch below relies on that.
    try {
      Class zdtClass = Class.forName("java.time.ZonedDateTime");
      Class zoneClass = Class.forName("java.time.ZoneId");
      if (zdtClass != null && zoneClass != null) {
        ofMethod = zdtClass.getMethod("of", int.class, int.class, int.class, int.class, int.class, int.class, int.class, zoneClass);
        systemZone = zoneClass.getMethod("systemDefault").invoke(null);
      }

      Class dtfClass = Class.forName("java.time.format.DateTimeFormatter");
      Class taClass = Class.forName("java.time.temporal.TemporalAccessor");

      ofPatternMethod = dtfClass.getMethod("ofPattern", String.class);
      if(ofPatternMethod != null)
        formatMethod = dtfClass.getMethod("format", taClass);

    } catch (Exception e) {
    }
  }
  public DateTimeFormatHelper(String pattern) {
    try {
      // An invalid pattern makes ofPattern throw; the exception is swallowed and formatter stays
      // null, so this instance always takes the fallback with its fixed pattern and ignores the
      // one given.
      if(ofPatternMethod != null)
        formatter = ofPatternMethod.invoke(null, pattern);
    } catch (Exception e) {
    }
  }

  public String formatTimestamp(int year, int month, int day, int hour, int min, int second, int nanos) throws Exception {
    if(formatter == null || formatMethod == null) {
      //if we don't find java.time methods, fall back on old class
      int millis = nanos/1000000;
      int remainingNanos = nanos % 1000000;
      DateTimeValue asDateTime = new DateTimeValue(year, month, day,
          hour, min, second, millis);
      if(remainingNanos == 0)
        return asDateTime.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
      else {
        String dateString = asDateTime.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
        StringBuilder sb = new StringBuilder();
        // Writes exactly six digits, most significant first, so leading zeros are kept: 4500
        // becomes "004500".
        for(int digit = 0; digit < 6; digit++) {
          sb.insert(0, remainingNanos%10);
          remainingNanos /= 10;
        }
        //trim trailing zeros
        int original = sb.length(), newLength = original;
        // The loop stops at index 0, so at least one digit always stays: "456700" is cut to "4567"
        // and "004500" to "0045".
        for(int index = sb.length()-1; index > 0 && sb.charAt(index) == '0'; index--) {
          newLength--;
        }

        if(newLength != original) {
          sb.setLength(newLength);
        }
        //insert into the original
        int offsetIndex = (dateString.indexOf("+"));
        if(offsetIndex < 0) {
          offsetIndex = (dateString.indexOf("-", dateString.indexOf('T')));
        }
        // When neither sign is found, the sub-millisecond digits are dropped and only millisecond
        // precision is returned.
        if(offsetIndex < 0) { //no offset, just return ts
          return dateString;
        }
        //insert between seconds and offset
        return dateString.substring(0, offsetIndex)+sb.toString()+dateString.substring(offsetIndex);
      }
    } else {
      // ZonedDateTime.of takes a 1-based month and full nanoseconds in the system default zone; an
      // out-of-range field makes invoke throw, and that exception propagates to the caller.
      Object value = ofMethod.invoke(null, year, month, day, hour, min, second, nanos, systemZone);
      return (String)formatMethod.invoke(formatter, value);
      }
    }

}
