package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The change rows a PostgreSQL replicator hands out for the test_decoding plugin
 * (AbstractPgsqlCdcReplicator): each row of the slot query carries its xid and one change line,
 * which the parser reads into the table's columns.
 */
class SyncResultSet3Test {

	private static final String PREFIX = "table public.items: ";

	/** The slot query's rows: xid and data. */
	private static IResultSet slot(String... lines) {
		ColumnInfo[] meta = { new ColumnInfo(0, "slot", null, "xid", "xid", Types.VARCHAR, 10), new ColumnInfo(1, "slot", null, "data", "data", Types.VARCHAR, 4000) };
		return new IResultSet() {
			private int row = -1;

			public boolean previous() { return false; }
			public boolean next() { return ++row < lines.length; }
			public boolean absolute(int r) { return false; }
			public void close() { }
			public ColumnInfo[] getMetadata() { return meta; }
			public Object getValue(int column) { return column == 0 ? "7" + row : lines[row]; }
			public Object getValue(int column, int type) { return getValue(column); }
			public int getColumnCount() { return 2; }
			public int getRowsAffected() { return -1; }
			public void addNextPageWatcher(INextPageWatcher npw) { }
		};
	}

	private static ColumnInfo[] columns(boolean keyed) {
		return new ColumnInfo[] {
			new ColumnInfo(0, null, "public", "items", "id", Types.INTEGER, 4, 10, 0, false, false, false, false, false, keyed, false, null, null, null),
			new ColumnInfo(1, null, "public", "items", "name", Types.VARCHAR, 50, 0, 0, false, false, false, true, false, false, false, null, null, null) };
	}

	private static List<List<Object>> read(boolean keyed, String... lines) throws Exception {
		IResultSet rs = new SyncResultSet3(columns(keyed), columns(keyed), null, slot(lines), new TestDecodingParser(PREFIX.length()));
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < rs.getMetadata().length; i++)
				row.add(rs.getValue(i));
			rows.add(row);
		}
		return rows;
	}

	@Test
	void changeLinesFillTheColumnsByNameAndDeletesAreFlaggedWhenTheTableHasAKey() throws Exception {
		List<List<Object>> rows = read(true,
			PREFIX + "INSERT: id[integer]:1 name[character varying]:'a b''c'",
			PREFIX + "UPDATE: old-key: id[integer]:1 name[text]:'old' new-tuple: id[integer]:2 name[text]:null",
			PREFIX + "INSERT: \"id\"[integer]:3 name[text]:'null'",
			PREFIX + "DELETE: (no-tuple-data)",
			PREFIX + "DELETE: id[integer]:2");
		assertEquals(Arrays.asList(
			Arrays.asList(1, "a b'c", "70", false),
			Arrays.asList(2, null, "71", false),
			Arrays.asList(3, "null", "72", false),
			Arrays.asList(2, null, "74", true)), rows);
	}

	@Test
	void withoutAKeyDeletesAreLeftOutAndAnUnknownLineFails() throws Exception {
		assertEquals(Arrays.asList(Arrays.asList(1, "a", "70"), Arrays.asList(4, "d", "72")),
			read(false, PREFIX + "INSERT: id[integer]:1 name[text]:'a'", PREFIX + "DELETE: id[integer]:1", PREFIX + "INSERT: id[integer]:4 name[text]:'d'"));
		Exception unknown = assertThrows(Exception.class, () -> read(false, PREFIX + "TRUNCATE: x"));
		assertTrue(unknown.getMessage().contains("Unknown operation type"), unknown.getMessage());
	}
}
