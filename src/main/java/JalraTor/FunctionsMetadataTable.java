/*
 * Exposes stored procedures as rows of the sys_functions metadata table. queryRows takes catalog,
 * schema and function-name filters from the WHERE clause and asks the connection for matching
 * procedures. The options for that request come from connection and provider settings. Each
 * procedure becomes a row holding the six fixed columns followed by any custom columns. initialize
 * must run first, because queryRows appends the custom columns to the array it builds.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpInfo;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class FunctionsMetadataTable extends AbstractMetaTable {

	/**
	 * Each constant is a column's position in both the columns array and every row vector; custom
	 * columns follow these six.
	 */
	public static final int CATALOG_INDEX = 0;
	public static final int SCHEMA_INDEX = 1;
	public static final int FUNCTION_NAME_INDEX = 2;
	public static final int DESCRIPTION_INDEX = 3;
	public static final int FUNCTION_TYPE_INDEX = 4;
	public static final int SPECIFIC_NAME_INDEX = 5;
	
	public FunctionsMetadataTable()
		throws Exception {
		super("sys_functions");
	}
	
	@Override
	public void initialize() throws Exception {
		// The array size matches the six index constants, so a new column needs both a constant
		// and a larger array.
		this.columns = new ColumnInfo[6];

		columns[CATALOG_INDEX]
			= createVarcharColumn(CATALOG_INDEX, "CatalogName", 255);
		columns[SCHEMA_INDEX]
			= createVarcharColumn(SCHEMA_INDEX, "SchemaName", 255);
		columns[FUNCTION_NAME_INDEX]
			= createVarcharColumn(FUNCTION_NAME_INDEX, "FunctionName", 255);
		columns[DESCRIPTION_INDEX]
			= createVarcharColumn(DESCRIPTION_INDEX, "Description", 512);
		columns[FUNCTION_TYPE_INDEX]
			= createIntegerColumn(FUNCTION_TYPE_INDEX, "FunctionType");
		columns[SPECIFIC_NAME_INDEX]
			= createVarcharColumn(SPECIFIC_NAME_INDEX, "SpecificName", 255);
		
		super.initialize();
	}
	
	@Override
	protected DbOptions getDbOptions() {
		return DbOptions.CustomizedProcedures;
	}
	
	@Override
	public List<ResultRow> queryRows(
		IDataAccess dal,
		SqlQueryStatement query,
		QueryParameterCollection parameters
		)	throws Exception {

		// Prepare query parameters from WHERE clause
		ConnectionContext ctx 
			= (ConnectionContext) ((ConnectionWrapper)dal).getConnection();
		String catalogName
			= getFilterValue(query, "CatalogName", parameters);
		String schemaName
			= getFilterValue(query, "SchemaName", parameters);
		String procedureName
			= getFilterValue(query, "FunctionName", parameters);
		
		OptionFlags options = new OptionFlags();
		options.trustAll
			= ctx.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
		options.checkHost = false;
		options.verbose = true;
		options.strict
			= DataAccessProvider.optionBuilder.getConfigAsBoolean(
				DbOptions.SortProcedures,
				true);
				
		// If getProcedures throws and the exception is not rethrown, this stays null and the query
		// returns an empty list.
		SpInfo[] procedures = null;
		try {
			procedures
				= ctx.getProcedures(
					catalogName,
					schemaName,
					procedureName,
					options);
		}
		catch(Exception e) {
			if (this.shouldIgnoreException(dal, e)) {
				throw e;
			}
		}

		if (procedures == null) {
			return new ArrayList<ResultRow>();
		}

		List<ResultRow> rows = new ArrayList<ResultRow>();
		CustomColumnDefinition extraColumns[] = this.loadCustomColumns(dal);
		ColumnInfo schema[]
			= this.appendColumns(this.columns, extraColumns);
		HashMap<String, ColumnInfo> schemaMap = this.indexColumnsByName(schema);

		for(int i=0; i<procedures.length; i++) {
			SpInfo proc = procedures[i];
			// setSize fills the vector with nulls so that row.set can write any index, including
			// custom columns past the fixed six.
			Vector<Object> row = new Vector<Object>(schema.length);
			row.setSize(schema.length);
			
			row.set(CATALOG_INDEX, proc.getCatalogName());
			row.set(SCHEMA_INDEX, proc.getSchemaName());
			row.set(FUNCTION_NAME_INDEX, proc.getProcedureName());
			row.set(DESCRIPTION_INDEX, proc.getDescription());
			// Every row reports the same function type, 1.
			row.set(FUNCTION_TYPE_INDEX, "1");
			row.set(SPECIFIC_NAME_INDEX, proc.getSpecificName());
			
			this.fillExtraValues(extraColumns, row, proc);
			// schemaMap lets each row's values be looked up by column name.
			RowKey node = new RowKey("", new AttributeMap(false, schemaMap, row, null));
			rows.add(new ItemAdapter(node, true));
		}

		return rows;
	}

}
