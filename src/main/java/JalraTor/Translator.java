package JalraTor;

/**
 * Gives the text of a message in another language; MessageFormatter calls it before it fills in
 * the message's arguments.
 */
public interface Translator {
	String translate(String language, String text);
}
