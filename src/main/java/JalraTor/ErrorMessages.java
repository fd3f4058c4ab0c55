package JalraTor;

import java.util.Hashtable;

/**
 * Translator that looks up a message in its table of overriding strings.
 * If no override exists, the key is returned unchanged.
 */
public class ErrorMessages implements Translator
{
    public static final String INVALID_XML_MESSAGE = "Invalid XML markup. Expected xml, but instead found [{0}].";
    public static final String INVALID_JSON_MESSAGE = "Invalid JSON markup. Expected json, but instead found [{0}].";
    public static final String XML_PARSE_MESSAGE = "{0} Expected xml, but could not parse the response.";
    public static final String JSON_PARSE_MESSAGE = "{0} Expected json, but could not parse the response.";
    
    private Hashtable<String, String> overrides;
    public static ErrorMessages instance = new ErrorMessages();

    protected ErrorMessages()
    {
    	overrides = new Hashtable<String, String>(); 
    }

    /**
     * Returns the override associated with key for the Japanese culture, otherwise the key itself.
     * 
     * @param culture the culture to resolve the message for.
     * @param key the String passed in that corresponds to a value in the overrides hashtable
     * @return The string associated with key, or the same String that was passed in.
     */
	@Override
	public String translate(String culture, String key)
	{
		String response = key;
		// culture must be non-null, or equals throws. Only Japanese consults the overrides; every
		// other culture gets the key back.
		if (culture.equals(MessageFormatter.japaneseLanguage))
        {
			String overrideMessage = overrides.get(key);
			// A null or empty override counts as absent, so the key is kept.
			if (!StringUtils3.isNullOrEmpty(overrideMessage))
				response = overrideMessage;
		}
		return response;
	}

	/**
	 * Formats a localized message using this instance's message overrides. 
	 * 
	 * @param format the format string
	 * @param args the arguments to the format.
	 */
	public static String format(String format, Object... args)
	{
		// The format is the key looked up in the overrides before arguments are applied.
		return MessageFormatter.localize(instance, format, args);
	}

	/**
	 * The message of an error, for the texts built with format.
	 */
	public static String getMessage(Throwable error)
	{
		return StringUtils3.getMessage(error);
	}

	/**
	 * Create a general connector error with the given message and arguments. 
	 * 
	 * @param errorCode the errorCode to associate with the message.
	 * @param format the format string
	 * @param args the arguments to the format.
	 */
	public static ConnectorException createException(String errorCode, String format, Object... args)
	{			
		return MessageFormatter.createError(instance, errorCode, format, args);
	}
}
