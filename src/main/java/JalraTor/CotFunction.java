package JalraTor;

public class CotFunction extends NamespaceFormatter implements SqlNameMapper
{
    @Override
    public String describe()
    {
        return "<rsb:info title='COT ( float_expression )' desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'>"
                + "<ns prefix=SqlMath        name=http://www.formatters.example/formatters/string />"
                + "<input name='float_expression' desc='The float expression of the angle in radians.' required='true' />"
                + "<output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/>"
                + "</rsb:info>";
    }

    @Override
    public String format3(String[] params) throws ConnectorException
    {
        if(params.length < 1)
            throw ErrorFactory4.create("COT", "You must set one parameter.");

        double[] doubleOut = new double[1];
        // tryParseDouble writes the parsed value into doubleOut[0]; for text that won't parse,
        // throwNumberCastError is called with that text.
        if(!NumberUtils.tryParseDouble(params[0],doubleOut))
            NumberUtils.throwNumberCastError("COT", params[0]);

        // For example, 0.7853981633974483 (pi/4) gives about 1.0, while 0 gives Infinity because
        // sin is 0; any parameters after the first are ignored.
        return (Math.cos(doubleOut[0]) / Math.sin(doubleOut[0])) + "";
    }
}
