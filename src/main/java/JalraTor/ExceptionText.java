package JalraTor;

/**
 * An unchecked error with a numeric code, and the text of any error as it is shown to users.
 */
public class ExceptionText extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ExceptionText(int code, String message) {
		super(message);
		this.code = code;
	}

	public ExceptionText(String message) {
		this(0, message);
	}

	public ExceptionText(Throwable cause) {
		super(ProtocolException.messageOf(cause), cause);
		this.code = ProtocolException.codeOf(cause);
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * The message of the error, or its class name when it has none.
	 */
	public static String messageOf(Throwable error) {
		return ProtocolException.messageOf(error);
	}

	public static String getMessage(Throwable error) {
		return messageOf(error);
	}

	public static String textOf(Throwable error) {
		return messageOf(error);
	}

	public static String describe(Throwable error) {
		return messageOf(error);
	}

	public static String format(Throwable error) {
		return messageOf(error);
	}

	public static String toText(Throwable error) {
		return messageOf(error);
	}

	public static String getMessageText(Throwable error) {
		return messageOf(error);
	}

	public static String toMessage(Throwable error) {
		return messageOf(error);
	}
}
