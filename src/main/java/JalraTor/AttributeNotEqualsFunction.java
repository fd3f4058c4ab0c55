/*
 * Formats an attribute value by comparing it with the first parameter and returning one of two
 * strings, while describe supplies the help markup for the formatter.
 */
package JalraTor;

/**
The NotEquals function checks whether the attribute value equals the first parameter and
returns the matching result value, using the optional parameters if given.
*/
public class AttributeNotEqualsFunction extends AttributeFormatter2 implements SqlNameMapper{

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | notequals(value[, notequals][, equals])]' desc='Compares the attribute value with the first parameter value. Returns true (or notequals) if they are not equal and false (or equals) if they are.'><ns prefix=String         name=http://formatters.example/formatters/string /><input name='value' desc='The string to compare with the attribute value.' required='true' /><input name='notequals'    desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'true' /><input name='equals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'false' /><output desc='The string true/false or equals/notequals as described.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String val, String[] vals) throws ConnectorException {
		if(vals.length<1) throw new ConnectorException(StringUtils3.functionName(this), "You must set at least one parameter.");
		// The second and third parameters replace the returned strings; with only one parameter,
		// the result is the literal string true or false.
		String t = vals!=null && vals.length>1?vals[1]:"true";
		String f = vals!=null && vals.length>2?vals[2]:"false";
		// The comparison is case-sensitive. For example, val "a" with vals {"a","yes","no"}
		// returns "no", and val "b" returns "yes".
		return (val.equals(vals[0]))?f:t;
	}
}
