/*
 * Returns, as a string, the last index of the first argument within the attribute value, searching
 * backward from an optional start index.
 */
package JalraTor;

public class RFindFormatter extends AttributeFormatter2 implements SqlNameMapper {
    public String describe() {
        return "<rsb:info title='[rss:attr | rfind(substring[, integer_startindex]) ]'" +
               " desc='Returns the highest zero-based index at which the substring is found in the attribute value.'>" +
               "<ns prefix=String         name=http://www.vendor.example/formatters/string " + "/>" +
               "<input name='substring' desc='The string to search for in the original value.' required='true' />" +
               "<input name='startindex' desc='The optional index at which to start the search.' />" +
               "<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>" +
               "</rsb:info>";
    }

    public String formatSingle(String attrVal, String[] args) throws ConnectorException {
        if (args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), //$NON-NLS-1$
                                  "You must set at least one parameter.");//$NON-NLS-1$
        }
        
        // The start defaults to the last index and is clamped into 0..length-1: for "abcabc" with
        // args "bc" and "10", start becomes 5 and the result is "4"; an empty value clamps to 0
        // and finds nothing unless the substring is also empty.
        int start = (args.length > 1 ? StringUtils3.parseInt(args[1], attrVal.length() - 1) : attrVal.length() - 1); 
        start = Math.min(start, attrVal.length() - 1);
        start = Math.max(start, 0);
        
        return StringUtils3.valueOf(attrVal.lastIndexOf(args[0], start));
    }
}
