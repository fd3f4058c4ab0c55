/*
 * Converts text settings into int, long, boolean and date text. Null gives 0, false, or "" for
 * dates. Bad text raises a ConnectorException tagged rsb:StrFormat, except in parseDate, which
 * returns the input unchanged.
 */
package JalraTor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ValueParser {
  public static int parseInt(String value) throws ConnectorException {
    if (value == null) {
      return 0;
    }

    try {
      // Surrounding whitespace is trimmed first, so " 42 " parses as 42.
      return Integer.parseInt(value.trim());
    } catch (Exception e) {
      throw new ConnectorException("rsb:StrFormat", "Error parsing integer value [" + value + "]");
    }
  }
  
  public static long parseLong(String value) throws ConnectorException {
    if (value == null) {
      return 0;
    }

    try {
      return Long.parseLong(value.trim());
    } catch (Exception e) {
      throw new ConnectorException("rsb:StrFormat", "Error parsing long value [" + value + "]");
    }
  }
  
  public static boolean parseBoolean(String value) throws ConnectorException {
    if (value == null) {
      return false;
    }

    value = value.trim();
    // After trimming, matches 1, yes or true and 0, no or false, ignoring case for the words, so "
    // YES " is true.
    if (value.equals("1") || value.toLowerCase().equals("yes") || value.toLowerCase().equals("true")) { 
      return true;
    } else if (value.equals("0") || value.toLowerCase().equals("no") || value.toLowerCase().equals("false")) { 
      return false;
    }

    throw new ConnectorException("rsb:StrFormat", "Error parsing boolean value [" + value + "]");
  }
  
  public static String parseDate(String value) throws ConnectorException {
    if (value == null) {
      value = "";
    }
    try {
      // A new formatter is made on each call, so no formatter state is shared between calls. On
      // success the Date is rendered by Date.toString in the JVM's default zone.
      DateFormat formatter = new SimpleDateFormat("EEE, DD MMM hh:mm:ss z");
      Date temp = formatter.parse(value);
      return temp.toString();
    } catch (IllegalArgumentException ex) {
      return value;
    } catch (ParseException ex) {
      return value;
    }
  }
}
