package JalraTor;

import cdata.sql.SqlParser;

interface ParserSource {
	SqlParser[] getParsers();
	boolean isReady();
	int getCount();
}
