package JalraTor;

/**
 * Implements the toupper() formatter which returns the attribute value with all characters in uppercase.
 */
public class ToUpperFunction extends AttributeFormatter2 implements SqlNameMapper
{

  /**
   * Provide the metadata describing this function.
   */
  @Override
  public String describe()
  {
    return "<rsb:info " +
     "title='[rss:attr | toupper()]' desc='Returns the string represented by the attribute" +
     " value with all characters converted to uppercase.'>" +
     "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
     "<output desc='An uppercase version of the attribute value.'/>" +
     "</rsb:info>";
  }

  /**
   * Converts the attribute value to uppercase.
   *
   * @param attributeVal the attribute value
   *
   * @param parms the formatter parameters (not used)
   *
   * @return the attribute value in uppercase
   *
   * @throws ConnectorException if formatting fails
   */
  @Override
  public String formatSingle(String attributeVal, String[] parms) throws ConnectorException
  {
    // parms is ignored; only the attribute value is converted.
    return StringUtils3.toUpper(attributeVal);
  }
}
