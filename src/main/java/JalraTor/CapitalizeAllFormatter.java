/*
 * Formats an attribute value by upper-casing the first letter of each word and leaving every other
 * character as it is.
 */
package JalraTor;

public class CapitalizeAllFormatter extends AttributeFormatter2 implements SqlNameMapper {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='The attribute value with the first letter of all words capitalized.'/></rsb:info>";
  }

  @Override
  public String formatSingle(String columnValue, String[] parameter) throws ConnectorException {
    if (StringUtils3.isNullOrEmpty(columnValue)) return "";
    StringBuffer buffer = new StringBuffer();
    char[] chars = columnValue.toCharArray();
    boolean upcaseNextChar = true;
    for (int index = 0; index < chars.length; index++) {
      char current = chars[index];
      if (upcaseNextChar && Character.isLetter(current)) {
        buffer.append(Character.toUpperCase(current));
        upcaseNextChar = false;
      } else {
        buffer.append(current);
      }
      if (current == ' ' || current == '.' || current == '"' || current == '\r' || current == '\n') upcaseNextChar = true;
    }
    return buffer.toString();
  }
}
