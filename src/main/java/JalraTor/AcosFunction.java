/*
 * Implements the SQL ACOS scalar function. describe returns the function's metadata markup.
 * format3 requires exactly one argument and parses it as a float. It returns null outside the
 * range -1 to 1, and otherwise returns the arc cosine in radians as a decimal string.
 */
package JalraTor;

/**
 * Defines the Acos Scalar Numeric Function.
 */
public class AcosFunction extends NamespaceFormatter implements SqlNameMapper {
	@Override
	public String describe() {
		return "<rsb:info title='ACOS ( float_expression )' desc='Returns the arc cosine, the angle in radians whose cosine is the specified float expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression that specifies the cosine of the angle to be returned. Values outside the range from -1 to 1 return null.' req=true /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String format3(String[] inputs) throws ConnectorException {

		if (inputs.length != 1) {
			throw ErrorFactory4.create("ACOS", "You must set one parameter.", new Object[0]);
		}

		// The one-element array is an out-parameter; tryParseFloat fills it, and element zero is
		// read after that call.
		float[] result = new float[1];
		if (!NumberUtils.tryParseFloat(inputs[0], result)) {
			NumberUtils.throwNumberCastError("ACOS", inputs[0]);
		}

		// Out-of-range input gives null instead of the NaN that Math.acos would return. For
		// example, 1.5 yields null, while 1 passes this check and yields "0.0".
		if (-1 > result[0] || result[0] > 1) {
			return null;
		}

		// Returns the arc cosine, the angle in radians whose cosine is the specified float expression.
		return Math.acos(result[0]) + "";
	}

}
