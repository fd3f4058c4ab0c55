/*
 * Implements ROUND(value, length [, function]). format3 parses the value and length, and a nonzero
 * third argument switches from rounding to truncation through floorToPlaces. The input's own count
 * of decimal digits sets an initial rounding step and also the fractional part of the
 * DecimalFormat pattern used for output.
 */
package JalraTor;

import java.text.DecimalFormat;

public class Round extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='ROUND ( numeric_expression , integer_length [ ,function ] )' desc='Returns the numeric value rounded to the specified length or precision.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='numeric_expression' desc='The expression of a numeric data type.' required='true' /><input name='length' desc='The precision to round the numeric expression to.' required='true' /><input name='function' desc='The optional type of operation to perform. When the function parameter is omitted or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, numeric_expression is truncated.' /><output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String format3(String[] values) throws ConnectorException {
		int inc = 0, ntrun = 0;
		int[] len = new int[1];

		if (values.length < 2)
			throw ErrorFactory4.create("ROUND", "You must set at least two parameters.");

		if (values.length > 3)
			throw ErrorFactory4.create("ROUND", "You can set at most three parameters.");

		// inc counts the characters after the first '.', so "12.345" gives 3 and "12" gives 0,
		// which leaves the output pattern without a decimal part.
		int idx = values[0].indexOf('.');
		if (idx > -1)
			inc = values[0].substring(idx + 1).length();

		double[] num = new double[1];
		if (!NumberUtils.tryParseDouble(values[0], num))
			NumberUtils.throwNumberCastError("ROUND", values[0]);

		if (!NumberUtils.tryParseInt(values[1], len))
			NumberUtils.throwIntegerCastError("ROUND", values[1]);

		double nval;
		String sval;

		if (values.length > 2) {
			int[] opt = new int[1];

			if (!NumberUtils.tryParseInt(values[2], opt))
				NumberUtils.throwIntegerCastError("ROUND", values[2]);

			if (opt[0] != 0)
				ntrun = 1;
		}

		// The parsed double is first rounded to the input's own number of places, and only then
		// rounded or floored to the requested length.
		nval = NumberUtils.roundToPlaces(inc, num[0]);

		// Example: ROUND("3.14159", "2") gives inc 5, then rounds 3.14159 to 5 places and then to
		// 2 places, giving 3.14. With a third argument of 1, floorToPlaces is used for the second
		// step instead.
		if (ntrun != 0)
			nval = NumberUtils.floorToPlaces(len[0], nval);
		else
			nval = NumberUtils.roundToPlaces(len[0], nval);

		// A zero result uses a "0" integer pattern so that something is printed; any other result
		// uses "#".
		sval = nval == 0 ? "0" : "#";

		if (inc > 0)
			sval += "." + new Formatter().format3(new String[] { "0", "" + inc });

		DecimalFormat df = new DecimalFormat(sval);
		return df.format(nval);
	}

}
