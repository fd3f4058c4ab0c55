/*
 * Attribute formatter that tests whether a value ends with a given substring and returns a
 * configurable true or false string; describe returns the formatter's usage text as markup.
 */
package JalraTor;

public class EndsWithFunction2 extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | endswith(substring[, iftrue][, iffalse])]' desc='Determines whether the attribute value ends with the specified parameter. Returns true (or iftrue) if the attribute ends with the value and false (or iffalse) if not.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='substring' desc='The string expected at the end.' required='true' /><input name='iftrue' desc='The optional value returned if the attribute value ends with the parameter value.' default= 'true' /><input name='iffalse' desc='The optional value returned if the attribute value does not end with the parameter value.' default= 'false' /><output desc='The string true/false or iftrue/iffalse as described.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] parameters) throws ConnectorException {
		// The substring is required, and iftrue and iffalse default to "true" and "false".
		// Example: value "report.csv" with ["csv", "yes"] returns "yes", and with ["txt", "yes"]
		// returns "false".
		if (parameters.length < 1) {
			throw new ConnectorException(StringUtils3.getTypeName(this), "You must set at least one parameter.");
		}
		String trueValue = "true";
		if (parameters != null && parameters.length > 1) {
			trueValue = parameters[1];
		}
		String falseValue = "false";
		if (parameters != null && parameters.length > 2) {
			falseValue = parameters[2];
		}
		// The comparison is case-sensitive, and an empty substring matches every value.
		if (value.endsWith(parameters[0])) {
			return trueValue;
		} else {
			return falseValue;
		}
	}
}
