/*
 * Turns an attribute value into its base 64 encoding through StringUtils3, and describe supplies
 * the info markup shown for the formatter.
 */
package JalraTor;

public class Base64Formatter extends AttributeFormatter2 implements SqlNameMapper {
  public Base64Formatter() {
  }

  public String describe() {
    return "<rsb:info title = '[rss:attr | base64encode()]' desc='Converts the attribute value to a base 64 encoded string.'>" +
        "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
        "<output desc='The result of base 64 encoding.'/>" +
        "</rsb:info>";
  }

  /**
   * Null or empty input gives "" without encoding, and args is not read.
   */
  public String formatSingle(String input, String[] args) throws ConnectorException {
    if (StringUtils3.isNullOrEmpty(input)) {
      return "";
    }
    return StringUtils3.base64Encode(input);
  }
}
