/*
 * Runtime exception that carries an integer error code, with static helpers that read a message,
 * code or description from any Throwable; throwables that are not DataExceptions count as
 * SYSTEM_ERROR.
 */
package JalraTor;

public class DataException extends RuntimeException {
	public static final int OK_CODE = 0;
	public static final int NO_CODE = -1;
	public static final int SYNTAX_ERROR = 699;
	public static final int SYSTEM_ERROR = 700;

	public static String messageOf(Throwable ex) {
		return ex.getMessage();
	}

	/**
	 * Trims only space, tab, CR and LF from both ends, and only when purgeOnNull is true; " x\n"
	 * gives "x" and an all-whitespace message gives "".
	 */
	public static String trimmedMessage(Throwable ex, boolean purgeOnNull) {
		String msg = messageOf(ex);
		if ((msg != null) && purgeOnNull) {
			int s = 0, e = msg.length() - 1;
			while ((s <= e)
					&& ((msg.charAt(s) == ' ') || (msg.charAt(s) == '\t') || (msg.charAt(s) == '\r') || (msg.charAt(s) == '\n')))
				s++;
			while ((s <= e)
					&& ((msg.charAt(e) == ' ') || (msg.charAt(e) == '\t') || (msg.charAt(e) == '\r') || (msg.charAt(e) == '\n')))
				e--;
			msg = (s > e) ? "" : msg.substring(s, e + 1);
		}
		return msg;
	}

	public static int errorCodeOf(Throwable ex) {
		return codeOf(ex);
	}

	private static int codeOf(Throwable ex) {
		if (ex instanceof DataException)
			return ((DataException) ex).getErrorCode();
		return SYSTEM_ERROR;
	}

	public static String describe(Throwable ex) {
		if (ex instanceof DataException)
			return ((DataException) ex).getMessage();
		return "System error: " + messageOf(ex);
	}

	private int errorCode = 0;

	public DataException(Throwable ex, int code, String msg) {
		super(msg, ex);
		errorCode = code;
	}

	public DataException(int code, String msg) {
		this(null, code, msg);
	}

	public DataException(String msg) {
		this(OK_CODE, msg);
	}

	/**
	 * Takes its code from the cause, so wrapping another DataException keeps that code and any
	 * other cause gets SYSTEM_ERROR.
	 */
	public DataException(Throwable ex, String msg) {
		this(ex, codeOf(ex), msg);
	}

	public DataException(Throwable ex) {
		this(ex, describe(ex));
	}

	public int getErrorCode() {
		return errorCode;
	}
}
