/*
 * Provides the GETUTCDATE() SQL function, inheriting its evaluation from SysUtcDateTimeFunction
 * and overriding only the metadata returned by describe.
 */
package JalraTor;

public class CurrentUtcDateFunction
extends SysUtcDateTimeFunction
implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='GETUTCDATE()' desc='Returns the current time stamp of the database system formatted as a UTC datetime value. This value is equal to SYSUTCDATETIME.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='The current time stamp of the database system formatted as a UTC datetime value.' xs:type='datetime'/></rsb:info>";
    }

}
