package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class QueryItemResolverTest {

	private static String item(String sql, int behavior, String key) throws Exception {
		return (String) new QueryItemResolver(SqlParser.Parse(sql), new QueryParameterCollection(), behavior).getValues(key).get(0);
	}

	@Test
	void eachQueryKeyGivesItsPartOfTheStatementOrNothing() throws Exception {
		String select = "SELECT a, b AS c FROM s.t JOIN u ON t.x = u.x WHERE a = 1 GROUP BY a ORDER BY b DESC LIMIT 5 OFFSET 2";
		assertEquals(select, item(select, 0, "Query"));
		assertEquals("\"a\", \"b\" AS \"c\"", item(select, 0, "SelectColumns"));
		assertEquals("True", item(select, 0, "IsJoin"));
		assertEquals("\"u\"", item(select, 0, "JoinTable"));
		assertEquals("\"a\" = 1", item(select, 0, "Criteria"));
		assertEquals("", item("SELECT a FROM t", 0, "Criteria"));
		assertEquals("\"b\" DESC", item(select, 0, "OrderBy"));
		assertEquals("\"a\"", item(select, 0, "GroupBy"));
		assertEquals("5 2", item(select, 0, "Limit") + " " + item(select, 0, "Offset"));
		assertEquals("", item(select, 0, "InsertSelect"));
		assertEquals("False True", item(select, 0, "IsSchemaOnly") + " " + item(select, 2, "IsSchemaOnly"));

		String insert = "INSERT INTO t (a, b) SELECT x, y FROM u";
		assertEquals("False", item(insert, 0, "IsJoin"));
		assertEquals("", item(insert, 0, "JoinTable"));
		assertEquals("\"a\", \"b\"", item(insert, 0, "BulkOperationColumns"));
		assertEquals("\"x\", \"y\"", item(insert, 0, "TempTableColumns"));
		assertEquals("a,c", item("UPDATE t SET a = NULL, b = 1, c = @p WHERE id = 1", 0, "NullUpdates"));
	}

	@Test
	void anUpdateFromASubqueryKeepsItsWhereClause() throws Exception {
		assertEquals("\"id\" = 1", item("UPDATE t (a, b) = (SELECT x + 1, y FROM u) WHERE id = 1", 0, "Criteria"));
	}
}
