package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats a string with the requested format string.
 */
public class FormatFunction extends NamespaceFormatter implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='FORMAT(value, format)' desc='Returns the value formatted with the specified format.'>" +
				"<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
				"<input name='value' desc='The string to format.' req='true' />" +
				"<input name='format' desc='The string specifying the syntax of the date format.' req='true'/>" +
				"<output desc='The formatted string.'/>" +
				"</rsb:info>";
	}

	@Override
	public String format3(String[] values)
		throws ConnectorException
	{
		// Exactly two values are required: the value and the format.
		if (values == null || values.length != 2)
			throw ErrorFactory4.create(StringUtils3.nameOf(this), "Two parameters are required.", new Object[0]);
		String value = values[0];
		String format = values[1];
		try
		{
			// A date parse is tried first; if it fails, a number parse is tried, and if that fails
			// too the value comes back unchanged.
			return DateTimeValue.parse(value).format(format);
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			// Parsing uses the default locale, so separators depend on where it runs.
			Number num = NumberFormat.getNumberInstance().parse(value);
			return new DecimalFormat(format).format(num);
		}
		catch (Exception ex)
		{
		}

		return value;
	}

	/**
	 * FORMAT(value, culture) or FORMAT(value, format, culture) as a SQL function: a date, or a
	 * string that parses as one, is formatted with the culture; a number with the culture as a
	 * DecimalFormat pattern.
	 */
	public static class SqlFunction extends BaseFunction {
		public SqlFunction() {
			super("FORMAT", 12, 2, 3);
		}
	
		@Override
		public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
			checkArgCount(args);
		
			Object value = args[0];
		
			if (isNullValue(value))
				return null;
		
			String format = null;
			String culture = null;
		
			// With two arguments the second is the culture; the format is used only to parse string
			// dates.
			if (args.length > 2) {
				format = DataTypeConverter.getValueAsString(args[1], null);
				culture = DataTypeConverter.getValueAsString(args[2], null);
			} else
				culture = DataTypeConverter.getValueAsString(args[1], null);
		
			if (value instanceof String) {
				try {
					DateTimeValue date = null;
				
					if (format != null)
						date = DateTimeValue.parseExact((String)value, format);
					else
						date = DateTimeValue.parse((String)value);
				
					// A string that parses as a date is returned formatted; parse failures fall
					// through to number formatting.
					return date.format(culture);
				} catch (Exception e) {
					// Not a date.
				}
			} else if (value instanceof DateTimeValue) {
				return ((DateTimeValue)value).format(culture);
			}
		
			// If the value is not a date.
			String strVal = value.toString();
		
			try {
				Number num = NumberFormat.getNumberInstance().parse(strVal);
				// The culture string is used as a DecimalFormat pattern; when that fails the value is
				// returned unchanged.
				DecimalFormat decimalFormat = new DecimalFormat(culture);
				return decimalFormat.format(num);
			} catch (Exception e) {
				// Not a number.
			}
		
			return value;
		}
	}
}
