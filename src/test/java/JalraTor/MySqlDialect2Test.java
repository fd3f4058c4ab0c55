package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValueExpression;

import org.junit.jupiter.api.Test;

class MySqlDialect2Test {

	private static SqlParser parse(String sql) {
		return SqlParser.ParseAll(sql, MySqlDialect2.getInstance())[0];
	}

	private static SqlStatement statement(String sql) {
		SqlParser parser = parse(sql);
		assertNull(parser.getFailedParseException(), sql);
		return parser.getStatement();
	}

	private static String call(String sql) {
		SqlFormulaColumn f = (SqlFormulaColumn) statement(sql).getColumns().get(0);
		StringBuilder text = new StringBuilder(f.getColumnName()).append('(');
		for (SqlExpression p : f.getParameters()) {
			text.append(p instanceof SqlValueExpression ? ((SqlValueExpression) p).getValueAsString() : p.toString()).append(',');
		}
		return text.append(')').toString();
	}

	private static String log(String sql) throws Exception {
		return MySqlDialect2.getInstance().build(statement(sql));
	}

	@Test
	void systemVariablesAndPositionBecomeFunctionCalls() {
		assertEquals("MYSQL_SYSTEM_VARIABLE(version,GLOBAL,)", call("SELECT @@version"));
		assertEquals("MYSQL_SYSTEM_VARIABLE(sql_mode,SESSION,)", call("SELECT @@SESSION.sql_mode"));
		assertEquals("POSITION(b,abc,)", call("SELECT POSITION('b' IN 'abc')"));
	}

	@Test
	void setStatementsKeepEachScopeNameAndValue() {
		SetStatement set = (SetStatement) statement("SET GLOBAL max_connections = 5, SESSION sql_mode = 'x', @v = 'a'");
		assertEquals(3, set.getCount());
		assertEquals("GLOBAL max_connections 5", set.getVariableScope(0) + " " + set.getVariableName(0) + " " + set.getVariableValue(0));
		assertEquals("SESSION sql_mode x", set.getVariableScope(1) + " " + set.getVariableName(1) + " " + set.getVariableValue(1));
		assertEquals("@ v a", set.getVariableScope(2) + " " + set.getVariableName(2) + " " + set.getVariableValue(2));

		assertEquals("utf8.utf8_bin", ((SetStatement) statement("SET NAMES utf8 COLLATE utf8_bin")).getVariableValue(0));
		set = (SetStatement) statement("SET NAMES utf8, @v = 'a'");
		assertEquals("utf8 a", set.getVariableValue(0) + " " + set.getVariableValue(1));
		assertEquals("CHARACTER SET", ((SetStatement) statement("SET CHARACTER SET latin1")).getVariableName(0));
		assertEquals("TRANSACTION", ((SetStatement) statement("SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED")).getVariableName(0));
		assertNotNull(parse("SET").getFailedParseException());
	}

	@Test
	void aBareVariableReadsItsLimit() {
		VariableStatement v = (VariableStatement) statement("@@tx_isolation LIMIT 10, 5");
		assertEquals("tx_isolation 10 5", v.getVariableName() + " " + v.getOffset() + " " + v.getRowCount());
		v = (VariableStatement) statement("@x LIMIT 5 OFFSET 10");
		assertEquals("x 10 5", v.getVariableName() + " " + v.getOffset() + " " + v.getRowCount());
		v = (VariableStatement) statement("@@autocommit");
		assertEquals("autocommit 0 0", v.getVariableName() + " " + v.getOffset() + " " + v.getRowCount());
	}

	@Test
	void accountAndDatabaseStatementsAreLoggedWithTheirSecretsMasked() throws Exception {
		assertEquals("CREATE USER bob IDENTIFIED BY '*****'", log("CREATE USER bob@'%' IDENTIFIED BY 'pw'"));
		assertEquals("CREATE USER IF NOT EXISTS bob IDENTIFIED BY '*****'", log("CREATE USER IF NOT EXISTS 'bob'@'%' IDENTIFIED BY 'pw'"));
		assertEquals("CREATE DATABASE IF NOT EXISTS shop DRIVER = 'd', DBURL = 'Password=********;x=1'",
				log("CREATE DATABASE IF NOT EXISTS shop DRIVER = 'd', dburl = 'Password=pw;x=1'"));
		assertEquals("ALTER DATABASE shop VERSION = '2'", log("ALTER DATABASE shop version = '2'"));
		assertEquals("ALTER USER bob IDENTIFIED BY '*****'", log("ALTER USER bob@localhost IDENTIFIED BY 'pw'"));
		assertEquals("ALTER USER bob IDENTIFIED BY '*****'", log("ALTER USER bob IDENTIFIED BY 'pw'"));
	}

	@Test
	void updateAndDeleteWithLimitAreRefused() {
		assertNotNull(parse("UPDATE t SET a = 1 LIMIT 2").getFailedParseException());
		assertNotNull(parse("DELETE FROM t WHERE a = 1 LIMIT 3").getFailedParseException());
	}
}
