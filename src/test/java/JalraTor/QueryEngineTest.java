package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Statements that the engine runs itself, as a connection hands them on: the connection wraps its
 * data access in the engine, which asks the source only for the table's rows and does the rest.
 */
class QueryEngineTest {

	private static final String[] NAMES = { "id", "name", "grp", "qty" };

	/** A source of one table, items, that returns all of its rows whatever it is asked. */
	private static class Items extends NullDataAccess {
		final Object[][] rows;
		final List<String> asked = new ArrayList<String>();

		Items(Object[][] rows) {
			this.rows = rows;
		}

		@Override
		public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) {
			ColumnInfo[] columns = new ColumnInfo[NAMES.length];
			for (int i = 0; i < NAMES.length; i++) {
				int type = i == 1 || i == 2 ? Types.VARCHAR : Types.INTEGER;
				columns[i] = new ColumnInfo(i, "items", null, NAMES[i], NAMES[i], type, 20);
			}
			return columns;
		}

		@Override
		public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int type) throws Exception {
			asked.add(SqlBuilder.createBuilder().build(statement.getQuery().getQuery().getStatement()));
			return new IResultSet() {
				private int row = -1;

				public boolean previous() { return row >= 0 && --row >= 0; }
				public boolean next() { return ++row < rows.length; }
				public boolean absolute(int r) { row = r; return r < rows.length; }
				public void close() { }
				public ColumnInfo[] getMetadata() { return getColumns(null, null, "items", null); }
				public Object getValue(int column) { return rows[row][column]; }
				public Object getValue(int column, int clientType) { return rows[row][column]; }
				public int getColumnCount() { return NAMES.length; }
				public int getRowsAffected() { return -1; }
				public void addNextPageWatcher(INextPageWatcher npw) { }
			};
		}
	}

	private static IResultSet run(Items source, String sql) throws Exception {
		DataAccessFactory connection = new DataAccessFactory("test");
		connection.setDataAccess(source);
		IDataAccess engine = connection.createDataAccess();
		IDataStatement statement = engine.createStatement(new SQLQuery(SqlParser.ParseAll(sql, null)[0], 1));
		return engine.executeQuery(statement, new QueryParameterCollection(), 1);
	}

	@Test
	void theEngineSelectsColumnsAndAppliesTheOffsetAndLimitThatTheSourceCannot() throws Exception {
		Items source = new Items(new Object[][] { { 1, "a", "x", 5 }, { 2, "b", "y", 3 }, { 3, "c", "x", 7 }, { 4, "d", "y", 1 } });
		IResultSet rs = run(source, "SELECT name, qty FROM items LIMIT 2 OFFSET 1");
		assertEquals("[SELECT * FROM \"items\"]", source.asked.toString());
		assertEquals(2, rs.getColumnCount());
		assertTrue(rs.next());
		assertEquals("b", rs.getValue(0));
		assertEquals(3, ((Number) rs.getValue(1)).intValue());
		assertTrue(rs.next());
		assertEquals("c", rs.getValue(0));
		assertFalse(rs.next());
	}

	@Test
	void eachAggregateTakesTheAggregatorOfItsFunction() throws Exception {
		Items source = new Items(new Object[][] { { 1, "a", "x", 5 }, { 2, "b", "x", 3 }, { 3, "c", "x", 7 }, { 4, "d", "x", 1 } });
		IResultSet rs = run(source,
				"SELECT grp, SUM(qty) AS total, MIN(qty) AS least, MAX(qty) AS most, COUNT(id) AS n, AVG(qty) AS mean FROM items GROUP BY grp");
		assertEquals("total", rs.getMetadata()[1].getColumnAlias());
		assertTrue(rs.next());
		assertEquals("x", rs.getValue(0));
		assertEquals(16, ((Number) rs.getValue(1)).intValue());
		assertEquals(1, ((Number) rs.getValue(2)).intValue());
		assertEquals(7, ((Number) rs.getValue(3)).intValue());
		assertEquals(4, ((Number) rs.getValue(4)).intValue());
		assertEquals(4.0, ((Number) rs.getValue(5)).doubleValue());
	}

	@Test
	void aSelectThatTheSourceTakesWholeIsWrappedAndItsWildcardReadFromTheSourceRows() throws Exception {
		Items source = new Items(new Object[][] { { 1, "a", "x", 5 }, { 2, "b", "y", 3 } });
		IResultSet rs = run(source, "SELECT * FROM items");
		assertEquals("[SELECT * FROM \"items\"]", source.asked.toString());
		assertEquals(4, rs.getColumnCount());
		assertTrue(rs.next());
		assertEquals(1, ((Number) rs.getValue(0)).intValue());
		assertEquals("a", rs.getValue(1));
		assertTrue(rs.next());
		assertEquals(3, ((Number) rs.getValue(3)).intValue());
		assertFalse(rs.next());
	}
}
