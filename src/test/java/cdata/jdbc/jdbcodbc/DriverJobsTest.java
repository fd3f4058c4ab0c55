package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's jobs from its start, DriverManager, against a SQLite file through Debian's SQLite
 * ODBC driver and the native stand-in (stubs/, on java.library.path through surefire).
 */
class DriverJobsTest {

	@TempDir
	Path dir;

	private String url() {
		return "jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db");
	}

	@Test
	void driverManagerOpensAConnectionThroughOdbc() throws Exception {
		Driver driver = DriverManager.getDriver(url());
		assertInstanceOf(JDBCODBCDriver.class, driver);
		assertNull(driver.connect("jdbc:other:x", new Properties()));
		try (Connection connection = DriverManager.getConnection(url())) {
			assertFalse(connection.isClosed());
		}
	}

	@Test
	void statementsStayBehindTheLicenceCheck() throws Exception {
		try (Connection connection = DriverManager.getConnection(url())) {
			Exception refused = assertThrows(Exception.class, connection::createStatement);
			assertTrue(refused.getMessage().contains("license"), refused.getMessage());
			assertThrows(Exception.class, () -> connection.prepareStatement("SELECT 1"));
		}
	}

	@Test
	void metadataComesFromTheOdbcDriver() throws Exception {
		DatabaseMetaDataTest.execute(url().substring("jdbc:jdbcodbc:".length()), "CREATE TABLE items (id INTEGER, name VARCHAR(20))");
		try (Connection connection = DriverManager.getConnection(url())) {
			DatabaseMetaData meta = connection.getMetaData();
			assertEquals(url(), meta.getURL());
			try (ResultSet tables = meta.getTables(null, null, "%", null)) {
				assertTrue(tables.next());
				assertEquals("items", tables.getString("TABLE_NAME"));
				assertFalse(tables.next());
			}
			try (ResultSet columns = meta.getColumns(null, null, "items", "%")) {
				assertTrue(columns.next());
				assertEquals("id", columns.getString("COLUMN_NAME"));
				assertTrue(columns.next());
				assertEquals("name", columns.getString("COLUMN_NAME"));
			}
		}
	}

	@Test
	void propertyInfoBrowsesTheOdbcDriver() throws Exception {
		// SQLite's ODBC driver answers SQLBrowseConnect with an error, which reaches the caller.
		Driver driver = DriverManager.getDriver(url());
		assertThrows(SQLException.class, () -> driver.getPropertyInfo(url(), new Properties()));
		try (Connection connection = driver.connect(url(), new Properties())) {
			assertFalse(connection.isClosed());
		}
	}

	@Test
	void dataSourcesHandOutConnections() throws Exception {
		try (Connection connection = new JDBCODBCDataSource(url()).getConnection()) {
			assertFalse(connection.isClosed());
		}
		PooledConnection pooled = new JDBCODBCConnectionPoolDataSource(url()).getPooledConnection();
		try (Connection connection = pooled.getConnection()) {
			assertFalse(connection.isClosed());
		} finally {
			pooled.close();
		}
	}

	@Test
	void aJndiReferenceRebuildsTheDataSource() throws Exception {
		Reference reference = new JDBCODBCDataSource(url()).getReference();
		Object rebuilt = new JDBCODBCDataSourceObjectFactory().getObjectInstance(reference, null, null, null);
		try (Connection connection = ((DataSource) rebuilt).getConnection()) {
			assertFalse(connection.isClosed());
		}
		Reference noUrl = new Reference(JDBCODBCDataSource.class.getName());
		noUrl.add(new StringRefAddr(JDBCODBCDataSource.REF_NAME_CLASS, JDBCODBCDataSource.class.getName()));
		assertThrows(SQLException.class, () -> new JDBCODBCDataSourceObjectFactory().getObjectInstance(noUrl, null, null, null));
	}
}
