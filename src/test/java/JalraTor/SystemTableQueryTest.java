package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

	@Test
	void aWildcardExpandsToTheSystemTablesOwnColumns() throws Exception {
		IResultSet rs = run(new ConnectionContext("User=ann"), "SELECT * FROM sys_tables");
		assertEquals(Arrays.asList("CatalogName", "SchemaName", "TableName", "TableType", "Description", "IsUpdateable"), columnNames(rs));
	}
}
