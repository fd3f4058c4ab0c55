/*
 * Formatter whose output ignores the input value: formatValue returns the next id from
 * StringUtils3.nextId as text, and describe supplies the usage markup.
 */
package JalraTor;

public class SnowflakeIdFunction extends AttributeFormatter implements SqlNameMapper {
    public SnowflakeIdFunction()
	{
	}
    
	@Override
    public String describe()
	{
		return
			"<rsb:info title='[rss:attr | snowflake([dataCenterId][,workerId])]' desc='Get next Snowflake unique Id.'>" +
			"<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
			"<input name='dataCenterId' desc='The Data Center Id.' def='0' />" +
			"<input name='workerId' desc='The Worker Id.' def='0' />" +
			"<output desc='The next Snowflake unique Id.'/>" +
			"</rsb:info>";
	}
    
    @Override
	public String formatValue(String value, String[] additional) throws ConnectorException
	{
    	int dataCenterId = 0;
    	int workerId = 0;
    	// Missing arguments keep 0, and present ones go through parseIntOrDefault with 0 as
    	// fallback, so snowflake(3) gives dataCenterId 3 and workerId 0.
    	if (additional != null) {
    		if (additional.length > 0)
    			dataCenterId = StringUtils3.parseIntOrDefault(additional[0], dataCenterId);
    		if (additional.length > 1)
    			workerId = StringUtils3.parseIntOrDefault(additional[1], workerId);
    	}
    	long id = StringUtils3.nextId(dataCenterId, workerId);
		return StringUtils3.toText(id);
	}
}
