/*
 * Implements java.sql.Statement over one native ODBC statement handle, which every constructor
 * allocates from the connection and close frees. Statement options go through setStmtAttribute and
 * getStmtAttribute, which use the ODBC 3 attribute calls or the older option calls depending on
 * the connection's ODBC version. Every native return code goes through checkError. execute runs
 * SQLExecDirect, and fetchResults then either wraps the cursor as a ResultSet when the result has
 * columns or stores the SQLRowCount update count. getMoreResults steps through further results
 * using resultState, and warnings build up in a chain through addWarning.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.LongRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class OdbcStatement implements NativeHandle, LogSink, Statement {

    protected AbstractOdbcConnection connection;
    protected long handle;
    protected int resultSetType;
    protected ColumnMetadataBuilder unusedWarnings;
    protected int resultSetConcurrency;
    protected int resultSetHoldability;
    protected int fetchDirection = ResultSet.FETCH_FORWARD;
    protected boolean unusedFlag;
    protected boolean closed;
    protected ResultSet resultSet;
    /**
     * -1 while the current result is a result set or there is none; otherwise the driver's row
     * count narrowed to int.
     */
    protected int updateCount;
    /**
     * resultState is RESULT_START after execute, RESULT_MORE while SQLMoreResults keeps reporting
     * a result, and RESULT_DONE once it does not; in RESULT_DONE getUpdateCount returns -1.
     */
    static final int RESULT_START = 1;
    static final int RESULT_MORE = 2;
    static final int RESULT_DONE = 3;
    protected int resultState = RESULT_START;
    /**
     * The last SQL given to execute; a null argument keeps the previous text, so executeDirect
     * runs it again.
     */
    protected String sql;
    /**
     * Filled by addBatch and emptied by executeBatch whether the batch succeeds or throws.
     */
    protected List<String> batch = new ArrayList<String>();
    protected SQLWarning warnings = null;
    protected boolean unusedPoolable;

    /**
     * Read on every attribute access to choose between the ODBC 3 and ODBC 2 calls.
     */
    public long getODBCVersion() {
        return connection.getODBCVersion();
    }

    @Override
    public String toString() {
        return "Statement: " + handle;
    }

    @Override
    public void doLog(int level, String message) {
        // Prefixes each message with the connection id before handing it to the driver's log at
        // the given level.
        connection.driver.writeLog(level, "[Connection: " + connection.cdataConnection.getConnectionId() + "] " + message);
    }

    /**
     * Defaults to a forward-only, read-only cursor closed at commit. As in every constructor, the
     * handle is allocated before initStatementOptions, because that method sets attributes on it.
     */
    OdbcStatement(AbstractOdbcConnection connection) throws SQLException {
        this.connection = connection;
        handle = connection.allocateStatement();
        resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        initStatementOptions();
    }

    OdbcStatement(AbstractOdbcConnection connection, int resultSetConcurrency) throws SQLException {
        this.connection = connection;
        handle = connection.allocateStatement();
        this.resultSetConcurrency = resultSetConcurrency;
        resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        initStatementOptions();
    }

    OdbcStatement(AbstractOdbcConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.connection = connection;
        handle = connection.allocateStatement();
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        initStatementOptions();
    }

    protected OdbcStatement(AbstractOdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.connection = connection;
        handle = connection.allocateStatement();
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        initStatementOptions();
    }

    /**
     * The second int argument is not read.
     */
    public OdbcStatement(AbstractOdbcConnection connection, int ignored, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
        this.connection = connection;
        handle = connection.allocateStatement();
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        initStatementOptions();
    }

    /**
     * Maps JDBC concurrency to the SQL_ATTR_CONCURRENCY codes; updatable becomes lock concurrency.
     */
    private short toOdbcConcurrency() throws SQLException {
        switch(resultSetConcurrency) {
            case ResultSet.CONCUR_READ_ONLY:
                return 1; // SQL_CONCUR_READ_ONLY
            case ResultSet.CONCUR_UPDATABLE:
                return 2; // SQL_CONCUR_LOCK
            default:
                throw new SQLException("Invalid ResultSet concurrency type");
        }
    }

    /**
     * Calls close, which frees the handle just allocated, before rejecting an unknown type or
     * concurrency, so a constructor that throws here leaves no native statement open.
     */
    private void validateResultSetOptions() throws SQLException {
        if(resultSetType != ResultSet.TYPE_FORWARD_ONLY
                && resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE
                && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE) {
            close();
            throw new SQLException("Invalid ResultSet type");
        }
        if(resultSetConcurrency != ResultSet.CONCUR_READ_ONLY
                && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE) {
            close();
            throw new SQLException("Invalid ResultSet concurrency type");
        }
    }

    private void initStatementOptions() throws SQLException {
        validateResultSetOptions();
        // SQL_ATTR_CONCURRENCY
        setStmtAttribute(7, toOdbcConcurrency());
        // A scrollable cursor is requested only under ODBC 3 or later; under ODBC 2 a scroll type
        // passes validation but no attribute is set for it.
        if (getODBCVersion() >= 3 && (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE || resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)) {
            // SQL_ATTR_CURSOR_SCROLLABLE = SQL_SCROLLABLE
            setStmtAttribute(-1, 1);
        }
        if(resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
            try {
                // SQL_ATTR_CURSOR_TYPE = SQL_CURSOR_DYNAMIC
                setStmtAttribute(6, 2);
            } catch(SQLException e) {
                // When setting the dynamic cursor fails with SQLSTATE 01S02 (option value
                // changed), the statement survives unless the cursor type the driver chose is
                // forward-only (0) or static (3). Any other error closes the statement and is
                // rethrown.
                if(!"01S02".equals(e.getSQLState())) {
                    close();
                    throw e;
                }
                int actualType = getStmtAttribute(6);
                // forward-only or static cursors cannot be updated
                if(actualType == 0 || actualType == 3) {
                    close();
                    throw new SQLException("updatable cursors are not supported by the ODBC driver");
                }
            }
        }
    }

    protected void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("Statement is already closed");
        }
    }

    /**
     * Closes any open result set and resets updateCount to -1, so nothing from the previous
     * execution leaks into the next one.
     */
    private void clearResults() throws SQLException {
        updateCount = -1;
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    /**
     * Returns null rather than throwing when the SQL yields no columns, because fetchResults then
     * leaves resultSet unset.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        execute(sql);
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        return updateCount;
    }

    @Override
    public void close() throws SQLException {
        // closed is set in finally, so the statement counts as closed even if closing the result
        // set or freeing the handle throws.
        try {
            clearResults();
            if (handle != 0) {
                // The handle is zeroed before freeStatement, so a second close cannot free the
                // same handle again.
                long hstmt = handle;
                handle = 0;
                connection.freeStatement(hstmt);
            }
        } finally {
            closed = true;
        }
    }

    protected int getStmtAttribute(int attribute) throws SQLException {
        checkOpen();
        // A 4-byte native buffer receives the attribute value and is freed in finally, even when
        // checkError throws.
        Pointer buf = Pointer.getInstance(Integer.SIZE / Byte.SIZE);
        try {
            if (getODBCVersion() >= 3)
                checkError(OdbcSql.SQLGetStmtAttr(handle, attribute, buf, 0, null));
            else
                checkError(OdbcSql.SQLGetStmtOption(handle, attribute, buf));
            return buf.getAsInt();
        } finally {
            buf.free();
        }
    }

    private void setStmtAttribute(int attribute, int value) throws SQLException {
        checkOpen();
        if (getODBCVersion() >= 3) {
            // Each attribute change is logged at level 1, naming the call used.
            doLog(1, "SQLSetStmtAttr(" + attribute + ", " + value + ")");
            checkError(OdbcSql.SQLSetStmtAttrAsInt(handle, attribute, value));
        } else {
            doLog(1, "SQLSetStmtOption(" + attribute + ", " + value + ")");
            checkError(OdbcSql.SQLSetStmtOptionAsInt(handle, attribute, value));
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        // SQL_ATTR_MAX_LENGTH
        return getStmtAttribute(3);
    }

    @Override
    public void setMaxFieldSize(int size) throws SQLException {
        // A negative size is rejected before anything reaches the driver; zero passes through.
        if(size < 0)
            throw new SQLException("Wrong parameter value");
        setStmtAttribute(3, size);
    }

    @Override
    public int getMaxRows() throws SQLException {
        // SQL_ATTR_MAX_ROWS
        return getStmtAttribute(1);
    }

    @Override
    public void setMaxRows(int rows) throws SQLException {
        if(rows < 0)
            throw new SQLException("Wrong parameter value");
        setStmtAttribute(1, rows);
    }

    /**
     * The attribute disables scanning, so the flag is inverted: setEscapeProcessing(true) writes 0
     * and false writes 1.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        // SQL_ATTR_NOSCAN: 0 = off, 1 = on
        setStmtAttribute(2, enable ? 0 : 1);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        // SQL_ATTR_QUERY_TIMEOUT
        return getStmtAttribute(0);
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        if(seconds < 0)
            throw new SQLException("Wrong parameter value");
        setStmtAttribute(0, seconds);
    }

    @Override
    public void cancel() throws SQLException {
        checkOpen();
        checkError(OdbcSql.SQLCancel(handle));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        this.warnings = null;
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        // The name is encoded in the connection's charset.
        checkError(OdbcSql.SQLSetCursorName(handle, name, getCharset()));
    }

    protected void onBeforeExecute() throws SQLException {}

    /**
     * The step execute uses to run the stored sql, encoded with the connection charset; it is
     * protected, so subclasses can replace how execution happens.
     */
    protected void executeDirect() throws SQLException {
        checkError(OdbcSql.SQLExecDirect(handle, sql, getCharset()));
    }

    /**
     * 0 means the last executed statement produced no result set.
     */
    protected int getColumnCount() throws SQLException {
        IntegerRef pcColumn = new IntegerRef();
        checkError(OdbcSql.SQLNumResultCols(handle, pcColumn));
        return pcColumn.getValue();
    }

    /**
     * Chooses the kind of result from SQLNumResultCols. With columns, it builds and initializes a
     * GenericStatementWrapper over this same handle and returns true; without columns, it stores
     * SQLRowCount as the update count and returns false.
     */
    protected boolean fetchResults() throws SQLException {
        if(getColumnCount() > 0) {
            GenericStatementWrapper ret = new GenericStatementWrapper(connection, this, handle, resultSetType, resultSetConcurrency, resultSetHoldability);
            ret.initialize();
            // A logging handler takes precedence over a plain logger, and only the handler proxy
            // gets the time-measuring flag; with neither, the wrapper is used directly.
            if (connection.driver.getLoggingHandler() != null) {
                resultSet = (ResultSet) LoggingInvocationHandler.wrap(ret, connection.driver.getLoggingHandler(), connection.driver.isLoggerMeasureTime());
            } else if (connection.driver.getLogger() != null) {
                resultSet = (ResultSet) LoggingInvocationHandler.wrap(ret, connection.driver.getLogger());
            } else {
                resultSet = ret;
            }
            updateCount = -1;
            return true;
        } else {
            LongRef pnRowCount = new LongRef();
            checkError(OdbcSql.SQLRowCount(handle, pnRowCount));
            // A count above Integer.MAX_VALUE wraps when narrowed to int.
            updateCount = (int) pnRowCount.getValue();
            return false;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Clears prior results and restarts the result sequence before running. A driver failure
        // is logged at level 0 with its SQLSTATE, then rethrown unchanged.
        checkOpen();
        clearResults();
        resultState = RESULT_START;
        if(sql != null)
            this.sql = sql;
        try {
            executeDirect();
        } catch(SQLException e) {
            SqlValueConverter.log(this, 0, String.format("ODBC Error [%s], %s" , e.getSQLState(), e.getMessage()));
            throw e;
        }
        return fetchResults();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        // Asks the driver for the column count again, so the answer is -1 while a result set is
        // current and also after getMoreResults has ended the sequence. For example, after an
        // UPDATE of 3 rows it returns 3 until SQLMoreResults reports no more results.
        return (resultState != RESULT_DONE) && (getColumnCount() == 0) ? updateCount : -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // A first call moves out of RESULT_START; the state then follows the return code, where 0
        // (SQL_SUCCESS) or 1 (SQL_SUCCESS_WITH_INFO) means another result is available.
        if(resultState == RESULT_START)
            resultState = RESULT_DONE;
        // The previous result set reference is dropped here; updateCount is reset before the next
        // result is examined.
        resultSet = null;
        updateCount = -1;
        // checkError may throw; otherwise any code besides 0 or 1, such as 100 (SQL_NO_DATA), ends
        // the sequence.
        short retcode = checkError(OdbcSql.SQLMoreResults(handle));
        resultState = (retcode == 0 || retcode == 1) ? RESULT_MORE : RESULT_DONE;
        // Returns true only when the next result has columns; a result that is an update count
        // returns false, with updateCount set by fetchResults.
        return resultState == RESULT_MORE && fetchResults();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // The direction is only stored and reported back; it is not sent to the driver.
        if(direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN) {
            throw new SQLException("Invalid fetch direction value");
        }
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        // SQL_ATTR_ROW_ARRAY_SIZE for ODBC 3, SQL_ROWSET_SIZE before
        return getStmtAttribute(getODBCVersion() >= 3 ? 27 : 9);
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        // Reports the open result set's concurrency, or read-only when none is open, rather than
        // the value requested at construction.
        return resultSet != null ? resultSet.getConcurrency() : ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws SQLException {
        checkOpen();
        return resultSet != null ? resultSet.getType() : ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        batch.clear();
    }

    /**
     * Runs each queued statement directly, in order, and records its SQLRowCount, or
     * SUCCESS_NO_INFO when the count is negative; getMoreResults after each one consumes further
     * results. For example, a 3-row UPDATE followed by a statement whose count stays -1 gives [3,
     * SUCCESS_NO_INFO]. The first failure throws out of the loop, so earlier counts are lost, and
     * the batch is cleared in either case.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        clearResults();
        final int maxResults = batch.size();
        final int[] ret = new int[maxResults];
        LongRef pcrow = new LongRef();
        try {
            for(int i = 0; i < maxResults; i++) {
                checkError(OdbcSql.SQLExecDirect(handle, batch.get(i), getCharset()));
                // Reset before each call so that a count the driver leaves unwritten reads as
                // unknown.
                pcrow.setValue(-1);
                checkError(OdbcSql.SQLRowCount(handle, pcrow));
                ret[i] = pcrow.getValue() >= 0 ? (int)pcrow.getValue() : Statement.SUCCESS_NO_INFO;
                getMoreResults();
            }
        }
        finally {
            clearBatch();
        }
        return ret;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    /**
     * These JDBC variants throw UnsupportedOperationException rather than SQLException.
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return resultSet != null ? resultSet.getHoldability() : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only ever yields this statement itself, when it is an instance of the requested interface.
     */
    @Override
    public <T>T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) {
            return (T)this;
        } else {
            throw new SQLException("unwrap failed");
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * The first warning becomes the head and later ones go through setNextException, which appends
     * to the end of the chain, so getWarnings returns them in arrival order.
     */
    @Override
    public void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextException(warning);
        }
    }

    /**
     * OdbcSql.checkSQLError interprets the code against this statement's handle; a code that comes
     * back negative is logged at level 0 and still returned.
     */
    @Override
    public short checkError(short rc) throws SQLException {
        rc = OdbcSql.checkSQLError(rc, this, "", getODBCVersion());
        if (rc < 0) {
            SqlValueConverter.log(this, 0, "ODBC error: " + rc);
        }
        return rc;
    }

    @Override
    public short checkError(short rc, String command) throws SQLException {
        rc = OdbcSql.checkSQLError(rc, this, command, getODBCVersion());
        if (rc < 0) {
            SqlValueConverter.log(this, 0, "ODBC error: " + rc);
        }
        return rc;
    }

    /**
     * Checks against a caller-given descriptor handle (type 4) instead of this statement's handle,
     * passing handleType as the first value; negative results are logged as in checkError.
     */
    protected short checkErrorHandle(long handle, short handleType) throws SQLException {
        // handle type 4 = SQL_HANDLE_DESC
        short rc = OdbcSql.checkSQLError(handleType, (short) 4, handle, this, "", getODBCVersion());
        if (rc < 0) {
            SqlValueConverter.log(this, 0, "ODBC error: " + rc);
        }
        return rc;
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

    /**
     * Used to encode SQL text and cursor names.
     */
    @Override
    public Charset getCharset() {
        return connection.getCharset();
    }
}
