/*
 * Implements the SQL DAY(date) function by checking for exactly one argument and handing it, with
 * an empty argument list, to a shared DayFunction whose formatSingle produces the day number.
 */
package JalraTor;

public class DayFunction2 extends NamespaceFormatter implements SqlNameMapper
{
    private static final DayFunction dateFunction = new DayFunction();

    /** {@inheritDoc} */
    @Override
    public String describe() {
        return "<rsb:info title='DAY(date)' desc='Returns the integer " +
                "that specifies " +
                "the day component of the specified date.'><ns prefix=SqlDate " +
                "        name=http://www.vendor.example/formatters/string /><input name='date' " +
                "desc='The datetime string that specifies the date.' req=true/><output " +
                "desc='The integer that specifies the day of the specified date.' xs:type='int'/></rsb:info>";
    }

    /** {@inheritDoc} */
    @Override
    public String format3(String[] args) throws ConnectorException
    {
        if(args.length != 1) {
            throw ErrorFactory4.create("DAY", "You must set one parameter.", new Object[0]);
        }
        // The DayFunction is a static field, so every DAY call in the process goes through the
        // same object.
        return dateFunction.formatSingle(args[0], new String[0]);
    }
}
