package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Several statements in one command text, as the connection's statement factory makes them: a batch
 * that runs them one at a time, each when the result before it is left.
 */
class MultipleResultSetWrapperTest {

	/** A source of one table, items, that records what it is asked and returns all of its rows. */
	private static class Items extends NullDataAccess {
		final Object[][] rows = { { 1, "a" }, { 2, "b" } };
		final List<String> asked = new ArrayList<String>();

		@Override
		public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) {
			return new ColumnInfo[] { new ColumnInfo(0, "items", null, "id", "id", Types.INTEGER, 4), new ColumnInfo(1, "items", null, "name", "name", Types.VARCHAR, 20) };
		}

		@Override
		public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int type) throws Exception {
			asked.add(SqlBuilder.createBuilder().build(statement.getQuery().getQuery().getStatement()));
			return new IResultSet() {
				private int row = -1;

				public boolean previous() { return false; }
				public boolean next() { return ++row < rows.length; }
				public boolean absolute(int r) { return false; }
				public void close() { }
				public ColumnInfo[] getMetadata() { return getColumns(null, null, "items", null); }
				public Object getValue(int column) { return rows[row][column]; }
				public Object getValue(int column, int clientType) { return rows[row][column]; }
				public int getColumnCount() { return 2; }
				public int getRowsAffected() { return -1; }
				public void addNextPageWatcher(INextPageWatcher npw) { }
			};
		}
	}

	private static String column(IResultSet rs, int column) throws Exception {
		StringBuilder values = new StringBuilder();
		while (rs.next())
			values.append(rs.getValue(column)).append(' ');
		return values.toString();
	}

	@Test
	void eachStatementRunsWhenTheResultBeforeItIsLeft() throws Exception {
		Items source = new Items();
		DataAccessFactory connection = new DataAccessFactory("");
		connection.setDataAccess(source);
		connection.connect();
		BaseStatement2 batch = connection.getStatementFactory().createStatement(connection, 1, "SELECT name FROM items WHERE id = 1; SELECT id FROM items WHERE name = 'b'");
		assertInstanceOf(BatchStatement.class, batch);

		IResultSet rs = batch.execute(new QueryParameterCollection());
		assertEquals(1, source.asked.size());
		assertEquals(1, rs.getColumnCount());
		assertEquals("a ", column(rs, 0));

		IMultipleResultSet results = (IMultipleResultSet) rs;
		assertTrue(results.nextResult());
		assertEquals("SELECT * FROM \"items\"", source.asked.get(1));
		assertEquals("2 ", column(rs, 0));
		assertFalse(results.nextResult());
		assertEquals(2, source.asked.size());
	}
}
