/*
 * Describes the SYSDATETIME() SQL function; evaluation comes from CurrentTimestampFunction, and
 * this class only supplies the info markup that describe returns.
 */
package JalraTor;

public class SysDateTimeFunctionInfo extends CurrentTimestampFunction implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. It is equal to GETDATE and CURRENT_TIMESTAMP.'>" +
                "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
                "<output desc='Returns the current time stamp of the database system.' xs:type='datetime'/>" +
                "</rsb:info>";
    }
}
