/*
 * Serves the sys_procedureparameters metadata table. initialize fixes 24 columns at the indexes
 * named by the constants, and queryRows turns the connection's procedure parameters, plus function
 * parameters when asked, into rows. Catalog, schema and procedure filters are passed to the
 * connection. The ColumnName filter and the IsOdbcTypeCode, IncludeResultColumns and
 * IncludeFunctions conditions are read from the query and applied here. Custom columns for the
 * connection are appended after the fixed ones and filled per parameter.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class ProcedureParametersTable extends AbstractMetaTable {
	// Column indexes of the sys_procedureparameters table.
	public static final int CATALOG_NAME_COLUMN = 0;
	/**
	 * Each index is both the slot in columns and the position in every row vector, so the two must
	 * stay in step.
	 */
	public static final int SCHEMA_NAME_COLUMN = 1;
	public static final int PROCEDURE_NAME_COLUMN = 2;
	public static final int COLUMN_NAME_COLUMN = 3;
	public static final int DIRECTION_COLUMN = 4;
	public static final int DATA_TYPE_COLUMN = 5;
	public static final int DATA_TYPE_NAME_COLUMN = 6;
	public static final int NUMERIC_PRECISION_COLUMN = 7;
	public static final int LENGTH_COLUMN = 8;
	public static final int NUMERIC_SCALE_COLUMN = 9;
	public static final int IS_NULLABLE_COLUMN = 10;
	public static final int IS_REQUIRED_COLUMN = 11;
	public static final int IS_ARRAY_COLUMN = 12;
	public static final int DESCRIPTION_COLUMN = 13;
	public static final int ORDINAL_COLUMN = 14;
	public static final int VALUES_COLUMN = 15;
	public static final int SUPPORTS_STREAMS_COLUMN = 16;
	public static final int IS_PATH_COLUMN = 17;
	public static final int DEFAULT_COLUMN = 18;
	public static final int IS_ODBC_TYPE_CODE_COLUMN = 19;
	public static final int INCLUDE_RESULT_COLUMNS_COLUMN = 20;
	public static final int SPECIFIC_NAME_COLUMN = 21;
	public static final int IS_CDATA_PROVIDED_COLUMN = 22;
	public static final int INCLUDE_FUNCTIONS_COLUMN = 23;

	public ProcedureParametersTable() throws Exception {
		super("sys_procedureparameters");
	}

	@Override
	public void initialize() throws Exception {
		// Sized for indexes 0 to 23; a new column needs a new constant, a larger array and a value
		// set in queryRows.
		this.columns = new ColumnInfo[24];

		columns[CATALOG_NAME_COLUMN] = createVarcharColumn(CATALOG_NAME_COLUMN, "CatalogName", 255);

		columns[SCHEMA_NAME_COLUMN] = createVarcharColumn(SCHEMA_NAME_COLUMN, "SchemaName", 255);

		columns[PROCEDURE_NAME_COLUMN] = createVarcharColumn(PROCEDURE_NAME_COLUMN, "ProcedureName", 512);

		columns[COLUMN_NAME_COLUMN] = createVarcharColumn(COLUMN_NAME_COLUMN, "ColumnName", 512);

		columns[DIRECTION_COLUMN] = createIntegerColumn(DIRECTION_COLUMN, "Direction");

		columns[DATA_TYPE_COLUMN] = createIntegerColumn(DATA_TYPE_COLUMN, "DataType");

		columns[DATA_TYPE_NAME_COLUMN] = createVarcharColumn(DATA_TYPE_NAME_COLUMN, "DataTypeName", 32);

		columns[NUMERIC_PRECISION_COLUMN] = createIntegerColumn(NUMERIC_PRECISION_COLUMN, "NumericPrecision");

		columns[LENGTH_COLUMN] = createIntegerColumn(LENGTH_COLUMN, "Length");

		columns[NUMERIC_SCALE_COLUMN] = createIntegerColumn(NUMERIC_SCALE_COLUMN, "NumericScale");

		columns[IS_NULLABLE_COLUMN] = createBooleanColumn(IS_NULLABLE_COLUMN, "IsNullable");

		columns[IS_REQUIRED_COLUMN] = createBooleanColumn(IS_REQUIRED_COLUMN, "IsRequired");

		columns[IS_ARRAY_COLUMN] = createBooleanColumn(IS_ARRAY_COLUMN, "IsArray");

		columns[DESCRIPTION_COLUMN] = createVarcharColumn(DESCRIPTION_COLUMN, "Description", 512);

		columns[ORDINAL_COLUMN] = createIntegerColumn(ORDINAL_COLUMN, "Ordinal");

		columns[VALUES_COLUMN] = createVarcharColumn(VALUES_COLUMN, "Values", 2000);

		columns[SUPPORTS_STREAMS_COLUMN] = createBooleanColumn(SUPPORTS_STREAMS_COLUMN, "SupportsStreams");

		columns[IS_PATH_COLUMN] = createBooleanColumn(IS_PATH_COLUMN, "IsPath");

		columns[DEFAULT_COLUMN] = createVarcharColumn(DEFAULT_COLUMN, "Default", 2000);

		// The three flagged columns are never filled in queryRows, so they stay null in every row;
		// their values matter only as conditions in the query.
		columns[IS_ODBC_TYPE_CODE_COLUMN] = createFlaggedBooleanColumn(IS_ODBC_TYPE_CODE_COLUMN, "IsOdbcTypeCode", true);

		columns[INCLUDE_RESULT_COLUMNS_COLUMN] = createFlaggedBooleanColumn(
				INCLUDE_RESULT_COLUMNS_COLUMN,
				"IncludeResultColumns",
				true);

		columns[SPECIFIC_NAME_COLUMN] = createVarcharColumn(SPECIFIC_NAME_COLUMN, "SpecificName", 255);
		columns[IS_CDATA_PROVIDED_COLUMN] = createBooleanColumn(IS_CDATA_PROVIDED_COLUMN, "IsCDataProvided");

		columns[INCLUDE_FUNCTIONS_COLUMN] = createFlaggedBooleanColumn(INCLUDE_FUNCTIONS_COLUMN, "IncludeFunctions",
			true);

		super.initialize();
	}

	@Override
	protected DbOptions getDbOptions() {
		return DbOptions.CustomizedProcedureParameters;
	}

	@Override
	public List<ResultRow> queryRows(
			IDataAccess dbAccess,
			SqlQueryStatement metaQuery,
			QueryParameterCollection parameters) throws Exception {

		// The cast requires dbAccess to be a ConnectionWrapper around a ConnectionContext;
		// anything else throws ClassCastException.
		ConnectionContext connection = (ConnectionContext) ((ConnectionWrapper) dbAccess).getConnection();

		String catalogFilter = getFilterValue(metaQuery, "CatalogName", parameters);
		String schemaFilter = getFilterValue(metaQuery, "SchemaName", parameters);
		String tableFilter = getFilterValue(metaQuery, "ProcedureName", parameters);
		AbstractMetaTable.FilterValues namePattern = resolveLikeFilter(metaQuery, "ColumnName", parameters);
		boolean odbcTypeCodes = StringUtils3.toBoolean(getFilterValue(metaQuery, "IsOdbcTypeCode", parameters), false);

		// The connection property MapResultColumnsAsOutParameters is only the fallback handed to
		// toBoolean with the IncludeResultColumns condition. IsOdbcTypeCode and IncludeFunctions
		// get a fixed false fallback.
		boolean includeResultCols = connection.getBooleanProperty("MapResultColumnsAsOutParameters", false);

		includeResultCols = StringUtils3.toBoolean(
			getFilterValue(metaQuery, "IncludeResultColumns", parameters),
			includeResultCols);

		boolean includeFunctions = StringUtils3.toBoolean(
			getFilterValue(metaQuery, "IncludeFunctions", parameters),
			false);

		ProcedureMetadataOptions spOptions = new ProcedureMetadataOptions();

		// Inputs and return values are always requested and output parameters never; result
		// columns join only when includeResultCols is set.
		spOptions.includeInput = true;
		spOptions.includeOutput = false;
		spOptions.includeResultColumns = false;
		spOptions.includeReturnValue = true;
		spOptions.validOnly = true;

		if (includeResultCols)
			spOptions.includeResultColumns = true;

		SpParameterInfo spList[] = null;

		try {
			spList = connection.getProcedureParameters(catalogFilter, schemaFilter, tableFilter, spOptions);
		}
		catch (Exception ex) {

			// When shouldIgnoreException returns true the error is rethrown. Otherwise it is
			// swallowed and spList stays null, so the query can still return function parameters
			// or no rows.
			if (shouldIgnoreException(dbAccess, ex))
				throw ex;
		}

		if (includeFunctions) {
			FunctionParameterOptions functionOptions = new FunctionParameterOptions();
			// Function lookups always ask for result columns and parameters, regardless of
			// includeResultCols.
			functionOptions.includeResultColumns = true;
			functionOptions.checkedOnly = false;
			functionOptions.includeParameters = true;

			SpParameterInfo functionList[] = null;

			try {
				functionList = connection.getFunctionParameters(catalogFilter, schemaFilter, tableFilter, functionOptions);
			}
			catch (Exception ex) {

				if (shouldIgnoreException(dbAccess, ex))
					throw ex;
			}

			// Procedures and functions are merged and re-sorted together; if both lists are null
			// or empty, spList keeps its earlier value.
			ProcedureParameters pl = new ProcedureParameters();

			if (spList != null && spList.length > 0)
				pl.addAll(spList);

			if (functionList != null && functionList.length > 0)
				pl.addAll(functionList);

			if (!pl.isEmpty()) {
				pl.setSortMode(2);
				pl.sort();

				spList = pl.toArray();
			}

		}

		// When no parameter list was obtained, the result is an empty table, not an error.
		if (spList == null)
			return new ArrayList<ResultRow>();

		// Build up table of rows.
		List<ResultRow> rows = new ArrayList<ResultRow>();

		// Load custom column definitions for additional values
		CustomColumnDefinition[] customColDefs = loadCustomColumns(dbAccess);

		// Custom columns follow the 24 fixed ones, and columnMap lets row values be found by
		// column name.
		ColumnInfo[] metaColumns = appendColumns(columns, customColDefs);

		HashMap columnMap = indexColumnsByName(metaColumns);

		for (int i = 0; i < spList.length; i++) {
			SpParameterInfo spInfo = spList[i];

			// Build up row.
			Vector rowData = new Vector(metaColumns.length);
			// setSize fills every slot with null so Vector.set can address any index; slots that
			// are never set stay null.
			rowData.setSize(metaColumns.length);

			// Filter by pattern.
			if (namePattern.likeValue != null) {
				if (!StringUtils3.likeMatch(namePattern.likeValue, spInfo.getParameterName()))
					continue; // pattern doesn't match
			}
			else if (namePattern.equalsValue != null) {
				if (!StringUtils3.equalsIgnoreCase(namePattern.equalsValue, spInfo.getParameterName()))
					continue; // pattern doesn't match
			}

			rowData.set(CATALOG_NAME_COLUMN, spInfo.getCatalogName());
			rowData.set(SCHEMA_NAME_COLUMN, spInfo.getSchemaName());
			rowData.set(PROCEDURE_NAME_COLUMN, spInfo.getProcedureName());
			rowData.set(COLUMN_NAME_COLUMN, spInfo.getParameterName());
			// Numbers are stored as text by concatenation; for example, direction 1 becomes "1".
			rowData.set(DIRECTION_COLUMN, spInfo.getParamType() + "");

			// With odbcTypeCodes set, the data type goes through mapSqlType first.
			rowData.set(DATA_TYPE_COLUMN, (odbcTypeCodes ? mapSqlType(spInfo.getDataType()) : spInfo.getDataType()) + "");
			rowData.set(DATA_TYPE_NAME_COLUMN, spInfo.getDataTypeName());
			rowData.set(NUMERIC_PRECISION_COLUMN, spInfo.getPrecision() + "");
			rowData.set(LENGTH_COLUMN, spInfo.getColumnSize() + "");
			rowData.set(NUMERIC_SCALE_COLUMN, spInfo.getScale() + "");
			rowData.set(IS_NULLABLE_COLUMN, spInfo.getIsNullable() + "");
			rowData.set(IS_REQUIRED_COLUMN, spInfo.getIsRequired() + "");
			// Extra-info flags count as false when absent and are written as "true" or "false".
			rowData.set(IS_ARRAY_COLUMN, StringUtils3.toBoolean(((spInfo.getExtraInfo("IsArray"))), false) ? "true" : "false");
			rowData.set(DESCRIPTION_COLUMN, spInfo.getDescription());
			rowData.set(ORDINAL_COLUMN, spInfo.getOrdinal() + "");
			rowData.set(VALUES_COLUMN, spInfo.getExtraInfo("values"));

			// Streams are reported as supported when either input or output streaming is flagged.
			rowData.set(
				SUPPORTS_STREAMS_COLUMN,
				StringUtils3.toBoolean(spInfo.getExtraInfo("StreamInput"), false)
					|| StringUtils3.toBoolean(spInfo.getExtraInfo("StreamOutput"), false) ? "true" : "false");

			rowData.set(
				IS_PATH_COLUMN,
				StringUtils3.toBoolean(spInfo.getExtraInfo("IsPath"), false) ? "true" : "false");

			rowData.set(DEFAULT_COLUMN, spInfo.getExtraInfo("default"));

			String specName = spInfo.getSpecificName();

			// Parameters without a specific name reuse the procedure name.
			if (specName == null)
				specName = spInfo.getProcedureName();

			rowData.set(SPECIFIC_NAME_COLUMN, specName);

			rowData.set(
				IS_CDATA_PROVIDED_COLUMN,
				StringUtils3.toBoolean(spInfo.getExtraInfo("IsCDataProvided"), false) ? "true" : "false");

			// Fills this row's appended custom columns from the same parameter.
			fillExtraValues(customColDefs, rowData, spInfo);

			rows.add(new ItemAdapter(new RowKey("", new AttributeMap(
					false,
					columnMap,
					rowData,
					null)), true));

		}

		return rows;
	}

}
