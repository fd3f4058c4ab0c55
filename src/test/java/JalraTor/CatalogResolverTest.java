package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class CatalogResolverTest {

	private static String target(ConnectionPair session, String sql) {
		SqlParser parser = SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0];
		StatementClassifier statement = StatementClassifier.classify(parser.getOriginal(), parser.getStatement());
		return new CatalogResolver(session).withClassifier(statement).resolve();
	}

	@Test
	void aStatementGoesToItsQualifiedDatabaseElseTheSessionsElseTheInformationSchema() {
		ConnectionPair session = new ConnectionPair();
		assertEquals("INFORMATION_SCHEMA", target(session, "SELECT * FROM orders"));
		assertEquals("sales", target(session, "SELECT * FROM sales.orders"));

		session.currentDatabase = new ServerDatabase("crm", "SQLite", "") {};
		assertEquals("crm", target(session, "SELECT * FROM orders"));
		assertEquals("sales", target(session, "SELECT * FROM sales.orders"));
	}

	@Test
	void describeShowDualJoinsAndSubqueriesEachFindTheirDatabase() {
		ConnectionPair session = new ConnectionPair();
		assertEquals("sales", target(session, "DESCRIBE sales.orders"));
		assertEquals("INFORMATION_SCHEMA", target(session, "DESC orders"));
		assertEquals("sales", target(session, "SHOW TABLES FROM sales"));
		assertEquals("INFORMATION_SCHEMA", target(session, "SHOW DATABASES"));
		assertEquals("b", target(session, "SELECT * FROM a JOIN b.c ON a.x = c.y JOIN d.e ON 1 = 1"));
		assertEquals("q", target(session, "SELECT * FROM (SELECT * FROM q.t) z"));

		session.currentDatabase = new ServerDatabase("crm", "SQLite", "") {};
		assertEquals("crm", target(session, "DESC orders"));
		assertEquals("crm", target(session, "SHOW TABLES"));
		assertEquals("crm", target(session, "COMMIT"));
		assertEquals("INFORMATION_SCHEMA", target(session, "SELECT 1 FROM Dual"));
	}
}
