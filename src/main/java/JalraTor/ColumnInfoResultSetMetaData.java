/*
 * Serves JDBC column metadata from an array of ColumnInfo descriptors that mapColumns adjusts once
 * in the constructor. Each accessor reads the descriptor at index column-1, so index 0 or an index
 * past the count throws ArrayIndexOutOfBoundsException. Several answers are fixed: case sensitive
 * is true, while searchable, currency and writable are false. Type codes are remapped in
 * getColumnType, and type names are computed once per column and cached.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

class ColumnInfoResultSetMetaData implements ResultSetMetaData {

    /**
     * The three nullability codes have the values of ResultSetMetaData.columnNoNulls,
     * columnNullable and columnNullableUnknown; isNullable only ever returns the first two.
     */
    public static final int NO_NULLS          = 0;
    public static final int NULLABLE          = 1;
    public static final int NULLABLE_UNKNOWN  = 2;
    public static final int DEFAULT_PRECISION = 5;

    private ColumnInfo[] columns;
    private String[] typeNameCache;

    protected ColumnInfoResultSetMetaData(ColumnInfo[] cols) throws ConnectorException {
        // Works on a copy in which BOOLEAN columns report INTEGER and unsigned columns use the
        // type from ColumnUtils.mapSqlType. Input columns that need no change are shared, not
        // copied. All column accessors take 1-based indexes.
        columns = mapColumns(cols);

        // One cache slot per input column, filled lazily by getColumnTypeName.
        if (columns != null)
            typeNameCache = new String[cols.length];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns != null ? columns.length : 0;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return columns[column-1].getIsAutoIncrement();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return columns[column-1].getIsNullable() ? NULLABLE : NO_NULLS;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        // Reports signed only when the IsUnsigned extra info is present and equals "false"
        // ignoring case; "true", any other text or a missing entry all report unsigned.
        String isUnsigned = columns[column-1].getExtraInfo("IsUnsigned");
        if (isUnsigned != null) {
            return StringUtils3.equalsIgnoreCase("false", isUnsigned);
        }
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return columns[column-1].getColumnSize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        String alias = columns[column-1].getColumnAlias();
        // A null or empty alias falls back to the column name.
        if (alias == null || alias.length() <= 0) { alias = getColumnName(column); }
        return alias;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return columns[column-1].getColumnName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return columns[column-1].getSchemaName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        int type = columns[column-1].getDataType();
        int length = columns[column-1].getColumnSize();
        // A negative column size makes the precision 0 whatever the type. Otherwise numeric, TIME
        // and TIMESTAMP columns report their precision, and every other type, listed or not,
        // reports its size, except the one extended code below, which reports 36. For example
        // DECIMAL with size 10 and precision 18 gives 18, and VARCHAR of size 255 gives 255.
        if (length > -1) {
            switch (type) {
                // numeric and temporal types get their precision
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    return columns[column-1].getPrecision();

                // these types get their size
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.VARCHAR:
                case Types.BOOLEAN:
                case Types.DATE:
                case Types.OTHER:
                case Types.JAVA_OBJECT:
                case Types.BLOB:
                    return length;

                case 66647:
                    return 36;

                default:
                    break;
            }
            return length;
        } else {
            return 0;
        }
    }

    @Override
    public int getScale(int column) throws SQLException {
        int s = columns[column-1].getScale();
        // Types that JdbcDataAccess.isTemporalType accepts cap the scale at 7, and other types
        // keep it; a negative scale becomes 0 in both cases, so TIMESTAMP with scale 9 gives 7 and
        // DECIMAL with scale -1 gives 0.
        if (JdbcDataAccess.isTemporalType(columns[column-1].getDataType())) {
            // applies to min(secPrecision, 7)
            if (s > -1) s = Math.min(s, 7);
            else        s = 0;
        } else {
            if (s > -1) s = s;
            else        s = 0;
        }
        return s;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return columns[column-1].getTableName();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return columns[column-1].getCatalogName();
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Uses the remapped code from getColumnType, so the extended codes get the class for
        // VARCHAR.
        return SqlValueConverter.getJavaClassName(getColumnType(column));
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        ColumnInfo c = columns[column-1];

        // The extended codes listed below report VARCHAR, and other codes whose low 16 bits equal
        // Types.OTHER report OTHER; only when neither applies does a SystemDataType of
        // datetimeoffset switch the code to -155.
        int type = c.getDataType();

        // map the extended types to VARCHAR
        if (type == 66647 || type == 65538 || type == 65537 || type == 65536) {
            type = Types.VARCHAR;
        } else if (Types.OTHER == (0xFFFF & type)) {
            type = Types.OTHER;
        } else if (StringUtils3.equalsIgnoreCase("datetimeoffset", c.getExtraInfo("SystemDataType"))) {
            type = -155;
        }

        return type;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        // The name is built once per column from the mapped descriptor; a null result is not
        // cached and is computed again on the next call.
        if (typeNameCache[column-1] == null) {
            ColumnInfo c = columns[column-1];
            String typeName = null;
            try {
                typeName = JdbcTypes.getSqlTypeName(c, null);
            } catch (ConnectorException ex) {
                // The ConnectorException is wrapped so that callers only see SQLException.
                throw new SQLException(ex);
            }
            typeNameCache[column-1] = typeName;
        }
        return typeNameCache[column-1];
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return columns[column-1].getIsReadonly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        // Follows isSearchable, so it is always false.
        return isSearchable(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    public ColumnInfo[] mapColumns(ColumnInfo[] columns) throws ConnectorException {
        ColumnInfo[] copy = new ColumnInfo[columns.length];
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo column = columns[i];
            // BOOLEAN is tested first, so an unsigned BOOLEAN still becomes INTEGER. IsUnsigned is
            // parsed with false as the default, so a missing entry keeps the column as it is.
            // Rebuilt entries carry only the ordinal, table name and alias, column name and alias,
            // the new type and the size.
            if (columns[i].getDataType() == Types.BOOLEAN) {
                copy[i] = new ColumnInfo(column.getOrdinal(), column.getTableName(),
                        column.getTableAlias(), column.getColumnName(), column.getColumnAlias(),
                        Types.INTEGER, column.getColumnSize());
            } else if (StringUtils3.parseBoolean(column.getExtraInfo("IsUnsigned"), false)) {
                copy[i] = new ColumnInfo(column.getOrdinal(), column.getTableName(),
                        column.getTableAlias(), column.getColumnName(), column.getColumnAlias(),
                        ColumnUtils.mapSqlType(column.getDataType()), column.getColumnSize());
            } else {
                copy[i] = column;
            }
        }
        return copy;
    }
}
