/*
 * Joins an attribute's values into one string, with a separator between them that defaults to a
 * comma. Items {"a","b","c"} with no args give "a,b,c"; with args {";"} they give "a;b;c".
 */
package JalraTor;

public class PrintFormatter implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | print([delim])]' desc='Returns a string with all the values of the attribute concatenated using the specified delimiter.'>"+
         "<ns prefix=String         name=http://www.vendor.example/formatters/string />"+
         "<input name='delim' desc='The optional delimiter to separate values with. Default is a comma.' default=','/>"+
         "<output desc='The concatenated values.'/>"+
         "</rsb:info>";
  }

  @Override
  public String format2(String[] items, String[] args)
      throws ConnectorException {

    // A null or empty item array is rejected rather than giving an empty string.
    if (items == null || items.length < 1)
      throw new ConnectorException(StringUtils3.getClassName(this), "Attribute value is required.");
    String sep = ",";
    if (args != null && args.length > 0)
      sep = args[0];

    String res = "";
    // The separator follows every item except the last, so a single item comes back unchanged.
    for (int curr = 0; curr < items.length; curr++)
      res += items[curr] + (curr == items.length - 1 ? "" : sep);

    return res;
  }
}
