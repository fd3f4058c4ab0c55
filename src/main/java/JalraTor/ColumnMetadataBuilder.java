package JalraTor;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Column metadata of a result set, built either from fixed column specs (metadata result sets)
 * or column by column from what the ODBC driver describes. Types are java.sql.Types values and
 * indexes are 1-based.
 */
public class ColumnMetadataBuilder implements ResultSetMetaData {

    private final List<Column> columns = new ArrayList<Column>();

    private static class Column {
        String name;
        String label;
        int type;
        long size;
        int scale;
        int nullable;
    }

    /**
     * Replaces the columns with the specs; a null array leaves none.
     */
    public void initialize(ColumnSpec3[] specs) {
        columns.clear();
        if (specs != null) {
            for (ColumnSpec3 spec : specs) {
                addColumn(spec.columnName, spec.label, spec.sqlType, spec.size, 0, columnNullableUnknown);
            }
        }
    }

    public void addColumn(String name, String label, int type, long size, int scale, int nullable) {
        Column column = new Column();
        column.name = name;
        column.label = label;
        column.type = type;
        column.size = size;
        column.scale = scale;
        column.nullable = nullable;
        columns.add(column);
    }

    private Column column(int column) throws SQLException {
        if (column < 1 || column > columns.size()) {
            throw new SQLException("Invalid column index: " + column);
        }
        return columns.get(column - 1);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return SqlValueConverter.isCharType(column(column).type);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return SqlValueConverter.normalizeNullable(column(column).nullable);
    }

    /**
     * The numeric types are signed; character, binary, date and bit columns are not.
     */
    @Override
    public boolean isSigned(int column) throws SQLException {
        switch (column(column).type) {
        case -6: case -5: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
            return true;
        default:
            return false;
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return (int) Math.min(column(column).size, Integer.MAX_VALUE);
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        Column c = column(column);
        return c.label != null && c.label.length() > 0 ? c.label : c.name;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).name;
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        column(column);
        return "";
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return (int) Math.min(column(column).size, Integer.MAX_VALUE);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        column(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        column(column);
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).type;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        int type = column(column).type;
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return SqlValueConverter.getJavaClassName(column(column).type);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
