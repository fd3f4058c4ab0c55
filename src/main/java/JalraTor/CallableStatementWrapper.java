package JalraTor;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A procedure call on an ODBC statement handle. Parameters are positional: registerOutParameter
 * gives a parameter an output buffer (input/output when a value is also set), the driver fills
 * it on execute, and the getters read it. Parameters are not addressed by name.
 */
public class CallableStatementWrapper extends OdbcPreparedStatement implements CallableStatement {

    private static final int OUT_BUFFER_SIZE = 8000;

    protected boolean wasNull;

    public CallableStatementWrapper(String sql, AbstractOdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        super(sql, connection, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Starts the call with every parameter as input only and no value read.
     */
    public void initializeCall() throws SQLException {
        checkOpen();
        for (int i = 1; i <= paramCount; i++) {
            NativeBinding parameter = parameters.getColumn(i);
            if (parameter instanceof NativeParameter) {
                ((NativeParameter) parameter).setValid(false);
            }
        }
        wasNull = false;
    }

    private static SQLException namedParameters() {
        return new SQLFeatureNotSupportedException("Parameters of a call are addressed by index only.");
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        registerOutParameter(parameterIndex, sqlType, 0);
    }

    /**
     * A parameter without a value gets an output buffer of the type's C type; one with a value
     * keeps its buffer and becomes input/output.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        checkOpen();
        if (parameterIndex < 1 || parameterIndex > paramCount) {
            throw new SQLException("Wrong parameter index");
        }
        NativeParameter parameter = (NativeParameter) parameters.getColumn(parameterIndex);
        if (parameter == null) {
            int jdbcType = SqlValueConverter.normalizeDateType(sqlType);
            short cType = SqlValueConverter.isCharType(sqlType) || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL
                    ? (short) OdbcSql.SQL_C_CHAR
                    : SqlValueConverter.toOdbcType(sqlType, 1, OUT_BUFFER_SIZE);
            int size = SqlValueConverter.isCharOrBinaryType(sqlType) || cType == OdbcSql.SQL_C_CHAR ? OUT_BUFFER_SIZE : -1;
            parameter = new NativeParameter((short) jdbcType, cType, Pointer.getInstance(size, cType), Pointer.getInstance(8));
            parameters.setColumnAt(parameterIndex, null, parameter);
        }
        parameter.setValid(true);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        registerOutParameter(parameterIndex, sqlType, 0);
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    /**
     * The output value converted to cls, null when the driver returned SQL NULL.
     */
    private <T> T getOut(int parameterIndex, Class<T> cls) throws SQLException {
        checkOpen();
        NativeBinding handle = parameters.getColumn(parameterIndex);
        if (!(handle instanceof NativeParameter) || !((NativeParameter) handle).isValid()) {
            throw new SQLException("Parameter " + parameterIndex + " is not registered as an output parameter");
        }
        Pointer indicator = handle.getAuxPointer();
        wasNull = handle.getPointer() == null || (indicator != null && indicator.getAsLong() == OdbcSql.SQL_NULL_DATA);
        if (wasNull) {
            return null;
        }
        try {
            return handle.getAs(cls, getCharset());
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), "22018", e);
        }
    }

    private <T extends Number> T getOutNumber(int parameterIndex, Class<T> cls, T zero) throws SQLException {
        T value = getOut(parameterIndex, cls);
        return value != null ? value : zero;
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, String.class);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        Boolean value = getOut(parameterIndex, Boolean.class);
        return value != null && value;
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Byte.class, (byte) 0);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Short.class, (short) 0);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Integer.class, 0);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Long.class, 0L);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Float.class, 0f);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        return getOutNumber(parameterIndex, Double.class, 0d);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(parameterIndex);
        return value != null ? value.setScale(scale, RoundingMode.HALF_UP) : null;
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, byte[].class);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, Date.class);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, Timestamp.class);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, Object.class);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return getOut(parameterIndex, BigDecimal.class);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        return getObject(parameterIndex);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        byte[] bytes = getBytes(parameterIndex);
        return bytes != null ? new javax.sql.rowset.serial.SerialBlob(bytes) : null;
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        String value = getString(parameterIndex);
        return value != null ? new javax.sql.rowset.serial.SerialClob(value.toCharArray()) : null;
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return getDate(parameterIndex);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return getTime(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return getTimestamp(parameterIndex);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        String value = getString(parameterIndex);
        try {
            return value != null ? new URL(value) : null;
        } catch (java.net.MalformedURLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return getString(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        String value = getString(parameterIndex);
        return value != null ? new StringReader(value) : null;
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return getOut(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw namedParameters();
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw namedParameters();
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNString(String parameterName, String x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw namedParameters();
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException {
        throw namedParameters();
    }
}
