package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The ConcatFlatten normalization (SqlParser.normalize, OdbcStatementWriter), which writes nested
 * concatenations as one CONCAT call, the form ODBC takes.
 */
class ConcatExpressionRewriterTest {

	private static String flatten(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		SqlParser.normalize(parser, null, NormalizationOption.buildNormalizationOption(new String[] {"ConcatFlatten"}));
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void nestedConcatenationsBecomeOneConcatInEveryClause() throws Exception {
		assertEquals("SELECT CONCAT(\"a\", \"b\", \"c\") AS \"x\", UPPER(CONCAT(\"a\", 'x')), \"a\" + \"b\" FROM \"t\""
				+ " WHERE CONCAT(\"a\", \"b\", \"c\") = 'xy' GROUP BY CONCAT(\"a\", \"b\") ORDER BY CONCAT(\"a\", \"c\")",
			flatten("SELECT a || b || c AS x, UPPER(a || 'x'), a + b FROM t WHERE a || (b || c) = 'xy' GROUP BY a || b ORDER BY a || c"));
		assertEquals("SELECT \"x\" FROM (SELECT CONCAT(\"a\", \"b\") AS \"x\" FROM \"t\") \"q\" UNION SELECT CONCAT(\"c\", \"d\") FROM \"u\"",
			flatten("SELECT x FROM (SELECT a || b AS x FROM t) q UNION SELECT c || d FROM u"));
	}
}
