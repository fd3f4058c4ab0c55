/*
 * Formats a numeric string as US-dollar currency with a chosen number of decimal places. describe
 * supplies the function's metadata markup and formatSingle does the formatting.
 */
package JalraTor;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

// Used to format data as a currency.
public class CurrencyFunction extends AttributeFormatter2 implements SqlNameMapper  {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | currency([integer_count])]' desc='Returns the numeric value formatted as currency.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
               "<input name='count' desc='The optional number specifying how many places to the right of the decimal are displayed. The default is 2.' default='2'/>" +
                "<output desc='The original value, formatted as currency.'/>" +
                "</rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] formatParameters) throws ConnectorException {
        int count = 2;

        // When a first parameter is present, it is read with 2 passed to toInt as the fallback
        // value.
        if(formatParameters != null && formatParameters.length > 0) {
            count = StringUtils3.toInt(formatParameters[0], 2);
        }

        BigDecimal d = BigDecimalConverter.parseBigDecimal(value, BigDecimal.ZERO);

        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        // Minimum and maximum are set to the same value, so the output has exactly count decimals:
        // 1234.56 with count 1 gives $1,234.6, and with count 3 gives $1,234.560. A negative count
        // keeps the US currency formatter's own digit settings.
        if(count >= 0) {
            formatter.setMaximumFractionDigits(count);
            formatter.setMinimumFractionDigits(count);
        }

        return formatter.format(d);
    }
}
