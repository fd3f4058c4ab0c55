/*
 * Parses the attribute value as a date, optionally with an input format, converts it to UTC and
 * formats it with the output format.
 */
package JalraTor;

public class UtcDateFunction extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | toutc([outputformat][, inputformat])]' desc='Returns the date specified by the attribute value converted to UTC and formatted as specified by the outputformat parameter if one was provided.'>"+
        "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"+
        "<input name='outputformat' desc='The optional format specifier. "+
          "Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), "+
          "g (general short date/time pattern), G (general short date/long time pattern), "+
          "r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), and file (Windows file time), "+
          "MM/dd/yy, etc.' default=' ' />"+
        "<output desc='The date converted to UTC and formatted as specified.'/>"+
        "</rsb:info>";
  }

  @Override
  public String formatSingle(String s, String attrs[]) throws ConnectorException {
    try {
      String inputFormat = null;
      String outputFormat = null;
      if (attrs != null) {
        if (attrs.length > 0) {
          outputFormat = attrs[0];
        }
        if (attrs.length > 1) {
          inputFormat = attrs[1];
        }
        // An empty output format falls back to the input format; with a null attrs array both stay
        // null.
        if (StringUtils3.isNullOrEmpty(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      // The current date and time is passed to the parser as its reference value.
      DateTimeValue d = StringUtils3.parseDate(s, DateTimeValue.current(), inputFormat);
      return d.toUtc().format(outputFormat);
    }
    catch (Exception ex) {
      // Any failure, from parsing or from formatting, becomes a ConnectorException named after
      // this formatter and carrying the original message.
      throw new ConnectorException(StringUtils3.getSourceName(this), StringUtils3.getMessage(ex));
    }
  }
  
}
