package JalraTor;

public class CeilingFunction3 extends NamespaceFormatter implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title='CEILING ( numeric_expression )' desc='Returns the smallest integer greater than or equal to the specified numeric expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' /><output desc='The smallest integer greater than or equal to the specified numeric expression.' xs:type='int'/></rsb:info>";
  }
  

  @Override
  public String format3(String[] args) throws ConnectorException {
    if (args.length < 1) {
      throw ErrorFactory4.create("CEILING", "At least one parameter is required.", new Object[0]);
    }
    // A one-element array serves as the out parameter of tryParseDouble. Arguments after the first
    // are ignored, and a value that does not parse goes to throwNumberCastError.
    double[] val = new double[1];
    if (!NumberUtils.tryParseDouble(args[0], val))
      NumberUtils.throwNumberCastError("CEILING", args[0]); 
    return "" + NumberUtils.ceil(val[0]);
  }
}
