package JalraTor;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.LongRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;
import cdata.jdbc.jdbcodbc.ShortRef;
import cdata.jdbc.jdbcodbc.StringRef;
import cdata.sql.IResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set. Rows come from an ODBC statement handle (each column is
 * read with SQLGetData into its own buffer when the cursor moves) or from an engine IResultSet.
 * A result set built with no handle has columns and no rows.
 */
public class GenericStatementWrapper implements ResultSet, BindingAccessor, NativeHandle, LogSink {

    private static final int CHUNK_SIZE = 8192;
    private static final int SQL_NO_TOTAL = -4;

    protected AbstractOdbcConnection conn;
    protected OdbcStatement stmt;
    protected long handle;
    protected IResultSet source;
    protected ColumnMetadataBuilder metaData;
    protected NamedColumnList columns = new NamedColumnList();
    protected NativeColumn[] bound = new NativeColumn[0];
    protected int type = ResultSet.TYPE_FORWARD_ONLY;
    protected int concurrency = ResultSet.CONCUR_READ_ONLY;
    protected int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    protected boolean closed;
    protected boolean wasNull;
    protected int row;
    protected Object[] sourceRow;
    protected SQLWarning warnings;

    public GenericStatementWrapper(AbstractOdbcConnection connection, OdbcStatement statement, long handle, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        this.conn = connection;
        this.stmt = statement;
        this.handle = handle;
        this.type = resultSetType;
        this.concurrency = resultSetConcurrency;
        this.holdability = resultSetHoldability;
    }

    public GenericStatementWrapper(AbstractOdbcConnection connection, OdbcStatement statement, long handle) {
        this.conn = connection;
        this.stmt = statement;
        this.handle = handle;
    }

    /**
     * The columns of an engine result set are described on first use.
     */
    public GenericStatementWrapper(IResultSet resultSet, AbstractOdbcConnection connection) {
        this.conn = connection;
        this.source = resultSet;
    }

    /**
     * Describes the columns: from the engine result set, from the statement handle, or none
     * without either.
     */
    public void initialize() throws SQLException {
        if (source != null) {
            loadSourceColumns();
        } else if (handle == 0) {
            loadEmpty();
        } else {
            loadHandleColumns();
        }
    }

    void loadEmpty() throws SQLException {
        loadColumns((ColumnSpec3[]) null);
    }

    void loadColumns(ColumnSpec3[] metadata) throws SQLException {
        metaData = new ColumnMetadataBuilder();
        metaData.initialize(metadata);
    }

    /**
     * Each column gets a value buffer of its C type and an 8-byte length/indicator; character
     * and binary columns get their buffer per row, sized to the value.
     */
    private void loadHandleColumns() throws SQLException {
        metaData = new ColumnMetadataBuilder();
        IntegerRef count = new IntegerRef();
        checkError(OdbcSql.SQLNumResultCols(handle, count));
        bound = new NativeColumn[count.getValue()];
        for (int i = 1; i <= count.getValue(); i++) {
            StringRef name = new StringRef();
            ShortRef sqlType = new ShortRef();
            LongRef size = new LongRef();
            ShortRef digits = new ShortRef();
            ShortRef nullable = new ShortRef();
            checkError(OdbcSql.SQLDescribeCol(handle, i, name, sqlType, size, digits, nullable));
            int jdbcType = SqlValueConverter.mapJdbcType(sqlType.getValue(), false);
            metaData.addColumn(name.getValue(), name.getValue(), jdbcType, size.getValue(), digits.getValue(), nullable.getValue());
            short cType = toCType(jdbcType, size.getValue());
            Pointer value = isVariableLength(cType) ? null : Pointer.getInstance(-1, cType);
            NativeColumn column = new NativeColumn(i, name.getValue(), name.getValue(), cType, sqlType.getValue(), size.getValue(), value, Pointer.getInstance(8));
            columns.setColumnAt(i, name.getValue(), column);
            bound[i - 1] = column;
        }
    }

