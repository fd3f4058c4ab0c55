/*
 * Formats the RADIANS SQL function: describe returns the XML descriptor of its signature, and
 * format3 turns the first parameter into a double and returns its radian value as a string.
 */
package JalraTor;

/**
 * <p>RADIANS function: converts an angle in degrees to radians.</p>
 *
 *
 **/
public class  RadiansFunction extends NamespaceFormatter implements //
    SqlNameMapper
{
  @Override
  public String describe()
  {
    String note =
        "<rsb:info title='RADIANS ( float_expression )' desc='Returns the angle in radians of the angle in degrees.'>" +
            "<ns prefix=SqlMath " +
            "       name=http://www.formatters.example/formatters/string />" +
            "<input name='float_expression' desc='The degrees of the angle as a float expression.' required='true' />" +
            "<output desc='The angle in radians.' xs:type='double'/>" +
            "</rsb:info>";
    return note;
  }

  @Override
  public String format3(String[] parameters)
      throws ConnectorException
  {
    // Only the first parameter is read, so extra ones are ignored, but an empty array raises an
    // error.
    if (parameters.length < 1)
    {
      throw ErrorFactory4.create("RADIANS",
          "You must set one parameter.", new Object[0]);
    }

    double[] n =
        new double[1];

    // tryParseDouble writes the parsed number into n[0].
    if (!NumberUtils.tryParseDouble(parameters[0], n)) //
    {
      NumberUtils.throwNumberCastError("RADIANS", parameters[0]);
    }
    // Concatenating with "" gives the double in Java's standard string form.
    return "" + NumberUtils.toRadians(n[0]);
  }
}
