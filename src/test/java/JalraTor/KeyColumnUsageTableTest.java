package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * INFORMATION_SCHEMA.KEY_COLUMN_USAGE, over a mounted database whose Customers table is referenced
 * by Orders.CustomerId.
 */
class KeyColumnUsageTableTest {

	@Test
	void aForeignKeyRowNamesTheReferencingTableAndTheReferencedOne() throws Exception {
		CatalogList catalogs = new CatalogList();
		catalogs.add("shop", new ConnectionMetadataAdapter(null, "p", "1") {
			@Override
			public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) {
				return new ForeignKeyInfo[] { new ForeignKeyInfo((short) 1, null, null, "Customers", "Id", null, null, "Orders", "CustomerId",
						"PRIMARY", "fk_orders_customer", 7, null) };
			}
		});
		ColumnInfo[] columns = new ColumnInfo[4];
		String[] names = { "TABLE_NAME", "COLUMN_NAME", "REFERENCED_TABLE_NAME", "REFERENCED_COLUMN_NAME" };
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new ColumnInfo(names[i], Types.VARCHAR, 64);
		}
		KeyColumnUsageTable table = new KeyColumnUsageTable(catalogs, columns);
		table.setTableAlias("shop");
		table.setSchemaName("Customers");

		IResultSet rows = table.getResultSet();
		assertTrue(rows.next());
		assertEquals("Orders CustomerId Customers Id", rows.getValue(0) + " " + rows.getValue(1) + " " + rows.getValue(2) + " " + rows.getValue(3));
		assertFalse(rows.next());
	}
}
