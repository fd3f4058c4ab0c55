/*
 * Implements LOG(x [, base]) by the change-of-base rule Math.log(x) / Math.log(base), using base e
 * when none is given, and returns the result as a string.
 */
package JalraTor;

public class LogFunction extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='LOG ( float_expression [, base ] )' desc='Returns the natural logarithm of the specified float expression.'>" +
					"<ns prefix=SqlMath        name=http://www.sqlfunctions.example/formatters/string />" +
	                "<input name='float_expression' desc='The float expression.' required='true' />" +
		            "<input name='base' desc='The optional integer argument that sets the base for the logarithm.'/>" +
	                "<output desc='The natural logarithm.' xs:type='double'/>" +
		        "</rsb:info>";
	}
	
	@Override
    public String format3(String[] parameters) throws ConnectorException {
		if (parameters.length < 1)
			throw ErrorFactory4.create("LOG", "At least one parameter is required.", new Object[0]);
				
		// The one-element array receives tryParseDouble's result, and a non-numeric argument goes
		// to throwNumberCastError.
		double[] paramValue = new double[1];
		if (!NumberUtils.tryParseDouble(parameters[0], paramValue))
		{
			NumberUtils.throwNumberCastError("LOG", parameters[0]);
		}
		
		double arg = paramValue[0];
		double base = 2.718281828459045;
		
		if (parameters.length > 1)
		{
			if (!NumberUtils.tryParseDouble(parameters[1], paramValue))
			{
				NumberUtils.throwNumberCastError("LOG", parameters[1]);
			}
			base = paramValue[0];		
		}
		
		// Example: LOG(100, 10) gives "2.0". Edge cases follow Math.log: x = 0 gives -Infinity, a
		// negative x gives NaN, and base 1 divides by zero.
		double result = Math.log(arg) / Math.log(base);
		
		return "" + result;
	}

}
