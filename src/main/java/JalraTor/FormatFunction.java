package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats a value according to the format argument.
 */
public class FormatFunction extends BaseFunction {
	public FormatFunction() {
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
