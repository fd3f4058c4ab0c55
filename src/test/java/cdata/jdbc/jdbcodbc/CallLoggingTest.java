package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import JalraTor.AbstractOdbcConnection;
import JalraTor.StatusReporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The call log that the Logfile, Verbosity and MaxLogFileSize properties ask for, through
 * DriverManager on a SQLite file; the statement is made as the licence check would make it.
 */
class CallLoggingTest {

	@TempDir
	Path dir;

	private String callsLogged(String file, String properties) throws Exception {
		String url = "jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db") + ";Logfile=" + dir.resolve(file) + ";" + properties;
		try (Connection connection = DriverManager.getConnection(url)) {
			connection.getMetaData().getTables(null, null, "%", null).close();
			Statement statement = new JDBCODBCJDBCClassFactory().createStatement((AbstractOdbcConnection) connection, 1003, 1007, 2);
			try (ResultSet rows = statement.executeQuery("SELECT 1")) {
				assertTrue(rows.next());
				assertEquals(1, rows.getInt(1));
			}
		}
		return Files.readString(dir.resolve(file));
	}

	@Test
	void theLogFileHoldsTheCallsUpToItsVerbosity() throws Exception {
		String all = callsLogged("all.log", "Verbosity=5");
		assertTrue(all.contains("Calling java.sql.DatabaseMetaData.getTables(null, null, \"%\", null)"), all);
		assertTrue(all.contains("Called java.sql.ResultSet.getInt(1), Result: 1"), all);
		try (Connection connection = DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"))) {
			connection.getMetaData().getTables(null, null, "%", null).close();
		}
		assertEquals(all, Files.readString(dir.resolve("all.log")));
		String fewer = callsLogged("fewer.log", "Verbosity=1");
		assertTrue(fewer.contains("Connected"), fewer);
		assertFalse(fewer.contains("java.sql."), fewer);
	}

	@Test
	void aFullLogMovesAsideUnderItsDateAndTime() throws Exception {
		callsLogged("calls.log", "Verbosity=5;MaxLogFileSize=1KB");
		assertTrue(Files.size(dir.resolve("calls.log")) < 1024);
		try (Stream<Path> files = Files.list(dir)) {
			List<String> names = files.map(f -> f.getFileName().toString()).filter(n -> n.matches("calls-\\d{8}-\\d{6}\\.log")).toList();
			assertFalse(names.isEmpty());
		}
	}

	public static class Reporter implements StatusReporter {
		static final List<String> REPORTS = new ArrayList<>();

		public void report(int statusCode, String statusMessage) {
			REPORTS.add(statusMessage);
		}
	}

	@Test
	void aLoggerClassOfTheCallerHearsTheCalls() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("cdata.odbcjdbc.logger.class", Reporter.class.getName());
		try (Connection connection = DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"), properties)) {
			connection.getMetaData().getTables(null, null, "%", null).close();
		}
		assertTrue(Reporter.REPORTS.contains("Calling java.sql.DatabaseMetaData.getTables(null, null, \"%\", null)"), Reporter.REPORTS.toString());
	}
}
