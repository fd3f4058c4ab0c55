package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The OperationExpression normalization that a statement runs (BaseStatement2, through
 * SqlParser.normalize), which pushes negations down with NegationPushdownModifier.
 */
class NegationPushdownModifierTest {

	private static String normalize(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		SqlParser.normalize(parser, null, NormalizationOption.buildNormalizationOption(new String[] {"OperationExpression"}));
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void aNegationInsideAnOperationBecomesASubtractionFromZero() throws Exception {
		assertEquals("SELECT (0 - \"a\") + 1 AS \"x\", \"a\" - (0 - \"b\") AS \"y\" FROM \"t\" WHERE ((0 - \"a\") + 1) > 2",
			normalize("SELECT NEGATE(a) + 1 AS x, a - -b AS y FROM t WHERE -a + 1 > 2"));
		assertEquals("SELECT \"x\" FROM (SELECT (0 - \"a\") + 1 AS \"x\" FROM \"t\") \"q\"",
			normalize("SELECT x FROM (SELECT -a + 1 AS x FROM t) q"));
	}

	@Test
	void aNegatedAggregateArgumentMovesOutsideWithMinAndMaxSwapped() throws Exception {
		assertEquals("SELECT -(MAX(\"a\")), -(MIN(\"b\")), -(SUM(\"a\")) FROM \"t\"",
			normalize("SELECT MIN(NEGATE(a)), MAX(-b), SUM(-a) FROM t"));
	}
}
