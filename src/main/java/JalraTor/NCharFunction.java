package JalraTor;

public class NCharFunction extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='NCHAR(integer_expression)' desc='Returns the Unicode character with the specified integer code as defined by the Unicode standard.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='integer_expression' desc='The integer from 0 through 255. ' req=true/><output desc='The Unicode character corresponding to the specified integer code.'/></rsb:info>";
	}

	@Override
	public String format3(String[] input) throws ConnectorException {

		int code;
		
		if (input.length != 1)
    		throw ErrorFactory4.createException(StringUtils3.nameOf(this), "You must set one parameter.");
		
		// handle null-value scenario
		if (input[0] == null)
			return "\u0000";
		
		code = -1;
		try
		{
			code = Integer.parseInt(input[0]);
		}
		catch (Exception e){
		}
		
		if (code < 0 || code > 0xFFFF)
		{
			return null;
		}
		else
		{
			return "" + (char)code;
		}
	}
}