    /**
     * Text and decimal values are read as UTF-16 text (the application's character type set on
     * the environment), so that no character or scale is lost; the other types use the C type
     * that SqlValueConverter gives for them.
     */
    private static short toCType(int jdbcType, long size) {
        short cType = SqlValueConverter.toOdbcType(jdbcType, 1, size);
        if (jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL || cType == OdbcSql.SQL_C_CHAR) {
            return (short) OdbcSql.SQL_C_WCHAR;
        }
        return cType;
    }

    /**
     * Shows only the given columns of the driver's result, in the given order and under the given
     * names, as a JDBC catalog result asks; the driver's columns are still read in its order.
     */
    void selectColumns(int[] sourceColumns, String[] labels) throws SQLException {
        ColumnMetadataBuilder selected = new ColumnMetadataBuilder();
        for (int i = 0; i < sourceColumns.length; i++) {
            int source = sourceColumns[i];
            selected.addColumn(labels[i], labels[i], metaData.getColumnType(source), metaData.getPrecision(source),
                    metaData.getScale(source), metaData.isNullable(source));
        }
        metaData = selected;
        columns.setIndexMap(sourceColumns);
    }

    private static boolean isVariableLength(short cType) {
        return cType == OdbcSql.SQL_C_CHAR || cType == OdbcSql.SQL_C_WCHAR || cType == OdbcSql.SQL_C_BINARY;
    }

