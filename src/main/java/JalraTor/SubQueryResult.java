package JalraTor;

/**
 * The cached rows of a correlated sub-query, stepped along with the rows of the table that
 * drives it.
 */
public interface SubQueryResult {
	/**
	 * Moves to the next cached result; with force the cache starts over. False once there is no
	 * next result.
	 */
	boolean resetCache(boolean force);

	boolean keepOpen();

	void closeCache() throws Exception;
}
