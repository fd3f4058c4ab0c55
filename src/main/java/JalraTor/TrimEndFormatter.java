/*
 * An attribute formatter that removes trailing white space. describe returns its info markup, with
 * the class name from StringUtils3.nameOf inside the title. formatSingle trims the input through
 * StringUtils3.trimEnd.
 */
package JalraTor;

public class TrimEndFormatter extends AttributeFormatter2 implements SqlNameMapper {
  
  @Override
  public String describe() {
    return new StringBuilder()
          .append(new StringBuilder()
    .append(new StringBuilder()
    .append(new StringBuilder()
    .append("<rsb:info title='").append('[').append("rss:attr | ").append(StringUtils3.nameOf(this)).append("()").append(']').append('\'').append(' ').append("desc='Trims trailing white space from an attribute.'>")).append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")).append("<output desc='The trimmed string.'/></rsb:info>")).toString();
  }

  
  @Override
  public String formatSingle(String input, String[] constants)throws ConnectorException {
    // The constants array is not read; only the input is trimmed.
    return StringUtils3.trimEnd(input);
  }
}
