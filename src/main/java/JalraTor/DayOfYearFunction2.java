/*
 * Date formatter that parses an attribute value and returns its day of the year as text; describe
 * supplies the function's help markup.
 */
package JalraTor;

public class DayOfYearFunction2 extends AttributeFormatter2 implements
		SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | "
				+ StringUtils3.nameOf(this)
				+ "([inputformat])]' desc='Returns the day of year expressed as a value between 1 and 366 for the date represented by the attribute value.'>"
				+ "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
				+ "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/><output desc='The number representation of the day of the year.' /></rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] format)
			throws ConnectorException {
		try {
			String formatSpec = null;
			// Only the first format element is used as the input format; a null or empty array
			// passes null to the parser.
			if (format != null && format.length > 0) {
				formatSpec = format[0];
			}
			DateTimeValue d = StringUtils3.parseDate(value, DateTimeValue.defaultContext(),
					formatSpec);
			return StringUtils3.asString(d.getDayOfYear());
		} catch (Exception e) {
			throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3
					.errorMessage(e));
		}
	}
}
