package JalraTor;

/**
 * FormatterUtils is full of utility functions common to the implementation of formatters and 
 * to the Function/Proc/Operation
 * evaluations that use metadata from formatters.
 */
public class FormatterUtils
{
	public final static String NS_RSB = "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>"; //$NON-NLS-1$
	public final static String NS_INFO = "<ns prefix='info' name='http://www.vendor.example/ns?RsbOps/v2/'/>"; //$NON-NLS-1$
	public final static String NS_FILE = "<ns prefix='file' name='http://www.vendor.example/ns?RsbOps/v2/'/>"; //$NON-NLS-1$
	public final static String NS_FEED = "<ns prefix='feed' name='http://www.vendor.example/ns?RsbOps/v2/'/>"; //$NON-NLS-1$
	
	public final static String NS_DATE = "<ns prefix='date' name=http://www.vendor.example/formatters/date />"; //$NON-NLS-1$
	public static final String NS_HTML = "<ns prefix=html name=http://www.vendor.example/formatters/html />"; //$NON-NLS-1$
	public static final String NS_MISC = "<ns prefix=misc name=http://www.vendor.example/formatters/misc />"; //$NON-NLS-1$
	public static final String NS_MATH = "<ns prefix=math name=http://www.vendor.example/formatters/math />"; //$NON-NLS-1$
    public static final String NS_FORMAT = "<ns prefix=format name=http://www.vendor.example/formatters/format />"; //$NON-NLS-1$
    public static final String NS_STRING = "<ns prefix=string name=http://www.vendor.example/formatters/string />"; //$NON-NLS-1$
	
	public static final String OPLIST_FILE = "oplist.xml"; //$NON-NLS-1$
	public static final String EVALLIST_FILE = "evallist.xml";         //$NON-NLS-1$

    /**
     * Turns a camel-case name without a package into its ops form,
     * e.g. fooBar becomes fooops.Bar; returns null otherwise.
     */
    public static String toOpsClass(String theClass)
    {
    	// Null, empty, dotted and capitalised names return null. For example, fooBar becomes
    	// "fooops.Bar".
    	if (theClass == null || theClass.length() == 0)
    		return null;
		int lastone = theClass.lastIndexOf('.');
		char[] chars = theClass.toCharArray();
		if (lastone != -1 || (chars[0] >= 'A' && chars[0] <= 'Z'))
			return null;
    	int upindex = -1;
    	for (int i = 0; i<chars.length; i++)
    	{
    		char cc = chars[i];
    		if (cc >= 'A' && cc <= 'Z')
    		{
    			upindex = i;
    			break;
    		}
    	}
    	// A name with no uppercase letter has nothing to split on and returns null.
    	if (upindex == -1 || upindex == 0)
    		return null;
    	else
    		return new String(chars,0,upindex)+"ops." + theClass.substring(upindex);
    }
    

    public static long parseLongStrict(String value) throws ConnectorException
    {
		// Null gives 0 instead of an error. Whitespace is trimmed, so " 42 " gives 42.
		if (value == null)
			return 0l;
		try
		{
		  return Long.parseLong(value.trim());
		}
		catch (Exception ex)
		{
			throw new ConnectorException("rsb:StrFormat", "Error parsing long value [" + value + "]");
		}
    }
    
    public static long parseLongOrDefault(String value, long def) throws ConnectorException
    {
    	if (value == null)
    		return def;
		try
		{
		  return Long.parseLong(value.trim());
		}
		catch (Exception ex)
		{
			// Any parse failure, including overflow, quietly returns def.
			return def;
		}
    }

    /**
     * Gets the native name of an operation.
     */
    static String getName(Operation filterOp)
    {
    	return filterOp.toXml();
    }
    
    static String normalizeFormatter(String operation, int contentType)
    {
    	String ops = operation;
    	
    	//check for literal group class name
    	char[] seps = { '.' };
		String[] elems = operation.split("\\."); //$NON-NLS-1$
		// "abcops.Trim" becomes "abcTrim". All elements before the last two are dropped. The text
		// before "ops" needs at least two characters and a lowercase first one.
		if (elems.length > 1)
		{
			//check for opsXXX on last-1 element
			int ops_index = elems[elems.length-2].indexOf("ops"); //$NON-NLS-1$
			if (ops_index != -1)
			{
				char[] chars = elems[elems.length-2].substring(0, ops_index).toCharArray();
				if (chars.length > 1 && chars[0] >= 'a' && chars[0] <= 'z')
				{
					ops = new String(chars) + elems[elems.length-1];				
				}
			}
		}
		
    	//normalize provided class to common prefix
		String prefix = null;
		switch (contentType)
		{
			case 2:
				prefix = "rssbus.formatters.";
				break;
			case 3:
				prefix = "rssbus.itemformatters.";
				break;
			case 4:
				prefix = "rssbus.feedformatters.";
				break;
		}
		// The prefix and all text before it are removed, and the rest is lowercased, e.g. type 2
		// with "rssbus.formatters.Foo" gives "foo". Unknown types are left as they are.
		if (prefix != null)
		{
			int index = ops.indexOf(prefix);
			if (index != -1)
			{
				ops = ops.substring(index + prefix.length());
				ops = ops.toLowerCase();
			}
		}
        
        return ops;
    }
}
