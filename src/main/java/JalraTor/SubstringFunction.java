/*
 * Formatter that takes a substring counted from the right end of the value. The first parameter is
 * how many trailing characters to skip, and the optional second parameter is how many characters
 * to keep before them.
 */
package JalraTor;

public class SubstringFunction extends AttributeFormatter2 implements SqlNameMapper {
  
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter and counts to the right.'>"
              + "<ns prefix=String         name=http://www.formatlib.example/formatters/string />"
              + "<input name='index' desc='The zero-based index at which the substring starts from the right.' required='true' />"
              + "<input name='length' desc='The optional length of characters from the start index. The substring to the end is returned if length is not specified.'/>"
              + "<output desc='The substring.'/></rsb:info>";
  }
  
  @Override
  public String formatSingle(String value, String[] params) throws ConnectorException {
    if (params.length < 1) {
      throw new ConnectorException(StringUtils3.getName(this), "You must set one parameter.");
    }
    // An unparsable index becomes 0, and an unparsable length becomes -1, which counts as unset.
    int val = StringUtils3.toInt(params[0], 0);
    int len = -1;
    if (params.length > 1) {
      len = StringUtils3.toInt(params[1], -1);
    }
    // start from the right side and read right-left
    if ((val >= 0) && (value.length() > val)) {
        if (len < 0)
            // len not set; drop the last val characters
            value = value.substring(0, value.length() - val);
        else {
            // len set; find left start index
            int leftStartIndex = Math.min(value.length(), val + len);
            value = value.substring(value.length() - leftStartIndex, value.length() - val);
        }
    }
    return value;
  }
}
