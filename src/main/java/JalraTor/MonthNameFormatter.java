/*
 * Turns a numeric attribute value into an English month name, while describe returns the markup
 * that documents the formatter.
 */
package JalraTor;

public class MonthNameFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return
            "<rsb:info title='[rss:attr | " + StringUtils3.formatterName(this) + "()]' " +
            "desc='Returns the name of the month for the numeric value specified by the attribute value.'>" +
            "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
            "<output desc='The name of the month.' />" +
            "</rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] options) throws ConnectorException {

        String months[] = new String[] { "January", "February", "March", "April", "May", "June", "July", "August",
                                         "September", "October", "November", "December"};

        // A parsed 3 becomes array index 2, March; any result outside 1 to 12 returns the input
        // text unchanged.
        int month = StringUtils3.parseInt(value, 1);
        month--;
        if (month >= 0 && month < months.length)
            return months[month];
        else
            return value;
    }
}
