package JalraTor;

/**
 * Implements STARTSWITH(string1, string2) which returns 1 if string1 starts with string2; else 0.
 * Uses StartsWithFormatter class as a helper.
 */
public class StartsWithFunction extends NamespaceFormatter implements SqlNameMapper
{
  /**
   * Shared helper instance
   */
  private static final StartsWithFormatter stringHelper = new StartsWithFormatter();

  /**
   * Provide the metadata describing this function.
   */
  @Override
  public String describe()
  {
    return "<rsb:info title='STARTSWITH(character_expression, character_prefix)' " +
      "desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.'>" +
      "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
      "<input name='character_expression' desc='The character expression.' req='true'/>" +
      "<input name='character_prefix' desc='The character prefix to search for.' req='true'/>" +
      "<output desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.' xs:type='int'/>" +
      "</rsb:info>";
  }

  /**
   * Implementation of the STARTSWITH(string1, string2) function.
   *
   * @param parms holds the function argument(s) 
   *
   * @return one of the following integer values represented as a string: 
   *         1 = string1 starts with string2
   *         0 = string1 does not start with string2
   *
   * @throws ConnectorException if the number of arguments is not two
   */
  @Override
  public String format3(String[] parms) throws ConnectorException
  {
    // Exactly two arguments are required; any other count raises an error rather than returning 0.
    if (parms.length != 2)
    {
      throw ErrorFactory4.create(StringUtils3.nameOf(this), "Two parameters are required.");
    }

    // The helper gets the prefix, then the value to return on a match and the value to return
    // otherwise.
    return stringHelper.formatSingle(parms[0], new String[]{parms[1],"1","0"});
  }
}
