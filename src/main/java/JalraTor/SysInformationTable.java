package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * One row describing the driver: each column holds the driver property of the same name.
 */
class SysInformationTable extends AbstractMetaTable {

	public static final String[] propertyNames = {"Product", "Version", "Datasource", "NodeId", "HelpURL", "License",
		"Location", "Environment", "DataSyncVersion", "DataSyncCategory"};

	public SysInformationTable() {
		super("sys_information");
	}

	@Override
	public void initialize() throws Exception {
		columns = new ColumnInfo[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			columns[i] = createVarcharColumn(i, propertyNames[i], 2000);
		}
		super.initialize();
	}

	@Override
	public List<ResultRow> queryRows(IDataAccess data, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception {
		ColumnInfo[] cols = appendColumns(columns, null);
		HashMap colMap = indexColumnsByName(cols);
		Vector values = new Vector(cols.length);
		values.setSize(cols.length);
		for (int i = 0; i < propertyNames.length; i++) {
			values.set(i, JdbcTypeNames.getProperty(propertyNames[i]));
		}
		List<ResultRow> rows = new ArrayList<ResultRow>();
		rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, colMap, values, null)), true));
		return rows;
	}
}
