/*
 * Formats an attribute value into one check digit. Empty input gives an empty string. An optional
 * first argument must equal GS1-128, in any case, or a ConnectorException is thrown. The digit
 * comes from a weighted sum of the value's characters.
 */
package JalraTor;

public class Gs1Checksum extends AttributeFormatter2 implements SqlNameMapper {
  private static final int DEFAULT_TYPE = 0;

  public String describe() {
    return "<rsb:info title='[rss:attr | checksum([type])]' desc='Returns the checksum of the attribute value and the type specified by the parameter.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='type' desc='The optional checksum type to calculate the specified attribute value. Default is GS1-128.' default='GS1-128'/><output desc='Result of checksum the specified parameter type to the attribute value.'/></rsb:info>";
  }

  public String formatSingle(String value, String[] args) throws ConnectorException {
    if (StringUtils3.isEmpty(value)) {
      return "";
    }

    int type = 0;
    if ((args != null) && (args.length > 0)) {
      if (StringUtils3.equalsIgnoreCase("GS1-128", args[0])) {
        type = 0;
      } else {
        throw new ConnectorException("checksum", "Unknown checksum type: " + args[0] + ".");
      }
    }
    int result = 0;

    switch (type) {
    case 0:
      // Positions are counted from the right. Odd positions weigh 3 and even ones weigh 1. For
      // "123": (3+1)*3=12, plus 2 gives 14, and 10-4=6. The final %10 turns 10 into 0 when the sum
      // ends in 0.
      for (int i = value.length() - 1; i >= 0; i -= 2) {
        result += StringUtils3.digitValue(value.substring(i, i + 1), 0);
      }

      result *= 3;

      for (int i = value.length() - 2; i >= 0; i -= 2) {
        result += StringUtils3.digitValue(value.substring(i, i + 1), 0);
      }
      result = 10 - result % 10;
    }

    return StringUtils3.toDigitString(result % 10);
  }
}
