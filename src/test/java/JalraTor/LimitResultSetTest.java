package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import org.junit.jupiter.api.Test;

class LimitResultSetTest {

	/** Rows 1..count in one column. */
	private static IResultSet rows(int count) {
		return new IResultSet() {
			private int row = 0;

			public boolean previous() { return row > 0 && --row > 0; }
			public boolean next() { return row < count && ++row > 0; }
			public boolean absolute(int r) { row = r; return r > 0 && r <= count; }
			public void close() { }
			public ColumnInfo[] getMetadata() { return new ColumnInfo[0]; }
			public Object getValue(int column) { return row; }
			public Object getValue(int column, int sqlType) { return column; }
			public int getColumnCount() { return 1; }
			public int getRowsAffected() { return -1; }
			public void addNextPageWatcher(INextPageWatcher npw) { }
		};
	}

	@Test
	void handsOnOnlyTheLimitedRows() throws Exception {
		IResultSet limited = new LimitResultSet(rows(5), 2);
		assertTrue(limited.next());
		assertTrue(limited.next());
		assertEquals(2, limited.getValue(0));
		assertFalse(limited.next());
		assertFalse(limited.absolute(3));

		assertFalse(new LimitResultSet(rows(5), 0).next());
		IResultSet fewer = new LimitResultSet(rows(1), 3);
		assertTrue(fewer.next());
		assertFalse(fewer.next());
	}
}
