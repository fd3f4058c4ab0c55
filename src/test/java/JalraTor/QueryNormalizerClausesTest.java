package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class QueryNormalizerClausesTest {

	private static String normalize(String sql, String... options) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		parser.normalize(NormalizationOption.buildNormalizationOption(options), null);
		return SqlBuilder.createBuilder().build(parser.getStatement()).replace("\"", "");
	}

	@Test
	void selectListAliasesAndTheExpressionsTheyNameReplaceEachOther() throws Exception {
		assertEquals("SELECT a + 1 AS x, COUNT(*) FROM t GROUP BY a + 1",
				normalize("SELECT a + 1 AS x, COUNT(*) FROM t GROUP BY x", "ReplaceAliasInGroupBy"));
		assertEquals("SELECT a + 1 AS x FROM t ORDER BY a + 1 DESC, b",
				normalize("SELECT a + 1 AS x FROM t ORDER BY x DESC, b", "ReplaceAliasInOrderBy"));
		assertEquals("SELECT a AS x, COUNT(*) AS n FROM t GROUP BY a HAVING COUNT(*) > 1",
				normalize("SELECT a AS x, COUNT(*) AS n FROM t GROUP BY a HAVING n > 1", "ReplaceAliasInHaving"));

		assertEquals("SELECT UPPER(a) AS x, COUNT(*) FROM t GROUP BY x",
				normalize("SELECT UPPER(a) AS x, COUNT(*) FROM t GROUP BY UPPER(a)", "ReplaceByAliasInGroupBy"));
		assertEquals("SELECT a, COUNT(*) AS n FROM t GROUP BY a HAVING n > 1",
				normalize("SELECT a, COUNT(*) AS n FROM t GROUP BY a HAVING COUNT(*) > 1", "ReplaceByAliasInHaving"));
	}

	@Test
	void theDefaultNormalizationsQualifyColumnsAndWildcardsAndNumberADuplicateAliasOfTheSameTableOnly() throws Exception {
		String[] defaults = NormalizationOption.DEFAULT_NORMALIZATIONS;
		assertEquals("SELECT t.* FROM t", normalize("SELECT * FROM t", defaults));
		assertEquals("SELECT t.*, y.* FROM t INNER JOIN u y ON t.id = y.id", normalize("SELECT * FROM t INNER JOIN u y ON t.id = y.id", defaults));
		assertEquals("SELECT s.a, v.b FROM (SELECT a FROM t) s INNER JOIN (SELECT b FROM u) v ON 1 = 1",
				normalize("SELECT s.a, b FROM (SELECT a FROM t) s INNER JOIN (SELECT b FROM u) v ON 1 = 1", defaults));

		assertEquals("SELECT x.a AS c, x.b AS c1 FROM t x", normalize("SELECT x.a AS c, x.b AS c FROM t x", defaults));
		assertEquals("SELECT t.a AS c, b AS c1 FROM t", normalize("SELECT t.a AS c, b AS c FROM t", defaults));
		assertEquals("SELECT t.a AS c, u.b AS c FROM t INNER JOIN u ON t.id = u.id",
				normalize("SELECT t.a AS c, u.b AS c FROM t INNER JOIN u ON t.id = u.id", defaults));
	}

	@Test
	void criteriaAreRewrittenIntoSimplerEquivalents() throws Exception {
		assertEquals("SELECT a FROM t WHERE a IN (1, 2, 3)",
				normalize("SELECT a FROM t WHERE a = 1 OR a = 2 OR a = 3", "ReplaceOrLogicalOperatorWithInClause"));
		assertEquals("SELECT a FROM t WHERE a < 3 AND a > 2",
				normalize("SELECT a FROM t WHERE a > 1 AND a < 3 AND a > 2", "CombineCriteria"));
		assertEquals("SELECT a FROM t WHERE a < 3", normalize("SELECT a FROM t WHERE a < 1 OR a < 3", "CombineCriteria"));
		assertEquals("SELECT a FROM t WHERE a = 2", normalize("SELECT a FROM t WHERE 1 = 1 AND a = 2", "MinimizeCriteria"));
		assertEquals("SELECT a FROM t WHERE a <> 1", normalize("SELECT a FROM t WHERE NOT a = 1", "CriteriaWithNot"));
		assertEquals("SELECT a FROM t WHERE a > 1 AND b = 'x'", normalize("SELECT a FROM t WHERE 1 < a AND 'x' = b", "Criteria"));
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.id WHERE t.id = 5 AND u.id = 5",
				normalize("SELECT t.a FROM t INNER JOIN u ON t.id = u.id WHERE t.id = 5", "CriteriaInJoin"));
		assertEquals("SELECT a FROM t WHERE a NOT IN (1, 2) AND a IS NOT NULL",
				normalize("SELECT a FROM t WHERE CASE WHEN a IN (1, 2) OR a IS NULL THEN 1 ELSE 0 END <> 1", "ReplaceCaseWithNotIn"));
		assertEquals("SELECT a FROM t WHERE a = 1 OR (b = 2 AND c = 3)",
				normalize("SELECT a FROM t WHERE a = 1 OR b = 2 AND c = 3", "WrapSubExpr"));
	}

	@Test
	void anInTermOverTheWholeSameTableStillDropsRowsWhoseColumnIsNull() throws Exception {
		assertEquals("DELETE FROM t WHERE a = 1 AND b IS NOT NULL",
				normalize("DELETE FROM t WHERE a = 1 AND b IN (SELECT b FROM t)", "MinimizeCriteria"));
	}

	@Test
	void odbcFunctionEscapesAreSubstitutedAndAnOtherOneIsWrittenBackAsAnEscape() throws Exception {
		assertEquals("SELECT CHAR_LENGTH(RTRIM(a)), REPLICATE(a, 2), {fn UCASE(a)} FROM t",
				normalize("SELECT {fn LENGTH(a)}, {fn REPEAT(a, 2)}, {fn UCASE(a)} FROM t", "FunctionSubstitute"));
	}
}
