package cdata.sql;

/**
 * Function search options.
 */
public class FunctionSearchOptions {
	/**
	 * Auto function search option
	 */
	public static final int SEARCH_OPTION_AUTO = 0;

	/**
	 * Client-side function search option
	 */
	public static final int SEARCH_OPTION_CLIENT = 1;

	/**
	 * Server-side function search option
	 */
	public static final int SEARCH_OPTION_SERVER = 2;
}
