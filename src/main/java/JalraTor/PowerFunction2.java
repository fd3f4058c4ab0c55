/*
 * Implements POWER over two string arguments: each is parsed as a double, Math.pow is applied to
 * them, and the result is returned as text.
 */
package JalraTor;

/**
 * The POWER SQL function.
 */
public class PowerFunction2 extends NamespaceFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'>" +
                "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                "<input name='float_expression' desc='The float expression.' required='true' />" +
                "<input name='y' desc='The power to raise float_expression to.' required='true' />" +
                "<output desc='The value of the specified expression raised to the specified power.' xs:type='double'/>" +
                "</rsb:info>";
    }

    @Override
    public String format3(String[] args) throws ConnectorException {
        // Any argument count other than two is rejected.
        if (args.length != 2) {
            throw ErrorFactory4.create("POWER", "Two parameters are required.", new Object[0]);
        }

        // This one-element array receives the parsed value and is reused for the second argument.
        double[] val = new double[1];
        if (!NumberUtils.tryParseDouble(args[0], val)) {
            NumberUtils.throwNumberCastError("POWER", args[0]);
        }

        double op1 = val[0];

        if (!NumberUtils.tryParseDouble(args[1], val)) {
            NumberUtils.throwNumberCastError("POWER", args[1]);
        }

        double op2 = val[0];

        // Concatenating the double onto a string gives text such as "8.0" for the arguments "2"
        // and "3".
        return "" + Math.pow(op1, op2);
    }
}
