/*
 * Holds message patterns as constants, which also serve as keys into a translation table.
 * translate swaps in the table's text only when the language code equals
 * MessageFormatter.japaneseLanguage and an entry exists; otherwise it returns the message
 * unchanged. format and createError pass the shared INSTANCE to MessageFormatter, so every
 * localized message produced through them goes through translate.
 */
package JalraTor;

import java.util.Hashtable;

public class Messages2 implements Translator {

	//Error messages
	public final static String FIELD_REQUIRED = "The field {0} is required to have a value in order to execute {1}.";
	public final static String ARRAY_ACCESSED_AS_VALUE = "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.";
	public final static String ATTRIBUTE_NOT_FOUND = "The value of the attribute could not be accessed: The attribute does not exist.";
	public final static String INVALID_INPUT = "Invalid input for attribute {0} to operation {1}.";
	public final static String INVALID_ATTRIBUTE_NAME = "The inputs could not be processed. An invalid attribute name '{0}' was used.";
	public final static String INVALID_ENUM_VALUE = "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.";
	public final static String MULTIPLE_VALUES = "The operation {0} expects a single value for the attribute {1}. More than one value was provided.";
	public final static String ATTRIBUTE_MATCH_REQUIRED = "At least one attribute matching {0} is required to call the operation {1}.";
	public final static String INPUT_STREAM_ONLY = "Invalid input for attribute {0} to operation {1}, only InputStream is allowed.";
	public final static String OUTPUT_STREAM_ONLY = "Invalid input for attribute {0} to operation {1}, only OutputStream is allowed.";

	/**
	 * Shared translator handed to MessageFormatter by format and createError.
	 */
	public static Messages2 INSTANCE = new Messages2();

	/**
	 * Keyed by the exact pattern text, so a lookup matches only when the caller passes one of the
	 * constant strings unchanged.
	 */
	private Hashtable<String,String> translations = null;

	protected Messages2() {
		translations = new Hashtable<String, String>();

		// Only four of the ten patterns have entries here; the other six always come back in their
		// original form.
		translations.put(FIELD_REQUIRED, "{1} \u3092\u5b9f\u884c\u3059\u308b\u306b\u306f\u3001\u30d5\u30a3\u30fc\u30eb\u30c9 {0} \u306b\u5024\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002");
		translations.put(INVALID_ENUM_VALUE, "\u64cd\u4f5c{0}\u306f\u3001\u5c5e\u6027{1}\u306e\u305f\u3081\u306b\u4ee5\u4e0b\u306e\u3044\u305a\u308c\u304b\u3092\u5fc5\u8981\u3068\u3057\u307e\u3059\u3002\u6709\u52b9\u5024:{2}");
		translations.put(MULTIPLE_VALUES, "\u64cd\u4f5c{0}\u306f\u3001\u5c5e\u6027{1}\u306e\u305f\u3081\u306b1\u3064\u306e\u307f\u306e\u5024\u3092\u5fc5\u8981\u3068\u3057\u307e\u3059\u30021\u3064\u4ee5\u4e0a\u306e\u5024\u304c\u6307\u5b9a\u3055\u308c\u307e\u3057\u305f\u3002");
		translations.put(ATTRIBUTE_MATCH_REQUIRED, "\u64cd\u4f5c{1}\u3092\u547c\u3073\u51fa\u3059\u306b\u306f\u3001{0}\u306b\u4e00\u81f4\u3059\u308b\u6700\u4f4e1\u3064\u306e\u5c5e\u6027\u304c\u5fc5\u8981\u3067\u3059\u3002");
	}

	@Override
	public String translate(String langColonCountry, String message) {
		// Defaults to the input, so any miss returns the original pattern.
		String result = message;

		// langColonCountry must not be null, because equals is called on it.
		if (langColonCountry.equals(MessageFormatter.japaneseLanguage)) {
			String tmp = translations.get(message);

			// A null or empty lookup result keeps the original message.
			if (!StringUtils3.isNullOrEmpty(tmp)) {
				result = tmp;
			}
		}

		return result;
	}

	public static String format(String pattern, Object... arguments) {
		// Placeholder substitution happens in MessageFormatter, after translate has chosen the
		// pattern.
		return MessageFormatter.localize(INSTANCE, pattern, arguments);
	}

	/**
	 * Builds the exception through MessageFormatter with this translator, so the message is
	 * translated like format's.
	 */
	public static ConnectorException createError(String code, String message, Object... inserts) {
		return MessageFormatter.createError(INSTANCE, code, message, inserts);
	}

}
