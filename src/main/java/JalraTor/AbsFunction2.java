/*
 * Implements an ABS formatter. describe returns the function's metadata markup. format3 accepts
 * exactly one string argument, parses it as a double and returns its absolute value as text.
 */
package JalraTor;

public class AbsFunction2 extends NamespaceFormatter implements SqlNameMapper {
    public AbsFunction2() {
    }

    @Override
    public String describe() {
       String str = "<rsb:info title='ABS ( numeric_expression )' desc='Returns the absolute (positive) value of the specified numeric expression.'>"
        		+ "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />"
        		+ "<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />"
        		+ "<output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/>"
        		+ "</rsb:info>";
        return str;

    }

    @Override
    public String format3(String[] arg) throws ConnectorException {
        if (arg.length != 1) {
            throw ErrorFactory4.createException("ABS", "You must set one parameter.", new Object[0]);
        } else {
            double[] result = new double[1];
            // tryParseDouble reports success and writes the parsed number into result[0]; on
            // failure the raw argument is handed to throwNumberCastError.
            if (!NumberUtils.tryParseDouble(arg[0], result)) {
                NumberUtils.throwNumberCastError("ABS", arg[0]);
            }
            // Concatenating with "" uses Java's double-to-string, so an input of -3 gives "3.0".
            return "" + Math.abs(result[0]);
        }
    }
}
