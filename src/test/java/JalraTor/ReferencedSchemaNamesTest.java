package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class ReferencedSchemaNamesTest {

	private static String[] schemas(String sql) {
		return new ReferencedSchemaNames(SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0]).getSchemaNames();
	}

	@Test
	void eachQualifiedDatabaseIsListedOnceWhereverItIsNamed() {
		assertArrayEquals(new String[] { "a", "b" }, schemas("SELECT * FROM a.t JOIN A.u ON t.x = u.x JOIN b.v ON 1 = 1"));
		assertArrayEquals(new String[] { "q", "r" }, schemas("SELECT * FROM (SELECT * FROM q.t) z WHERE z.a IN (SELECT a FROM r.w)"));
		assertArrayEquals(new String[] { "c" }, schemas("SELECT * FROM c.s.t"));
		assertArrayEquals(new String[0], schemas("SELECT * FROM t"));
	}
}
