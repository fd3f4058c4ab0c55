package JalraTor;

/**
 * A function to return the year from a date value..
 */
public class YearFunction2 extends NamespaceFormatter implements SqlNameMapper {

    private final static ToYearFunction helper = new ToYearFunction();

    @Override
    public String describe() {
        return "<rsb:info title='YEAR(date)' desc='Returns the integer that specifies the year of the specified date.'>"
                + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
                + "<input name='date' desc='The datetime string.' req=true/>"
                + "<output desc='The integer that specifies the year of the specified date.' xs:type='int'/>"
                + "</rsb:info>";
    }

    @Override
    public String format3(String[] parts) throws ConnectorException {
        // Exactly one argument, the date, is needed.
        if (parts.length != 1) {
            throw ErrorFactory4.create("YEAR", "You must set one parameter.", new Object[0]);
        }

        // The work is done by the shared helper, which takes no extra parameters.
        return helper.formatSingle(parts[0], new String[]{});
    }
}
