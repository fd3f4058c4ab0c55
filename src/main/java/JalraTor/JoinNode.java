package JalraTor;

import cdata.sql.SqlParser;

/**
 * The queries that one joined table is read with, whether they may be merge-joined, and the
 * offset that the filter built for them gives.
 */
public interface JoinNode {
	SqlParser[] getParsers();

	boolean isReady();

	int getCount();
}
