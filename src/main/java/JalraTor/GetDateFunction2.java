/*
 * Adds nothing to CurrentTimestampFunction but its describe text, which documents GETDATE() as
 * returning the current timestamp.
 */
package JalraTor;

public class GetDateFunction2 extends CurrentTimestampFunction implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='GETDATE()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to CURRENT_TIMESTAMP and SYSDATETIME.'><ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns current time stamp of the database system.' xs:type='datetime'/></rsb:info>";
	}
}
