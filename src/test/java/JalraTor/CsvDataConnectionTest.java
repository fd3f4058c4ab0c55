package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSV data access as the data access factory makes it for the CSVRealDbDataAccess provider. */
class CsvDataConnectionTest {

	@TempDir
	Path dir;

	private IDataAccess open(Path file) throws Exception {
		Hashtable<String, Object> options = new Hashtable<String, Object>();
		options.put("providername", "CSVRealDbDataAccess");
		options.put("connectionstring", "");
		options.put("filename", file.toString());
		options.put("delimiter", "semicolon");
		options.put("outputbom", "false");
		IDataAccess access = new RealDbDataContextFactory(new ConnectionContext("")).createAccess("CSVRealDbDataAccess", options);
		access.connect();
		return access;
	}

	private static IResultSet run(IDataAccess access, String sql, Object... values) throws Exception {
		IDataStatement statement = access.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
		access.prepareQuery(statement);
		QueryParameterCollection parameters = new QueryParameterCollection();
		for (int i = 0; i < values.length; i++) {
			parameters.add(new QueryParameter("@p" + i, values[i]));
		}
		return access.executeQuery(statement, parameters, 0);
	}

	@Test
	void createWritesTheHeaderAndInsertedRowsReadBackThroughTheDelimiter() throws Exception {
		Path file = dir.resolve("t.csv");
		IDataAccess csv = open(file);
		run(csv, "CREATE TABLE t (id INT, name VARCHAR(20))");
		run(csv, "INSERT INTO t (id, name) VALUES (@p0, @p1)", 1, "ann;x");
		run(csv, "INSERT INTO t (id, name) VALUES (@p0, @p1)", 2, "bob");
		csv.disconnect();
		assertEquals("id;name\n1;\"ann;x\"\n2;bob\n", Files.readString(file).replace("\r\n", "\n"));

		ColumnInfo[] columns = csv.getColumns(null, null, "t", null);
		assertEquals("name", columns[1].getColumnName());
		IResultSet rs = run(csv, "SELECT * FROM t");
		assertEquals(2, rs.getMetadata().length);
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			rows.append(rs.getValue(0)).append('=').append(rs.getValue(1)).append(' ');
		}
		assertEquals("1=ann;x 2=bob ", rows.toString());
	}

	@Test
	void rowsAreReadInTheSessionThatWroteThemAndFromAFileWithABomAndNoLastNewline() throws Exception {
		IDataAccess csv = open(dir.resolve("t.csv"));
		run(csv, "CREATE TABLE t (id INT, name VARCHAR(20))");
		run(csv, "INSERT INTO t (id, name) VALUES (@p0, @p1)", 1, "ann");
		IResultSet rs = csv.executeQuery(csv.createStatement(new SQLQuery(SqlParser.Parse("SELECT * FROM t"), 1)), null, 0);
		assertTrue(rs.next());
		assertEquals("ann", rs.getValue(1));
		assertFalse(rs.next());

		Path bom = dir.resolve("bom.csv");
		Files.writeString(bom, "\uFEFFid;name\n2;bob");
		rs = run(open(bom), "SELECT * FROM t");
		assertEquals("id", rs.getMetadata()[0].getColumnName());
		assertTrue(rs.next());
		assertEquals("bob", rs.getValue(1));
	}

	@Test
	void anExistingFileRefusesCreateUnlessIfNotExistsAndDropDeletesIt() throws Exception {
		Path file = dir.resolve("t.csv");
		Files.writeString(file, "id\n1\n");
		IDataAccess csv = open(file);
		assertThrows(ConnectorException.class, () -> run(csv, "CREATE TABLE t (id INT)"));
		run(csv, "CREATE TABLE IF NOT EXISTS t (other INT)");
		assertEquals("id\n1\n", Files.readString(file));
		run(csv, "DROP TABLE t");
		assertFalse(Files.exists(file));
	}
}
