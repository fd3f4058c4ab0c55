package JalraTor;

/**
 * The row counts and time of the tables of a join, looked up by table name; -1 for a table that
 * the statistics do not cover.
 */
public interface JoinRowStats {
	int getCount(String name);

	long getTime(String name);

	int getForwardCount(String tableAlias);

	int getBackwardCount(String tableAlias);
}
