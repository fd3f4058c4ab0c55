package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class DeletedRowResultSetTest {

	@Test
	void appendsADeletedColumnThatReadsFalse() throws Exception {
		ColumnInfo[] columns = { new ColumnInfo("id", Types.INTEGER, 10) };
		IResultSet inner = new IResultSet() {
			public boolean previous() { return false; }
			public boolean next() { return true; }
			public boolean absolute(int r) { return false; }
			public void close() { }
			public ColumnInfo[] getMetadata() { return columns; }
			public Object getValue(int column) { return 7; }
			public Object getValue(int column, int type) { return "7"; }
			public int getColumnCount() { return 1; }
			public int getRowsAffected() { return -1; }
			public void addNextPageWatcher(INextPageWatcher npw) { }
		};
		IResultSet rs = new DeletedRowResultSet(inner);
		ColumnInfo[] metadata = rs.getMetadata();
		assertEquals(2, metadata.length);
		assertSame(columns[0], metadata[0]);
		assertEquals("_cdatasync_deleted", metadata[1].getColumnName());
		assertEquals(Types.BOOLEAN, metadata[1].getDataType());
		assertEquals(2, rs.getColumnCount());
		assertEquals(7, rs.getValue(0));
		assertEquals("7", rs.getValue(0, Types.VARCHAR));
		assertEquals(false, rs.getValue(1));
		assertEquals(false, rs.getValue(1, Types.BOOLEAN));
	}
}
