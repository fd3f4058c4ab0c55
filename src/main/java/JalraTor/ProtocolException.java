package JalraTor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A protocol or format failure that carries a numeric error code with its message.
 */
public class ProtocolException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ProtocolException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ProtocolException(String message) {
		this(0, message);
	}

	public ProtocolException(Throwable cause) {
		this(cause, codeOf(cause), messageOf(cause));
	}

	public ProtocolException(Throwable cause, String message) {
		this(cause, codeOf(cause), message);
	}

	public ProtocolException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public int getErrorCode() {
		return this.code;
	}

	/**
	 * The code of a ProtocolException or ChannelException, 0 for any other error.
	 */
	public static int codeOf(Throwable error) {
		if (error instanceof ProtocolException)
			return ((ProtocolException) error).getCode();
		if (error instanceof ChannelException)
			return ((ChannelException) error).getCode();
		return 0;
	}

	public static int getCode(Throwable error) {
		return codeOf(error);
	}

	/**
	 * The message of the error, or its class name when it has none.
	 */
	public static String messageOf(Throwable error) {
		if (error == null)
			return "";
		String message = error.getMessage();
		return message != null ? message : error.getClass().getName();
	}

	public static String describe(Throwable error) {
		return messageOf(error);
	}

	public static String formatMessage(Throwable error) {
		return messageOf(error);
	}

	public static String fromException(Throwable error) {
		return messageOf(error);
	}

	public static String getDetailMessage(Throwable error) {
		return messageOf(error);
	}

	public static String getErrorMessage(Throwable error) {
		return messageOf(error);
	}

	public static String getErrorText(Throwable error) {
		return messageOf(error);
	}

	public static String getMessageOf(Throwable error) {
		return messageOf(error);
	}

	public static String getStackTraceText(Throwable error) {
		StringWriter text = new StringWriter();
		error.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
