/*
 * Formatter that returns the directory part of an attribute value. describe supplies the markup
 * that documents it.
 */
package JalraTor;

public class PathDirectoryFormatter extends AttributeFormatter2 implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils3.getFormatterName(this)
        + "()]' desc='Returns the directory name from the path represented by the attribute value.'>"
        + "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />"
        + "<output desc='The directory name.'/></rsb:info>";
  }

  @Override
  public String formatSingle(String attributeValue, String[] args)
      throws ConnectorException {
    String folder;
    int slashPos;

    try {
      // Null or empty input gives an empty string before any path call.
      if (StringUtils3.isNullOrEmpty(attributeValue)) {
        return "";
      }

      folder = StringUtils3.getDirectoryName(attributeValue);
      return folder;

    } catch (Exception ex) {
      slashPos = Math.max(attributeValue.lastIndexOf("\\"), attributeValue.lastIndexOf("/"));
      folder = slashPos < 0 ? attributeValue : attributeValue.substring(0, slashPos);
      return (folder.equals("..") || folder.equals(".")) ? "" : folder;
    }
  }
}
