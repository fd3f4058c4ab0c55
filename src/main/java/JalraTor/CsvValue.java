/*
 * Converts one CSV field between raw text and plain text. unescape turns backslash escapes into
 * characters and drops bare quotes. escape quotes a field only when it contains a comma.
 */
package JalraTor;

class CsvValue
{
	public String value;
	public String rawValue;
	
	public String unescape()
	{
		if(StringUtils3.isNullOrEmpty(rawValue)) return null;
		
		StringBuffer val = new StringBuffer(rawValue.length());
		// Set by a lone backslash and cleared by the next character. A backslash at the very end
		// of rawValue is therefore dropped.
		boolean escapeNext = false;
		for(int i = 0; i < rawValue.length(); i++)
		{
			char ch = rawValue.charAt(i);
			switch(ch)
			{
				case '\\':
					if(escapeNext)
					{
						val.append(ch);
						escapeNext = false;
					}
					else
					{
						escapeNext = true;
					}
					break;
				case 'n':
					if(escapeNext)
					{
						val.append('\n');
						escapeNext = false;
					}
					else
					{
						val.append(ch);
					}
					break;
				case '\"':
					// unescaped quotes are dropped
					if(escapeNext)
					{
						val.append(ch);
						escapeNext = false;
					}
					break;
				// A backslash before any other character is dropped and the character is kept, so
				// backslash then t yields t.
				default:
					if(escapeNext)
					{
						escapeNext = false;
					}
					val.append(ch);
					break;
			}
		}
		return val.toString();
	}
	
	public String escape()
	{
		String val = StringUtils3.asString((Object)rawValue);
		// Example: a,"b becomes "a,\"b" because inner quotes get a backslash and the whole value
		// is wrapped in quotes.
		if(val.indexOf(',') > -1)
		{
			val = val.replace("\"", "\\\"");
			val = "\"" + val + "\"";
		}
		return val;
	}
}
