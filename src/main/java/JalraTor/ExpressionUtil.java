package JalraTor;

/**
 * Helpers that the SQL statements share while they parse and inspect their expressions.
 */
public final class ExpressionUtil {
	private ExpressionUtil() {
	}

	/**
	 * True for a null name or one of white space only, such as a table without an alias.
	 */
	public static boolean isBlank(String name) {
		return name == null || name.trim().length() == 0;
	}

	public static boolean hasValue(String name) {
		return !isBlank(name);
	}
}
