package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

class ResultColumnAdapterTest {

	/** One row, its values read back with the type asked for. */
	private static IResultSet row(ColumnInfo[] columns, Object... values) {
		return new IResultSet() {
			public boolean previous() { return false; }
			public boolean next() { return false; }
			public boolean absolute(int row) { return false; }
			public void close() { }
			public ColumnInfo[] getMetadata() { return columns; }
			public Object getValue(int column) { return values[column]; }
			public Object getValue(int column, int type) { return type + ":" + values[column]; }
			public int getColumnCount() { return columns.length; }
			public int getRowsAffected() { return 1; }
			public void addNextPageWatcher(INextPageWatcher npw) { }
		};
	}

	@Test
	void readsTheBaseColumnWhereverTheOutputPutsIt() throws Exception {
		ColumnInfo id = new ColumnInfo("id", Types.INTEGER, 10);
		ColumnInfo name = new ColumnInfo("name", Types.VARCHAR, 50);
		IResultSet base = row(new ColumnInfo[] { id, name }, 7, "x");

		ResultColumnAdapter adapter = new ResultColumnAdapter(name, 0);
		assertEquals(Types.VARCHAR + ":x", adapter.readValue(base, Types.VARCHAR));
		assertEquals("x", adapter.readString(base));
		assertEquals(0, adapter.getColumnInfo().getOrdinal());
		assertEquals("name", adapter.getColumnInfo().getColumnName());

		ResultColumnAdapter byName = new ResultColumnAdapter(new ColumnInfo("id", Types.INTEGER, 10), 1);
		assertEquals("7", byName.readString(base));
	}

	@Test
	void aColumnTheBaseLacksIsAnError() {
		IResultSet base = row(new ColumnInfo[] { new ColumnInfo("id", Types.INTEGER, 10) }, 7);
		ResultColumnAdapter adapter = new ResultColumnAdapter(new ColumnInfo("gone", Types.VARCHAR, 5), 0);
		assertThrows(ConnectorException.class, () -> adapter.readString(base));
	}
}
