package JalraTor;

/**
 * DATE_SUB(date, INTERVAL n unit) becomes DATEADD(unit, -n, date).
 */
final class DateSubFunctionRewriter extends DateAddFunctionRewriter {
	public DateSubFunctionRewriter() {
		super("DATE_SUB", true);
	}
}
