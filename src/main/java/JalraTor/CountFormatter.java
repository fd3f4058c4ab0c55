/*
 * Counts non-overlapping occurrences of the first parameter inside the attribute value and returns
 * the count as a string.
 */
package JalraTor;

public class CountFormatter
  extends AttributeFormatter2
  implements SqlNameMapper
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | count(substring)]' desc='Returns the number of occurrences in the attribute value of a substring specified by the first parameter.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='substring' desc='The substring to search for in the attribute value.' required='true' /><output desc='The number of occurrences of the substring.'/></rsb:info>";
  }

  @Override
  public String formatSingle(String value, String[] parms)
    throws ConnectorException
  {
    // Only the first parameter is used; any extra ones are ignored.
    if (parms.length < 1) {
      throw new ConnectorException(StringUtils3.nameOf(this), "You must set at least one parameter.");
    }
    String s = parms[0];
    int count = 0;
    int i = 0;

    // An empty search string skips the loop, so the result is "0".
    while (!StringUtils3.isEmpty(s)) {
      i = value.indexOf(s, i);
      if (i == -1) {
        break;
      }
      // The search resumes after the whole match, so "aa" in "aaaa" counts 2, not 3.
      i += s.length();
      count++;
    }

    return StringUtils3.intToString(count);
  }
}
