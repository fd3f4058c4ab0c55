/*
 * Produces a result set with one row per table and per view for every catalog entry. getResultSet
 * walks the catalog list in order and asks each entry's value first for its tables and then for
 * its views. It passes each one to buildTableRow, which fills the name columns and a fixed set of
 * constant values. The rows are wrapped in a ListResultSet2 with the inherited columns and
 * nullValue.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class TablesTable extends ColumnMetaDataBase {
	public static final String TABLES_NAME = "TABLES";


	public TablesTable(CatalogList catalogList_, ColumnInfo[] columnInfos) throws Exception {
		super(catalogList_, columnInfos);
	}

	@Override
	public IResultSet getResultSet() throws Exception {
		List entries = new ArrayList();

		for (Iterator currentCatalogItem = getCatalogList().entries.iterator(); currentCatalogItem.hasNext(); ) {
			CatalogEntry valueItem = (CatalogEntry) currentCatalogItem.next();

			// Get a list of tables; a failure is logged and yields no tables
			TableInfo[] tableList = new TableInfo[0];
			// A failing getTables is logged through rowHandler when one is set, and the entry
			// continues with no tables. getViews below is not wrapped, so its exception leaves
			// getResultSet.
			try {
				tableList = valueItem.value.getTables(null, null, null);
			} catch (Exception e) {
				if (rowHandler != null) {
					rowHandler.log(0, queryText, StringUtils3.describeException(e));
				}
			}

			// Go through each table in our table list
			for (int i = 0; i < tableList.length; i++) {
				TableInfo tableItem = tableList[i];

				// The type string is the only difference between table rows and view rows, and
				// within one entry tables always come before views.
				entries.add(buildTableRow(valueItem, "BASE TABLE", tableItem));

			}

			// Get a list of views
			tableList = valueItem.value.getViews(null, null, null);

			// Go through each view in our view list
			for (int i = 0; i < tableList.length; i++) {
				TableInfo tableItem = tableList[i];

				entries.add(buildTableRow(valueItem, "VIEW", tableItem));
			}
		}

		return new ListResultSet2(columns, entries, nullValue);
	}

	/**
	 * Fills one row. TABLE_CATALOG is always "def", TABLE_SCHEMA is the catalog entry's name, and
	 * TABLE_NAME comes from the TableInfo. Every remaining column is the same for every table.
	 */
	private ResultRow buildTableRow(CatalogEntry namedKey, String type, TableInfo info) throws ConnectorException {
		ResultRow result = RowBufferFactory.create();

		result.setAttribute("TABLE_CATALOG", "def");
		result.setAttribute("TABLE_SCHEMA", namedKey.name);
		result.setAttribute("TABLE_NAME", info.getTableName());
		result.setAttribute("TABLE_TYPE", type);

		// Fixed values for the remaining columns.
		result.setAttribute("ENGINE", "InnoDB");
		// Numeric-looking values are stored as strings, not numbers. The time, checksum and
		// auto-increment columns are set to null explicitly.
		result.setAttribute("VERSION", "10");
		result.setAttribute("ROW_FORMAT", "Fixed");
		result.setAttribute("TABLE_ROWS", "0");
		result.setAttribute("AVG_ROW_LENGTH", "4096");
		result.setAttribute("DATA_LENGTH", "0");
		result.setAttribute("MAX_DATA_LENGTH", "16384");
		result.setAttribute("INDEX_LENGTH", "0");
		result.setAttribute("DATA_FREE", "0");
		result.setAttribute("AUTO_INCREMENT", null);
		result.setAttribute("CREATE_TIME", null);
		result.setAttribute("UPDATE_TIME", null);
		result.setAttribute("CHECK_TIME", null);
		result.setAttribute("TABLE_COLLATION", "utf8_general_ci");
		result.setAttribute("CHECKSUM", null);
		result.setAttribute("CREATE_OPTIONS", "");
		result.setAttribute("TABLE_COMMENT", "");

		return result;
	}
}
