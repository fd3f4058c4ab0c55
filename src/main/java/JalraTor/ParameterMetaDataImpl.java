package JalraTor;

import cdata.jdbc.jdbcodbc.LongRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.ShortRef;

import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameters of a prepared statement as the ODBC driver describes them (SQLDescribeParam).
 * A parameter the driver cannot describe has type 0 and size 0, which the statement reads as
 * unknown and replaces with the type of the value bound to it.
 */
public class ParameterMetaDataImpl implements ParameterMetaData {

    private final long handle;
    private final int count;
    private final short[] types;
    private final long[] sizes;
    private final short[] scales;
    private final short[] nullables;

    public ParameterMetaDataImpl(OdbcPreparedStatement statement, long handle, int count) {
        this.handle = handle;
        this.count = count;
        this.types = new short[count];
        this.sizes = new long[count];
        this.scales = new short[count];
        this.nullables = new short[count];
    }

    public void initialize() throws SQLException {
        for (int i = 1; i <= count; i++) {
            describe(i);
        }
    }

    /**
     * Describes again the parameters the driver could not describe before they were bound; the
     * others keep what the driver said at prepare time.
     */
    public void refresh() throws SQLException {
        for (int i = 1; i <= count; i++) {
            if (types[i - 1] == 0) {
                describe(i);
            }
        }
    }

    private void describe(int param) {
        ShortRef type = new ShortRef();
        LongRef size = new LongRef();
        ShortRef scale = new ShortRef();
        ShortRef nullable = new ShortRef();
        // SQL_NULLABLE_UNKNOWN until the driver says otherwise
        nullable.setValue((short) 2);
        if (OdbcSql.SQLDescribeParam(handle, param, type, size, scale, nullable) >= 0) {
            types[param - 1] = type.getValue();
            sizes[param - 1] = size.getValue();
            scales[param - 1] = scale.getValue();
            nullables[param - 1] = nullable.getValue();
        }
    }

    private int index(int param) throws SQLException {
        if (param < 1 || param > count) {
            throw new SQLException("Wrong parameter index");
        }
        return param - 1;
    }

    @Override
    public int getParameterCount() throws SQLException {
        return count;
    }

    @Override
    public int isNullable(int param) throws SQLException {
        return SqlValueConverter.normalizeNullable(nullables[index(param)]);
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        switch (getParameterType(param)) {
        case -6: case -5: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
            return true;
        default:
            return false;
        }
    }

    public long getParameterSize(int param) throws SQLException {
        return sizes[index(param)];
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        return (int) Math.min(getParameterSize(param), Integer.MAX_VALUE);
    }

    @Override
    public int getScale(int param) throws SQLException {
        return scales[index(param)];
    }

    /**
     * The java.sql.Types value of the driver's type, 0 when the driver did not describe it.
     */
    @Override
    public int getParameterType(int param) throws SQLException {
        short type = types[index(param)];
        return type == 0 ? 0 : SqlValueConverter.mapJdbcType(type, false);
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        try {
            return JDBCType.valueOf(getParameterType(param)).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        return SqlValueConverter.getJavaClassName(getParameterType(param));
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        index(param);
        return ParameterMetaData.parameterModeIn;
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
