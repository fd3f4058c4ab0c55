package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * MySQL's EXTRACT as the statement router rewrites it (ColumnRewriter2): a compound part becomes
 * DATEPART terms scaled by two digits a unit, six for microseconds.
 */
class ExtractFunctionTest {

	private static String rewrite(String sql) throws Exception {
		SqlParser parser = SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0];
		new ColumnRewriter2("db1").modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void compoundPartsBecomeScaledDateParts() throws Exception {
		assertEquals("SELECT (((DATEPART('HOUR', \"d\") * 100) + DATEPART('MINUTE', \"d\")) * 100) + DATEPART('SECOND', \"d\") AS \"x\","
				+ " (((DATEPART('MINUTE', \"d\") * 100) + DATEPART('SECOND', \"d\")) * 1000000) + DATEPART('MICROSECOND', \"d\") AS \"m\","
				+ " (DATEPART('YEAR', \"d\") * 100) + DATEPART('MONTH', \"d\") AS \"y\", DATEPART('YEAR', \"d\") AS \"EXTRACT\" FROM \"t\"",
			rewrite("SELECT EXTRACT('HOUR_SECOND', d) AS x, EXTRACT('MINUTE_MICROSECOND', d) AS m, EXTRACT('YEAR_MONTH', d) AS y,"
				+ " EXTRACT('YEAR', d) FROM t"));
		assertThrows(ConnectorException.class, () -> rewrite("SELECT EXTRACT('A_B_C', d) FROM t"));
	}
}
