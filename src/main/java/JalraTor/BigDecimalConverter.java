/*
 * Converts text to a BigDecimal, returning the supplied default for blank input, and formats a
 * BigDecimal back to text through the shared decimal formatter.
 */
package JalraTor;

import java.math.BigDecimal;
import java.text.NumberFormat;

class BigDecimalConverter {

  public static BigDecimal parseBigDecimal(String data, BigDecimal dv) throws ConnectorException {
    if(StringUtils3.isBlank(data)) {
      return dv;
    }

    BigDecimal bd;
    try {
      bd = new BigDecimal(data);
    } catch (Exception e) {
      try {
        // fall back to locale-aware number parsing
        NumberFormat nf = NumberFormat.getInstance();
        // This runs only when the plain BigDecimal syntax rejects the text. The Number's toString
        // is then fed back into BigDecimal.
        Number n = nf.parse(data);
        bd = new BigDecimal(n.toString());
      } catch (Exception e2) {
        throw new DataFormatException("Error parsing BigDecimal value ["+data+"].");
      }
    }
    return bd;
  }

  public static String formatBigDecimal(BigDecimal value) {
    return StringUtils3.formatDecimal(value);
  }
}
