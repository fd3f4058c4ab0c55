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

		session.currentDatabase = new Statement2("crm", "SQLite", "") {};
		assertEquals("crm", target(session, "SELECT * FROM orders"));
		assertEquals("sales", target(session, "SELECT * FROM sales.orders"));
	}
}
