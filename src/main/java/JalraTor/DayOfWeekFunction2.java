/*
 * Turns a date attribute value into the English name of its weekday, and describes itself to the
 * formatter catalog as an info block with one optional input format argument.
 */
package JalraTor;

/**
 * An attribute formatter that returns the day of week for the date represented by the attribute value.
 */
public class DayOfWeekFunction2 extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    return new StringBuilder()
          .append("<rsb:info title='[rss:attr | ")
          .append(StringUtils3.nameOf(this))
          .append("([inputformat])]' desc='")
          .append("Returns the day of week for the date represented by the attribute value.")
          .append("'>")
          .append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
          .append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>")
          .append("<output desc='The day of the week.' /></rsb:info>")
          .toString();
  }

  @Override
  public String formatSingle(String value, String[] args) throws ConnectorException {
    try {
      String defaultInputFormat = null;
      // A null or empty argument list leaves the format null, and parseDate receives that null.
      if ((args != null) && (args.length > 0)) {
        defaultInputFormat = args[0];
      }

      // The parsed day number is shifted down by one, so 1 gives 0 (Monday) and 7 gives 6
      // (Sunday); a parsed 0 gives -1 and is also treated as Sunday.
      int dayOfWeek = StringUtils3.parseDate(value, DateTimeValue.getDefault(), defaultInputFormat).getDayOfWeek() - 1;
      if (dayOfWeek < 0) {
        // Sunday may come as zero
        dayOfWeek = 6;
      }

      switch (dayOfWeek) {
        case 0 : return "Monday";
        case 1 : return "Tuesday";
        case 2 : return "Wednesday";
        case 3 : return "Thursday";
        case 4 : return "Friday";
        case 5 : return "Saturday";
        case 6 : return "Sunday";
        // Only a parsed day number above 7 lands here, for example 8 shifted to 7.
        default : throw new ConnectorException(StringUtils3.nameOf(this), "Unknown day of week."); //$NON-NLS-1$
      }
    } catch (Exception ex) {
      // The catch also takes the exception from the default branch, so every failure leaves as a
      // new ConnectorException carrying the caught message.
      throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3.getMessage(ex));
    }
  }
}
