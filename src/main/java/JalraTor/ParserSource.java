package JalraTor;

import cdata.sql.SqlParser;

interface ParserSource {
	SqlParser[] getParsers();
	boolean isReady();
	int getCount();

	/**
	 * Whether the composed queries must go back through the execution model to run.
	 */
	boolean requiresReentry();
}
