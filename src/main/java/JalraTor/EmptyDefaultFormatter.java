/*
 * Swaps in a default for an empty attribute value, and can also replace a non-empty value with a
 * second parameter.
 */
package JalraTor;

public class EmptyDefaultFormatter
  extends AttributeFormatter2
  implements SqlNameMapper
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | empty(value)]' desc='Returns the specified value if the attribute value is empty, otherwise the original attribute value.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='value'      desc='The value that will be used if the attribute is empty.' required='true' /><output desc='The result of the empty comparison.'/></rsb:info>";
  }

  @Override
  public String formatSingle(String value, String[] parms)
    throws ConnectorException
  {
    if (parms.length < 1) {
      throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
    }

    if (value.length() <= 0) {
      return parms[0];
    }

    // With only one parameter, a non-empty value is returned unchanged.
    if (parms.length < 2) {
      return value;
    }

    // A second parameter replaces any non-empty value, so value "x" with parameters "d" and "y"
    // gives "y".
    return parms[1];
  }
}
