package JalraTor;

/**
 * Log categories of the cache data checks.
 */
class Definitions
{
	public static final LogCategory LogCategoryEF = new LogCategory("EF");
}
