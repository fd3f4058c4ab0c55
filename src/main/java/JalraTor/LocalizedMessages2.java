package JalraTor;

import java.util.Hashtable;

/**
 * Accessor routines for localized error messages.
 */
public class LocalizedMessages2 implements Translator
{
  /** URL_SCHEME_ERROR localization */
  public static final String URL_SCHEME_ERROR = "The url must begin with http:// or https://";

  /** POOL_TIMEOUT_ERROR localization */
  public static final String POOL_TIMEOUT_ERROR = "Unable to get an idle HTTPS connection from the pool.";

  /** Singleton instance */
  private static LocalizedMessages2 instance = new LocalizedMessages2();

  /** Hashtable to store the Japanese translations */
  private Hashtable<String, String> translations = null;

  /**
   * Construct our localization hashtables.
   */
  private LocalizedMessages2()
  {
    // The map is always null when this runs, so this branch always builds the table.
    if (this.translations == null)
    {
      this.translations = new Hashtable<String, String>();

      // URL_SCHEME_ERROR translation
      this.translations.put(URL_SCHEME_ERROR, "URLは http:// または https:// から始まる必要があります。");
    }
  }

  /**
   * Resolve a string to its localized equivalent
   * 
   * @param localeName Locale/language to use
   * @param s Message to localize
   * @return Localized message
   */
  @Override
  public String translate(String localeName, String s)
  {
    String output = s;

    // Only the Japanese locale is translated; every other locale gets the message unchanged.
    if (localeName.equals(MessageFormatter.japaneseLanguage))
    {
      String test = this.translations.get(s);

      // A missing or empty translation falls back to the original text.
      if (!StringUtils3.isEmpty(test))
      {
        output = test;
      }
    }

    return output;
  }

  /**
   * Localize and substitute the message and then format it
   * 
   * @param message - the message to be localized and formatted
   * @param substitutions - variables that are to be substituted in the message
   * @return String - localized message
   */
  public static String format(String message, Object... substitutions)
  {
    // Goes through the shared singleton so this table is used for localizing.
    return MessageFormatter.localize(instance, message, substitutions);
  }

  /**
   * Create a ConnectorException.
   * 
   * @param resultCode Result code
   * @param message The message (in the system locale language) of the exception.
   * @param substitutions variable arguments as appropriate for the message.
   * @return A <code>ConnectorException</code> object that has its <code>message</code> attribute set to
   *         the localized message.
   */
  public static ConnectorException createException(String resultCode, String message, Object... substitutions)
  {
    return MessageFormatter.createError(instance, resultCode, message, substitutions);
  }
}
