package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.TableInfo;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TableInfoListTest {

	private static TableInfo table(String catalog, String schema, String name, boolean hidden, String internalName) {
		return new TableInfo(catalog, schema, name, "TABLE", null, null, hidden,
				internalName == null ? null : Arrays.asList("InternalTableName", internalName));
	}

	@Test
	void tablesAreFoundByQualifiedNameIgnoringCaseAndByName() throws Exception {
		TableInfo orders = table("cat", "dbo", "Orders", false, null);
		TableInfoList list = new TableInfoList(new TableInfo[] {table("cat", "dbo", "Items", false, null), orders});
		assertEquals(1, list.indexOfTable("CAT", "DBO", "orders"));
		assertEquals(-1, list.indexOfTable("cat", "other", "Orders"));
		assertSame(orders, list.getTableInfoByName("ORDERS"));
		assertThrows(ConnectorException.class, () -> list.getTableInfo(2));
		assertThrows(ConnectorException.class, () -> list.getTableInfoByName("missing"));
	}

	@Test
	void filterKeepsVisibleTablesAndMatchesTheInternalName() {
		TableInfoList list = new TableInfoList();
		TableInfo hidden = table("c", "s", "Secret", true, null);
		TableInfo aliased = table("c", "s", "Shown", false, "raw_shown");
		assertFalse(list.matchesFilter(hidden, 1001, null, null));
		assertTrue(list.matchesFilter(aliased, 1001, null, null));
		assertTrue(list.matchesFilter(aliased, 0, "RAW_SHOWN", "TableName"));
		assertTrue(list.matchesFilter(aliased, 0, "shown", "TableName"));
		assertFalse(list.matchesFilter(aliased, 0, "other", "TableName"));
	}
}
