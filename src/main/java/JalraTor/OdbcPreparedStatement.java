/*
 * Wraps an ODBC statement handle as a JDBC prepared statement. The SQL is prepared once at
 * construction, which also counts its parameter markers and builds their metadata. Setter calls go
 * through setParameterInternal, which stores one NativeParameter per 1-based index, holding either
 * native value and indicator buffers or a stream to send later. On execution, toOdbcConcurrency
 * binds every stored parameter, SQLExecute runs, and if the driver asks for data-at-execution
 * values, sendLongData feeds the streams in chunks. Batches are whole parameter lists saved by
 * addBatch and swapped back in one at a time by executeBatch.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;
import cdata.jdbc.jdbcodbc.PointerRef;
import cdata.jdbc.jdbcodbc.ShortRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;

public class OdbcPreparedStatement extends OdbcStatement implements PreparedStatement
{
    /**
     * Number of parameter markers reported by SQLNumParams at prepare time; valid parameter
     * indexes run from 1 to this value.
     */
    protected int paramCount;
    /**
     * Status of the last SQLExecute or SQLParamData call; executeDirect sets it, and sendLongData
     * keeps looping while it still equals the need-data status.
     */
    protected short executeStatus;
    /**
     * Current parameters by 1-based index, each optionally named; addBatch moves this list into
     * batches and replaces it, so setters always write to the row being built.
     */
    protected NamedColumnList parameters = new NamedColumnList();
    protected ItemList5 batches = new ItemList5();
    /**
     * Built by onBeforeExecute right after preparing, and refreshed once all parameters are bound.
     */
    protected ParameterMetaDataImpl parameterMetaData;
    /**
     * Checked before any parameter is stored; while it is false, setParameterInternal rejects
     * every call.
     */
    protected boolean positionalAllowed = true;

    OdbcPreparedStatement(String sql, AbstractOdbcConnection conn) throws SQLException
    {
        super(conn);
        prepareSql(sql);
    }
    
    public OdbcPreparedStatement(String sql, AbstractOdbcConnection conn, int ignored, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        super(conn, ignored, resultSetType, resultSetConcurrency, resultSetHoldability);
        prepareSql(sql);
    }

    protected OdbcPreparedStatement(String sql, AbstractOdbcConnection conn, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
        prepareSql(sql);
    }
    
    OdbcPreparedStatement(String sql, AbstractOdbcConnection conn, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        super(conn, resultSetType, resultSetConcurrency);
        prepareSql(sql);
    }    

    /**
     * Stores the SQL before onBeforeExecute reads it to prepare, and only then registers the
     * statement with its connection, so each constructor ends with a prepared statement whose
     * parameter count is known.
     */
    private void prepareSql(String sql) throws SQLException
    {
        this.sql = sql;
        onBeforeExecute();
        connection.registerStatement(this);
    }

    /**
     * Releases the current parameter list and closes the queued batches before delegating to the
     * base close.
     */
    @Override
    public void close() throws SQLException
    {
        clearParameters();
        super.close();
    }

    /**
     * Prepares the SQL with the connection charset, reads the marker count, and builds fresh
     * parameter metadata sized to that count; each ODBC result goes through checkError before the
     * next step.
     */
    @Override
    protected void onBeforeExecute() throws SQLException
    {
        checkError(OdbcSql.SQLPrepare(handle, sql, getCharset()));

        ShortRef pcount = new ShortRef();
        checkError(OdbcSql.SQLNumParams(handle, pcount));
        paramCount = pcount.getValue();

        parameterMetaData = new ParameterMetaDataImpl(this, handle, paramCount);
        parameterMetaData.initialize();
    }

    /**
     * Attaches a parameter name to the statement's implementation parameter descriptor; on ODBC
     * versions below 3 nothing is set. The 8-byte native slot receives the descriptor handle and
     * is freed in the finally block whatever the outcome.
     */
    protected void setParameterName(String name, int idx) throws SQLException
    {
        Pointer appIpd = Pointer.getInstance(8, 0);
        try
        {
            appIpd.setAsLong(0L);
            if (getODBCVersion() >= 3)
            {
                // 10013: implementation parameter descriptor, 1011: descriptor name field
                checkError(OdbcSql.SQLGetStmtAttr(handle,
                        10013,
                        appIpd, 0, null));

                checkErrorHandle(appIpd.getAsLong(), OdbcSql.SQLSetDescFieldAsStr(appIpd.getAsLong(), (short)idx, 1011, name, getCharset()));
            }
        }
        finally
        {
            appIpd.free();
        }
    }

    /**
     * Binds every stored parameter to the statement handle, in index order from 1, and must run
     * before SQLExecute. For each parameter it picks the direction code from its state flags,
     * derives the buffer length and column size, binds, marks it in use, and writes its name if it
     * has one. A parameter that is neither valid nor open fails with an internal error.
     */
    protected void toOdbcConcurrency() throws SQLException
    {
        int count = parameters.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            NativeParameter pc = (NativeParameter)parameters.getColumn(i);

            // ODBC parameter direction (input, output or both), optionally streamed
            int targetType;
            long bufLen;
            if (pc.isOpenAndValid())
            {
                if (pc.isFlagged())
                    targetType = 8;
                else
                    targetType = 2;
            }
            else if (pc.isValid())
            {
                if (pc.isFlagged())
                    targetType = 16;
                else
                    targetType = 4;
            }
            else
            {
                if (!pc.isOpen())
                    throw new SQLException("Internal error");
                targetType = 1;
            }
            
            // The buffer length is the size of the native value buffer; without one, as for a
            // streamed parameter, it falls back to the stored length, and the unspecified length
            // -1777 becomes 0.
            if (pc.getPointer() != null)
            {
                bufLen = pc.getPointer().getSize();
            }
            else
            {
                if(pc.getLength() != -1777L)
                    bufLen = pc.getLength();
                else
                    bufLen = 0;
            }

            long columnSize = parameterMetaData.getParameterSize(i);
            short decimalDigits = (short)parameterMetaData.getScale(i);

            // Column size comes from the parameter metadata, then the buffer length, then 510. For
            // example, a streamed parameter of length 1200 whose metadata size is 0 binds with
            // size 1200, while one with unspecified length binds with 510.
            if (columnSize == 0)
                columnSize = bufLen;
            if (columnSize == 0)
                columnSize = 510;

            // When the indicator holds SQL_DATA_AT_EXEC, the parameter index itself is bound in
            // place of a value pointer; ODBC hands this value back from SQLParamData, which is how
            // sendLongData finds the stream to send.
            if (pc.getAuxPointer() != null && pc.getAuxPointer().getSize() >= 8 && pc.getAuxPointer().getAsLong() == OdbcSql.SQL_DATA_AT_EXEC)
            {
                checkError(OdbcSql.SQLBindParameterAsLong(handle, i, (short)targetType, pc.getMode(),
                    pc.getType(), columnSize, decimalDigits, i, bufLen, pc.getAuxPointer()));
            }
            else
            {
                checkError(OdbcSql.SQLBindParameter(handle, i, (short)targetType, pc.getMode(),
                    pc.getType(), columnSize, decimalDigits, pc.getPointer(), bufLen, pc.getAuxPointer()));
            }

            pc.setInUse(true);

            // Named parameters get their name written after binding, into the descriptor record of
            // the same index.
            String name = pc.getName();
            if (name != null)
            {
                this.setParameterName(name, i);
            }
        }

        // Metadata is refreshed only after every parameter has been bound.
        parameterMetaData.refresh();
    }

    /**
     * Answers the driver's data-at-execution requests after SQLExecute has returned the need-data
     * status, which is passed in as ss. Each SQLParamData call returns the token bound for the
     * next parameter (here its index), and the loop ends once it returns any other status. A
     * parameter without a stream is sent as SQL_NULL_DATA; otherwise its stream is read to the end
     * and each chunk is copied into one shared native buffer and sent with SQLPutData.
     */
    protected void sendLongData(int ss) throws SQLException
    {
        PointerRef ref = new PointerRef();
        Pointer p = Pointer.getInstance(10240);
        byte[] buffer = new byte[10240];
        try
        {
            while (executeStatus == ss)
            {
                executeStatus = checkError(OdbcSql.SQLParamData(handle, ref));
                if (executeStatus == ss)
                {
                    int idx = (int)ref.getValue();
                    NativeParameter s = (NativeParameter)parameters.getColumn(idx);
                    InputStream is = s.getInput();
                    if (is == null)
                    {
                        checkError(OdbcSql.SQLPutData(handle, p, OdbcSql.SQL_NULL_DATA));
                        continue;
                    }

                    // A read of -1 at end of stream, or of 0, ends the loop; a 25000-byte stream
                    // goes out as chunks of 10240, 10240 and 4520 bytes.
                    int len;
                    do
                    {
                        len = is.read(buffer);
                        if (len > 0)
                        {
                            p.setAsArray(buffer, 0, len);
                            checkError(OdbcSql.SQLPutData(handle, p, len));
                        }
                    } while (len > 0);
                }
            }
        }
        catch (IOException e)
        {
            // Stream read errors are rethrown as SQLException, and the native buffer is freed in
            // finally either way.
            throw new SQLException(e);
        }
        finally
        {
            p.free();
        }
    }

    /**
     * Binding has to come first because SQLExecute reads the bound buffers; per ODBC, a need-data
     * result means data-at-execution parameters are waiting, and those are streamed before
     * returning.
     */
    @Override
    protected void executeDirect() throws SQLException
    {
        toOdbcConcurrency();
        executeStatus = checkError(OdbcSql.SQLExecute(handle));
        if (executeStatus == OdbcSql.SQL_NEED_DATA)
        {
            sendLongData(OdbcSql.SQL_NEED_DATA);
        }
    }

    /**
     * Both executeQuery and executeUpdate run execute, then return the result set or update count
     * that the execution left in the base class fields.
     */
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        execute();
        return resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        execute();
        return updateCount;
    }

    @Override
    public boolean execute() throws SQLException
    {
        return super.execute(null);
    }

    /**
     * Allocates the native value buffer and the optional indicator for a new parameter, choosing a
     * size code first. Char and binary types get SQL_DATA_AT_EXEC for null or stream values, the
     * array length plus a terminator for byte arrays, or -3 for anything else, whose size is then
     * measured from its string form. A null of any other type with unspecified length gets
     * SQL_NULL_DATA, and every other case keeps -1777.
     */
    protected ParamPointers createPointers(int idx, int jdbcType, int cType, Object value, long length) throws SQLException
    {       
        Pointer p = null;
        Pointer sp = null;
        
        // -1777 marks an unspecified length, -3 a size taken from the string value
        int bufSize = -1777;

        // A 5-byte array bound as a varchar type gets size 6, and as a national char type size 7;
        // the string "abc" gets 4 bytes as a char type and (3+1)*2 = 8 bytes as a national char
        // type.
        if (SqlValueConverter.isCharOrBinaryType(jdbcType))
        {
            if(value == null || value instanceof java.io.InputStream)
            {
                bufSize = OdbcSql.SQL_DATA_AT_EXEC;
            }
            else if (value instanceof byte[])
            {
                bufSize = ((byte[])value).length;
                if (SqlValueConverter.isNationalCharType(jdbcType))
                    bufSize += 2; // 0 for wide char
                else if(SqlValueConverter.isVarcharType(jdbcType))
                    bufSize += 1; // 0 for varchar char
            }
            else
                bufSize = -3;
        }
        else if(value == null && length == -1777L)
        {
            bufSize = OdbcSql.SQL_NULL_DATA;
        }
            
        // Data-at-execution parameters get no value buffer, since their data arrives later through
        // sendLongData.
        if(bufSize != OdbcSql.SQL_DATA_AT_EXEC)
        {
            if(bufSize == -3)
            {
                String str = value instanceof String ? (String)value : SqlValueConverter.toStringValue(value);
                int strSize = str.length();
                if (SqlValueConverter.isNationalCharType(jdbcType))
                    strSize = (strSize + 1) * 2; // 0 for wide char
                else if(SqlValueConverter.isCharType(jdbcType))
                    strSize += 1; // 0 for char

                p = Pointer.getInstance(strSize, cType);
            }
            else
            {
                p = Pointer.getInstance(bufSize, cType);
            }
        }
        
        // An indicator is created for every size code except -1777 and holds that code, so
        // data-at-execution and null parameters are recognised at bind time.
        if(bufSize != -1777)
        {
            sp = Pointer.getInstance(8, 0);
            sp.setAsLong(bufSize);
        }

        try
        {
            // The value is copied into native memory only when there is a value buffer for it; on
            // any failure, both buffers are freed before the SQLException is thrown.
            if(value != null && bufSize != OdbcSql.SQL_DATA_AT_EXEC)
                p.setAsObject(value, getCharset());

            return new ParamPointers(p, sp);
        }
        catch (Exception e)
        {
            if(p != null)
                p.free();
            if (sp != null)
                sp.free();
            
            throw new SQLException(e);
        }       
    }

    /**
     * Registers by index with the unspecified length -1777.
     */
    protected NativeParameter registerParameter(int idx, int jdbcType, int cType, Object value) throws SQLException
    {
        return registerParameterLength(idx, jdbcType, cType, value, -1777L);
    }

    protected NativeParameter registerParameterByName(String name, int jdbcType, int cType, Object value) throws SQLException
    {
        return registerNamedParameter(name, jdbcType, cType, value, -1777L);
    }

    /**
     * Looks the name up among the stored parameters to get its index, then registers by that
     * index; the name itself is not passed on.
     */
    protected NativeParameter registerNamedParameter(String name, int jdbcType, int cType, Object value, long length) throws SQLException
    {
        IntegerRef idx = new IntegerRef();
        parameters.findColumn(name, idx);
        return registerParameterLength(idx.getValue(), jdbcType, cType, value, length);
    }

    protected NativeParameter registerParameterLength(int idx, int jdbcType, int cType, Object value, long length) throws SQLException
    {
        return setParameterInternal(idx, null, jdbcType, cType, value, length);
    }

    /**
     * Stores a value for parameter idx, either reusing the NativeParameter already at that index
     * or creating one. The statement must be open and idx must lie in 1..paramCount, so with no
     * markers every index fails. A given name is saved only when a new parameter is created.
     */
    protected NativeParameter setParameterInternal(int idx, String name, int jdbcType, int cType, Object value, long length) throws SQLException
    {
        checkOpen();
        
        if(!positionalAllowed)
            throw new SQLException("Can not register parameter by index if other parameter is registered by name");
        
        if (idx < 1 || idx > paramCount)
        {
            throw new SQLException("Wrong parameter index");
        }

        NativeParameter parameter = (NativeParameter)parameters.getColumn(idx);

        // An existing parameter keeps its SQL and C types; only its value or data source changes.
        if (parameter != null)
        {
            parameter.setOpen(true);
            // Null is signalled through the indicator, which is created the first time it is
            // needed.
            if(value == null)
            {
                Pointer sp = parameter.getAuxPointer();
                if(sp == null)
                {
                    sp = Pointer.getInstance(8);
                    parameter.setAuxPointer(sp);
                }
                sp.setAsLong(OdbcSql.SQL_NULL_DATA);
            }
            else if (value instanceof InputStream)
            {
                // A stream switches the parameter to data-at-execution and drops its value buffer,
                // so toOdbcConcurrency binds it by index token.
                parameter.setInput((InputStream)value, length);
                if (parameter.getAuxPointer() == null)
                    parameter.setAuxPointer(Pointer.getInstance(8));
                parameter.getAuxPointer().setAsLong(OdbcSql.SQL_DATA_AT_EXEC);
                parameter.setPointer(null);
            }
            else if (SqlValueConverter.isCharOrBinaryType(parameter.getType()))
            {
                // Char and binary values are also sent at execution time. Values that are neither
                // strings nor arrays are first turned into strings, and strings are encoded as
                // UTF-16LE for national char types and as UTF-8 otherwise, then wrapped in a byte
                // stream of that length; "héllo" becomes 6 UTF-8 bytes.
                byte[] valueRawBytes = null;
                if (!(value instanceof String) && !(value instanceof byte[]))
                    value = SqlValueConverter.toStringValue(value);

                if (value instanceof String)
                {
                    if (SqlValueConverter.isNationalCharType(parameter.getType()))
                    {
                        valueRawBytes = ((String)value).getBytes(Charset.forName("UTF-16LE"));
                    }
                    else
                    {
                        valueRawBytes = ((String)value).getBytes(Charset.forName("UTF-8"));
                    }
                }
                else if (value instanceof byte[])
                {
                    valueRawBytes = (byte[])value;
                }

                parameter.setInput(new ByteArrayInputStream(valueRawBytes), valueRawBytes.length);
                parameter.getAuxPointer().setAsLong(OdbcSql.SQL_DATA_AT_EXEC);
                parameter.setPointer(null);

            }
            else
            {
                // Other types are written straight into the value buffer with the connection
                // charset, and an existing indicator is reset to 0.
                parameter.setValue(value, getCharset());
                if (parameter.getAuxPointer() != null)
                    parameter.getAuxPointer().setAsLong(0);
            }
        }
        else
        {
            // A new parameter takes its SQL type from the driver metadata, and its C type from
            // that type and its signedness.
            int sqlType = (short)parameterMetaData.getParameterType(idx);
            short cusType = SqlValueConverter.toOdbcType(sqlType, parameterMetaData.isSigned(idx) ? 1 : 0, getODBCVersion());
            // 0: the driver reported an unknown parameter type
            if (sqlType == 0 && (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC))
            {
                sqlType = Types.CHAR;
                cusType = (short)OdbcSql.SQL_C_CHAR;
            }
            else if(SqlValueConverter.isCharType(sqlType) && SqlValueConverter.isBinaryType(jdbcType) || sqlType == 0)
            {
                // The caller's types are used instead when the driver reports no type, or when it
                // reports a char type and the caller passes a binary type.
                sqlType = jdbcType;
                cusType = (short)cType;
            }
            
            // createPointers sizes the buffers from the SQL type chosen above, which need not be
            // the caller's.
            ParamPointers pointers = createPointers(idx, sqlType, cusType, value, length);
            if (pointers == null)
                throw new SQLException("Failed to convert a parameter to pointer");

            parameter = new NativeParameter((short)sqlType, cusType, pointers.getValuePointer(),
                pointers.getIndicatorPointer());
            
            parameter.setOpen(true);
            // The was-null flag is set from whether the indicator holds SQL_DATA_AT_EXEC.
            parameter.setWasNull(pointers.getIndicatorPointer() != null && pointers.getIndicatorPointer().getAsLong() == OdbcSql.SQL_DATA_AT_EXEC);

            if (value instanceof InputStream)
            {
                parameter.setInput((InputStream)value, length);
            }
            
            // Stored under its index together with its name, if any, which toOdbcConcurrency later
            // writes to the descriptor.
            parameters.setColumnAt(idx, name, parameter);
        }

        return parameter;
    }

    protected NativeParameter registerNullParameter(int idx, int jdbcType, int cType) throws SQLException
    {
        return registerParameterLength(idx, jdbcType, cType, null, -1777L);
    }

    protected NativeParameter registerNamedNullParameter(int idx, String name, int jdbcType, int cType) throws SQLException
    {
        return setParameterInternal(idx, name, jdbcType, cType, null, -1777L);
    }
    
    /**
     * Normalises date types first, then passes the signed C type for that SQL type.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        sqlType = SqlValueConverter.normalizeDateType(sqlType);     
        registerNullParameter(parameterIndex, sqlType, SqlValueConverter.toOdbcType(sqlType, 1, getODBCVersion()));
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        registerParameter(parameterIndex, Types.BIT, OdbcSql.SQL_C_BIT /*BIT*/, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        registerParameter(parameterIndex, Types.TINYINT, -6, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        registerParameter(parameterIndex, Types.SMALLINT, OdbcSql.SQL_C_SSHORT, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        registerParameter(parameterIndex, Types.INTEGER, OdbcSql.SQL_C_SLONG, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        registerParameter(parameterIndex, Types.BIGINT, OdbcSql.SQL_C_SBIGINT, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        registerParameter(parameterIndex, Types.FLOAT, OdbcSql.SQL_C_FLOAT, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        registerParameter(parameterIndex, Types.DOUBLE, OdbcSql.SQL_C_DOUBLE, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.NUMERIC);
        else
            registerParameter(parameterIndex, Types.NUMERIC, OdbcSql.SQL_C_NUMERIC, x);
    }

    /**
     * Strings shorter than 254 characters are sent as VARCHAR and longer ones as LONGVARCHAR, so a
     * 300-character string takes the second path; null is sent as a VARCHAR null.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARCHAR);
        else if (x.length() < 254)
            registerParameter(parameterIndex, Types.VARCHAR, OdbcSql.SQL_C_CHAR, x);
        else
            registerParameter(parameterIndex, Types.LONGVARCHAR, OdbcSql.SQL_C_CHAR, x);
    }

    /**
     * Arrays of up to 10240 bytes are registered directly; larger ones go through setBinaryStream,
     * so a 20000-byte array is sent by sendLongData as chunks of 10240 and 9760 bytes.
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.VARBINARY);
        else if (x.length <= 10240)
            registerParameter(parameterIndex, Types.VARBINARY, OdbcSql.SQL_C_BINARY, x);
        else
            setBinaryStream(parameterIndex, new java.io.ByteArrayInputStream(x), x.length);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.NUMERIC);
        else
            registerParameter(parameterIndex, Types.DATE, 91, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.NUMERIC);
        else
            registerParameter(parameterIndex, Types.TIME, 92, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        if (x == null)
            setNull(parameterIndex, Types.NUMERIC);
        else
            registerParameter(parameterIndex, Types.TIMESTAMP, 93, x);
    }
    
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    	throw new SQLFeatureNotSupportedException();
    }

    @Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    	throw new SQLFeatureNotSupportedException();
	}

    /**
     * A null stream becomes a LONGVARBINARY null; otherwise the stream and its length are
     * registered for sending at execution time.
     */
    @Override
    public void setBinaryStream(int idx, InputStream x, int length) throws SQLException
    {
        if (x == null)
        {
            setNull(idx, Types.LONGVARBINARY);
            return;
        }

        registerParameterLength(idx, Types.LONGVARBINARY, OdbcSql.SQL_C_BINARY, x, length);
    }

    /**
     * Empties the current list and closes and clears every queued batch, so both must be set up
     * again before the next execution.
     */
    @Override
    public void clearParameters() throws SQLException
    {
        parameters.clear();
        batches.closeAndClear();
    }

    /**
     * Passes the normalised SQL type, and uses the base type of targetSqlType as the C type.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        registerParameter(parameterIndex, SqlValueConverter.normalizeDateType(targetSqlType), SqlValueConverter.getBaseType(targetSqlType), x);
    }

    /**
     * With Types.OTHER and C type 0, a new parameter takes its types from the driver metadata
     * unless the driver reports no type, in which case these two are used.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        registerParameter(parameterIndex, Types.OTHER, 0, x);
    }

    /**
     * Saves the current list as one batch row and starts an empty one, so every parameter of the
     * next row must be set again.
     */
    @Override
    public void addBatch() throws SQLException
    {
        batches.add(parameters);
        parameters = new NamedColumnList();
    }

    @Override
    public void clearBatch() throws SQLException
    {
        batches.closeAndClear();
        parameters = new NamedColumnList();
    }

    /**
     * Runs one execution per saved row, each time making that row the current parameter list.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();

        int count = batches.size();
        int[] result = new int[count];
        try
        {
            for (int i = 0; i < count; i++)
            {
                parameters = batches.get(i);
                try
                {
                    execute();
                }
                catch (Exception e)
                {
                    // On the first failure, the update counts of the rows already run are
                    // reported; with three rows and a failure in the second, the exception carries
                    // one count.
                    throw new BatchUpdateException(Arrays.copyOf(result, i), e);
                }
                // A negative update count is reported as SUCCESS_NO_INFO.
                result[i] = updateCount >= 0 ? updateCount : Statement.SUCCESS_NO_INFO;
            }
        }
        finally
        {
            // The batches are cleared and the current list reset whether the run succeeds or
            // fails.
            clearBatch();
        }
        return result;
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {}

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {}

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {}

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {}

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {}

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return unusedWarnings;
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {}

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {}

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {}

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {}

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {}

    /**
     * Returns the metadata built when the SQL was prepared.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkOpen();
        return parameterMetaData;
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {}

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {}

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {}

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {}

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {}

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {}

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {}

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {}

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {}

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {}

    @Override
    public void setBinaryStream(int idx, InputStream x, long length) throws SQLException
    {
        if (x == null)
        {
        	setNull(idx, Types.BINARY);
            return;
        }

        registerParameterLength(idx, Types.BINARY, OdbcSql.SQL_C_BINARY, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {}

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {}

    /**
     * With no length given, the stream goes through the long-length overload with the unspecified
     * length -1777, and so is registered as Types.BINARY.
     */
    @Override
    public void setBinaryStream(int idx, InputStream x) throws SQLException
    {
    	setBinaryStream(idx, x, -1777L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {}

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {}

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {}

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {}

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {}
    
    /**
     * Pairs the value buffer and the indicator returned by createPointers. Either may be null: the
     * value buffer for data-at-execution parameters, and the indicator when the size code is
     * -1777.
     */
    class ParamPointers
    {
        private Pointer valuePointer;
        private Pointer indicatorPointer;

        public ParamPointers(Pointer valuePointer, Pointer indicatorPointer)
        {
            this.valuePointer = valuePointer;
            this.indicatorPointer = indicatorPointer;
        }

        public Pointer getValuePointer()
        {
            return valuePointer;
        }

        public Pointer getIndicatorPointer()
        {
            return indicatorPointer;
        }
    }
}
