/*
 * Exposes a two-column metadata table listing the table and view types a connection supports.
 * initialize defines the Name and Type columns. queryRows builds one row per type from the
 * connection's table-type extension, falling back to the single types TABLE and VIEW when the
 * connection has no extension.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.ITableTypeExtension;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class TableTypesTable extends AbstractMetaTable {

	public static final int NAME_INDEX = 0;
	public static final int TYPE_INDEX = 1;

	public TableTypesTable() throws Exception {
		super("sys_tableTypes");
	}

	@Override
	public void initialize() throws Exception {
		super.columns = new ColumnInfo[2];
		
		// Both columns are VARCHAR of length 50; when settings.convertNames is on, every name
		// argument passes through StringUtils3.convert, otherwise the literals are used as
		// written.
		super.columns[0] = new MetaInfo(NAME_INDEX,
			settings.convertNames ? StringUtils3.convert("CData") : "CData",
			settings.convertNames ? StringUtils3.convert("JDBCODBC") : "JDBCODBC",
			settings.convertNames ? StringUtils3.convert(super.tableName) : super.tableName,
			settings.convertNames ? StringUtils3.convert(super.tableName) : super.tableName,
			settings.convertNames ? StringUtils3.convert("Name") : "Name",
			settings.convertNames ? StringUtils3.convert("Name") : "Name",
			java.sql.Types.VARCHAR, 0, 50, 0, 0, false, false, false, false, false, false, false, null,
			null, null);
		super.columns[1] = new MetaInfo(TYPE_INDEX,
			settings.convertNames ? StringUtils3.convert("CData") : "CData",
			settings.convertNames ? StringUtils3.convert("JDBCODBC") : "JDBCODBC",
			settings.convertNames ? StringUtils3.convert(super.tableName) : super.tableName,
			settings.convertNames ? StringUtils3.convert(super.tableName) : super.tableName,
			settings.convertNames ? StringUtils3.convert("Type") : "Type",
			settings.convertNames ? StringUtils3.convert("Type") : "Type",
			java.sql.Types.VARCHAR, 0, 50, 0, 0, false, false, false, false, false, false, false, null,
			null, null);
		super.initialize();
	}

	@Override
	public List<ResultRow> queryRows(IDataAccess conn
		, SqlQueryStatement queryInput
		, QueryParameterCollection parameters) throws Exception {
	
		// Requires conn to be a ConnectionWrapper whose wrapped connection is a ConnectionContext;
		// any other type fails with ClassCastException.
		ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper) conn).getConnection();
		ITableTypeExtension iTableTypeManager = connection.getTableTypeExtension();
		String[] tableTypes;
		String[] viewTypes;
		if (iTableTypeManager != null) {
			tableTypes = iTableTypeManager.getTableTypes();
			viewTypes = iTableTypeManager.getViewTypes();
		} else {
			tableTypes = new String[] { "TABLE" };
			viewTypes = new String[] { "VIEW" };
		}
		
		List<ResultRow> list = new ArrayList<ResultRow>();
		// The full column set and its name index are computed once and shared by every row built
		// below.
		ColumnInfo[] columns = super.appendColumns(super.columns, null);
		HashMap columnMap = indexColumnsByName(columns);
		int i;
		int length;

		// Table types come first, then view types; each row holds the type name followed by the
		// literal kind, so with no extension the result is (TABLE, TABLE) then (VIEW, VIEW).
		// Duplicates are kept, and an empty array adds no rows.
		for (i = 0, length = tableTypes.length; i < length; i++) {
			Vector<String> tableRow = new Vector<String>(columns.length);

			tableRow.add(tableTypes[i]);
			tableRow.add("TABLE");

			list.add(new ItemAdapter(new RowKey("", new AttributeMap(false,
				columnMap, tableRow, null)), true));
		}

		for (i = 0, length = viewTypes.length; i < length; i++) {
			Vector<String> viewRow = new Vector<String>(columns.length);

			viewRow.add(viewTypes[i]);
			viewRow.add("VIEW");

			list.add(new ItemAdapter(new RowKey("", new AttributeMap(false,
				columnMap, viewRow, null)), true));
		}

		return list;
	}
}
