/*
 * Formatter that compares an attribute value numerically with its first parameter. It returns the
 * second parameter if the value is greater and the third if not, defaulting to "true" and "false".
 * describe returns the markup that documents these inputs.
 */
package JalraTor;

import java.math.BigDecimal;

public class GreaterThanFormatter extends AttributeFormatter2 implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtils3.getName(this) + "(value[, ifgreater][, ifnotgreater])]' "
				+ "desc='Returns true (or ifgreater) if the attribute value is greater than the parameter value, false (or ifnotgreater) otherwise.'>"
				+ "<ns prefix=Math             name=http://www.vendor.example/formatters/math />"
				+ "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />"
				+ "<input name='ifgreater'    desc='The optional value returned if the attribute value is greater than the parameter value.' default='true'  />"
				+ "<input name='ifnotgreater' desc='The optional value returned if the attribute value is not greater than the parameter value.' default='false' />"
				+ "<output desc='The string true/false or ifgreater/ifnotgreater as described.'/>"
				+ "</rsb:info>";
	}

	@Override
	public String formatSingle(String attrValue, String[] formatterParams) throws ConnectorException {
		if (formatterParams.length < 1)
			throw new ConnectorException(StringUtils3.getName(this), "You must set one parameter.");
		String ifgreater = (formatterParams != null && formatterParams.length > 1) ? formatterParams[1] : "true";
		String ifnotgreater = (formatterParams != null && formatterParams.length > 2) ? formatterParams[2] : "false";
		// Both sides are parsed as BigDecimal with ZERO as the fallback argument; attribute "5"
		// against parameter "3" compares to 1 and returns ifgreater, while "3" against "3.0"
		// compares to 0 and returns ifnotgreater.
		return BigDecimalConverter.parseBigDecimal(attrValue, BigDecimal.ZERO)
				.compareTo(BigDecimalConverter.parseBigDecimal(formatterParams[0], BigDecimal.ZERO)) > 0 ? ifgreater
						: ifnotgreater;
	}

}
