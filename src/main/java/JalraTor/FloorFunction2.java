package JalraTor;

public class FloorFunction2 extends NamespaceFormatter implements SqlNameMapper {
    /**
     * Provides info on the function
     */
    @Override
    public String describe() {
        // return info
        return "<rsb:info title='FLOOR ( numeric_expression )' " +
                "desc='Returns the largest integer less than or equal to the numeric expression.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />" +
                "<output desc='The largest integer less than or equal to the specified number.' xs:type='int'/>" +
                "</rsb:info>";
    }

    /**
     * Performs the function
     */
    @Override
    public String format3(String[] p) throws ConnectorException {
        // input validation
        if (p.length != 1) {
            // Any argument count other than one is rejected before any parsing.
            throw ErrorFactory4.create("FLOOR", "You must set one parameter.", new Object[0]);
        }

        // complete function
        double[] n = new double[1];
        // Text that does not parse as a number is handed to the cast-error helper instead of being
        // floored.
        if (!NumberUtils.tryParseDouble(p[0], n)) {
            NumberUtils.throwNumberCastError("FLOOR", p[0]);
        }

        // Math.floor rounds toward negative infinity, so "-2.5" becomes -3.0 and "2.9" becomes 2.0
        // before the long conversion.
        return "" + NumberUtils.toLong(Math.floor(n[0]));
    }

}
