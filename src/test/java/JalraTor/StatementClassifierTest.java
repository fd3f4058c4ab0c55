package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

class StatementClassifierTest {

	private static StatementType2 type(String sql) {
		SqlParser parser = SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0];
		return StatementClassifier.classify(parser.getOriginal(), parser.getStatement()).getType();
	}

	@Test
	void eachParsedFormGetsTheTypeThatPrivilegesAreCheckedFor() {
		assertEquals(StatementType2.SELECT, type("SELECT * FROM t"));
		assertEquals(StatementType2.INSERT, type("INSERT INTO t (a) VALUES (1)"));
		assertEquals(StatementType2.UPSERT, type("UPSERT INTO t (a) VALUES (1)"));
		assertEquals(StatementType2.UPDATE, type("UPDATE t SET a = 1"));
		assertEquals(StatementType2.DELETE, type("DELETE FROM t"));
		assertEquals(StatementType2.CREATE_TABLE, type("CREATE TABLE t (a int)"));
		assertEquals(StatementType2.EXEC, type("EXEC p 1"));
		assertEquals(StatementType2.EXEC, type("CALL p(1)"));
		assertEquals(StatementType2.DESCRIBE, type("DESCRIBE t"));
		assertEquals(StatementType2.SHOW_COLUMNS, type("SHOW FULL COLUMNS FROM t"));
		assertEquals(StatementType2.SHOW_TABLES, type("SHOW TABLES"));
		assertEquals(StatementType2.SHOW_OTHERS, type("SHOW DATABASES"));
		assertEquals(StatementType2.SET, type("SET autocommit = 1"));
		assertEquals(StatementType2.SELECT_VARIABLE, type("@@autocommit"));
		assertEquals(StatementType2.USE, type("USE shop"));
		assertEquals(StatementType2.CREATE_USER, type("CREATE USER bob IDENTIFIED BY 'pw'"));
		assertEquals(StatementType2.CREATE_DATABASE, type("CREATE DATABASE shop"));
		assertEquals(StatementType2.ALTER, type("ALTER DATABASE shop VERSION = '2'"));
		assertEquals(StatementType2.DROP, type("DROP USER bob"));
		assertEquals(StatementType2.GRANT, type("GRANT SELECT, CREATE TEMPORARY TABLES ON shop.* TO bob"));
		assertEquals(StatementType2.REVOKE, type("REVOKE ALL PRIVILEGES ON *.* FROM bob"));
		assertEquals(StatementType2.OTHERS, type("COMMIT"));
		assertEquals(StatementType2.OTHERS, type("UPDATE t SET a = 1 LIMIT 2"));
	}
}
