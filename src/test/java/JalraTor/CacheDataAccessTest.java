package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import org.junit.jupiter.api.Test;

/**
 * The connection's session cache, the in-memory data access that "#CACHE" tables go to, run with
 * SQL as the engine hands it statements.
 */
class CacheDataAccessTest {

	private final IDataAccess cache = new ConnectionContext("").getCacheDataAccess(false);

	private IResultSet run(String sql, Object... values) throws Exception {
		QueryParameterCollection parameters = new QueryParameterCollection();
		for (int i = 0; i < values.length; i++) {
			parameters.add(new QueryParameter("@p" + i, values[i]));
		}
		return cache.executeQuery(cache.createStatement(new SQLQuery(SqlParser.Parse(sql), 1)), parameters, 0);
	}

	/** Each row as "v1,v2", after a header of the column names. */
	private String rows(String sql, Object... values) throws Exception {
		IResultSet rs = run(sql, values);
		StringBuilder text = new StringBuilder();
		for (ColumnInfo column : rs.getMetadata()) {
			text.append(text.length() == 0 ? "" : ",").append(column.getColumnName());
		}
		while (rs.next()) {
			text.append(';');
			for (int i = 0; i < rs.getColumnCount(); i++) {
				text.append(i == 0 ? "" : ",").append(rs.getValue(i));
			}
		}
		return text.toString();
	}

	@Test
	void insertedRowsComeBackThroughExpandedWildcardsAndEqualityFilters() throws Exception {
		run("CREATE TABLE items (id INT, name VARCHAR(20))");
		assertEquals(1, run("INSERT INTO items (id, name) VALUES (1, 'ann')").getRowsAffected());
		run("INSERT INTO items (id, name) VALUES (@p0, @p1)", 2, "bob");
		run("INSERT INTO items (id, name) VALUES (3, NULL)");

		assertEquals("id,name;1,ann;2,bob;3,null", rows("SELECT * FROM items"));
		assertEquals("id,name,id;1,ann,1;2,bob,2;3,null,3", rows("SELECT items.*, id FROM items"));
		assertEquals("id,name;2,bob", rows("SELECT * FROM items WHERE name = 'BOB'"));
		assertEquals("name;ann;null", rows("SELECT name FROM Items WHERE id = 1 OR id = 3"));
		assertEquals("id,name;1,ann", rows("SELECT * FROM items WHERE name = @p0", "ann"));
	}

	@Test
	void tablesAreCreatedOnceAndEmptiedOrDropped() throws Exception {
		run("CREATE TABLE items (id INT)");
		assertThrows(ConnectorException.class, () -> run("CREATE TABLE items (id INT)"));
		assertThrows(ConnectorException.class, () -> run("INSERT INTO items (id) VALUES (@p0)"));

		run("INSERT INTO items (id) VALUES (1)");
		run("DELETE FROM items");
		assertEquals("id", rows("SELECT * FROM items"));
		run("INSERT INTO items (id) VALUES (2)");
		run("DROP TABLE items");
		IResultSet dropped = run("SELECT * FROM items");
		assertEquals(0, dropped.getMetadata().length);
		assertFalse(dropped.next());
		run("INSERT INTO items (id) VALUES (3)");
		assertEquals("id;3", rows("SELECT * FROM items"));
	}

	@Test
	void deleteWithWhereRemovesOnlyTheMatchingRows() throws Exception {
		run("CREATE TABLE items (id INT, name VARCHAR(20))");
		run("INSERT INTO items (id, name) VALUES (1, 'ann')");
		run("INSERT INTO items (id, name) VALUES (2, 'bob')");
		run("INSERT INTO items (id, name) VALUES (3, 'cy')");

		run("DELETE FROM items WHERE id = 2");
		assertEquals("id,name;1,ann;3,cy", rows("SELECT * FROM items"));
		run("DELETE FROM items WHERE name = @p0", "ann");
		assertEquals("id,name;3,cy", rows("SELECT * FROM items"));
	}

	@Test
	void filtersAndDeletesKeepTheirComparisonOperator() throws Exception {
		run("CREATE TABLE items (id INT, name VARCHAR(20))");
		run("INSERT INTO items (id, name) VALUES (2, 'ann')");
		run("INSERT INTO items (id, name) VALUES (10, 'bob')");
		run("INSERT INTO items (id, name) VALUES (3, NULL)");

		assertEquals("id;10;3", rows("SELECT id FROM items WHERE id > 2"));
		assertEquals("id;2;3", rows("SELECT id FROM items WHERE id < @p0", 10));
		assertEquals("id;10", rows("SELECT id FROM items WHERE name <> 'ANN'"));
		assertEquals("id;2;10", rows("SELECT id FROM items WHERE name IS NOT NULL"));
		run("DELETE FROM items WHERE id >= 3");
		assertEquals("id;2", rows("SELECT id FROM items"));
	}
}
