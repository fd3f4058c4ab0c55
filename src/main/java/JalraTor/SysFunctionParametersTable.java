/*
 * Serves the "sys_functionparameters" metadata table: fixed columns describing the parameters of
 * stored functions, plus any custom columns. initialize defines the fourteen fixed columns at the
 * positions given by the index constants. queryRows reads catalog, schema, function and
 * column-name filters from the query and asks the connection for function parameters, with
 * parameters and result columns requested. It drops entries whose name fails the LIKE or equality
 * filter and turns each remaining one into a row.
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

class SysFunctionParametersTable extends AbstractMetaTable {
    /**
     * Column positions, used both as indexes into columns and into each row's value vector; they
     * must stay within 0 to 13 to fit the 14-slot array.
     */
    public static final int CATALOG_NAME = 0;
    public static final int SCHEMA_NAME = 1;
    public static final int FUNCTION_NAME = 2;
    public static final int COLUMN_NAME = 3;
    public static final int COLUMN_TYPE = 4;
    public static final int DATA_TYPE = 5;
    public static final int TYPE_NAME = 6;
    public static final int PRECISION = 7;
    public static final int LENGTH = 8;
    public static final int SCALE = 9;
    public static final int NULLABLE = 10;
    public static final int REMARKS = 11;
    public static final int ORDINAL = 12;
    public static final int SPECIFIC_NAME = 13;

    public SysFunctionParametersTable() throws Exception {
        super("sys_functionparameters");
    }

    @Override
    public void initialize() throws Exception {
        columns = new ColumnInfo[14];

        columns[CATALOG_NAME] = createVarcharColumn(CATALOG_NAME, "CatalogName", 255);
        columns[SCHEMA_NAME] = createVarcharColumn(SCHEMA_NAME, "SchemaName", 255);
        columns[FUNCTION_NAME] = createVarcharColumn(FUNCTION_NAME, "FunctionName", 512);
        columns[COLUMN_NAME] = createVarcharColumn(COLUMN_NAME, "ColumnName", 512);
        columns[COLUMN_TYPE] = createIntegerColumn(COLUMN_TYPE, "ColumnType");
        columns[DATA_TYPE] = createIntegerColumn(DATA_TYPE, "DataType");
        columns[TYPE_NAME] = createVarcharColumn(TYPE_NAME, "DataTypeName", 32);
        columns[PRECISION] = createIntegerColumn(PRECISION, "NumericPrecision");
        columns[LENGTH] = createIntegerColumn(LENGTH, "Length");
        columns[SCALE] = createIntegerColumn(SCALE, "NumericScale");
        columns[NULLABLE] = createBooleanColumn(NULLABLE, "IsNullable");
        columns[REMARKS] = createVarcharColumn(REMARKS, "Description", 512);
        columns[ORDINAL] = createIntegerColumn(ORDINAL, "Ordinal");
        columns[SPECIFIC_NAME] = createVarcharColumn(SPECIFIC_NAME, "SpecificName", 255);
        // The base class runs only after columns is filled.
        super.initialize();
    }

    @Override
    protected DbOptions getDbOptions() {
        return DbOptions.CustomizedProcedureParameters;
    }

    @Override
    public List<ResultRow> queryRows(IDataAccess dA,
                               SqlQueryStatement query, QueryParameterCollection params) throws Exception {
        // The data-access object must be a ConnectionWrapper; any other type fails this cast.
        ConnectionWrapper wrapper = (ConnectionWrapper) dA;
        ConnectionContext connection = (ConnectionContext) wrapper.getConnection();

        String catalogName = getFilterValue(query, "CatalogName", params);
        String schemaName = getFilterValue(query, "SchemaName", params);
        String functionName = getFilterValue(query, "FunctionName", params);
        // The column-name filter may carry a LIKE pattern or an exact value.
        AbstractMetaTable.FilterValues parameterNameLike = resolveLikeFilter(query, "ColumnName", params);
        String strIsOdbcTypeCode = getFilterValue(query, "IsOdbcTypeCode", params);
        // IsOdbcTypeCode is read as a boolean, with false as the default.
        boolean isOdbcTypeCode = StringUtils3.toBoolean(strIsOdbcTypeCode, false);
        FunctionParameterOptions metadataCallProperties = new FunctionParameterOptions();
        // Requests parameters and result columns, with checkedOnly off.
        metadataCallProperties.includeParameters = true;
        metadataCallProperties.checkedOnly = false;
        metadataCallProperties.includeResultColumns = true;
        SpParameterInfo[] parameters = null;

        try {
            parameters = connection.getFunctionParameters(catalogName,
                    schemaName, functionName, metadataCallProperties);
        } catch (Exception ex) {
            // An exception that is not rethrown here leaves parameters null, which produces an
            // empty row list.
            if (shouldIgnoreException(dA, ex)) throw ex;
        }

        List<ResultRow> rows = null;
        if (parameters == null) {
            rows = new ArrayList<>();
        } else {
            rows = new ArrayList<>();

            // Custom columns follow the fixed ones, and colsHash is built from all of them by name
            // for the row objects.
            CustomColumnDefinition[] customColumns = loadCustomColumns(dA);
            ColumnInfo[] allColumns = appendColumns(columns, customColumns);
            HashMap colsHash = indexColumnsByName(allColumns);

            for (int k = 0; k < parameters.length; k++) {
                SpParameterInfo pi = parameters[k];

                Vector currentVals = new Vector(allColumns.length);
                // Sized up front so set() can fill any position; custom-column slots stay null
                // until fillExtraValues.
                currentVals.setSize(allColumns.length);

                // A LIKE filter takes precedence over an equality filter; with neither, every
                // parameter is kept.
                if (parameterNameLike.likeValue != null) {
                    if (!StringUtils3.matchesLike(parameterNameLike.likeValue,
                            pi.getParameterName())) continue;
                } else if (parameterNameLike.equalsValue != null) {
                    if (!StringUtils3.areEqual(parameterNameLike.equalsValue,
                            pi.getParameterName())) {
                        continue;
                    }
                }

                currentVals.set(CATALOG_NAME, pi.getCatalogName());
                currentVals.set(SCHEMA_NAME, pi.getSchemaName());
                currentVals.set(FUNCTION_NAME, pi.getProcedureName());
                currentVals.set(COLUMN_NAME, pi.getParameterName());
                // Numbers are stored as strings; ColumnType holds mapCategory of the parameter
                // type.
                currentVals.set(COLUMN_TYPE, "" + mapCategory(pi.getParamType()));
                int dataType = pi.getDataType();
                // With IsOdbcTypeCode true, the data type goes through mapSqlType; otherwise the
                // raw value is kept.
                currentVals.set(DATA_TYPE, "" + (isOdbcTypeCode ? mapSqlType(dataType) : dataType));
                currentVals.set(TYPE_NAME, pi.getDataTypeName());
                currentVals.set(PRECISION, "" + pi.getPrecision());
                currentVals.set(LENGTH, "" + pi.getColumnSize());
                currentVals.set(SCALE, "" + pi.getScale());
                currentVals.set(NULLABLE, "" + pi.getIsNullable());
                currentVals.set(REMARKS, pi.getDescription());
                currentVals.set(ORDINAL, "" + pi.getOrdinal());
                currentVals.set(SPECIFIC_NAME, pi.getSpecificName());
                fillExtraValues(customColumns, currentVals, pi);
                // Each parameter that passes the filter becomes one row.
                rows.add(new ItemAdapter(new RowKey("", new AttributeMap(false,
                        colsHash, currentVals, null)), true));
            }
        }
        return rows;
    }
}
