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
 * (AbstractPgsqlCdcReplicator, PgLogicalDecodingStatement): each row of the slot query carries its
 * xid and one change line, which the parser reads into the table's columns.
 */
class SyncResultSet3Test {

	private static final String PREFIX = "table public.items: ";

	/** The slot query's rows, each given as its xid, a space and its data. */
	private static IResultSet slot(String... rows) {
		ColumnInfo[] meta = { new ColumnInfo(0, "slot", null, "xid", "xid", Types.VARCHAR, 10), new ColumnInfo(1, "slot", null, "data", "data", Types.VARCHAR, 4000) };
		return new IResultSet() {
			private int row = -1;

			public boolean previous() { return false; }
			public boolean next() { return ++row < rows.length; }
			public boolean absolute(int r) { return false; }
			public void close() { }
			public ColumnInfo[] getMetadata() { return meta; }
			public Object getValue(int column) { int space = rows[row].indexOf(' '); return column == 0 ? rows[row].substring(0, space) : rows[row].substring(space + 1); }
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

	private static SyncResultSet3 changes(boolean keyed, String... rows) {
		return new SyncResultSet3(columns(keyed), columns(keyed), null, slot(rows), new TestDecodingParser(PREFIX.length()));
	}

	private static List<List<Object>> read(IResultSet rs) throws Exception {
		int count = rs.getMetadata().length;
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < count; i++)
				row.add(rs.getValue(i));
			rows.add(row);
		}
		return rows;
	}

	@Test
	void changeLinesFillTheColumnsByNameAndDeletesAreFlaggedWhenTheTableHasAKey() throws Exception {
		List<List<Object>> rows = read(changes(true,
			"70 " + PREFIX + "INSERT: id[integer]:1 name[character varying]:'a b''c'",
			"71 " + PREFIX + "UPDATE: old-key: id[integer]:1 name[text]:'old' new-tuple: id[integer]:2 name[text]:null",
			"72 " + PREFIX + "INSERT: \"id\"[integer]:3 name[text]:'null'",
			"73 " + PREFIX + "DELETE: (no-tuple-data)",
			"74 " + PREFIX + "DELETE: id[integer]:2"));
		assertEquals(Arrays.asList(
			Arrays.asList(1, "a b'c", "70", false),
			Arrays.asList(2, null, "71", false),
			Arrays.asList(3, "null", "72", false),
			Arrays.asList(2, null, "74", true)), rows);
	}

	@Test
	void withoutAKeyDeletesAreLeftOutAndAnUnknownLineFails() throws Exception {
		assertEquals(Arrays.asList(Arrays.asList(1, "a", "70"), Arrays.asList(4, "d", "72")),
			read(changes(false, "70 " + PREFIX + "INSERT: id[integer]:1 name[text]:'a'", "71 " + PREFIX + "DELETE: id[integer]:1", "72 " + PREFIX + "INSERT: id[integer]:4 name[text]:'d'")));
		Exception unknown = assertThrows(Exception.class, () -> read(changes(false, "70 " + PREFIX + "TRUNCATE: x")));
		assertTrue(unknown.getMessage().contains("Unknown operation type"), unknown.getMessage());
	}

	@Test
	void trackedChangesWaitForTheirCommitAndTakeItsTime() throws Exception {
		IResultSet rs = new ChangeTrackingResultSet(changes(true,
			"70 " + PREFIX + "INSERT: id[integer]:1 name[text]:'a'",
			"70 " + PREFIX + "UPDATE: id[integer]:1 name[text]:'b'",
			"70 COMMIT 70 (at 2024-03-05 10:20:30+00)",
			"71 " + PREFIX + "DELETE: id[integer]:1",
			"71 COMMIT 71 (at 2024-03-06 11:00:00+00)"), true, false);
		assertEquals("id name xid _cdatasync_active _cdatasync_start _cdatasync_end _cdatasync_operation _cdatasync_version",
			Arrays.stream(rs.getMetadata()).map(ColumnInfo::getColumnName).reduce((a, b) -> a + " " + b).get());
		List<List<Object>> rows = read(rs);
		assertEquals(Arrays.asList(
			Arrays.asList(1, "a", "70", true, "2024-03-05 10:20:30", null, "I", "70"),
			Arrays.asList(1, "b", "70", true, "2024-03-05 10:20:30", null, "U", "70"),
			Arrays.asList(1, null, "71", false, "2024-03-06 11:00:00", null, "D", "71")),
			rows.stream().map(row -> { row.set(4, String.valueOf(row.get(4))); return row; }).toList());
	}
}
