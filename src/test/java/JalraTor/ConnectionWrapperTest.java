package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The system tables a connection answers, through the connection wrapper that is its query
 * evaluation and that SystemTableQuery reads a sys_* table with once its columns are listed.
 */
class ConnectionWrapperTest {

	/** A source of one table and one view, which records the names it was asked for. */
	private static class Source extends NullDataAccess {
		final List<String> asked = new ArrayList<String>();

		@Override
		public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) {
			asked.add(table);
			return new ColumnInfo[] {
				new ColumnInfo(0, "db", "main", "items", "id", Types.INTEGER, 4, 10, 0, false, false, false, false, false, true, false, null, null, null),
				new ColumnInfo(1, "db", "main", "items", "name", Types.VARCHAR, 20, 0, 0, false, false, false, true, false, false, false, "its name", null, null) };
		}

		@Override
		public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) {
			return new PrimaryKeyInfo[] { new PrimaryKeyInfo((short) 1, "pk", "db", "main", table, "id", null),
				new PrimaryKeyInfo((short) 2, "pk", "db", "main", table, "code", null) };
		}

		@Override
		public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int keyType) {
			return new ForeignKeyInfo[] { new ForeignKeyInfo((short) 1, null, null, "kinds", "id", "db", "main", table, "kind", "pk_kinds", "fk_kind", 0, null) };
		}

		@Override
		public TableInfo[] getTables(String catalog, String schema, String table, String[] types) {
			asked.add(table);
			return new TableInfo[] { new TableInfo("db", "main", "items", "TABLE", null, "the items", false, null),
				new TableInfo("db", "main", "v_items", "VIEW", null, null, false, null) };
		}
	}

	private static List<List<Object>> query(ConnectionContext connection, String sql, int strategy) throws Exception {
		IResultSet rs = new ConnectionWrapper(connection).executeQuery(new DataStatement(connection, new SQLQuery(SqlParser.Parse(sql), 1)),
			new QueryParameterCollection(), strategy);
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
	void connectionPropertiesShowTheirValuesAndMaskPasswords() throws Exception {
		ConnectionContext connection = new ConnectionContext("User=ann;Password=secret");
		List<List<Object>> rows = query(connection, "SELECT Name, Value, Default, Category, Visible FROM sys_connection_props", 0);
		assertTrue(rows.contains(Arrays.asList("User", "ann", "", "Miscellaneous", true)), rows.toString());
		assertTrue(rows.contains(Arrays.asList("Password", "*****", "", "Miscellaneous", true)), rows.toString());
		assertTrue(rows.contains(Arrays.asList("Max Log File Size", null, "20MB", "Logging", true)), rows.toString());
		assertEquals(rows, query(connection, "SELECT Name, Value, Default, Category, Visible FROM sys_connection_properties WHERE Visible = 'true'", 0));
		assertEquals(0, query(connection, "SELECT Name FROM sys_connection_props WHERE Visible = 'false'", 0).size());
	}

	@Test
	void tablesAreAskedOncePerOrValueAndViewsAreNotUpdateable() throws Exception {
		Source source = new Source();
		DataAccessFactory connection = new DataAccessFactory("");
		connection.setDataAccess(source);
		List<List<Object>> rows = query(connection, "SELECT TableName, TableType, Description, IsUpdateable FROM sys_tables WHERE TableName = 'items' OR TableName = 'x'", 0);
		assertEquals(Arrays.asList("items", "x"), source.asked);
		assertEquals(Arrays.asList("items", "TABLE", "the items", true), rows.get(0));
		assertEquals(Arrays.asList("v_items", "VIEW", null, false), rows.get(1));
	}

	@Test
	void tableColumnsDescribeTheSourceColumnsAndListTheirOwnColumnsInOrder() throws Exception {
		Source source = new Source();
		DataAccessFactory connection = new DataAccessFactory("");
		connection.setDataAccess(source);
		assertEquals(Arrays.asList(Arrays.asList("id", 4, false, null, 0, true), Arrays.asList("name", 12, true, "its name", 1, false)),
			query(connection, "SELECT ColumnName, DataType, IsNullable, Description, Ordinal, IsKey FROM sys_tablecolumns WHERE TableName = 'items'", 0));
		assertEquals(Arrays.asList(Arrays.asList("id", 4, true)),
			query(connection, "SELECT ColumnName, DataType, IsKey FROM sys_tablecolumns WHERE TableName = 'items' AND IsKey = 'true'", 0));
		assertEquals(Arrays.asList("items", "items"), source.asked);
		ColumnInfo[] own = new ConnectionWrapper(connection).getColumns(null, null, "sys_tablecolumns", null);
		for (int i = 0; i < own.length; i++)
			assertEquals(i, own[i].getOrdinal(), own[i].getColumnName());
	}

	@Test
	void keyColumnsListPrimaryKeysByTheColumnFilterAndForeignKeysWithTheConnectionsCatalog() throws Exception {
		DataAccessFactory connection = new DataAccessFactory("Catalog=home");
		connection.setDataAccess(new Source());
		assertEquals(Arrays.asList(Arrays.asList("id", true, false, null), Arrays.asList("code", true, false, null), Arrays.asList("kind", false, true, "home")),
			query(connection, "SELECT ColumnName, IsKey, IsForeignKey, ReferencedCatalogName FROM sys_keycolumns WHERE TableName = 'items'", 0));
		assertEquals(Arrays.asList(Arrays.asList("id")),
			query(connection, "SELECT ColumnName FROM sys_keycolumns WHERE TableName = 'items' AND ColumnName LIKE 'i%' AND IsKey = 'true'", 0));
		assertEquals(Arrays.asList(Arrays.asList("code")),
			query(connection, "SELECT ColumnName FROM sys_keycolumns WHERE TableName = 'items' AND ColumnName = 'CODE' AND IsKey = 'true'", 0));
		assertEquals(Arrays.asList(Arrays.asList("kind")),
			query(connection, "SELECT ColumnName FROM sys_keycolumns WHERE TableName = 'items' AND IsForeignKey = 'true'", 0));
	}

	@Test
	void onlySelectsOfKnownTablesAreAnsweredAndASchemaOnlyRunHasNoRows() throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		Exception unknown = assertThrows(ConnectorException.class, () -> query(connection, "SELECT Name FROM sys_nothing", 0));
		assertEquals("The table [sys_nothing] does not exist.", unknown.getMessage());
		Exception update = assertThrows(Exception.class, () -> query(connection, "UPDATE sys_tables SET TableName = 'x'", 0));
		assertTrue(update.getMessage().contains("Only SELECT queries"), update.getMessage());
		IResultSet rs = new ConnectionWrapper(connection).executeQuery(
			new DataStatement(connection, new SQLQuery(SqlParser.Parse("SELECT Name, Value FROM SYS_CONNECTION_PROPS"), 1)), new QueryParameterCollection(), QueryKind.SCHEMA_ONLY);
		assertEquals("Value", rs.getMetadata()[1].getColumnName());
		assertFalse(rs.next());
	}
}
