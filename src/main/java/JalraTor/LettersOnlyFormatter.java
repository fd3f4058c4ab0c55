package JalraTor;

/**
 * Formatter that keeps only alphabetic characters (a-z, A-Z) from a string,
 * discarding all digits, punctuation, spaces, and special characters.
 */
public class LettersOnlyFormatter extends AttributeFormatter2 implements SqlNameMapper {

	/** {@inheritDoc} */
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) +
               "()]' desc='Returns only the letters in a string.'>" +
               "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
               "<output desc='A string of letters.'/>" +
                "</rsb:info>";
    }

	/** {@inheritDoc} */
    @Override
    public String formatSingle(String s, String[] args) throws ConnectorException
    {
    	// Only ASCII letters are kept; accented and other non-ASCII letters are dropped. For
    	// example, "a1-B ç" gives "aB". A null input throws.
    	String res = "";
    	char[] ca = s.toCharArray();
    	for (int x=0; x<ca.length; x++)
    	{
    		char c = ca[x];
    		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
    			res = res + c;
    	}
        return res;
    }

}
