/*
 * Formats an attribute value as HTML-encoded text; describe returns the usage metadata and
 * formatSingle does the encoding.
 */
package JalraTor;

public class HtmlFormatter extends AttributeFormatter2 implements SqlNameMapper {   
  @Override
  public String describe() {
    return "<rsb:info title = '[rss:attr | htmlencode([escapespaces])]' desc='Converts the attribute value to an HTML-encoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><input name='escapespaces' desc='The optional boolean value specifying whether or not to encode spaces in the value. The default value is false.'/><output desc='The result of HTML encoding.'/></rsb:info>";
  }

  @Override
  public String formatSingle(String val, String[] args) {    
    // Null or empty input yields an empty string, not null.
    if (StringUtils3.isNullOrEmpty(val))
      return "";
    // Spaces are encoded only when the first argument equals "true" in any letter case.
    if (args != null && args.length > 0) {      
      return StringUtils3.htmlEncode(val, args[0].toLowerCase().equals("true"));
    }    
    return StringUtils3.htmlEncode(val, false);    
  }
}
