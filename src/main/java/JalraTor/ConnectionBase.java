/*
 * Holds shared constants and per-connection state for error tracking, charset settings and named
 * config properties. A static block fills the CR/LF byte arrays and reads platform properties once
 * per class load. The constructor then demands a non-null lock and picks a charset mode from the
 * default locale. Errors arrive through setError and setPendingError and leave through
 * throwPendingErrors, at most one per call. handleConfig serves get and set requests by property
 * name, and the remaining helpers compare or convert strings.
 */
package JalraTor;

import java.io.File;
import java.util.Locale;

public class ConnectionBase {
	// error codes
	public static final int NO_ERROR = 0;
	public static final int ERR_UNSUPPORTED = 508;
	public static final int ERR_BAD_PARAMETER = 201;
	public static final int ERR_INVALID_STATE = 202;
	public static final int ERR_TYPE_MISMATCH = 285;
	public static final int ERR_NOT_FOUND = 301;
	public static final int ERR_DUPLICATE = 303;
	public static final int ERR_READ_ONLY = 304;
	public static final int ERR_TIMEOUT = 305;
	public static final int ERR_CLOSED = 306;
	public static final int ERR_LIMIT = 699;
	public static final int ERR_OVERFLOW = 700;
	public static final int ERR_NOT_IMPLEMENTED = 702;
	// common constants 
	public static final int INVALID_INDEX = -1;
	protected static final int BUFFER_SIZE = 65536;
	public static final byte[] EMPTY_BYTES = {};
	public static final char[] EMPTY_CHARS = {};
	public static final String EMPTY_STRING = "";
	// character and string constants
	public static final int CR_CHAR = 13;
	public static final int LF_CHAR = 10;
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String CRLF = CR + LF;
	public static final String COLON = ":";
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_THREE = 3;
	// generic mode constants
	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	// generic level constants
	public static final int LEVEL_ZERO = 0;
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int LEVEL_THREE = 3;
	// generic result constants
	public static final int RESULT_NONE = 0;
	public static final byte[] CR_BYTES = new byte[1];
	public static final byte[] LF_BYTES = new byte[1];
	public static final byte[] CRLF_BYTES = new byte[2];
	public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];
	public static String LINE_SEPARATOR;
	public static byte[] LINE_SEPARATOR_BYTES;
	public static String FILE_SEPARATOR;
	public static boolean USE_PLATFORM_SECURITY = true;
	public static boolean LEGACY_MODE;
	public boolean asyncEnabled = false;

	static {
		CR_BYTES[0] = (byte) CR_CHAR;
		LF_BYTES[0] = (byte) LF_CHAR;
		CRLF_BYTES[0] = (byte) CR_CHAR;
		CRLF_BYTES[1] = (byte) LF_CHAR;
		DOUBLE_CRLF_BYTES[0] = (byte) CR_CHAR;
		DOUBLE_CRLF_BYTES[1] = (byte) LF_CHAR;
		DOUBLE_CRLF_BYTES[2] = (byte) CR_CHAR;
		DOUBLE_CRLF_BYTES[3] = (byte) LF_CHAR;
		// Falls back to CRLF when the line.separator property is absent, and the byte form is
		// derived from whichever string results.
		LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
		LINE_SEPARATOR_BYTES = StringUtils3.toBytes(LINE_SEPARATOR);
		FILE_SEPARATOR = File.separator;

		// On a VM that reports the name Dalvik, the platform security flag is turned off; the flag
		// is static, so this applies to every connection in the process.
		String vmName = System.getProperty("java.vm.name");
		if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) { // Check if running on Android OS
			USE_PLATFORM_SECURITY = false;
		}

		LEGACY_MODE = false;
	}

	// data members
	protected MimeCharsetCodec charsetConfig = new MimeCharsetCodec(false);
	protected ExceptionText lastError = null;
	protected ExceptionText pendingError = null;
	protected boolean initialized = false;
	protected Object syncLock = null;


	/**
	 * setSyncLock runs first, so a null lock makes construction fail before any charset setup.
	 */
	protected ConnectionBase(Object sync) {
		setSyncLock(sync);
		setCharsetMode(getLocaleMode());
	}

	public Object getSyncLock() {
		return syncLock;
	}

	public void setSyncLock(Object sync) {
		if(sync == null)
			throw new ExceptionText(ERR_INVALID_STATE,
				"Synchronization object cannot be null.");
		syncLock = sync;
	}

	/**
	 * Returns 1 only when the default locale equals ja_JP or plain ja exactly; en_US, for example,
	 * gives 0.
	 */
	protected int getLocaleMode() {
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
			return 1;
		return 0;
	}

	public void setAsyncEnabled(boolean enable) throws ExceptionText {
	}

	public void setCharsetMode(int newMode) {
		charsetConfig.configure(newMode);
	}

	public int getCharsetMode() {
		return charsetConfig.getMode();
	}

	public void setCharset(String charset) {
		charsetConfig.setCharsetSpec(charset);
	}

	public String getCharset() {
		return charsetConfig.getCharsetSpec();
	}

	/**
	 * Keeps the first error until it is cleared with null.
	 */
	public void setError(Exception ex) {
		synchronized (syncLock) {
			if (ex == null) {
				lastError = null;
			} else if (lastError == null) {
				// Exceptions that are not ExceptionText are wrapped; while one error is held,
				// later ones are dropped rather than replacing it.
				lastError = ex instanceof ExceptionText ? (ExceptionText) ex : new ExceptionText(ex);
			}
		}
	}

	protected ExceptionText getError() {
		return lastError;
	}

	/**
	 * Throws at most one error per call, because the finally block clears lastError as it
	 * propagates and leaves pendingError for the next call. With both set, the first call raises
	 * lastError and a second call raises pendingError.
	 */
	protected void throwPendingErrors() throws ExceptionText {
		synchronized (syncLock) {
			if (lastError != null) {
				try {
					throw lastError;
				} finally {
					lastError = null;
				}
			}
			if (pendingError != null) {
				try {
					throw pendingError;
				} finally {
					pendingError = null;
				}
			}
		}
	}

	/**
	 * Unlike setError, this takes no lock and overwrites any error already pending.
	 */
	public void setPendingError(ExceptionText rawException) {
		pendingError = rawException;
	}

	/**
	 * A get request returns the current value as text, and a set request stores the value and
	 * returns EMPTY_STRING. The two security names are inverses of one static flag, so setting
	 * UseManagedSecurityAPI to true stores false for every connection. Any other name throws
	 * ERR_INVALID_STATE.
	 */
	protected String handleConfig(PropertyReader cfg) throws ExceptionText {
		if (cfg.isNamed("UsePlatformSecurityAPI")) {
			if (cfg.isGet()) return USE_PLATFORM_SECURITY + "";
			USE_PLATFORM_SECURITY = cfg.getBooleanValue();
		}
		else if (cfg.isNamed("UseManagedSecurityAPI")) {
			if (cfg.isGet()) return !USE_PLATFORM_SECURITY + "";
			USE_PLATFORM_SECURITY = !cfg.getBooleanValue();
		}
		else if (cfg.isNamed("charset") || cfg.isNamed("encoding")) {
			if (cfg.isGet()) return getCharset();
			setCharset(cfg.getStringValue());
		}
		else if (cfg.isNamed("charsetmode")) {
			if (cfg.isGet()) return getCharsetMode() + "";
			setCharsetMode(cfg.getIntValue());
		}
		else
			throw new ExceptionText(ERR_INVALID_STATE, 
				"Unknown config property name \"" + cfg.getName() + "\".");
		return EMPTY_STRING;
	}

	// public access to configuration
	public String getConfigProperty(String text) throws ExceptionText {
		return handleConfig(new PropertyReader(text));
	}

	/**
	 * A null error still reaches onError, as NO_ERROR with the text OK.
	 */
	public void reportError(ExceptionText error) {
		if (error != null)
			onError(error.getCode(), error.getMessage());
		else
			onError(NO_ERROR, "OK");
	}

	public void onError(int errorCode, String errorDetail) {
	}

	public int getStringLength(String text) {
		return text.length();
	}

	public int compareStrings(String s1, String s2) {
		return s1.compareTo(s2);
	}

	public int compareIgnoreCase(String s1, String s2) {
		// Lowercases both sides with the default locale before an ordinal comparison.
		return s1.toLowerCase().compareTo(s2.toLowerCase());
	}

	/**
	 * Each side is cut to at most count characters, so a shorter string is used whole; with
	 * abcdef, abcx and a count of 3, both become abc and the result is 0.
	 */
	public int compareLeading(String s1, String s2, int count) {
		int count1 = Math.min(s1.length(), count);
		int count2 = Math.min(s2.length(), count);
		return StringUtils3.substring(s1, 0, count1).compareTo(StringUtils3.substring(s2, 0, count2));
	}

	/**
	 * Reads an optional sign and the leading digits and ignores the rest; anything unparsable,
	 * such as no digits or an overflowing run, yields 0.
	 */
	public int parseInt(String text) {
		if (text == null || text.length() == 0) return 0;
		int start = 0, end = 0;
		// skip a leading sign
		if ('-' == text.charAt(0)) start++;
		else if ('+' == text.charAt(0)) start++;
		// locate the end of the digits
		for (end = start; end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9'; end++)
			;
		try {
			// keep a leading minus sign
			if ('-' == text.charAt(0)) start--;
			// For -12ab the digit scan stops at 3 and start steps back to 0, so the range covers
			// -12; for +7 the plus is skipped and 7 is parsed.
			return Integer.parseInt(StringUtils3.substring(text, start, end));
		} catch (Exception ex) {
			return 0;
		}
	}

	public int parseIntValue(String text) {
		return parseInt(text);
	}


	/**
	 * Encodes booleans as 1 and 0 rather than true and false.
	 */
	public static String boolToString(boolean value) {
		return value ? "1" : "0";
	}

	public static String intToString(int value) {
		return value + "";
	}

	/**
	 * Returns the same reference, since strings are immutable.
	 */
	public static String copyString(String text) {
		return text;
	}
}
