package JalraTor;

import cdata.sql.SqlParser;

import java.util.List;

/**
 * Provides parsers for composed queries, plus what they depend on and how they must run.
 */
interface ParserSource {
	SqlParser[] getParsers();
	boolean isReady();
	int getCount();

	/**
	 * The nodes of other tables whose values the composed queries depend on.
	 */
	List<ChannelAccess> getDependencies();

	/**
	 * Whether the composed queries must go back through the execution model to run.
	 */
	boolean requiresReentry();
}