    private void loadSourceColumns() throws SQLException {
        metaData = new ColumnMetadataBuilder();
        try {
            ResultSetMetaData described = new ColumnInfoResultSetMetaData(source.getMetadata());
            for (int i = 1; i <= described.getColumnCount(); i++) {
                metaData.addColumn(described.getColumnName(i), described.getColumnLabel(i), described.getColumnType(i),
                        described.getPrecision(i), described.getScale(i), described.isNullable(i));
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet is already closed");
        }
        if (metaData == null) {
            initialize();
        }
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        if (source != null) {
            return nextSourceRow();
        }
        if (handle == 0) {
            return false;
        }
        if (checkError(OdbcSql.SQLFetch(handle)) == OdbcSql.SQL_NO_DATA) {
            return false;
        }
        for (NativeColumn column : bound) {
            readColumn(column);
        }
        row++;
        return true;
    }

    private boolean nextSourceRow() throws SQLException {
        try {
            if (!source.next()) {
                sourceRow = null;
                return false;
            }
            sourceRow = new Object[metaData.getColumnCount()];
            for (int i = 0; i < sourceRow.length; i++) {
                sourceRow[i] = source.getValue(i);
            }
            row++;
            return true;
        } catch (Exception e) {
            throw SqlExceptions.toSqlException(e);
        }
    }

    /**
     * Reads the current row's value of one column into its buffer; the indicator holds
     * SQL_NULL_DATA for a null value, else the value's length.
     */
    private void readColumn(NativeColumn column) throws SQLException {
        short cType = column.getType();
        if (!isVariableLength(cType)) {
            short rc = OdbcSql.SQLGetData(handle, column.getIndex(), cType, column.getPointer(), column.getPointer().getSize(), column.getAuxPointer());
            if (rc < 0) {
                checkError(rc);
            }
            return;
        }
        byte[] data = readVariableLength(column.getIndex(), cType, column.getAuxPointer());
        int terminator = cType == OdbcSql.SQL_C_WCHAR ? 2 : cType == OdbcSql.SQL_C_CHAR ? 1 : 0;
        Pointer value = null;
        if (data != null) {
            value = Pointer.getInstance(data.length + terminator, cType);
            value.setAsArray(data);
            column.getAuxPointer().setAsLong(data.length);
        }
        column.update(new BoundHandle(value, cType, data != null ? data.length : 0));
    }

    /**
     * The whole value, read in chunks until the driver has no more; null for a null value.
     * Each chunk but the last fills the buffer up to the terminator the driver adds.
     */
    private byte[] readVariableLength(int index, short cType, Pointer indicator) throws SQLException {
        int terminator = cType == OdbcSql.SQL_C_WCHAR ? 2 : cType == OdbcSql.SQL_C_CHAR ? 1 : 0;
        Pointer chunk = Pointer.getInstance(CHUNK_SIZE, cType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (true) {
                short rc = OdbcSql.SQLGetData(handle, index, cType, chunk, CHUNK_SIZE, indicator);
                if (rc == OdbcSql.SQL_NO_DATA) {
                    break;
                }
                if (rc < 0) {
                    checkError(rc);
                }
                long length = indicator.getAsLong();
                if (length == OdbcSql.SQL_NULL_DATA) {
                    return null;
                }
                int room = CHUNK_SIZE - terminator;
                int read = length == SQL_NO_TOTAL || length > room ? room : (int) length;
                byte[] bytes = chunk.getAsArray();
                out.write(bytes, 0, read);
                if (rc == OdbcSql.SQL_SUCCESS) {
                    break;
                }
            }
        } finally {
            chunk.free();
        }
        indicator.setAsLong(out.size());
        return out.toByteArray();
    }

    private int checkColumn(int columnIndex) throws SQLException {
        checkOpen();
        if (columnIndex < 1 || columnIndex > metaData.getColumnCount()) {
            throw new SQLException("Invalid column index: " + columnIndex);
        }
        if (row == 0 || (source != null && sourceRow == null)) {
            throw new SQLException("The cursor is not on a row");
        }
        return columnIndex;
    }

    /**
     * The value converted to cls, or null for a null value; wasNull tells which.
     */
    private <T> T get(int columnIndex, Class<T> cls) throws SQLException {
        checkColumn(columnIndex);
        Object value;
        try {
            if (source != null) {
                value = sourceRow[columnIndex - 1];
                wasNull = value == null;
                return wasNull ? null : SqlValueConverter.convertValue(value, cls);
            }
            NativeBinding column = getBinding(columnIndex);
            wasNull = isNull(column);
            return wasNull ? null : column.getAs(cls, getCharset());
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), "22018", e);
        }
    }

    private <T extends Number> T getNumber(int columnIndex, Class<T> cls, T zero) throws SQLException {
        T value = get(columnIndex, cls);
        return value != null ? value : zero;
    }

    @Override
    public NativeBinding getBinding(String name) throws SQLException {
        return getBinding(findColumn(name));
    }

    @Override
    public NativeBinding getBinding(int i) throws SQLException {
        return columns.getColumn(checkColumn(i));
    }

    @Override
    public boolean isNull(NativeBinding handle) {
        return handle.getPointer() == null || (handle.getAuxPointer() != null && handle.getAuxPointer().getAsLong() == OdbcSql.SQL_NULL_DATA);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] bytes = getBytes(columnIndex);
        return bytes != null ? new ByteArrayInputStream(bytes) : null;
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Charset getCharset() {
        return conn != null ? conn.getCharset() : null;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        columns.clear();
        try {
            if (source != null) {
                source.close();
            } else if (handle != 0) {
                // A handle of its own (a metadata result) is freed; a statement's is only closed.
                if (stmt == null) {
                    checkError(OdbcSql.SQLFreeHandle((short) 3, handle));
                } else {
                    checkError(OdbcSql.SQLFreeStmt(handle, 0));
                }
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return get(columnIndex, String.class);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Boolean value = get(columnIndex, Boolean.class);
        return value != null && value;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Byte.class, (byte) 0);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Short.class, (short) 0);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Integer.class, 0);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Long.class, 0L);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Float.class, 0f);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return getNumber(columnIndex, Double.class, 0d);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        return value != null ? value.setScale(scale, RoundingMode.HALF_UP) : null;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        checkColumn(columnIndex);
        if (source != null) {
            return get(columnIndex, byte[].class);
        }
        NativeBinding column = getBinding(columnIndex);
        wasNull = isNull(column);
        if (wasNull) {
            return null;
        }
        if (column.getType() == OdbcSql.SQL_C_BINARY) {
            return column.getPointer().getAsArray();
        }
        return get(columnIndex, byte[].class);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return get(columnIndex, Date.class);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return get(columnIndex, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return get(columnIndex, Timestamp.class);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        return value != null ? new ByteArrayInputStream(value.getBytes(java.nio.charset.StandardCharsets.US_ASCII)) : null;
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        return value != null ? new ByteArrayInputStream(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)) : null;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return metaData;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return get(columnIndex, Object.class);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /**
     * Labels match without regard to case, as JDBC asks.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(columnLabel)) {
                return i;
            }
        }
        throw new SQLException("Invalid column name '" + columnLabel + "'.");
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        return value != null ? new StringReader(value) : null;
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return get(columnIndex, BigDecimal.class);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return row == 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return row == 1;
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        return row;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException("Forward-only result set");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("Only FETCH_FORWARD is supported");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return 1;
    }

    @Override
    public int getType() throws SQLException {
        return type;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return concurrency;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    private static SQLException readOnly() {
        return new SQLFeatureNotSupportedException("The result set is read-only");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException { throw readOnly(); }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw readOnly(); }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException { throw readOnly(); }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException { throw readOnly(); }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException { throw readOnly(); }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException { throw readOnly(); }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw readOnly(); }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNull(String columnLabel) throws SQLException { throw readOnly(); }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw readOnly(); }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException { throw readOnly(); }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException { throw readOnly(); }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException { throw readOnly(); }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException { throw readOnly(); }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw readOnly(); }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw readOnly(); }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException { throw readOnly(); }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException { throw readOnly(); }

    @Override
    public void insertRow() throws SQLException { throw readOnly(); }

    @Override
    public void updateRow() throws SQLException { throw readOnly(); }

    @Override
    public void deleteRow() throws SQLException { throw readOnly(); }

    @Override
    public void refreshRow() throws SQLException { throw readOnly(); }

    @Override
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }

    @Override
    public void moveToInsertRow() throws SQLException { throw readOnly(); }

    @Override
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }

    @Override
    public Statement getStatement() throws SQLException {
        return stmt;
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return getObject(columnIndex);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        byte[] bytes = getBytes(columnIndex);
        return bytes != null ? new javax.sql.rowset.serial.SerialBlob(bytes) : null;
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        return value != null ? new javax.sql.rowset.serial.SerialClob(value.toCharArray()) : null;
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        try {
            return value != null ? new URL(value) : null;
        } catch (java.net.MalformedURLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw readOnly(); }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException { throw readOnly(); }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException { throw readOnly(); }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw readOnly(); }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw readOnly(); }

    @Override
    public int getHoldability() throws SQLException {
        return holdability;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException { throw readOnly(); }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw readOnly(); }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw readOnly(); }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw readOnly(); }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw readOnly(); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw readOnly(); }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw readOnly(); }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return get(columnIndex, type);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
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

    @Override
    public void doLog(int level, String message) {
        if (conn != null) {
            conn.doLog(level, "[ResultSet: " + handle + "] " + message);
        }
    }

    @Override
    public long getHandle() {
        return handle;
    }

    @Override
    public short getHandleType() {
        // SQL_HANDLE_STMT
        return 3;
    }

    @Override
    public short checkError(short code) throws SQLException {
        return OdbcSql.checkSQLError(code, this, "", conn.getODBCVersion());
    }

    @Override
    public short checkError(short code, String message) throws SQLException {
        return OdbcSql.checkSQLError(code, this, message, conn.getODBCVersion());
    }

    @Override
    public void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }
}
