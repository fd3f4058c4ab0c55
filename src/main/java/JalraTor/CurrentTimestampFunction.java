/*
 * Implements a SQL function that accepts no arguments and returns the timestamp string produced by
 * a shared ServletBridge formatter.
 */
package JalraTor;

public class CurrentTimestampFunction extends NamespaceFormatter implements SqlNameMapper {
    /**
     * A single static instance serves every CurrentTimestampFunction object.
     */
    private static final ServletBridge bridge = new ServletBridge();

    public CurrentTimestampFunction() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='CURRENT_TIMESTAMP()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to GETDATE and SYSDATETIME.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns the current system time stamp as a datetime value.' xs:type='datetime'/></rsb:info>";
    }

    @Override
    public String format3(String[] parameters) throws ConnectorException {
        if (parameters.length > 0) {
            throw ErrorFactory4.create(StringUtils3.nameOf(this), "No parameters are accepted.", new Object[0]);
        } else {
            // The call passes an empty attribute value and an empty parameter list; any argument
            // has already been rejected above.
            return bridge.formatSingle("", new String[0]);
        }
    }
}
