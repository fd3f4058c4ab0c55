package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The rewrite of MySQL functions that SqlStatementRouter runs on each parsed statement before it
 * executes it.
 */
class ColumnRewriter2Test {

	private static String rewrite(String sql) throws Exception {
		SqlParser parser = SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0];
		new ColumnRewriter2("db1").modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void nullFunctionsBecomeSearchedCase() throws Exception {
		assertEquals("SELECT CASE WHEN \"a\" IS NOT NULL THEN \"a\" ELSE 0 END AS \"x\", CASE WHEN \"a\" IS NULL THEN 1 ELSE 0 END,"
				+ " CASE WHEN \"a\" = 0 THEN NULL ELSE \"a\" END, ISNULL(\"a\", 1) FROM \"t\" WHERE CASE WHEN \"b\" IS NOT NULL THEN \"b\" ELSE 1 END = 1",
			rewrite("SELECT IFNULL(a, 0) AS x, ISNULL(a), NULLIF(a, 0), ISNULL(a, 1) FROM t WHERE IFNULL(b, 1) = 1"));
	}

	@Test
	void dateFunctionsBecomeDateAddDateDiffAndDatePart() throws Exception {
		assertEquals("SELECT DATEADD('DAY', 3, \"d\"), DATEADD('MONTH', 2 * -1, \"d\"), DATEDIFF('HOUR', \"d\", \"e\"),"
				+ " DATEPART('MICROSECOND', \"d\") AS \"EXTRACT\", FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd') FROM \"t\"",
			rewrite("SELECT DATE_ADD(d, INTERVAL 3 DAY), DATE_SUB(d, INTERVAL 2 MONTH), TIMESTAMPDIFF(HOUR, d, e), MICROSECOND(d), UTC_DATE() FROM t"));
	}

	@Test
	void rowNumberOrdersTheRowsAndDatabaseTakesTheName() throws Exception {
		assertEquals("SELECT _ROW_NUMBER_() AS \"n\", DATABASE('db1') FROM \"t\" ORDER BY \"a\"",
			rewrite("SELECT ROW_NUMBER() OVER (ORDER BY a) AS n, DATABASE() FROM t"));
		assertEquals("SELECT ROW_NUMBER() OVER (PARTITION BY \"b\" ORDER BY \"a\") FROM \"t\"",
			rewrite("SELECT ROW_NUMBER() OVER (PARTITION BY b ORDER BY a) FROM t"));
	}

	@Test
	void theDatePartOfTimestampFunctionsAndExtractIsAKeyword() throws Exception {
		assertEquals("SELECT DATEADD('MINUTE', 5, \"d\"), DATEADD('MILLISECOND', 5000 / 1000, \"d\"), DATEPART('YEAR', \"d\") AS \"EXTRACT\","
				+ " (((DATEPART('HOUR', \"d\") * 100) + DATEPART('MINUTE', \"d\")) * 100) + DATEPART('SECOND', \"d\") AS \"hs\" FROM \"t\"",
			rewrite("SELECT TIMESTAMPADD(MINUTE, 5, d), TIMESTAMPADD(MICROSECOND, 5000, d), EXTRACT(YEAR FROM d), EXTRACT(HOUR_SECOND FROM d) AS hs FROM t"));
	}
}
