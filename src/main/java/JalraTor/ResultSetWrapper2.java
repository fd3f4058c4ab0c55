/*
 * Adapts an IResultSet row source to the JDBC ResultSet interface, turning JDBC's 1-based column
 * and row positions into the zero-based positions the wrapped set takes. The constructor calls
 * loadMetadata, which builds a lower-cased name-to-position table and caches the ColumnInfo array.
 * Label-based methods resolve through findColumn and then reuse the index-based ones. Most typed
 * getters go through getConvertedValue, which checks the index against the cached column count,
 * reads the value, coerces it by the requested or declared SQL type, and records nullness for
 * wasNull. Simple-typed update methods reach setColumnValue, which checks the position and the
 * read-only flag and maps a plain object to an SQL type, while many cursor, update and
 * special-type operations throw a not-supported error or do nothing.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.IWarningsSupport;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class ResultSetWrapper2 implements java.sql.ResultSet {

    /**
     * Lazily built JDBC view of the column metadata; loadMetadata sets it to null so the next
     * getMetaData call rebuilds it from a fresh metadata read.
     */
    private ResultSetMetaData metaData;
    /**
     * The wrapped row source; every position passed to it is zero-based, so the methods here
     * subtract one from JDBC's 1-based indexes before calling it.
     */
    protected IResultSet resultSet;
    /**
     * Stored from the constructor argument; it is protected, so subclasses can reach it.
     */
    protected IDataConnection connection;

    /**
     * Metadata is loaded eagerly, so findColumn and the typed getters work right after
     * construction, and a failure reading metadata surfaces here as SQLException.
     */
    public ResultSetWrapper2(IResultSet resultSet, IDataConnection connection) throws SQLException {
        this.resultSet = resultSet;
        this.connection = connection;
        loadMetadata();
    }

    /**
     * Rebuilds the column state from the wrapped set's current metadata. Setting metaData to null
     * makes getMetaData rebuild lazily, buildColumnIndex refreshes the name table and columnCount,
     * and columnInfos is refetched for scale lookups and update checks. Calling it again is what
     * brings columnCount, columnIndex and columnInfos in line after the wrapped set's columns
     * change.
     */
    public void loadMetadata() throws SQLException {
        metaData = null;
        buildColumnIndex();

        try {
            // Metadata is fetched a second time here: columnCount comes from the fetch inside
            // buildColumnIndex, while columnInfos comes from this one.
            columnInfos = resultSet.getMetadata();
        } catch (Exception ex) {
            throw new SQLException(ex);
        }

    }

    @Override
    public boolean absolute(int row) throws SQLException {
        try {
            if (!resultSet.absolute(row - 1)) {
                return false;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
        return true;
    }

    @Override
    public void afterLast() throws SQLException {

    }

    @Override
    public void beforeFirst() throws SQLException {

    }

    @Override
    public void cancelRowUpdates() throws SQLException {

    }

    @Override
    public void clearWarnings() throws SQLException {
        // Warnings exist only when the wrapped set implements IWarningsSupport; otherwise the call
        // has no effect.
        if (resultSet != null && resultSet instanceof IWarningsSupport) {
            ((IWarningsSupport) resultSet).clearWarnings();
        }
    }

    /**
     * Becomes true once close runs, even when the wrapped close failed; isClosed is the only
     * reader.
     */
    private boolean closed = false;

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            closed = true;
        }
    }

    @Override
    public void deleteRow() throws SQLException {
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Only while no name table exists does this return -1 without an error; buildColumnIndex
        // creates the table before it reads metadata.
        if (columnIndex == null) {
            return -1;
        }
        Integer index = columnIndex.get(columnLabel.toLowerCase());
        Integer result;
        if (index == null) {
            result = -1;
        } else {
            result = index + 1;
        }
        // Stored positions are zero-based, so adding one gives the JDBC index; anything outside
        // 1..columnCount, including the -1 for a missing name, is reported as an invalid column
        // name.
        if (result <= 0 || result > columnCount) {
            throw SqlExceptions.createErrorException(ErrorFactory4.format("Invalid column name '{0}'.", columnLabel));
        }
        return result;
    }

    @Override
    public boolean first() throws SQLException {
        // Returns false without moving the wrapped set.
        return false;
    }

    @Override
    public Array getArray(int i) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getArray(int i) is not supported."));
    }

    @Override
    public Array getArray(String colName) throws SQLException {
        // findColumn runs first, so an unknown label reports an invalid column name instead of the
        // not-supported error.
        return getArray(findColumn(colName));
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        byte[] data = getBytes(columnIndex);
        if (data != null) {
            return new ByteArrayInputStream(data);
        } else {
            return null;
        }
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        int scale = 255;
        if (columnIndex > 0) {
            scale = columnInfos[columnIndex - 1].getScale();
        }
        return getBigDecimal(columnIndex, scale);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal bd = (BigDecimal) getConvertedValue(columnIndex, Types.DECIMAL);
        if (bd == null) {
            return null;
        }
        if (scale > -1) {
            bd = bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return bd;
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object value;
        try {
            value = resultSet.getValue(columnIndex - 1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if (value instanceof InputStream) {
            return (InputStream) value;
        } else if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) value);
        } else if (value == null) {
            return null;
        }
        throw new RuntimeException("Not implemented");
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        byte[] bytes = getBytes(columnIndex);
        if (bytes != null) {
            return new ByteArrayBlob(bytes);
        } else {
            return null;
        }
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Boolean res = (Boolean) getConvertedValue(columnIndex, Types.BOOLEAN);
        if (res == null) {
            return false;
        } else {
            return res.booleanValue();
        }
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Byte res = (Byte) getConvertedValue(columnIndex, Types.TINYINT);
        if (res == null) {
            return 0;
        } else {
            return res.byteValue();
        }
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object result = getConvertedValue(columnIndex, -99);
        if (result == null) {
            return null;
        }
        return TypeConverter.toBytes(result);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object value = getConvertedValue(columnIndex, Types.VARCHAR);
        if (value instanceof Reader) {
            return (Reader) value;
        } else if (value instanceof Clob) {
            return ((Clob) value).getCharacterStream();
        } else if (value != null) {
            // The column is read a second time here, so the wrapped set sees two reads for this
            // one call.
            String s = getString(columnIndex);
            if (s != null) {
                return new CharArrayReader(s.toCharArray());
            }
        }
        return null;
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        Object value = getConvertedValue(columnIndex, Types.VARCHAR);
        if (value instanceof Clob) {
            return (Clob) value;
        } else if (value != null) {
            String s = getString(columnIndex);
            if (s != null) {
                return new CharArrayClob(s.toCharArray());
            }
        }
        return null;
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public String getCursorName() throws SQLException {
        throw SqlExceptions.createErrorException("getCursorName() is not supported.");
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        Object value = getConvertedValue(columnIndex, Types.DATE);
        if (value == null) {
            return null;
        }
        return new Date(((java.util.Date) value).getTime());
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Object value = getConvertedValue(columnIndex, Types.DATE);
        if (value == null) {
            return null;
        }

        cal.setTime((java.util.Date) value);
        return new Date(cal.getTime().getTime());
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Double res = (Double) getConvertedValue(columnIndex, Types.DOUBLE);
        if (res == null) {
            return 0;
        } else {
            return res.doubleValue();
        }
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getFetchDirection() is not supported."));
    }

    @Override
    public int getFetchSize() throws SQLException {
        return 0;
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Float res = (Float) getConvertedValue(columnIndex, Types.FLOAT);
        if (res == null) {
            return 0.0F;
        } else {
            return res.floatValue();
        }
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Integer res = (Integer) getConvertedValue(columnIndex, Types.INTEGER);
        if (res == null) {
            return 0;
        } else {
            return res.intValue();
        }
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Object res = getConvertedValue(columnIndex, Types.BIGINT);
        if (res == null) {
            return 0;
        }
        if (res instanceof Long) {
            return ((Long) res).longValue();
        } else if (res instanceof BigInteger) {
            return ((BigInteger) res).longValue();
        }
        if (res instanceof Integer) {
            return ((Integer) res).longValue();
        }
        return 0;
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (metaData == null) {
            try {
                metaData = new ColumnInfoResultSetMetaData(resultSet.getMetadata());
            } catch (Exception ex) {
                throw new SQLException(ex);
            }
        }
        return metaData;
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        if (s != null) {
            return new CharArrayReader(s.toCharArray());
        }
        return null;
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return getConvertedValue(columnIndex, -99);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getObject(int i, Map<String>, Class<?> map) is not supported."));
    }

    @Override
    public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Ref getRef(int i) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getRef(int i) is not supported."));
    }

    @Override
    public Ref getRef(String colName) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getRef(String colName) is not supported."));
    }

    @Override
    public int getRow() throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Short res = (Short) getConvertedValue(columnIndex, Types.SMALLINT);
        if (res == null) {
            return 0;
        } else {
            return res.shortValue();
        }
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public Statement getStatement() throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return (String) getConvertedValue(columnIndex, Types.VARCHAR);
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time value = getTime(columnIndex);
        if (value == null) {
            return null;
        }
        cal.setTimeInMillis(value.getTime());
        return new Time(cal.getTime().getTime());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // TIME values always pass through TypeConverter.toTime, even when already a Time, and the
        // result is cast to java.sql.Time.
        Object value = getConvertedValue(columnIndex, Types.TIME);
        if (value == null) {
            return null;
        }

        return (Time) value;
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp value = getTimestamp(columnIndex);
        if (value == null) {
            return null;
        }
        cal.setTimeInMillis(value.getTime());
        return new Timestamp(cal.getTime().getTime());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // TIMESTAMP values always pass through TypeConverter.toTimestamp, and the result is cast
        // to java.sql.Timestamp.
        Object obj = getConvertedValue(columnIndex, Types.TIMESTAMP);
        if (obj == null) {
            return null;
        }

        return (Timestamp) obj;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getUnicodeStream(int columnIndex) is not supported."));
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getUnicodeStream(String columnName) is not supported."));
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getURL(int columnIndex) is not supported."));
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("getURL(String columnName) is not supported."));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        SQLWarning result = null;
        if (resultSet != null && resultSet instanceof IWarningsSupport) {
            result = SqlExceptions.appendWarnings(result, ((IWarningsSupport) resultSet).getWarnings());
        }
        return result;
    }

    @Override
    public void insertRow() throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return false;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return false;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public boolean isFirst() throws SQLException {
        return false;
    }

    @Override
    public boolean isLast() throws SQLException {
        return false;
    }

    @Override
    public boolean last() throws SQLException {
        return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void moveToCurrentRow() throws SQLException {

    }

    @Override
    public void moveToInsertRow() throws SQLException {

    }

    @Override
    public boolean next() throws SQLException {
        try {
            if (!resultSet.next()) {
                return false;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
        return true;
    }

    @Override
    public boolean previous() throws SQLException {
        try {
            if (!resultSet.previous()) {
                return false;
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
        return true;
    }

    @Override
    public void refreshRow() throws SQLException {

    }

    @Override
    public boolean relative(int rows) throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {

    }

    @Override
    public void setFetchSize(int rows) throws SQLException {

    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.DECIMAL);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        // The boolean is boxed to Boolean; the explicit BOOLEAN type means setColumnValue skips
        // its object-type inference.
        setColumnValue(columnIndex - 1, x, java.sql.Types.BOOLEAN);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.TINYINT);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        updateByte(findColumn(columnLabel), x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.DATE);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        updateDate(findColumn(columnLabel), x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.DOUBLE);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        updateDouble(findColumn(columnLabel), x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.FLOAT);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        updateFloat(findColumn(columnLabel), x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.INTEGER);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        updateInt(findColumn(columnLabel), x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.BIGINT);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        updateLong(findColumn(columnLabel), x);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(int columnIndex, NClob clob) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(String columnLabel, NClob clob) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateNString(int columnIndex, String str) throws SQLException {
        setColumnValue(columnIndex - 1, str, java.sql.Types.VARCHAR);
    }

    @Override
    public void updateNString(String columnLabel, String str) throws SQLException {
        updateNString(findColumn(columnLabel), str);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // NULL with a null value passes the position and read-only checks and skips the date and
        // time branches.
        setColumnValue(columnIndex - 1, null, java.sql.Types.NULL);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        updateNull(findColumn(columnLabel));
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        setColumnValue(columnIndex - 1, x, Types.JAVA_OBJECT);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateRow() throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.SMALLINT);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        updateShort(findColumn(columnLabel), x);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.createErrorException(ErrorFactory4.format("Feature is not supported."));
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.VARCHAR);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        updateString(findColumn(columnLabel), x);
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.TIME);
    }

    @Override
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        updateTime(findColumn(columnLabel), x);
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        setColumnValue(columnIndex - 1, x, java.sql.Types.TIMESTAMP);
    }

    @Override
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        updateTimestamp(findColumn(columnLabel), x);
    }

    @Override
    public boolean wasNull() throws SQLException {
        if (resultSet instanceof SqlBooleanCheck) {
            return ((SqlBooleanCheck) resultSet).check();
        } else {
            return lastValueNull;
        }
    }

    /**
     * Instance field initializers run before the constructor body whatever their place in the
     * class, so these defaults are set first and then replaced by loadMetadata.
     */
    private boolean lastValueNull = false;
    /**
     * Column count from the last successful buildColumnIndex; getConvertedValue accepts indexes
     * 1..columnCount, so null metadata (count 0) makes every indexed read fail.
     */
    private int columnCount = 0;
    /**
     * Lower-cased column name to zero-based position, keeping the first occurrence; replaced on
     * each loadMetadata.
     */
    private Hashtable<String, Integer> columnIndex = null;
    /**
     * Column descriptions used for the default decimal scale and for setColumnValue's position and
     * read-only checks; null until loadMetadata's second fetch succeeds.
     */
    private ColumnInfo[] columnInfos;

    /**
     * A new empty table replaces the old one before the read, so if the metadata read fails the
     * wrapper is left with an empty table while columnCount keeps its previous value. Null
     * metadata gives zero columns.
     */
    private void buildColumnIndex() throws SQLException {
        columnIndex = new Hashtable<String, Integer>();
        ColumnInfo[] result = null;

        try {
            result = resultSet.getMetadata();
            columnCount = result == null ? 0 : result.length;
            // map each lower-cased column name to its first index
            for (int i = 0; i < columnCount; i++) {
                String columnName = result[i].getColumnName().toLowerCase();
                if (!columnIndex.containsKey(columnName)) {
                    columnIndex.put(columnName, i);
                }
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Central read path for the typed getters. It checks the 1-based index, reads at the
     * zero-based position, picks the coercion type and records nullness for wasNull. With
     * columnCount 3, index 2 reads position 1, while index 0 or 4 throws "between 1 and 3".
     */
    private Object getConvertedValue(int columnIndex, int sqlTypes) throws SQLException {
        if (columnIndex > 0 && columnIndex <= columnCount) {
            try {
                Object result = null;
                // Cleared before reading so a true left by an earlier column cannot carry over
                // into this read.
                lastValueNull = false;

                // -99 requests the raw value, converted by the column's own type
                if (sqlTypes == -99) {
                    result = resultSet.getValue(columnIndex - 1);
                } else {
                    result = resultSet.getValue(columnIndex - 1, sqlTypes);
                }

                // With -99 the column's declared data type drives the switch, from a fresh
                // metadata fetch on each call; if the metadata is null or too short, columnType
                // stays -99 and the default case leaves the value untouched.
                int columnType = sqlTypes;
                if (sqlTypes == -99) {
                    // use the data type from the column metadata
                    ColumnInfo[] result2 = resultSet.getMetadata();
                    if (result2 != null && columnIndex - 1 < result2.length) {
                        columnType = result2[columnIndex - 1].getDataType();
                    }
                }

                switch (columnType) {
                    // LONGVARBINARY results always come back as a stream: bytes are wrapped, an
                    // existing stream is kept, and any other non-null value throws; that
                    // RuntimeException is caught below and reaches the caller as SQLException.
                    case java.sql.Types.LONGVARBINARY:
                        if (result instanceof byte[]) {
                            result = new ByteArrayInputStream((byte[]) result);
                        }
                        if (!(result instanceof InputStream) && result != null) {
                            throw new RuntimeException("Not implemented");
                        }
                        break;

                    case java.sql.Types.VARBINARY:
                    case java.sql.Types.BINARY:
                        // Anything that is not already a byte array, null included, is handed to
                        // TypeConverter.toBytes.
                        if (!(result instanceof byte[])) {
                            result = TypeConverter.toBytes(result);
                        }
                        break;

                    case java.sql.Types.CHAR:
                    case java.sql.Types.VARCHAR:
                        // Any non-String, including null, goes to TypeConverter.toText, so whether
                        // a null value stays null depends on that converter.
                        if (!(result instanceof String)) {
                            result = TypeConverter.toText(result);
                        }
                        break;

                    case java.sql.Types.FLOAT:
                        if (!(result instanceof Float)) {
                            result = TypeConverter.toFloat(result);
                        }
                        break;

                    case java.sql.Types.DOUBLE:
                        if (!(result instanceof Double)) {
                            result = TypeConverter.toDouble(result);
                        }
                        break;

                    // Date, time and timestamp results are converted unconditionally, even when
                    // they already have the right type.
                    case java.sql.Types.DATE:
                        result = TypeConverter.toDate(result);
                        break;

                    case java.sql.Types.TIME:
                        result = TypeConverter.toTime(result);
                        break;
                    case java.sql.Types.TIMESTAMP:
                        result = TypeConverter.toTimestamp(result);
                        break;

                    case 66647: // UUID column type
                        if (!(result instanceof UUID)) {
                            result = TypeConverter.toUuid(result);
                        }
                        break;

                    default:
                        break;
                }

                // Nullness is judged after coercion, so wasNull reflects the converted value
                // rather than the raw one.
                if (result == null) {
                    lastValueNull = true;
                }
                return result;
            } catch (Exception ex) {
                throw new SQLException(ex);
            }
        } else {
            throw SqlExceptions.createErrorException(ErrorFactory4.format("Index out of range: The index must be between 1 and {0}.", columnCount));
        }
    }

    /**
     * index is zero-based, since callers already subtracted one. Checks run in order: columnInfos
     * present, position in range, column not read-only, then a JAVA_OBJECT type is resolved to a
     * concrete type from the value's class. Date, time and timestamp values are then split into
     * DateTimeValue fields.
     */
    private void setColumnValue(int index, Object value, int sqlTypes) throws SQLException {

        if (columnInfos == null) {
            throw SqlExceptions.createErrorException(ErrorFactory4.format("Not support the data type."));
        }
        // The bounds admit 0..length-1: with 4 columns, updateInt(4, x) reaches index 3 and
        // updateInt(5, x) fails.
        if (-1 < index && index < columnInfos.length) {
            ColumnInfo ci = this.columnInfos[index];
            // The read-only check comes before type inference, so a read-only column reports the
            // read-only message even for a value type that inference would reject.
            if (ci.getIsReadonly()) {
                throw SqlExceptions.createErrorException(ErrorFactory4.format("Column [{0}] could not be updated. This column is read-only.", ci.getColumnName()));
            }
            // Date here is the imported java.sql.Date; java.sql.Date, Time and Timestamp are
            // separate subclasses of java.util.Date, so each matches only its own branch, and a
            // plain java.util.Date matches none and is rejected.
            if (sqlTypes == Types.JAVA_OBJECT) {
                if (value == null) {
                    sqlTypes = Types.NULL;
                } else if (value instanceof Boolean) {
                    sqlTypes = Types.BOOLEAN;
                } else if (value instanceof Byte) {
                    sqlTypes = Types.TINYINT;
                } else if (value instanceof Short) {
                    sqlTypes = Types.SMALLINT;
                } else if (value instanceof Integer) {
                    sqlTypes = Types.INTEGER;
                } else if (value instanceof Long) {
                    sqlTypes = Types.BIGINT;
                } else if (value instanceof Double) {
                    sqlTypes = Types.DOUBLE;
                } else if (value instanceof Float) {
                    sqlTypes = Types.FLOAT;
                } else if (value instanceof Date) {
                    sqlTypes = Types.DATE;
                } else if (value instanceof Time) {
                    sqlTypes = Types.TIME;
                } else if (value instanceof Timestamp) {
                    sqlTypes = Types.TIMESTAMP;
                } else if (value instanceof java.math.BigDecimal) {
                    sqlTypes = Types.DECIMAL;
                } else if (value instanceof java.lang.String) {
                    sqlTypes = Types.VARCHAR;
                } else {
                    throw SqlExceptions.createErrorException(ErrorFactory4.format("Not support the data type."));
                }
            }

            // The casts hold on the shown paths: DATE, TIME and TIMESTAMP arrive either from the
            // matching typed update method or from JAVA_OBJECT inference, which picks each type
            // only for its own class.
            if (sqlTypes == Types.DATE && value != null) {
                Date dt = (Date) value;
                // The deprecated getters return the year minus 1900 and a zero-based month, so a
                // date in March gives month 2 and year Y gives Y - 1900.
                DateTimeValue dateTimeValue = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDate());

            } else if (sqlTypes == Types.TIME && value != null) {

                Time tt = (Time) value;
                // Only the clock fields of the Time are taken; year, month and day are passed as
                // zero.
                DateTimeValue dateTimeValue = new DateTimeValue(0, 0, 0, tt.getHours(), tt.getMinutes(), tt.getSeconds());

            } else if (sqlTypes == Types.TIMESTAMP && value != null) {
                Timestamp ts = (Timestamp) value;
                // The timestamp keeps its full nanoseconds through getNanos, with the same
                // 1900-based year and zero-based month as the DATE branch.
                DateTimeValue dateTimeValue = new DateTimeValue(ts.getYear(), ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes(), ts.getSeconds(), ts.getNanos());
            }
        } else {
            throw SqlExceptions.createErrorException(ErrorFactory4.format("Index out of range: The index must be between 1 and {0}.", columnInfos.length + 1));
        }
    }

    /**
     * Only the type whose name matches the checked DateTimeOffset name, compared through
     * StringUtils3.sameText, is handled. The column is read as a timestamp and passed to that type's
     * static valueOf(Timestamp, Calendar) through reflection, with the default Calendar. A null
     * column gives null.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The class is matched only by name and reached by reflection, and the cast to T is
        // unchecked.
        if (StringUtils3.sameText(type.getName(), "microsoft.sql.DateTimeOffset")) {
            Object value = getConvertedValue(columnIndex, java.sql.Types.TIMESTAMP);
            if (value == null) {
                return null;
            }
            // A non-null value that is not a Timestamp, and any other requested type, fall through
            // to the UnsupportedOperationException below.
            if (value instanceof java.sql.Timestamp) {
                try {
                    return (T) type.getMethod("valueOf", java.sql.Timestamp.class,
                            java.util.Calendar.class).invoke(null, (Timestamp) value, Calendar.getInstance());
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            }

        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
