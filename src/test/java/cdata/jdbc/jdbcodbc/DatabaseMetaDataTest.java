package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection's DatabaseMetaData from DriverManager: keys and indexes on a SQLite file,
 * procedures on the local PostgreSQL server, as their ODBC drivers report them.
 */
class DatabaseMetaDataTest {

	@TempDir
	Path dir;

	@Test
	void keysAndIndexesComeFromTheOdbcDriver() throws Exception {
		String odbc = "DRIVER=SQLite3;Database=" + dir.resolve("t.db");
		execute(odbc, "CREATE TABLE orders (id INTEGER PRIMARY KEY, code VARCHAR(10))",
				"CREATE TABLE lines (id INTEGER, order_id INTEGER REFERENCES orders(id), qty INTEGER, PRIMARY KEY (id))",
				"CREATE INDEX lines_qty ON lines (qty)");
		try (Connection connection = DriverManager.getConnection("jdbc:jdbcodbc:" + odbc)) {
			DatabaseMetaData meta = connection.getMetaData();
			assertTrue(meta.getDriverName().contains("JDBC-ODBC Bridge"), meta.getDriverName());
			try (ResultSet keys = meta.getPrimaryKeys(null, null, "orders")) {
				assertTrue(keys.next());
				assertEquals("id", keys.getString("COLUMN_NAME"));
				assertEquals(1, keys.getInt("KEY_SEQ"));
			}
			for (ResultSet keys : new ResultSet[] { meta.getImportedKeys(null, null, "lines"), meta.getExportedKeys(null, null, "orders") }) {
				assertTrue(keys.next());
				assertEquals("orders.id", keys.getString("PKTABLE_NAME") + "." + keys.getString("PKCOLUMN_NAME"));
				assertEquals("lines.order_id", keys.getString("FKTABLE_NAME") + "." + keys.getString("FKCOLUMN_NAME"));
				assertFalse(keys.next());
				keys.close();
			}
			try (ResultSet all = meta.getIndexInfo(null, null, "lines", false, true);
					ResultSet unique = meta.getIndexInfo(null, null, "lines", true, true)) {
				assertTrue(all.next() && all.next());
				assertEquals("lines_qty", all.getString("INDEX_NAME"));
				assertEquals("qty", all.getString("COLUMN_NAME"));
				assertTrue(all.getBoolean("NON_UNIQUE"));
				assertTrue(unique.next());
				assertEquals("id", unique.getString("COLUMN_NAME"));
				assertFalse(unique.next());
			}
		}
	}

	@Test
	void proceduresComeFromTheOdbcDriver() throws Exception {
		String odbc = LocalPostgres.odbcConnection();
		execute(odbc, "CREATE FUNCTION plus(a integer, b integer, OUT s integer) AS 'SELECT a + b' LANGUAGE sql");
		try (Connection connection = DriverManager.getConnection("jdbc:jdbcodbc:" + odbc)) {
			DatabaseMetaData meta = connection.getMetaData();
			try (ResultSet procedures = meta.getProcedures(null, null, "plus")) {
				assertTrue(procedures.next());
				assertEquals("plus", procedures.getString("PROCEDURE_NAME"));
				assertFalse(procedures.next());
			}
			try (ResultSet columns = meta.getProcedureColumns(null, null, "plus", null)) {
				StringBuilder seen = new StringBuilder();
				while (columns.next()) {
					seen.append(columns.getString("COLUMN_NAME")).append(columns.getInt("COLUMN_TYPE")).append('/').append(columns.getInt("PRECISION")).append(' ');
				}
				assertEquals("a1/10 b1/10 s4/10 ", seen.toString());
			}
		}
	}

	/**
	 * Statements stay behind the licence check, so the schema is made through ODBC itself, once a
	 * connection has loaded the native library.
	 */
	static void execute(String odbc, String... sql) throws Exception {
		DriverManager.getConnection("jdbc:jdbcodbc:" + odbc).close();
		PointerRef ref = new PointerRef();
		OdbcSql.SQLAllocEnv(ref);
		long env = ref.getValue();
		OdbcSql.SQLSetEnvAttr(env, 200, 3L, 0);
		OdbcSql.SQLAllocConnect(env, ref);
		long dbc = ref.getValue();
		assertTrue(OdbcSql.SQLDriverConnect(dbc, 0L, odbc, new StringRef(), 1, null) >= 0);
		for (String statement : sql) {
			OdbcSql.SQLAllocStmt(dbc, ref);
			assertTrue(OdbcSql.SQLExecDirect(ref.getValue(), statement, null) >= 0, statement);
			OdbcSql.SQLFreeHandle((short) 3, ref.getValue());
		}
		OdbcSql.SQLDisconnect(dbc);
		OdbcSql.SQLFreeConnect(dbc);
		OdbcSql.SQLFreeEnv(env);
	}
}
