/*
 * Computes the cosine of one numeric text argument and returns it as text, for a formatter
 * function named COS; describe supplies its metadata block and format3 does the work.
 */
package JalraTor;

public class CosFunction2 extends NamespaceFormatter
        implements SqlNameMapper {
    @Override
    public String describe()
    {
        return "<rsb:info title='COS ( float_expression )' desc='Returns the trigonometric cosine of the specified angle in radians in the specified expression.'>"
            + "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />"
            + "<input name='float_expression' desc='The float expression of the specified angle in radians.' required='true' />"
            + "<output desc='The trigonometric cosine of the angle.' xs:type='double'/>"
            + "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException
    {
        // Only args[0] is read, so extra arguments are ignored, and an empty array raises the
        // parameter error.
        if (args.length < 1) {
            throw ErrorFactory4.create("COS", "You must set one parameter.", new Object[0]);
        }

        double[] value = new double[1];

        // tryParseDouble reports success and writes the parsed number into the one-element array;
        // text it cannot parse goes to throwNumberCastError.
        if (!NumberUtils.tryParseDouble(args[0], value)) {
            NumberUtils.throwNumberCastError("COS", args[0]);
        }

        // String concatenation gives Java's text form of the double, so an argument of "0" yields
        // "1.0".
        return Math.cos(value[0]) + "";
    }
}
