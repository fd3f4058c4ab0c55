package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class QueryNormalizerJoinsTest {

	private static String normalize(String sql, String... options) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		parser.normalize(NormalizationOption.buildNormalizationOption(options), null);
		return SqlBuilder.createBuilder().build(parser.getStatement()).replace("\"", "");
	}

	@Test
	void nestedJoinsBecomeOneChainWithEveryTableAndAnOuterJoinOfANestedJoinIsRefused() throws Exception {
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.id INNER JOIN v ON u.id = v.id",
				normalize("SELECT t.a FROM t INNER JOIN (u INNER JOIN v ON u.id = v.id) ON t.id = u.id", "NestedJoin"));
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.id INNER JOIN v ON u.id = v.id INNER JOIN w ON v.id = w.id",
				normalize("SELECT t.a FROM t INNER JOIN (u INNER JOIN (v INNER JOIN w ON v.id = w.id) ON u.id = v.id) ON t.id = u.id", "NestedJoin"));
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.id LEFT JOIN v ON u.id = v.id",
				normalize("SELECT t.a FROM (t INNER JOIN u ON t.id = u.id) LEFT JOIN v ON u.id = v.id", "NestedJoin"));

		Exception refused = assertThrows(ConnectorException.class,
				() -> normalize("SELECT t.a FROM t LEFT JOIN (u INNER JOIN v ON u.id = v.id) ON t.id = u.id", "NestedJoin"));
		assertTrue(refused.getMessage().startsWith("Normalization is not supported"), refused.getMessage());
	}

	@Test
	void rewritesThatResolveTablesKeepEachColumnOnItsOwnTable() throws Exception {
		assertEquals("SELECT t.a, u.b FROM t INNER JOIN u ON t.id = u.id WHERE u.b = 1",
				normalize("SELECT t.a, u.b FROM t INNER JOIN u ON t.id = u.id WHERE u.b = 1", "ExpandAsterisk"));
		assertEquals("SELECT x.a, y.b FROM t x INNER JOIN u y ON x.id = y.id WHERE y.b = 1",
				normalize("SELECT x.a, y.b FROM t x INNER JOIN u y ON x.id = y.id WHERE y.b = 1", "ExpandAsterisk"));
		assertEquals("SELECT t.*, u.* FROM t INNER JOIN u ON t.id = u.id",
				normalize("SELECT * FROM t INNER JOIN u ON t.id = u.id", "ExpandAsterisk"));

		assertEquals("SELECT t.a, u.b FROM t INNER JOIN u ON t.id = u.id WHERE t.k = (SELECT MAX(k) FROM v)",
				normalize("SELECT a, u.b FROM t INNER JOIN u ON t.id = u.id AND t.k = (SELECT MAX(k) FROM v)", "EquiInnerJoin"));

		assertEquals("SELECT a FROM t LEFT SEMI JOIN u ON u.k = t.id AND u.c = 2",
				normalize("SELECT a FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.k = t.id AND u.c = 2)", "SemiAntiJoinEXISTS"));
		assertThrows(ConnectorException.class,
				() -> normalize("SELECT a FROM t WHERE EXISTS (SELECT MAX(k) FROM u WHERE u.k = t.id)", "SemiAntiJoinEXISTS"));
		assertEquals("SELECT a FROM t WHERE EXISTS (SELECT 1)",
				normalize("SELECT a FROM t WHERE EXISTS (SELECT 1)", "ExpandAsterisk"));
		assertEquals("SELECT a FROM t WHERE EXISTS (SELECT 1 FROM u UNION SELECT 2 FROM v)",
				normalize("SELECT a FROM t WHERE EXISTS (SELECT 1 FROM u UNION SELECT 2 FROM v)", "ExpandAsterisk"));
	}

	/**
	 * Flattening an inner join chain moves WHERE equalities into the joins; an OR group, and the
	 * equalities before it, stay in the WHERE.
	 */
	@Test
	void flatteningInnerJoinsKeepsAnOrGroupOfTheWhere() throws Exception {
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.x = u.x INNER JOIN v ON u.y = v.y AND v.z = u.id WHERE t.id = u.id AND (t.a = 1 OR t.a = 2)",
				normalize("SELECT t.a FROM t INNER JOIN u ON t.x = u.x INNER JOIN v ON u.y = v.y WHERE t.id = u.id AND (t.a = 1 OR t.a = 2) AND v.z = u.id", "ImplicitInnerJoin"));
	}

	@Test
	void aConditionMovedOutOfTheThirdJoinLeavesThatJoin() throws Exception {
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.id INNER JOIN v ON u.id = v.id INNER JOIN w ON v.id = w.id WHERE w.k = (SELECT MAX(k) FROM z)",
				normalize("SELECT t.a FROM t INNER JOIN u ON t.id = u.id INNER JOIN v ON u.id = v.id INNER JOIN w ON v.id = w.id AND w.k = (SELECT MAX(k) FROM z)", "EquiInnerJoin"));
	}

	@Test
	void tablesAndColumnsWithoutAnAliasAreKnownByTheirNames() throws Exception {
		assertEquals("SELECT t.*, u.* FROM t INNER JOIN u ON t.id = u.id", normalize("SELECT * FROM t JOIN u ON t.id = u.id", "ResolveTableAlias"));
		assertEquals("SELECT a, a AS a1 FROM t", normalize("SELECT a, a FROM t", "FixUniqueAlias"));
		assertEquals("SELECT * FROM (SELECT a FROM t) ANONYMOUSALIAS__0 INNER JOIN (SELECT b FROM u) ANONYMOUSALIAS__1 ON a = b",
				normalize("SELECT * FROM (SELECT a FROM t) INNER JOIN (SELECT b FROM u) ON a = b", "AnonymousAlias"));
	}

	@Test
	void derivedTablesAreExpandedAndMergedIntoTheOuterQueryKeepingTheColumnNames() throws Exception {
		assertEquals("SELECT s.a, s.b FROM (SELECT a, b FROM t) s", normalize("SELECT * FROM (SELECT a, b FROM t) s", "ExpandAsterisk"));
		assertEquals("SELECT s.a AS x FROM t s WHERE s.a < 5 AND s.a > 1",
				normalize("SELECT s.x FROM (SELECT a AS x FROM t WHERE a > 1) s WHERE s.x < 5", "TableExprWithQuery"));
		assertEquals("SELECT s.a AS x, s.b + 1 AS y FROM t s ORDER BY s.a",
				normalize("SELECT * FROM (SELECT a AS x, b + 1 AS y FROM t) s ORDER BY x", "TableExprWithQuery"));
	}

	@Test
	void theHavingOfAMergedDerivedTableNamesTheOuterAlias() throws Exception {
		assertEquals("SELECT s.a AS x FROM t s GROUP BY s.a HAVING COUNT(s.b) > 1",
				normalize("SELECT s.x FROM (SELECT y.a AS x FROM t y GROUP BY y.a HAVING COUNT(y.b) > 1) s", "TableExprWithQuery"));
	}

	@Test
	void rightAndFullOuterJoinsAreWrittenWithLeftJoins() throws Exception {
		assertEquals("SELECT t.a, u.b FROM u LEFT OUTER JOIN t ON t.id = u.id WHERE u.b = 1",
				normalize("SELECT t.a, u.b FROM t RIGHT OUTER JOIN u ON t.id = u.id WHERE u.b = 1", "RightJoin"));
		assertEquals("SELECT t.a FROM (u LEFT OUTER JOIN t ON t.id = u.id)",
				normalize("SELECT t.a FROM (t RIGHT OUTER JOIN u ON t.id = u.id)", "RightJoin"));
		assertEquals("SELECT x.a FROM u LEFT OUTER JOIN f(1) x ON x.id = u.id",
				normalize("SELECT x.a FROM f(1) x RIGHT OUTER JOIN u ON x.id = u.id", "RightJoin"));
		assertEquals("SELECT q0.* FROM (SELECT t.a, u.b FROM t LEFT OUTER JOIN u ON t.id = u.id"
				+ " UNION SELECT t.a, u.b FROM t RIGHT OUTER JOIN u ON t.id = u.id) q0",
				normalize("SELECT t.a, u.b FROM t FULL OUTER JOIN u ON t.id = u.id", "FullOuterJoin"));
	}

	/** A row limit of a FULL join counts the rows of the union, not of each branch. */
	@Test
	void aFullOuterJoinIsLimitedAfterTheUnion() throws Exception {
		assertEquals("SELECT q0.* FROM (SELECT t.a, u.b FROM t LEFT OUTER JOIN u ON t.id = u.id"
				+ " UNION SELECT t.a, u.b FROM t RIGHT OUTER JOIN u ON t.id = u.id) q0 LIMIT 5",
				normalize("SELECT t.a, u.b FROM t FULL OUTER JOIN u ON t.id = u.id LIMIT 5", "FullOuterJoin"));
	}

	/**
	 * A qualified wildcard is a named column of its table, so t.* over a subquery is merged as the
	 * subquery's own columns, not widened to the inner table's.
	 */
	@Test
	void aQualifiedWildcardOverASubqueryIsMergedAsItsColumns() throws Exception {
		assertEquals("SELECT s.a AS a FROM t s", normalize("SELECT s.* FROM (SELECT a FROM t) s", "TableExprWithQuery"));
	}

	/**
	 * IN (SELECT ...) is a criteria with the subquery on its right and NOT IN its negation; the
	 * rewrite is offered a subquery under AND and NOT in the WHERE.
	 */
	@Test
	void subqueriesUnderAndOrNotBecomeSemiOrAntiJoins() throws Exception {
		assertEquals("SELECT t.a FROM t LEFT SEMI JOIN u ON t.id = u.k WHERE u.c = 2",
				normalize("SELECT a FROM t WHERE id IN (SELECT k FROM u WHERE u.c = 2)", "SemiAntiJoinIN"));
		assertEquals("SELECT t.a FROM t INNER JOIN u ON t.id = u.k WHERE u.c = 2",
				normalize("SELECT a FROM t WHERE id IN (SELECT k FROM u WHERE u.c = 2)", "CriteriaWithSubQuery"));
		assertEquals("SELECT t.a FROM t LEFT ANTI JOIN u ON t.id = u.k", normalize("SELECT a FROM t WHERE id NOT IN (SELECT k FROM u)", "SemiAntiJoinIN"));
		assertEquals("SELECT t.a FROM t LEFT SEMI JOIN u ON t.id = u.k WHERE t.a = 1",
				normalize("SELECT a FROM t WHERE a = 1 AND id IN (SELECT k FROM u)", "SemiAntiJoinIN"));
		assertEquals("SELECT a FROM t LEFT ANTI JOIN u ON u.k = t.id",
				normalize("SELECT a FROM t WHERE NOT EXISTS (SELECT 1 FROM u WHERE u.k = t.id)", "SemiAntiJoinEXISTS"));
	}

	/** Each side of an AND is rewritten on its own: an IN beside a plain condition, and two EXISTS. */
	@Test
	void bothSidesOfAnAndKeepTheirRewrites() throws Exception {
		assertEquals("SELECT t.a FROM t LEFT SEMI JOIN u ON t.id = u.k WHERE t.a = 1 AND u.c = 2",
				normalize("SELECT a FROM t WHERE a = 1 AND id IN (SELECT k FROM u WHERE u.c = 2)", "SemiAntiJoinIN"));
		assertEquals("SELECT a FROM t LEFT SEMI JOIN u ON u.k = t.id LEFT SEMI JOIN v ON v.k = t.id",
				normalize("SELECT a FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.k = t.id) AND EXISTS (SELECT 1 FROM v WHERE v.k = t.id)", "SemiAntiJoinEXISTS"));
	}
}
