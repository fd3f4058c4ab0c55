/*
 * Supplies Oracle-specific SQL behaviour to the driver layer: type names for generated DDL,
 * capability flags, parameter conversion, paging, MERGE statements and identifier quoting.
 * buildSql renders a parsed statement with the shared OracleDialect and, when a limit or offset is
 * present, wraps the result in a ROWNUM filter. buildMergeStatement turns a column list and
 * primary key positions into one MERGE INTO statement. createInstance copies the configured driver
 * class name into a fresh instance.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.OracleDialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class OracleSqlDialect extends DriverLoader {

    /**
     * One dialect object shared by every OracleSqlDialect and used by buildSql.
     */
    public static final Dialect dialect = new OracleDialect();
    private String driverName;
    public static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_CLASS_ALT = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_CLASS_LEGACY = "oracle.jdbc.OracleDriver";

    public OracleSqlDialect(String driverName) {
        this.driverName = driverName;
    }

    public OracleSqlDialect() {
        this(DRIVER_CLASS);
    }

    @Override
    public Dialect getDialect() {
        return dialect;
    }

    public String getDateType() {
        return "DATE";
    }

    public String getDateTimeType() {
        return "TIMESTAMP";
    }

    public String getTimestampType() {
        return "TIMESTAMP";
    }

    public String getDecimalType() {
        return "Number";
    }

    protected int getDefaultScale() {
        return 31;
    }

    public String getIntegerType() {
        return "Number";
    }

    public String getLongType() {
        return "Number";
    }

    public String getDoubleType() {
        return "Number";
    }

    public String getFloatType() {
        return "Number";
    }

    public String getLongTextType() {
        return "CLOB";
    }

    /**
     * For example, size 100 gives VARCHAR2(100 CHAR), and size 5000 gives CLOB when max is false.
     */
    public String getStringType(boolean max, int size) {
        if (!max && size > 4000) {
            return "CLOB";
        }
        return "VARCHAR2(" + size + " CHAR)";
    }

    public String getParameterMarker() {
        return "?";
    }

    @Override
    public boolean supportsMerge() {
        return true;
    }

    public boolean supportsLimit() {
        return false;
    }

    public boolean supportsBoolean() {
        return false;
    }

    public boolean supportsUnsignedTypes() {
        return false;
    }

    @Override
    public Object convertParameterValue(Object value, int dataType) throws SQLException {
        // Booleans become 1 or 0, matching supportsBoolean returning false; other values go to the
        // base conversion.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return super.convertParameterValue(value, dataType);
    }

    @Override
    public int mapSqlType(int type) {
        switch (type) {
            // 16 is java.sql.Types.BOOLEAN, mapped to INTEGER for the same reason booleans are
            // sent as 1 or 0.
            case 16:
                return Types.INTEGER;
            default:
                return type;
        }
    }

    @Override
    protected DriverLoader createInstance() {
        // The new instance keeps this instance's driver class name, so a custom name given to the
        // constructor carries over.
        return new OracleSqlDialect(driverName);
    }

    @Override
    public String buildSql(SqlParser parser) throws Exception {
        return buildSql(parser, getRebuildOptions(), getDialect());
    }

    public String buildRenameSql(String tableName, String newColumnName) throws Exception {
        return SqliteDialectSupport.buildRenameSql(tableName, newColumnName);
    }

    public boolean supportsMultipleResults() {
        return false;
    }

    // Oracle has no LIMIT/OFFSET here, so paging is done through ROWNUM.
    static String buildSql(SqlParser parser, RebuildOptions options, Dialect dialect) throws Exception {
        SqlQueryStatement query = parser.getSelect();
        SqlBuilder builder = SqlBuilder.createBuilder(dialect);
        builder.setBuildOptions(options);
        if (query != null) {
            String trimSql = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
            // With limit 10 and offset 20 the filter becomes ROW_NUMBER > 20 and ROW_NUMBER <= 30,
            // that is rows 21 to 30 of the inner query.
            if (query.getLimit() > 0 && query.getOffset() > 0) {
                String offsetSql = "> " + query.getOffset() + " and \"ROW_NUMBER\" <= " + (query.getLimit() + query.getOffset());
                return StringUtils3.formatMessage(trimSql, new String[]{builder.build(parser.getStatement()), offsetSql});
            }
            if (query.getLimit() > 0 || query.getOffset() > 0) {
                // An offset alone, such as 20, keeps the rows after the 20th; a limit alone, such
                // as 10, keeps the first 10. Values of zero or below count as absent.
                if (query.getOffset() > 0) {
                    String offsetSql = "> " + query.getOffset();
                    return StringUtils3.formatMessage(trimSql, new String[]{builder.build(parser.getStatement()), offsetSql});
                }
                if (query.getLimit() > 0) {
                    String limitSql = "<= " + query.getLimit();
                    return StringUtils3.formatMessage(trimSql, new String[]{builder.build(parser.getStatement()), limitSql});
                }
            }
        }
        // Statements without a SELECT, or with neither a limit nor an offset, are built without
        // the wrapper.
        return builder.build(parser.getStatement());
    }

    @Override
    public String getDriverClassName() {
        return driverName;
    }

    @Override
    public String buildMergeStatement(String tableName, String sourceName, List<String> columnNames, int[] primaryKeyIndices) throws Exception {
        StringBuilder onClause = new StringBuilder();
        StringBuilder updateClause = new StringBuilder();
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder insertValues = new StringBuilder();
        // For columns id, name, age with key index 0 this builds ON (A.id=B.id), UPDATE SET
        // A.name=B.name,A.age=B.age and INSERT (id,name,age) VALUES (B.id,B.name,B.age), with each
        // name passed through quoteIdentifier.
        for (int i = 0; i < columnNames.size(); i++) {
            String colName = columnNames.get(i);
            if (insertColumns.length() > 0) {
                insertColumns.append(",");
            }
            insertColumns.append(quoteIdentifier(colName));
            boolean isPrimaryKey = false;
            for (int j = 0; j < primaryKeyIndices.length; j++) {
                if (primaryKeyIndices[j] == i) {
                    isPrimaryKey = true;
                    if (onClause.length() > 0) {
                        onClause.append(" AND ");
                    }
                    onClause.append("A.").append(quoteIdentifier(colName)).append("=B.").append(quoteIdentifier(colName));
                    break;
                }
            }
            // Key columns are matched on but never updated; when every column is a key, the WHEN
            // MATCHED clause is left out.
            if (!isPrimaryKey) {
                if (updateClause.length() > 0) {
                    updateClause.append(",");
                }
                updateClause.append("A.").append(quoteIdentifier(colName)).append("=B.").append(quoteIdentifier(colName));
            }
            if (insertValues.length() > 0) {
                insertValues.append(",");
            }
            insertValues.append("B.").append(quoteIdentifier(colName));
        }
        return "MERGE INTO " + tableName + " A USING " + sourceName + " B ON (" + onClause.toString() + ")" + (updateClause.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateClause.toString() : "") + " WHEN NOT MATCHED THEN INSERT (" + insertColumns.toString() + ") VALUES (" + insertValues.toString() + ")";
    }

    @Override
    public String getVersion() throws Exception {
        return "9.0.0";
    }

    @Override
    public String quoteIdentifier(String table) {
        // Null or empty names skip normalization and go into the name format as they are.
        if (!StringUtils3.isNullOrEmpty(table)) {
            table = StringUtils3.normalizeName(table);
        }
        return String.format(getNameFormat(), table);
    }

    public String getPrimaryKeyDefinition() {
        return " INTEGER Primary Key";
    }
}
