/*
 * Formats a number as text for STR, taking an optional total length (default 10) and an optional
 * decimal count (capped at 16). An integer part that is too long yields asterisks. Otherwise the
 * result is the sign and the integer part, followed by a point and as many fraction digits as fit
 * when decimals were requested and room remains.
 */
package JalraTor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StrFunction extends NamespaceFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='STR ( float_expression [ , integer_length [ , integer_decimal ] ] )' desc='Returns the character data converted from the numeric data. For example, STR(123.45, 6, 1) returns 123.5.'>"+
      "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"+
      "<input name='float_expression' desc='The float expression.' req='true' />"+
      "<input name='length' desc='The optional total length to return. This includes decimal point, sign, digits, and spaces. The default is 10.'/>"+
      "<input name='decimal' desc='The optional number of places to the right of the decimal point. The decimal must be less than or equal to 16.'/>"+
      "<output desc='The string.'/>"+
      "</rsb:info>";
  }

  @Override
  public String format3(String[] args) throws ConnectorException {
    if (args.length < 1) {
      throw ErrorFactory4.create("STR", "You must set one parameter.");
    }
    if (args.length > 3) {
      throw ErrorFactory4.create("STR", "You can set at most three parameters.");
    }
    double data;
    try { data = Double.parseDouble(args[0]); }
    catch (Exception e) { throw ErrorFactory4.create("STR", "You must provide a number to convert."); }
    int len = 10;
    if (args.length > 1) {
      len = -1;
      try { len = Integer.parseInt(args[1]); }
      catch (Exception ex) {}
      if (len < 0) {
        throw ErrorFactory4.create("STR", "You must specify a positive number for the length.");
      }
    }
    // A length of zero returns null rather than an empty string.
    if (len == 0) {
      return null;
    }
    int decimals = -1;
    if (args.length > 2) {
      try { decimals = Integer.parseInt(args[2]); } catch(Exception e2) {}
      if (decimals < 0) {
        throw ErrorFactory4.create("STR", "You must provide a positive number for the decimal parameter.");
      }
      if (decimals > 16) {
        decimals = 16;
      }
    }
    String retVal = "";
    String sign = "";
    // Get the sign first.
    if (data < 0) {
      sign = "-";
      data = Math.abs(data);
      len--;
    }
    if (decimals > 0) {
      data = roundHalfUp(decimals, data);
    }
    long ch = toLong(Math.floor(data));
    // The overflow result has one asterisk per remaining place: STR(12345, 3) gives "***".
    if (toText(ch).length() > len) {
      while (len-- > 0) {
        retVal += "*";
      }
      return retVal;
    }
    retVal = toText(ch);
    len -= retVal.length();
    if (decimals <= 0) {
      return sign + retVal;
    }
    // With one place or none left there is no room for a point and a digit, so only the integer
    // part is returned.
    if (len <= 1) {
      return sign + retVal;
    }
    len--;
    retVal += ".";
    // For STR(123.45, 6, 1), rounding gave 123.5. The integer part "123" leaves 3 places and the
    // point leaves 2. The fraction is 0.5 and d2 is 1, so 1.5 shifted one place is 15, and
    // dropping the leading 1 gives "123.5".
    double fraction = roundHalfUp(decimals, data % 1);
    int d2 = Math.min(len, decimals);
    // The leading 1 keeps the zeros after the decimal point and is cut off again.
    ch = BigDecimal.valueOf(fraction).add(BigDecimal.ONE).movePointRight(d2).longValue();
    retVal += toText(ch).substring(1);
    return sign + retVal;
  }

  private static long toLong(double d) {
    Double dbl = new Double(d);
    return dbl.longValue();
  }

  private static String toText(long i) {
    return i + "";
  }

  /**
   * new BigDecimal(double) takes the exact binary value, so 2.675, which is stored slightly below
   * that, rounds to 2.67.
   */
  private static double roundHalfUp(int decimalPoints, double value) {
    BigDecimal d = new BigDecimal(value).setScale(decimalPoints, RoundingMode.HALF_UP);
    return d.doubleValue();
  }

}
