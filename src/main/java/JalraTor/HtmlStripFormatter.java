/*
 * Removes markup from an attribute value by repeatedly cutting the text from the first '<' through
 * the first '>' in the string, inclusive; an empty input is returned as is.
 */
package JalraTor;

public class HtmlStripFormatter extends AttributeFormatter2 implements SqlNameMapper {
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) +
    		   "()]' desc='Returns the string with any HTML markup removed.'>" +
           "<ns prefix=String         name=http://www.vendor.example/formatters/string " + "/>" +
           "<output desc='Returns the original string with any HTML markup removed.'/></rsb:info>";
  }


  public String formatSingle(String s, String[] args) throws ConnectorException {
    
    String stripped = s;
    
    if (s.length() > 0) {
      
      int start = stripped.indexOf('<');
      int end = stripped.indexOf('>');
      
      // Stops as soon as a '>' comes before the first '<', so "<b>x</b>" becomes "x" after two
      // passes but "a > b <i>" is returned whole.
      while (start >= 0 && end > 0 && end > start) {          
        stripped = stripped.substring(0, start) + stripped.substring(end+1);
        start = stripped.indexOf('<');
        end = stripped.indexOf('>');
        
      }
      
    }
    
    return stripped;
  }
}
