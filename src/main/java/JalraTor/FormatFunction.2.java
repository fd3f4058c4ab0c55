package JalraTor;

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
}
