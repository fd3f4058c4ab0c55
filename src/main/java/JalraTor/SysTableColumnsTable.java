/*
 * Builds the sys_tablecolumns metadata table. initialize defines 22 fixed columns, placed at the
 * positions given by the constants, and queryRows answers a query in four steps. It reads catalog,
 * schema and table filters, then fetches column metadata from the connection for each
 * catalog/schema/table triplet built from those filters. It drops pseudo and non-key columns as
 * the filters ask, and turns each remaining column into one row. Extra columns loaded from the
 * provider are appended after the fixed ones, and ordinals come either from the column metadata or
 * from a running per-table counter.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class SysTableColumnsTable extends AbstractMetaTable {
	/**
	 * Each constant is both a position in the columns array and an index into every row's value
	 * vector, so the values must stay 0 to 21 and match the array size used in initialize.
	 */
	public static final int CATALOG_NAME = 0;
	public static final int SCHEMA_NAME = 1;
	public static final int TABLE_NAME = 2;
	public static final int COLUMN_NAME = 3;
	public static final int DATA_TYPE = 4;
	public static final int DATA_TYPE_NAME = 5;
	public static final int LENGTH = 6;
	public static final int DISPLAY_SIZE = 7;
	public static final int NUMERIC_SCALE = 8;
	public static final int IS_NULLABLE = 9;
	public static final int DESCRIPTION = 10;
	public static final int ORDINAL = 11;
	public static final int IS_AUTO_INCREMENT = 12;
	public static final int IS_GENERATED_COLUMN = 13;
	public static final int IS_READ_ONLY = 14;
	public static final int IS_KEY = 15;
	public static final int NUMERIC_PRECISION = 16;
	public static final int IS_HIDDEN = 17;
	public static final int IS_ARRAY = 18;
	public static final int IS_PSEUDO_COLUMN = 19;
	public static final int COLUMN_DEFAULT = 20;
	public static final int IS_ODBC_TYPE_CODE = 21;
	
	public SysTableColumnsTable() throws Exception {
		super("sys_tablecolumns");
	}

	@Override
	public void initialize() throws Exception {
		// The size equals the number of fixed constants, so adding a column needs both a new
		// constant and a larger array.
		this.columns = new ColumnInfo[22];
		
		this.columns[CATALOG_NAME] = createVarcharColumn(CATALOG_NAME, "CatalogName", 255);
		this.columns[SCHEMA_NAME] = createVarcharColumn(SCHEMA_NAME, "SchemaName", 255);
		this.columns[TABLE_NAME] = createVarcharColumn(TABLE_NAME, "TableName", 512);
		this.columns[COLUMN_NAME] = createVarcharColumn(COLUMN_NAME, "ColumnName", 512);
		this.columns[DATA_TYPE] = createIntegerColumn(DATA_TYPE, "DataType");
		this.columns[DATA_TYPE_NAME] = createVarcharColumn(DATA_TYPE_NAME, "DataTypeName", 32);
		this.columns[LENGTH] = createIntegerColumn(LENGTH, "Length");
		this.columns[DISPLAY_SIZE] = createIntegerColumn(DISPLAY_SIZE, "DisplaySize");
		this.columns[NUMERIC_SCALE] = createIntegerColumn(NUMERIC_SCALE, "NumericScale");
		this.columns[IS_NULLABLE] = createBooleanColumn(IS_NULLABLE, "IsNullable");
		this.columns[DESCRIPTION] = createVarcharColumn(DESCRIPTION, "Description", 1024);
		this.columns[ORDINAL] = createIntegerColumn(ORDINAL, "Ordinal");
		this.columns[IS_AUTO_INCREMENT] = createBooleanColumn(IS_AUTO_INCREMENT, "IsAutoIncrement");
		this.columns[IS_GENERATED_COLUMN] = createBooleanColumn(IS_GENERATED_COLUMN, "IsGeneratedColumn");
		this.columns[IS_READ_ONLY] = createBooleanColumn(IS_READ_ONLY, "IsReadOnly");
		this.columns[IS_KEY] = createBooleanColumn(IS_KEY, "IsKey");
		this.columns[NUMERIC_PRECISION] = createIntegerColumn(NUMERIC_PRECISION, "NumericPrecision");
		this.columns[IS_HIDDEN] = createBooleanColumn(IS_HIDDEN, "IsHidden");
		this.columns[IS_ARRAY] = createBooleanColumn(IS_ARRAY, "IsArray");
		this.columns[IS_PSEUDO_COLUMN] = createFlaggedBooleanColumn(IS_PSEUDO_COLUMN, "IsPseudoColumn", true);
		this.columns[COLUMN_DEFAULT] = createVarcharColumn(COLUMN_DEFAULT, "ColumnDefault", 1024);
		this.columns[IS_ODBC_TYPE_CODE] = createFlaggedBooleanColumn(IS_ODBC_TYPE_CODE, "IsOdbcTypeCode", true);
		
		// The base initialization runs only after every fixed slot has been filled.
		super.initialize();
	}

	@Override
	protected DbOptions getDbOptions() {
		return DbOptions.CustomizedSysTableColumns;
	}

	private static String intToString(int v) {
		return String.valueOf(v);
	}
	
	@Override
	public List<ResultRow> queryRows(IDataAccess provider, SqlQueryStatement statement, QueryParameterCollection parms) throws Exception {	
		boolean isExtended;
		boolean supportsNegative;
		int i;
		
		// The provider must be a ConnectionWrapper whose connection is a ConnectionContext,
		// otherwise the casts throw ClassCastException.
		ConnectionContext dataService = (ConnectionContext)((ConnectionWrapper)provider).getConnection();
		// When true, scale and precision are written even when negative; otherwise a negative
		// value leaves those cells null.
		supportsNegative = dataService.getBooleanOption(DbOptions.SupportsNegativePrecisionScale, false);
		// With the "Columns" criteria enabled, catalog, schema and table each take one filter
		// value; otherwise OR filters can give several values per name.
		isExtended = CriteriaUtil.isEnabled(dataService, "Columns");
		
		String[] catalogNames = isExtended
				? new String[] { getFilterValue(statement, "CatalogName", parms) }
				: getOrFilterValues(statement, "CatalogName", parms);
		
		String[] schemaNames = isExtended
				? new String[] { getFilterValue(statement, "SchemaName", parms) }
				: getOrFilterValues(statement, "SchemaName", parms);
		
		String[] tableNames = isExtended
				? new String[] { getFilterValue(statement, "TableName", parms) }
				: getOrFilterValues(statement, "TableName", parms);
		
		// A single column-name filter is applied to every triplet fetched below.
		String columnName = getFilterValue(statement, "ColumnName", parms);
		// These flags come from WHERE filters, with false as the fallback when a filter is absent.
		boolean pseudoColumns = StringUtils3.toBoolean(getFilterValue(statement, "IsPseudoColumn", parms), false);
		boolean keyColumns = StringUtils3.toBoolean(getFilterValue(statement, "IsKey", parms), false);
		boolean isOdbcTypeCode = StringUtils3.toBoolean(getFilterValue(statement, "IsOdbcTypeCode", parms), false);
		
		// Pseudo columns and keys are always fetched, with refresh off, and the pseudo and key
		// filters are applied per column later.
		ColumnInfoOptions schemaOptions = new ColumnInfoOptions();
		schemaOptions.loadDescriptions = true;
		schemaOptions.refresh = false;
		schemaOptions.includeKeys = true;
		schemaOptions.includePseudoColumns = true;

		if (dataService.getBooleanProperty("ShowAPICallColumn", false)) {
			schemaOptions.showApiCallColumn = true;
		}

		// Defaults to true, which takes ordinals from the column metadata instead of counting
		// them.
		boolean naturalOrdinal = dataService.getBooleanProperty("NaturalColumnOrdinal", true);
		
		CachedColumns columnList = new CachedColumns();
		List<String[]> cartesianProduct = cartesianProduct(catalogNames, schemaNames, tableNames);
		for (i = 0; i < cartesianProduct.size(); i++) {
			String[] triplet = cartesianProduct.get(i);
			try {
				// Columns from all triplets accumulate in one list, in triplet order.
				columnList.addAll(dataService.getColumns(triplet[0], triplet[1], triplet[2], columnName, schemaOptions));
			}
			catch (Exception ex) {
				// An exception is rethrown only when shouldIgnoreException returns true for it;
				// otherwise that triplet is skipped and the loop moves on to the next.
				if (shouldIgnoreException(provider, ex)) {
					throw ex;
				}
			}
		}

		// No columns were found.
		if (columnList.size() == 0)
			return new ArrayList<ResultRow>();

		// This filter decides whether a pseudo column may still appear when pseudo columns were
		// not requested.
		PseudoColumnFilter pseudoColumnFilter = dataService.getPseudoColumnFilter();
		
		// Allocated only when ordinals are counted, and read only in that branch.
		Hashtable<String, Integer> ordinalList = null;
		if (!naturalOrdinal) {
			ordinalList = new Hashtable<String, Integer>();
		}

		List<ResultRow> rows = new ArrayList<ResultRow>();

		// Extra columns come after the 22 fixed ones, and ordinalMap maps every column name to its
		// position for the row's attribute map.
		CustomColumnDefinition[] extendedColumns = loadCustomColumns(provider);
		ColumnInfo[] allColumns = appendColumns(this.columns, extendedColumns);
		HashMap<String, Integer> ordinalMap = indexColumnsByName(allColumns);
		DataTypeResolver typeMetrics = dataService.getDataTypeResolver();

		for (i = 0; i < columnList.size(); i++) {
			ColumnInfo column = (ColumnInfo)columnList.getAt(i);
			String outTableName = column.getTableName();
			String outColumnName = column.getColumnName();
			// In the filter below, ?: binds looser than &&. With pseudoColumns true, only pseudo
			// columns pass; with it false, a pseudo column is skipped unless the filter matches
			// its table and column, and non-pseudo columns always pass.
			boolean isPseudo = StringUtils3.toBoolean(column.getExtraInfo("IsPseudoColumn"), false);

			// Filter out the PseudoColumns and KeyColumns that are not requested.
			if (pseudoColumns ? !isPseudo : isPseudo && !pseudoColumnFilter.matches(outTableName, outColumnName))
				continue;

			// A column counts as a key when flagged as one or when it has a non-empty reference;
			// this value also feeds the display-size calculation.
			boolean ic = column.getIsKey() || !StringUtils3.isNullOrEmpty(column.getReference());
			if (keyColumns && !ic)
				continue;

			int dataType = column.getDataType();
			String dataTypeName = JdbcTypes.getSqlTypeName(column, dataService.getDataTypeMapping());
			int length = column.getColumnSize();
			int scale = column.getScale();
			boolean isArray = StringUtils3.toBoolean(column.getExtraInfo("IsArray"), false);
			String defaultValue = column.getExtraInfo("DefaultValue");
			
			@SuppressWarnings("unchecked")
			Vector<String> columnValues = new Vector(allColumns.length);
			// setSize fills every slot with null, because Vector.set throws for an index at or
			// beyond the current size; any cell left unset stays null in the row.
			columnValues.setSize(allColumns.length);
			
			columnValues.set(CATALOG_NAME, column.getCatalogName());
			columnValues.set(SCHEMA_NAME, column.getSchemaName());
			columnValues.set(TABLE_NAME, outTableName);
			columnValues.set(COLUMN_NAME, outColumnName);
			// When the IsOdbcTypeCode filter is true, the stored type is passed through mapSqlType
			// first.
			columnValues.set(DATA_TYPE, intToString(isOdbcTypeCode ? mapSqlType(dataType) : dataType));
			columnValues.set(DATA_TYPE_NAME, dataTypeName);

			// A length of -1 or less leaves both LENGTH and DISPLAY_SIZE null.
			if (length > -1) {
				columnValues.set(LENGTH, intToString(length));
				columnValues.set(DISPLAY_SIZE, intToString(typeMetrics.getDisplaySize(dataType, length, ic)));
			}

			if (scale > -1 || supportsNegative) {
				columnValues.set(NUMERIC_SCALE, intToString(scale));
			}
			
			columnValues.set(IS_NULLABLE, column.getIsNullable() ? "true" : "false");

			columnValues.set(DESCRIPTION, column.getDescription());

			int ordinal = 0;
			if (naturalOrdinal) {
				ordinal = column.getOrdinal();
			}
			else {
				// When counting, the first kept column of a table gets 0 and each later one gets
				// the previous value plus one, so three columns of one table give 0, 1, 2; columns
				// skipped by the filters are not counted.
				String tableid = CacheContainer.makeKey(column.getCatalogName(), column.getSchemaName(), column.getTableName());
				if (ordinalList.containsKey(tableid)) {
					ordinal = ordinalList.get(tableid).intValue() + 1;
				}
				ordinalList.put(tableid, ordinal);
			}

			columnValues.set(ORDINAL, intToString(ordinal));
			columnValues.set(IS_AUTO_INCREMENT, column.getIsAutoIncrement() ? "true" : "false");
			columnValues.set(IS_GENERATED_COLUMN, column.getIsDbGenerated() ? "true" : "false");
			columnValues.set(IS_READ_ONLY, column.getIsReadonly() ? "true" : "false");
			columnValues.set(IS_KEY, column.getIsKey() ? "true" : "false");

			// Precision follows the same rule as scale: written when non-negative or when negative
			// values are supported.
			if (column.getPrecision() > -1 || supportsNegative) {
				columnValues.set(NUMERIC_PRECISION, intToString(column.getPrecision()));
			}

			columnValues.set(IS_HIDDEN, column.getIsHidden() ? "true" : "false");
			columnValues.set(IS_ARRAY, isArray ? "true" : "false");
			columnValues.set(IS_PSEUDO_COLUMN, isPseudo ? "true" : "false");
			if (defaultValue != null) {
				columnValues.set(COLUMN_DEFAULT, defaultValue);
			}

			// Fills the slots past index 21 that belong to the extra columns.
			fillExtraValues(extendedColumns, columnValues, column);
			// Each row is keyed by an empty string and reads its cells through the shared
			// name-to-position map.
			rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false, ordinalMap, columnValues, null)), true));
		}
		
		// Rows keep the order of the fetched column list, minus the filtered columns.
		return rows;
	}
}
