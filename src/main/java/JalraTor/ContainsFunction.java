/*
 * Implements a formatter that checks whether an attribute string contains a given substring and
 * returns one of two strings. describe returns the help markup for the value, ifcontains and
 * ifnotcontains inputs, and formatSingle does the test, with results defaulting to "true" and
 * "false".
 */
package JalraTor;

public class ContainsFunction extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + 

		StringUtils3.nameOf(this) + "(value[, ifcontains][, ifnotcontains])]' desc='Returns " +
	   "true (or ifcontains) if the attribute value contains the parameter value, false (or ifnotcontains) " +
		"otherwise.'>" +
		"<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
		"<input name='value' desc='The string to find from the attribute value.' required='true' />" +
	   "<input name='ifcontains'    desc='The optional value returned if the attribute value contains the parameter value.' default='true'  />" +
		"<input name='ifnotcontains' desc='The optional value returned if the attribute value does not contain the parameter value.' default='false' />" +
	   "<output desc='The string true/false or ifcontains/ifnotcontains as described.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String attr, String[] params) throws ConnectorException {
		String ret1 = "true";
		String ret2 = "false";

		// params must hold at least the search value, so an empty array throws before params[0] is
		// read.
		if(params.length < 1)
			throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least one parameter.");

		if(params.length > 1)
			ret1 = params[1];

		if(params.length > 2)
			ret2 = params[2];

		// The match is case-sensitive through indexOf; for example, attr "hello world" with params
		// {"lo", "yes"} returns "yes", and an empty search string always matches.
		return attr.indexOf(params[0]) >= 0 ? ret1 : ret2;
	}
}
