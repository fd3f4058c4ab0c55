/*
 * Implements the SQL function MONTH by checking that exactly one argument is given and delegating
 * to a shared MonthFunction; describe returns its metadata markup.
 */
package JalraTor;

/**
 * MONTH helper function.
 *
 */
public class MonthFunction2 extends NamespaceFormatter implements SqlNameMapper {

    /**
     * Static, so every instance calls formatSingle on this same helper.
     */
    private static final MonthFunction helper = new MonthFunction();

    /**
     * {@inheritDoc}
     */
    @Override
    public String describe() {
        return "<rsb:info "
                + "title='MONTH(date)' "
                + "desc='Returns the integer that represents the month of the specified date.'>"
                + "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
                + "<input name='date' desc='The datetime string.' req=true/>"
                + "<output desc='The integer that represents the month of the specified date.'"
                + " xs:type='int'/>"
                + "</rsb:info>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String format3(String[] in) throws ConnectorException {
        if (in.length != 1) {
            throw ErrorFactory4.create("MONTH", "You must set one parameter.", new Object[0]);
        }

        // An empty options array is passed, and the date string goes through as given, null
        // included.
        return helper.formatSingle(in[0], new String[0]);
    }
}
