/*
 * Formatter that parses its first argument as a double and returns the tangent as a string;
 * describe supplies the XML info block.
 */
package JalraTor;

/**
 * Returns the tangent of the input expression
 */
public class TanFunction extends NamespaceFormatter implements SqlNameMapper
  {
  @Override
  public String describe()
    {
    return("<rsb:info title='TAN ( float_expression )' desc='Returns the tangent of the input expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The expression of type float.' required='true' /><output desc='The tangent of the input expression.' xs:type='double'/></rsb:info>");
    }
  
    
  @Override
  public String format3(String values[]) throws ConnectorException
    {
    // Only an empty array fails, and any arguments after the first are ignored.
    if (values.length < 1)
      {
      throw ErrorFactory4.create("TAN", "You must set one parameter.");
      }


    double value[] = new double[1];
    // The parsed number lands in the one-element array, so '0' gives tan(0) and returns '0.0'.
    if (!NumberUtils.tryParseDouble(values[0], value))
      {
      NumberUtils.throwNumberCastError("TAN", values[0]);
      }

    return(String.valueOf(Math.tan(value[0])));
    }
  }
