package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import JalraTor.AbstractOdbcConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statement jobs on a connection from DriverManager. Statements stay behind the licence check, so
 * each test makes them as the connection would once the check passed: through the driver's own
 * class factory, with the arguments the connection hands it.
 */
class StatementJobsTest {

	@TempDir
	Path dir;

	private final JDBCODBCJDBCClassFactory factory = new JDBCODBCJDBCClassFactory();

	private AbstractOdbcConnection connect() throws SQLException {
		return (AbstractOdbcConnection) DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"));
	}

	private PreparedStatement prepare(AbstractOdbcConnection connection, String sql) throws SQLException {
		return factory.createPreparedStatement(sql, connection, 2, 1003, 1007, 2);
	}

	@Test
	void sqlTextRunsAndBatches() throws Exception {
		try (AbstractOdbcConnection connection = connect(); Statement statement = factory.createStatement(connection, 1003, 1007, 2)) {
			statement.executeUpdate("CREATE TABLE items (id INTEGER, name VARCHAR(20))");
			statement.addBatch("INSERT INTO items VALUES (1, 'one')");
			statement.addBatch("INSERT INTO items VALUES (2, 'two')");
			assertArrayEquals(new int[] { 1, 1 }, statement.executeBatch());
			assertTrue(statement.execute("SELECT name FROM items WHERE id = 2"));
			ResultSet rows = statement.getResultSet();
			assertTrue(rows.next());
			assertEquals("two", rows.getString(1));
			assertFalse(rows.next());
			assertThrows(SQLException.class, () -> statement.executeQuery("SELECT missing FROM items"));
		}
	}

	@Test
	void anUpdateAfterTheLastResultReportsItsCount() throws Exception {
		try (AbstractOdbcConnection connection = connect(); Statement statement = factory.createStatement(connection, 1003, 1007, 2)) {
			statement.executeUpdate("CREATE TABLE items (id INTEGER)");
			assertFalse(statement.getMoreResults());
			assertFalse(statement.execute("INSERT INTO items VALUES (1)"));
			assertEquals(1, statement.getUpdateCount());
		}
	}

	@Test
	void preparedStatementsSendValuesStreamsAndBatches() throws Exception {
		try (AbstractOdbcConnection connection = connect()) {
			factory.createStatement(connection, 1003, 1007, 2).executeUpdate("CREATE TABLE bt (id INTEGER, b BLOB)");
			PreparedStatement insert = prepare(connection, "INSERT INTO bt VALUES (?, ?)");
			insert.setInt(1, 1);
			insert.setBytes(2, new byte[] { 1, 1 });
			assertEquals(1, insert.executeUpdate());
			insert.setInt(1, 2);
			insert.setBinaryStream(2, new ByteArrayInputStream(new byte[] { 2, 2 }), 2);
			assertEquals(1, insert.executeUpdate());
			insert.setInt(1, 3);
			insert.setBytes(2, new byte[] { 3, 3 });
			insert.executeUpdate();
			PreparedStatement batch = prepare(connection, "INSERT INTO bt VALUES (?, ?)");
			batch.setInt(1, 4);
			batch.setBytes(2, new byte[] { 4, 4 });
			batch.executeUpdate();
			batch.setInt(1, 5);
			batch.setBinaryStream(2, new ByteArrayInputStream(new byte[] { 5, 5 }), 2);
			batch.addBatch();
			batch.setInt(1, 6);
			batch.setNull(2, Types.VARBINARY);
			batch.addBatch();
			assertArrayEquals(new int[] { 1, 1 }, batch.executeBatch());
			assertThrows(SQLException.class, () -> insert.setInt(3, 0));

			PreparedStatement select = prepare(connection, "SELECT b FROM bt WHERE id = ?");
			for (int id = 1; id <= 5; id++) {
				select.setInt(1, id);
				ResultSet rows = select.executeQuery();
				assertTrue(rows.next());
				assertArrayEquals(new byte[] { (byte) id, (byte) id }, rows.getBytes(1), "row " + id);
			}
			select.setInt(1, 6);
			ResultSet rows = select.executeQuery();
			assertTrue(rows.next());
			assertNull(rows.getBytes(1));
			assertTrue(rows.wasNull());
		}
	}

	@Test
	void resultsCarryTheirMetadataAndColumnStreams() throws Exception {
		try (AbstractOdbcConnection connection = connect(); Statement statement = factory.createStatement(connection, 1003, 1007, 2)) {
			statement.executeUpdate("CREATE TABLE items (id INTEGER, name VARCHAR(20))");
			statement.executeUpdate("INSERT INTO items VALUES (7, 'seven')");
			ResultSet rows = statement.executeQuery("SELECT id, name FROM items");
			ResultSetMetaData meta = rows.getMetaData();
			assertEquals(2, meta.getColumnCount());
			assertEquals("name", meta.getColumnName(2));
			assertEquals(Types.INTEGER, meta.getColumnType(1));
			assertEquals(2, rows.findColumn("name"));
			assertTrue(rows.next());
			assertEquals(7, rows.getInt("id"));
			try (Reader name = rows.getCharacterStream(2)) {
				char[] text = new char[10];
				assertEquals("seven", new String(text, 0, name.read(text)));
			}
			assertFalse(rows.next());
			assertThrows(SQLException.class, () -> rows.findColumn("missing"));
		}
	}

	@Test
	void rollbackUndoesAndCommitKeeps() throws Exception {
		try (AbstractOdbcConnection connection = connect(); Statement statement = factory.createStatement(connection, 1003, 1007, 2)) {
			statement.executeUpdate("CREATE TABLE items (id INTEGER)");
			connection.setAutoCommit(false);
			statement.executeUpdate("INSERT INTO items VALUES (1)");
			connection.rollback();
			statement.executeUpdate("INSERT INTO items VALUES (2)");
			connection.commit();
			ResultSet rows = statement.executeQuery("SELECT id FROM items");
			assertTrue(rows.next());
			assertEquals(2, rows.getInt(1));
			assertFalse(rows.next());
		}
	}

	@Test
	void aCallableStatementReturnsItsOutParameter() throws Exception {
		try (AbstractOdbcConnection connection = (AbstractOdbcConnection) DriverManager.getConnection("jdbc:jdbcodbc:" + LocalPostgres.odbcConnection())) {
			factory.createStatement(connection, 1003, 1007, 2)
					.executeUpdate("CREATE OR REPLACE FUNCTION add2(a integer, b integer, OUT s integer) AS 'SELECT a + b' LANGUAGE sql");
			CallableStatement call = factory.createCallableStatement("{call add2(?, ?, ?)}", connection, 1003, 1007, 2);
			call.setInt(1, 40);
			call.setInt(2, 2);
			call.registerOutParameter(3, Types.INTEGER);
			call.execute();
			assertEquals(42, call.getInt(3));
			CallableStatement unknown = factory.createCallableStatement("{call missing2(?)}", connection, 1003, 1007, 2);
			unknown.setInt(1, 1);
			assertTrue(assertThrows(SQLException.class, unknown::execute).getMessage().contains("does not exist"));
		}
	}
}
