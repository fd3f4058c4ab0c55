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

		// Each catalog entry's name becomes TABLE_SCHEMA, and its value supplies the table and
		// view lists.
		for (Iterator currentCatalogItem = getCatalogList().entries.iterator(); currentCatalogItem.hasNext(); ) {
			CatalogEntry valueItem = (CatalogEntry) currentCatalogItem.next();

			// Get a list of tables; a failure is logged and yields no tables
			TableInfo[] tableList = new TableInfo[0];
			try {
				// On failure tableList stays empty, so that catalog's views are still listed.
				tableList = valueItem.value.getTables(null, null, null);
			} catch (Exception e) {
				if (logger != null) {
					logger.log(0, logSource, StringUtils3.describeException(e));
				}
			}

			// Go through each table in our table list
			for (int i = 0; i < tableList.length; i++) {
				TableInfo tableItem = tableList[i];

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

		return new ListResultSet2(resultColumns, entries, resultContext);
	}

	private ResultRow buildTableRow(CatalogEntry namedKey, String type, TableInfo info) throws ConnectorException {
		ResultRow result = RowBufferFactory.create();

		// TABLE_CATALOG is always the fixed value "def".
		result.set("TABLE_CATALOG", "def");
		result.set("TABLE_SCHEMA", namedKey.name);
		result.set("TABLE_NAME", info.getTableName());
		result.set("TABLE_TYPE", type);

		// Fixed values for the remaining columns.
		result.set("ENGINE", "InnoDB");
		result.set("VERSION", "10");
		result.set("ROW_FORMAT", "Fixed");
		result.set("TABLE_ROWS", "0");
		result.set("AVG_ROW_LENGTH", "4096");
		result.set("DATA_LENGTH", "0");
		result.set("MAX_DATA_LENGTH", "16384");
		result.set("INDEX_LENGTH", "0");
		result.set("DATA_FREE", "0");
		result.set("AUTO_INCREMENT", null);
		result.set("CREATE_TIME", null);
		result.set("UPDATE_TIME", null);
		result.set("CHECK_TIME", null);
		result.set("TABLE_COLLATION", "utf8_general_ci");
		result.set("CHECKSUM", null);
		result.set("CREATE_OPTIONS", "");
		result.set("TABLE_COMMENT", "");

		return result;
	}
}
