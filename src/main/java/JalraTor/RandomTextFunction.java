/*
 * A formatter that returns pseudo-random characters, 8 by default or as many as its single
 * argument asks for.
 */
package JalraTor;

public class RandomTextFunction extends AttributeFormatter implements SqlNameMapper {

	@Override
	public String describe() 
	{
		return "<rsb:info title='[ rss:attr | randomtext([integer_count])]' " +
			"desc='Returns random text for the specified amount of characters.'>" +
			"<ns prefix=Miscellaneous    name=http://www.rssbus.com/formatters/misc /><input name='count' desc='The optional number of characters to return. The default is 8.' default='8'/><output desc='The random text.'/></rsb:info>";
	}
	
	@Override
	public String formatValue(String value, String[] args) throws ConnectorException 
	{
		int count = 8;
		
		// Only a single argument is honoured. If parsing it throws, the default of 8 stays.
		if (args.length == 1)
		{
			try
			{
				count = StringUtils3.parseInt(args[0], 8);
			}
			catch(Exception ex)
			{
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) 
		{
			// Position picks the character class: even positions get digits, odd multiples of 3
			// get uppercase letters, and other odd positions get lowercase. For a count of 8 the
			// pattern is digit, lower, digit, upper, digit, lower, digit, lower.
			if (i % 2 == 0) 
			{
				sb.append((char) ('0' + StringUtils3.nextRandom(10)));
			} 
			else if (i % 3 == 0) 
			{
				sb.append((char) ('A' + StringUtils3.nextRandom(26)));
			} 
			else 
			{
				sb.append((char) ('a' + StringUtils3.nextRandom(26)));
			}
		}
		return sb.toString();
	}			
}
