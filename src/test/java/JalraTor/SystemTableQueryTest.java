package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A SELECT on a system table as a connection runs it: the statement factory chooses a
 * SystemTableQuery, which expands the select list and reads the table through the engine.
 */
class SystemTableQueryTest {

	private static IResultSet run(ConnectionContext connection, String sql) throws Exception {
		return new SqlStatementFactory().createStatement(connection, 1, sql).execute(new QueryParameterCollection());
	}

	private static List<String> columnNames(IResultSet rs) throws Exception {
		List<String> names = new ArrayList<String>();
		for (ColumnInfo column : rs.getMetadata())
			names.add(column.getColumnName());
		return names;
	}

	private static List<List<Object>> rows(IResultSet rs) throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < rs.getColumnCount(); i++)
				row.add(rs.getValue(i));
			rows.add(row);
		}
		return rows;
	}

	@Test
	void aWildcardExpandsToTheSystemTablesOwnColumns() throws Exception {
		IResultSet rs = run(new ConnectionContext("User=ann"), "SELECT * FROM sys_tables");
		assertEquals(Arrays.asList("CatalogName", "SchemaName", "TableName", "TableType", "Description", "IsUpdateable"), columnNames(rs));
	}

	@Test
	void aSelectTheSystemTableAnswersWholeRunsOnceThroughTheEngine() throws Exception {
		ConnectionContext connection = new ConnectionContext("User=ann");
		IResultSet rs = run(connection, "SELECT Name FROM sys_connection_props WHERE Visible = 'true'");
		List<List<Object>> names = rows(rs);
		assertEquals(rows(run(connection, "SELECT Name FROM sys_connection_props")), names);
		assertTrue(names.contains(Arrays.asList("User")), names.toString());
	}

	@Test
	void theEngineReadsEachSelectedColumnOfTheSystemTablesRowsByItsPlace() throws Exception {
		ConnectionContext connection = new ConnectionContext("User=ann");
		List<List<Object>> rows = rows(run(connection, "SELECT Value, Name FROM sys_connection_props WHERE Visible = 'true'"));
		assertTrue(rows.contains(Arrays.asList("ann", "User")), rows.toString());
		IResultSet rs = run(connection, "SELECT *, Name FROM sys_connection_props");
		List<String> names = columnNames(rs);
		assertEquals(Arrays.asList("Name", "ShortDescription", "Type"), names.subList(0, 3));
		for (List<Object> row : rows(rs))
			assertEquals(row.get(names.indexOf("PropertyName")), row.get(names.indexOf("alias")), row.toString());
	}
}
