package JalraTor;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This class is responsible for formatting messages and localizing them.
 */
public class MessageFormatter {
	public static String defaultLanguage = "en";
	public static String japaneseLanguage = "jp";

	private static String currentLanguage = defaultLanguage;
	private static Locale locale = Locale.ENGLISH;

	/**
	 * This method sets the current language so that the return from localize
	 * describes the right language.
	 * 
	 * @param language
	 *            the new language
	 */
	public static void setLanguage(String language) {
		// The lock is taken on the current language string, which this block then replaces, so two
		// callers can hold different locks.
		synchronized (MessageFormatter.currentLanguage) {
			MessageFormatter.currentLanguage = language;
			// Only "jp" uses the Japanese locale; any other language uses English.
			if (MessageFormatter.currentLanguage.equals("jp"))
				locale = Locale.JAPANESE;
			else
				locale = Locale.ENGLISH;
		}
	}

	/**
	 * Formats the message with the given arguments, keeping single quotes literal.
	 * 
	 * @param message
	 *            the message pattern
	 * @param args
	 *            the argument values
	 * @return the formatted message, or an empty string for an empty message
	 */
	private static String formatMessage(String message, Object[] args) {
		String s = "";
		if (!StringUtils3.isEmpty(message)) {
			// MessageFormat treats a single quote as a quoting character, so each quote is doubled
			// to print it literally; a quote in the message therefore cannot protect a {0}
			// placeholder.
			String updatedMessage = message.replaceAll("'", "''");
			MessageFormat messageFormat = new MessageFormat(updatedMessage, locale);
			s = messageFormat.format(args);
		}
		return s;
	}

	/**
	 * This method returns the text to send to the user. If you pass a translator
	 * object, it will attempt to return the appropriate translation for the given
	 * id based on what language is set.
	 * 
	 * @param translator 
	 * @param message
	 *            the english language translation
	 * @param args
	 *            the argument values
	 * @return the localized string
	 */
	public static String localize(Translator translator, String message, Object[] args) {
		String translation = message;
		// If translator is set up, and the language is not default, translate
		// the text message...
		if (translator != null && !MessageFormatter.currentLanguage.equals(MessageFormatter.defaultLanguage)) {
			translation = translator.translate(MessageFormatter.currentLanguage, translation);
		}
		// Messages with no arguments skip MessageFormat, so their quotes and braces stay as
		// written; a null args array throws here.
		if (args.length > 0)
			translation = MessageFormatter.formatMessage(translation, args);
		return translation;
	}

	/**
	 * Formats the message with its arguments, untranslated.
	 */
	public static String format(String message, Object... args) {
		return localize(null, message, args);
	}

	/**
	 * This is a convenience method for localizing and returning a Connector
	 * Exception
	 * 
	 * @param translator
	 *            the localization translator implementation
	 * @param code
	 *            the error code type
	 * @param message
	 *            the message to localize
	 * @param args
	 *            the message arguments.
	 * @return the Connector Exception
	 */
	public static ConnectorException createError(Translator translator, String code, String message, Object[] args) {
		return MessageFormatter.createErrorWithCause(translator, code, message, null, args);
	}

	/**
	 * This is a convenience method for localizing and returning a Connector
	 * Exception and associating a cause.
	 * 
	 * @param translator
	 *            the localization translator implementation
	 * @param code
	 *            the error code type
	 * @param message
	 *            the message to localize
	 * @param t
	 *            the throwable cause.
	 * @param args
	 *            the message arguments.
	 * @return the Connector Exception
	 */
	public static ConnectorException createErrorWithCause(Translator translator, String code, String message, Throwable t, Object[] args) {
		ConnectorException error;
		String customMessage = MessageFormatter.localize(translator, message, args);
		error = new ConnectorException(code, customMessage, t);
		// The stack trace of the cause is stored as the error details.
		if (t != null)
			error.setDetails(StringUtils3.stackTraceOf(t));
		return error;
	}

}
