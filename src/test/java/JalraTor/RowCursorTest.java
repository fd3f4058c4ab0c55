package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class RowCursorTest {

	@Test
	void isNullAtIsFalseForAValueAndTrueForTheNullMarker() throws Exception {
		ColumnRegistry registry = new ColumnRegistry(null, Arrays.asList(new ColumnInfo("id", "id"), new ColumnInfo("name", "name")));
		registry.addEncodedRow(new Vector<Object>(Arrays.asList("1", Constants2.NULL_MARKER)));
		RowCursor cursor = new RowCursor(registry);
		assertTrue(cursor.next());
		assertFalse(cursor.isNullAt(0));
		assertTrue(cursor.isNullAt(1));
	}
}
