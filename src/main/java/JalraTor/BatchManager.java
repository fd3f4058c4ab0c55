/*
 * Queues INSERT, UPDATE, DELETE and UPSERT statements as rows in memory tables of the session
 * cache, with one table for each target table and operation, and later runs each table as one
 * set-based statement. applyTo or addBatch picks a command object, simple or advanced, that maps
 * the statement's columns and criteria to row positions. addBatch binds the call's parameters,
 * writes the rows into the group's table and records one ParseResult per call. executeBatch
 * recreates the shared results table, runs the groups as inserts, then upserts, then updates, then
 * deletes, and reads the results table back to give each ParseResult an affected count and an
 * error. clearBatch drops or empties the memory tables, and the executed and prepared flags decide
 * when a batch is cleared or the results table is rebuilt.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Collects batch statements into in-memory tables grouped by target table and
 * operation, and executes each group as a single statement.
 */
public class BatchManager implements ProgressListener, ResultSource, StatementHandler, IBatchOperationMgr
{
    private ConnectionContext connection;
    private Hashtable<String, BatchGroup> groups;
    /**
     * Commands keyed by the parser's original SQL text, so repeated addBatch calls with the same
     * statement text reuse one command and its column layout.
     */
    private Hashtable<String, BatchCommandBase> commandCache;
    /**
     * One entry per addBatch call, in call order; its indices are the indices used by
     * getBatchAffectedRows, getBatchError and the array from executeBatch.
     */
    private List<ParseResult> results;
    /**
     * Set after a successful executeBatch; while set, executeBatch returns an empty array and the
     * next addBatch clears the batch first.
     */
    private boolean executed;
    /**
     * Used as the statement id of each executed group statement, and incremented in a finally
     * block after every executeBatch attempt, including failed ones.
     */
    private int batchCounter = 1;
    private CacheDataAccess dataStore;

    /**
     * Set by applyTo. While it is non-null, addBatch reuses this command for every call and
     * clearBatch empties the memory tables instead of dropping them.
     */
    private BatchCommandBase currentCommand;
    /**
     * Set through onProgress with flag 1 and copied into a command's paramIndex by init, so it
     * only affects commands created after the call.
     */
    private int insertParam;
    private int updateParam;
    private Locale locale;
    /**
     * fetchRows returns null while this is false; setCacheable sets it to true.
     */
    private boolean resultsValid = true;
    /**
     * Set by initBatch and cleared by reset, so the results table is dropped and recreated only on
     * the first executeBatch after construction or reset.
     */
    private boolean prepared;
    private List<ResultRow> cachedResults;
    /**
     * Non-null only when verbosity is 4 or more, and used as the switch for the detailed per-row
     * batch logging.
     */
    private ILogger logger;
    /**
     * When true and the connection is in auto-commit mode, executeBatch turns auto-commit off for
     * the run, commits once at the end and turns it back on.
     */
    private final boolean autoCommitInBatch;
    /**
     * Handed to each group statement through setPassThroughEnabled.
     */
    private boolean txEnabled = true;
    /**
     * Created on the first setContextVariable call; stays null until then and is handed to every
     * group statement as it is.
     */
    private Hashtable<String, String> contextVariables;

    /**
     * Becomes true once a statement fails the batch check while the AllowAdvancedBatch option is
     * on, and stays true for this manager, so later commands from getCommand are advanced ones
     * too.
     */
    private boolean advancedMode = false;

    public BatchManager(ConnectionContext connection)
    {
        this.connection = connection;
        groups = new Hashtable<String, BatchGroup>();
        commandCache = new Hashtable<String, BatchCommandBase>();
        results = new ArrayList<ParseResult>();
        executed = false;
        // All memory tables and the results table live in this session cache, so fetchRows and
        // executeOperations both look the results table up here.
        dataStore = connection.getCacheManager().getSessionCache();

        insertParam = 0;
        updateParam = 0;
        locale = connection.settings.getLocale();

        // The option read by its string name takes precedence; the DbOptions value, which itself
        // defaults to true, is only its fallback.
        autoCommitInBatch = connection.getBooleanOption("DisableAutoCommitInBatch",
                connection.getBooleanOption(DbOptions.DisableAutoCommitInBatch, true));
        if (connection.getVerbosity() >= 4)
        {
            logger = connection.getLogger();
        }
    }

    @Override
    public void applyTo(SqlParser parser) throws Exception
    {
        // A command is built only once; while currentCommand is set, later calls do nothing, so
        // every addBatch reuses the first statement's layout.
        if (currentCommand == null)
        {
            try
            {
                ValueHelper.checkBatchUpdate(parser, connection);
            }
            catch(Exception originalError)
            {
                // A statement that fails the simple batch check is rejected with a wrapped error
                // unless AllowAdvancedBatch is on, in which case the manager switches to advanced
                // commands.
                if (!connection.getBooleanOption(DbOptions.AllowAdvancedBatch, false))
                {
                    throw new Exception(ErrorFactory4.format("The query cannot be executed: {0} is not supported.", new Object[]{parser.getOriginal()}), originalError);
                }

                advancedMode = true;
            }

            BatchCommandBase cmd = null;
            if (advancedMode)
            {
                cmd = new AdvancedBatchCommand(connection, connection.getDateFormats(), locale);
            }
            else
            {
                cmd = new SimpleBatchCommand(connection.getDateFormats(), locale);
            }

            try
            {
                // init registers the command's group in the shared groups map or reuses the
                // existing one; any error here is reported as an unsupported query.
                cmd.init(parser.getStatement(), groups, insertParam, updateParam);
            }
            catch(Exception originalError)
            {
                throw new Exception(ErrorFactory4.format("The query cannot be executed: {0} is not supported.", new Object[]{parser.getOriginal()}), originalError);
            }
            // Assigned only after init succeeds, so a failed init leaves the manager without a
            // current command and the next call tries again.
            currentCommand = cmd;
            if (logger != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Inserting data into memory table ");
                sb.append(cmd.getGroup().tempKeyTable.getFullName());
                sb.append(".");
                sb.append(" Query:");
                sb.append(parser.getStatement().toString());
                sb.append(".");
                connection.getLogger().log(4, LogCategory.BATCH, sb.toString());
            }
        }
    }

    @Override
    public void setCacheable(boolean cacheable)
    {
        // Lets fetchRows return rows again; the rows themselves are read afresh only after reset
        // clears cachedResults.
        resultsValid = true;
    }

    @Override
    public void reset()
    {
        // Clearing both makes the next fetchRows reread the results table and the next
        // executeBatch drop and recreate it.
        cachedResults = null;
        prepared = false;
    }

    @Override
    public List<ResultRow> fetchRows() throws Exception
    {
        // No results are returned while resultsValid is false.
        if (!resultsValid)
        {
            return null;
        }

        // The results table is copied once into a list and that same list is returned until reset;
        // a missing results table gives an empty list.
        if (cachedResults == null)
        {
            ColumnRegistry table = dataStore.findTable(UpdateCache.lastResultTable, false);
            cachedResults = new ArrayList<ResultRow>();
            if (table != null)
            {
                for (ResultRow row : table.getRows())
                {
                    cachedResults.add(row);
                }
            }
        }
        return cachedResults;
    }

    @Override
    public void finish() throws Exception
    {
        // Clearing the current command first sends clearBatch down its drop path, so the memory
        // tables are removed and the group and command maps emptied.
        currentCommand = null;
        clearBatch();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#addBatch(cdata.sql.
     * IDataStatement, cdata.sql.SqlParser)
     */
    @Override
    public void addBatch(IDataStatement stmt, SqlParser parser) throws Exception
    {
        // Delegates with a null parameter collection.
        addBatch(stmt, parser, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#addBatch(cdata.sql.
     * IDataStatement, cdata.sql.SqlParser,
     * cdata.sql.QueryParameterCollection)
     */
    @Override
    public void addBatch(IDataStatement stmt, SqlParser parser, QueryParameterCollection paramCol) throws Exception
    {

        // Adding after a completed execute starts a new batch, discarding the executed entries and
        // their rows.
        if (executed)
        {
            clearBatch();
        }

        BatchCommandBase cmd = currentCommand;
        if (cmd == null)
        {
            // Without a command from applyTo, each statement text gets its own cached command,
            // possibly normalized first.
            cmd = getCommand(parser);
            if (logger != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Inserting data into memory table ");
                sb.append(cmd.getGroup().tempKeyTable.getFullName());
                sb.append(".");
                sb.append(" Query:");
                sb.append(parser.getStatement().toString());
                sb.append(".");
                connection.getLogger().log(4, LogCategory.BATCH, sb.toString());
            }
        }

        BatchGroup grp = cmd.getGroup();
        ColumnRegistry dataSet = grp.getDataSet(dataStore);
        ArrayList<String> colNames = null;
        List<Vector> buildRows;
        // With a command from applyTo, its column names are passed to updateRows and row positions
        // are plain 0 to n-1. Otherwise positions are looked up among the memory table's existing
        // columns, with unknown columns placed after them, and no names are passed.
        if (currentCommand != null)
        {
            colNames = cmd.getColumnNames();
            buildRows = cmd.buildRows(dataSet, paramCol, false);
        }
        else
        {
            buildRows = cmd.buildRows(dataSet, paramCol, true);
        }
        // The second argument is the number of rows this call queued; executeOperations compares
        // each entry's sequence number against the result rows it consumes, and an entry with 0
        // gets state 0.
        ParseResult result = new ParseResult(null, buildRows.size());
        // The same entry goes into the group, for matching against the results table, and into the
        // manager's list, which keeps overall call order.
        grp.addResult(result);
        results.add(result);
        for (int i = 0; i < buildRows.size(); i++)
        {
            Vector values = buildRows.get(i);
            // Each built row is written separately with a count of 1, so a call that produced
            // three rows writes three rows.
            dataStore.updateRows(dataSet, cmd.getColumns(), colNames, values, 1);
            if (logger != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Inserted data. Parameters:");
                for (int j = 0; j < values.size(); j++)
                {
                    if (j != 0)
                    {
                        sb.append(",");
                    }

                    // The explicit-null marker is logged apart from a plain Java null so the two
                    // can be told apart in the log.
                    if (Constants2.EXPLICIT_NULL.equals(values.get(j)))
                    {
                        sb.append("EXPLICIT_NULL");
                    }
                    else if (values.get(j) == null)
                    {
                        sb.append("[null]");
                    }
                    else
                    {
                        sb.append(values.get(j));
                    }
                }
                sb.append(".");
                connection.getLogger().log(4, LogCategory.BATCH, sb.toString());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#clearBatch()
     */
    @Override
    public void clearBatch()
    {
        // Without a current command, the memory tables are dropped and both maps emptied, so the
        // next addBatch builds fresh commands and groups.
        if (currentCommand == null)
        {
            try
            {
                if (groups != null)
                {
                    Enumeration<String> e = groups.keys();
                    while (e.hasMoreElements())
                    {
                        BatchGroup grp;
                        ColumnRegistry table;
                        String key = e.nextElement();
                        grp = groups.get(key);
                        if (grp != null)
                        {
                            table = dataStore.findTable(grp.tempKeyTable, false);
                            if (table != null)
                            {
                                // Removes the group's memory table from the session cache
                                // altogether.
                                dataStore.removeTable(table);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
            }
            finally
            {
                // Runs in finally, so the maps are emptied even when looking up or removing a
                // table throws.
                commandCache.clear();
                groups.clear();
            }

        }
        else
        {
            // With a current command the groups stay, since that command holds a reference to its
            // group; only their result entries and table rows are cleared.
            try
            {
                if (groups != null)
                {
                    Enumeration<String> e = groups.keys();
                    while (e.hasMoreElements())
                    {
                        BatchGroup grp;
                        ColumnRegistry table;
                        String key = e.nextElement();
                        grp = groups.get(key);
                        if (grp != null)
                        {
                            grp.getResults().clear();
                            table = dataStore.findTable(grp.tempKeyTable, false);
                            if (table != null)
                            {
                                table.clearRows();
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
            }
        }
        // Both paths reset the call list and the executed flag, so indices start again from 0.
        results.clear();
        this.executed = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#executeBatch()
     */
    @Override
    public int[] executeBatch() throws Exception
    {
        // A second execute without new additions or a clear returns an empty array rather than
        // running the statements again.
        if (executed)
            return new int[0];

        if (!prepared)
        {
            // Dropping and recreating the results table keeps rows from an earlier run out of this
            // run's matching.
            initBatch();
        }

        boolean autoCommitAltered = false;
        try
        {
            if (autoCommitInBatch && isAutoCommit())
            {
                // setAutoCommit returns true only when a data access object exists, so the commit
                // and the restore below happen only when the mode was really changed.
                autoCommitAltered = setAutoCommit(false);
            }
        }
        catch(Exception ex)
        {
            // A failure to read or change auto-commit is logged at level 2 and the batch still
            // runs.
            connection.getLogger().log(2, LogCategory.BATCH, ex.getMessage());
        }

        try
        {
            // Inserts run first, then upserts, updates and deletes, regardless of the order in
            // which statements were added.
            executeOperations(BatchGroup.INSERT);
            executeOperations(BatchGroup.UPSERT);
            executeOperations(BatchGroup.UPDATE);
            executeOperations(BatchGroup.DELETE);

            if (autoCommitAltered)
            {
                connection.commit();
            }
            // The returned array is in addBatch call order, and each value is the state that
            // executeOperations set for that call.
            int count = 0;
            if (results != null)
                count = results.size();

            int[] retResults = new int[count];
            for (int i = 0; i < count; i++)
            {
                retResults[i] = results.get(i).getState();
            }
            executed = true;
            return retResults;
        }
        catch(Exception error)
        {
            // Any failure rolls back the connection and is rethrown wrapped, and executed stays
            // false so the batch can be executed again.
            connection.rollback();
            throw new ConnectorException("Batch", ExceptionText.describe(error), error);
        }
        finally
        {
            // Incremented even on failure, so every attempt uses a new statement id.
            batchCounter++;
            if (autoCommitAltered)
            {
                setAutoCommit(true);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#getBatchAffectedRows
     * (int)
     */
    @Override
    public int getBatchAffectedRows(int index)
    {
        // Indices outside 0 to getBatchCount() - 1 give 0 instead of throwing.
        if (index > -1 && index < results.size())
        {
            return results.get(index).getState();
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#getBatchError(int)
     */
    @Override
    public Exception getBatchError(int index)
    {
        // Returns null for out-of-range indices and for entries without an error.
        if (index > -1 && index < results.size())
        {
            return results.get(index).getError();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#getBatchCount()
     */
    @Override
    public int getBatchCount()
    {
        return results.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cdata.sql.IBatchOperationMgr#setContextVariable(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setContextVariable(String key, String value)
    {
        if (contextVariables == null)
        {
            contextVariables = new Hashtable<String, String>();
        }
        // Keys are lower-cased, so names that differ only in case overwrite each other.
        key = key.toLowerCase();
        contextVariables.put(key, value);
    }

    @Override
    public void onProgress(int flags, int value)
    {
        // Flag 1 sets the insert value and flag 2 the update value; other flags are ignored.
        if (1 == flags)
        {
            insertParam = value;
        }
        else if (2 == flags)
        {
            updateParam = value;
        }
    }

    /**
     * Sets the flag that is passed on to the statements executed by the batch.
     */
    public void setTxEnabled(boolean value)
    {
        // Passed to setPassThroughEnabled on each group statement in executeOperations.
        txEnabled = value;
    }

    private void executeOperations(int operation) throws Exception
    {
        int logLevel = connection.getVerbosity();
        // Groups come from a Hashtable enumeration, so groups of the same operation run in no set
        // order.
        List<BatchGroup> groups = groupsByOperation(operation);
        for (int i = 0; i < groups.size(); i++)
        {
            BatchGroup group = groups.get(i);
            // getDataSet creates the memory table if it does not yet exist, so a group with no
            // queued rows is only logged and skipped.
            int rowCount = group.getDataSet(dataStore).size();
            if (rowCount != 0)
            {
                BaseStatement2 statement = null;
                try
                {
                    try
                    {
                        // buildSql reads the column list from the data set loaded by the
                        // getDataSet call above, so that call must come first.
                        String sql = group.buildSql();
                        statement = new SqlStatementFactory().createStatement(connection, 1, sql);
                        statement.setStatementId(batchCounter + "");
                        statement.setFilterEnabled(false);
                        statement.setNormalizeEnabled(false);
                        statement.setPassThroughEnabled(txEnabled);
                        statement.setContextVariables(contextVariables);
                        // No parameters are passed because the rows come from the temporary table
                        // named in the generated SQL.
                        statement.execute(QueryParameterCollection.Empty);
                    }
                    catch(Exception error)
                    {
                        // The error is logged at level 0 when verbosity is above zero and then
                        // rethrown, so executeBatch rolls back the whole batch.
                        if (logLevel > 0)
                        {
                            connection.getLogger().log(0, LogCategory.BATCH, ExceptionText.describe(error));
                        }
                        throw error;
                    }
                    // set values
                    List<ParseResult> batchResults = group.getResults();
                    // Entries are matched in the order they were added to this group.
                    int size = batchResults.size();
                    ColumnRegistry table = dataStore.findTable(UpdateCache.lastResultTable, false);
                    // With no results table, every entry of this group gets state 0. The loop
                    // then moves on to the next group of the same operation.
                    if (table == null)
                    {
                        for (int j = 0; j < size; j++)
                        {
                            ParseResult result = batchResults.get(j);
                            result.setState(0);
                        }
                        continue;
                    }
                    // A column missing from the results table leaves its index as reported by
                    // findColumn.
                    int indexSuccess = -1;
                    int indexErrorMessage = -1;
                    int indexErrorDescription = -1;
                    int indexErrorStatusCode = -1;
                    int indexAffectedRows = -1;
                    AbstractCursor iter = new RowCursor(table);
                    indexSuccess = iter.findColumn("Success");
                    indexErrorMessage = iter.findColumn("ErrorMessage");
                    indexErrorDescription = iter.findColumn("ErrorDescription");
                    indexErrorStatusCode = iter.findColumn("ErrorStatusCode");
                    indexAffectedRows = iter.findColumn("AffectedRows");
                    int batchIdx = 0;
                    int batchResAff = 0;
                    int opCount = 0;
                    while (iter.next())
                    {
                        int affectedRows;
                        ConnectorException error = null;

                        String value = iter.getValueAt(indexAffectedRows);
                        // AffectedRows is read with 1 as the fallback passed to toInt, and Success
                        // with false as the fallback.
                        affectedRows = StringUtils3.toInt(value, 1);
                        boolean operationSuccess = StringUtils3.toBoolean(iter.getValueAt(indexSuccess), false);
                        if (!operationSuccess)
                        {
                            // An empty status code becomes "BatchException", and the message gets
                            // the description appended after " : " when both are present.
                            String errorCode = StringUtils.defaultIfEmpty(iter.getValueAt(indexErrorStatusCode), "BatchException");
                            String message = iter.getValueAt(indexErrorMessage);
                            String description = iter.getValueAt(indexErrorDescription);
                            if (StringUtils.isEmpty(message))
                            {
                                error = ErrorFactory4.create(errorCode, "An unknown exception occurred.", new Object[0]);
                            }
                            else
                            {
                                if (StringUtils.isEmpty(description))
                                {
                                    error = ErrorFactory4.create(errorCode, message, new Object[0]);
                                }
                                else
                                {
                                    error = ErrorFactory4.create(errorCode, message + " : " + description, new Object[0]);
                                }
                            }
                        }
                        // A result row with AffectedRows n is spread over n entry steps, so one
                        // result row reporting 3 affected rows fills three one-row entries with
                        // state 1 each; a count of 0 or less still takes one step.
                        int repeat = affectedRows > 0 ? affectedRows : 1;
                        // Worked example: entries queued 2 and 1 rows; results rows are success 1,
                        // success 1, and failure 0. The first two rows bring entry 0 to opCount 2,
                        // which equals its sequence number, so its state is 2. The failed row
                        // gives entry 1 its error and state 0.
                        for (int j = 0; j < repeat && batchIdx < size; j++)
                        {
                            // Entries that queued no rows have no result rows and are completed
                            // with state 0.
                            while (batchIdx < size && batchResults.get(batchIdx).getSequenceNo() == 0)
                            {
                                batchResults.get(batchIdx++).setState(0);
                            }
                            // Stops when zero-row entries used up the rest of the list.
                            if (batchIdx >= size)
                            {
                                break;
                            }
                            ParseResult result = batchResults.get(batchIdx);
                            if (operationSuccess)
                            {
                                // Each successful step adds 1 when the row reported at least one
                                // affected row, so an entry's state counts its successful queued
                                // rows.
                                batchResAff += affectedRows >= 1 ? 1 : 0;
                            }
                            // Only the first error seen for an entry is kept; later failing rows
                            // do not replace it.
                            if (result.getError() == null)
                            {
                                result.setError(error);
                            }

                            opCount++;
                            // The entry is complete once it has consumed as many steps as the rows
                            // it queued; its state is stored and the counters start over for the
                            // next entry.
                            if (result.getSequenceNo() == opCount)
                            {
                                result.setState(batchResAff);
                                batchResAff = 0;
                                opCount = 0;
                                batchIdx++;
                            }
                        }
                    }
                    // log batch execution
                    if (logLevel >= 2)
                    {
                        String commandName = "UNKNOWN";
                        // The switch only labels the log line; an unmatched operation is logged as
                        // UNKNOWN.
                        switch(operation)
                        {
                            case BatchGroup.INSERT:
                                commandName = "INSERT";
                                break;
                            case BatchGroup.UPDATE:
                                commandName = "UPDATE";
                                break;
                            case BatchGroup.DELETE:
                                commandName = "DELETE";
                                break;
                            case BatchGroup.UPSERT:
                                commandName = "UPSERT";
                                break;
                        }
                        int affectedRows = 0;
                        int failures = 0;
                        for (ParseResult r : batchResults)
                        {
                            // The logged total is the sum of the entry states, and each entry with
                            // an error is also logged at level 1.
                            affectedRows += r.getState();
                            if (r.getError() != null)
                            {
                                connection.getLogger().log(1, LogCategory.BATCH, "Executing batch failed. Error: " + StringUtils3.describe(r.getError()));
                                failures++;
                            }
                        }

                        String message = MessageFormatter.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", commandName,
                                group.table.getFullName(), size, affectedRows, failures);
                        connection.log(2, LogCategory.BATCH, message);
                    }
                }
                finally
                {
                    // Runs on every path out of the try, including the continue for a missing
                    // results table and a rethrown error.
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
            }
            else
            {
                connection.getLogger().log(2, LogCategory.BATCH, "There is no rows to update/delete in the advanced batch mode!");
            }
        }
    }

    private List<BatchGroup> groupsByOperation(int operation)
    {
        // Returns a new list; an empty one when no group has this operation.
        List<BatchGroup> groupList = new ArrayList<BatchGroup>();
        if (groups != null)
        {
            Enumeration<String> e = groups.keys();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                BatchGroup grp = groups.get(key);
                if (grp.operation == operation)
                {
                    groupList.add(grp);
                }
            }
        }
        return groupList;
    }

    private BatchCommandBase getCommand(SqlParser parser) throws Exception
    {
        // With NormalizeBatchStatement on, update and delete statements are rewritten before the
        // cache key is taken.
        if (connection.getBooleanOption("NormalizeBatchStatement", false))
        {
            SqlStatement stmt = parser.getStatement();
            if (stmt instanceof SqlUpdateStatement || stmt instanceof SqlDeleteStatement)
            {
                parser = normalizeStatement(parser);
            }
        }
        // Identical statement texts map to one command, and through it to one group and column
        // layout.
        String key = parser.getOriginal();
        if (commandCache.containsKey(key))
        {
            return commandCache.get(key);
        }

        BatchCommandBase cmd = null;
        if (advancedMode)
        {
            cmd = new AdvancedBatchCommand(connection, connection.getDateFormats(), locale);
        }
        else
        {
            cmd = new SimpleBatchCommand(connection.getDateFormats(), locale);
        }
        // The command is cached only after init succeeds, so a failing statement is tried again on
        // its next call.
        cmd.init(parser.getStatement(), groups, insertParam, updateParam);
        commandCache.put(key, cmd);

        return cmd;
    }

    private SqlParser normalizeStatement(SqlParser parser) throws Exception
    {
        Hashtable<String, CachedColumns> mappings;
        SqlStatement stmt = parser.getStatement();
        // The column mappings for the statement are looked up from the connection and handed to
        // KeyColumnFilter, which changes the parser in place; the same parser is returned.
        mappings = connection.getCachedColumns(stmt);
        new KeyColumnFilter(mappings, stmt.getTable()).modify(parser);
        return parser;
    }

    /**
     * Checks whether the criteria condition contains only AND operators.
     */
    private boolean isAndOnly(SqlExpression expr)
    {
        // Non-condition nodes pass; a condition passes only when its operator is And and both
        // sides pass in turn, so one Or anywhere in the tree gives false.
        if (expr instanceof SqlCondition)
        {
            SqlCondition condition = (SqlCondition) expr;
            if (condition.getLogicOp() != SqlLogicalOperator.And)
            {
                return false;
            }
            if (!isAndOnly(condition.getLeft()) || !isAndOnly(condition.getRight()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the criteria condition contains only EQUALS comparisons.
     */
    private boolean isEqualityOnly(SqlExpression expr)
    {
        // Comparison leaves must use EQUAL; conditions pass only when both sides pass, and other
        // node types pass as they are.
        if (expr instanceof SqlCriteria)
        {
            if (((SqlCriteria) expr).getOperator() != ComparisonType.EQUAL)
            {
                return false;
            }
        }
        else if (expr instanceof SqlCondition)
        {
            SqlCondition condition = (SqlCondition) expr;
            if (!isEqualityOnly(condition.getLeft()) || !isEqualityOnly(condition.getRight()))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isAutoCommit() throws Exception
    {
        IDataAccess dataAccess = connection.getDataAccess();
        // Reports false when the connection has no data access object.
        if (dataAccess != null)
            return dataAccess.getAutoCommit();
        return false;
    }

    private boolean setAutoCommit(boolean value) throws Exception
    {
        IDataAccess dataAccess = connection.getDataAccess();
        if (dataAccess != null)
        {
            // Returns true only when the mode was applied, which executeBatch uses to decide
            // whether to commit and restore.
            dataAccess.setAutoCommit(value);
            return true;
        }
        return false;
    }

    private void initBatch() throws Exception
    {
        UpdateCache manager = connection.getBulkRowsManager();
        // Any existing results table is dropped before an empty one is created.
        if (manager.tableExists(UpdateCache.lastResultTable))
        {
            manager.dropTable(UpdateCache.lastResultTable);
        }
        manager.createResultsTable();
        prepared = true;
    }

    abstract class BatchCommandBase
    {
        /**
         * The group shared by every command whose statement targets the same table with the same
         * operation.
         */
        protected BatchGroup group;
        protected SqlCollection<SqlColumn> columns;
        /**
         * Parallel to columns for the value part: each entry is a parameter expression to bind
         * later, a literal already turned into a string, or null for SQL NULL.
         */
        protected ArrayList<Object> values;
        /**
         * Names of the criteria or key columns only; the value columns from the statement itself
         * are not listed here.
         */
        protected ArrayList<String> columnNames;
        protected SqlTable table;
        /**
         * Set by init only for inserts and updates, from the manager's progress values; deletes
         * and upserts keep 0. buildRows passes it to the null handling of every value.
         */
        protected int paramIndex = 0;
        protected SourceDataTimeFormats timeFormats;
        protected Locale locale;

        private int operation;
        private SqlTable keyTable;
        private String keyName;

        /**
         * Creates a BatchCommandBase instance and initializes it with the parameters
         * for the business logic.
         *
         * @param timeFormats The current time formats.
         * @param locale      The current locale.
         */
        protected BatchCommandBase(SourceDataTimeFormats timeFormats, Locale locale)
        {
            this.timeFormats = timeFormats;
            this.locale = locale;
        }

        /**
         * Initializes the current statement together with its fields and properties.
         *
         * @param statement      The SqlStatement for which the batch operations are
         *                       executed.
         * @param groups         The batch operation groups.
         * @param parameterCount The value used for insert statements.
         * @param updateValCount The value used for update statements.
         */
        public void init(SqlStatement statement, Hashtable<String, BatchGroup> groups, int parameterCount, int updateValCount)
                throws Exception
        {
            // The suffix keeps each operation on the same table in its own memory table, so an
            // update on Orders goes to "Orders@UPDATE" and an insert to "Orders@INSERT".
            String suffix;
            if (statement instanceof SqlInsertStatement)
            {
                operation = BatchGroup.INSERT;
                suffix = "@INSERT";
            }
            else if (statement instanceof SqlUpdateStatement)
            {
                operation = BatchGroup.UPDATE;
                suffix = "@UPDATE";
            }
            else if (statement instanceof SqlDeleteStatement)
            {
                operation = BatchGroup.DELETE;
                suffix = "@DELETE";
            }
            else if (statement instanceof SqlUpsertStatement)
            {
                operation = BatchGroup.UPSERT;
                suffix = "@UPSERT";
            }
            else
            {
                // Statements other than the four supported kinds fail here, which applyTo and
                // addBatch report as unsupported.
                throw new Exception(ErrorFactory4.formatMessage("Unsupported statement type."));
            }

            if (BatchGroup.INSERT == operation)
            {
                this.paramIndex = parameterCount;
            }
            else if (BatchGroup.UPDATE == operation)
            {
                this.paramIndex = updateValCount;
            }

            String catalogName = null;
            String schemaName = null;
            String tableName = null;

            SqlTable table = statement.getTable();
            // Empty catalog, schema or name parts stay null in the key table; only a present name
            // gets the operation suffix.
            catalogName = StringUtils.isEmpty(table.getCatalog()) ? catalogName : table.getCatalog();
            schemaName = StringUtils.isEmpty(table.getSchema()) ? schemaName : table.getSchema();
            tableName = StringUtils.isEmpty(table.getName()) ? tableName : table.getName() + suffix;
            this.table = table;
            // The key table keeps the statement's catalog and schema, so the same table in two
            // schemas gets two groups.
            keyTable = SqlTable.createBuilder(catalogName, schemaName, tableName).build();
            String tempTableKey = buildKey();

            BatchGroup grp;
            // A later command for the same table and operation joins the existing group, and with
            // it its results list and memory table.
            if (groups.containsKey(tempTableKey))
            {
                grp = groups.get(tempTableKey);
            }
            else
            {
                grp = new BatchGroup(this.table, keyTable, operation);
                groups.put(tempTableKey, grp);
            }

            group = grp;
            // Runs after the group is set, and fills columns, values and columnNames for the
            // subclass.
            setupColumns(statement);
        }

        /**
         * Gets the current group.
         *
         * @return The current BatchGroup instance.
         */
        public BatchGroup getGroup()
        {
            return group;
        }

        /**
         * Gets the current columns.
         *
         * @return The SqlCollection that contains the columns.
         */
        public SqlCollection<SqlColumn> getColumns()
        {
            return columns;
        }

        /**
         * Gets the current values.
         *
         * @return An ArrayList that contains the values.
         */
        public ArrayList<Object> getValues()
        {
            return values;
        }

        /**
         * Gets the column names.
         *
         * @return An ArrayList that contains the column names.
         */
        public ArrayList<String> getColumnNames()
        {
            return columnNames;
        }

        /**
         * Builds the rows for the given parameters.
         *
         * @param table      The table that contains the data.
         * @param paramCol   The QueryParameterCollection that contains the
         *                   parameters.
         * @param withValues Whether the column positions are looked up in the table.
         * @return Returns a list of rows.
         */
        public abstract List<Vector> buildRows(ColumnRegistry table, QueryParameterCollection paramCol, boolean withValues)
                throws Exception;

        /**
         * Sets up the columns of the given statement.
         *
         * @param statement The current statement.
         */
        protected abstract void setupColumns(SqlStatement statement) throws Exception;

        /**
         * Every statement column is copied as a plain column by name. A parameter keeps its
         * expression for binding per call, and a literal is evaluated once here, with SQL NULL
         * stored as Java null and other values as strings.
         */
        protected void collectColumns(SqlCollection<SqlColumn> in, SqlCollection<SqlColumn> out, ArrayList<Object> values) throws Exception
        {

            for (int i = 0, size = in.size(); i < size; i++)
            {
                SqlColumn col = in.get(i);
                out.add(new SqlGeneralColumn(col.getColumnName()));
                if (col.isValueParameter())
                {
                    values.add(col.getValueExpr());
                }
                else
                {
                    SqlValue value = col.evaluateValue();
                    if (value.getValueType() == SqlValueType.NULL)
                    {
                        values.add(null);
                    }
                    else
                    {
                        values.add(value.getValueAsString(""));
                    }
                }
            }
        }

        /**
         * Builds a BatchGroup key.
         */
        private String buildKey()
        {
            // The key is computed once and reused on later calls.
            if (keyName == null)
            {
                keyName = tableKey(keyTable);
            }
            return keyName;
        }

        private String tableKey(SqlTable table)
        {
            // Upper-casing makes table names that differ only in case share one group.
            return table.getFullName('[', ']').toUpperCase();
        }

    }

    class AdvancedBatchCommand extends BatchCommandBase
    {
        private ConnectionContext connection;
        private SqlConditionNode where;

        /**
         * Used when the statement fails the simple batch check. It selects the rows that match the
         * statement's criteria, and each matching row becomes one queued row holding the
         * statement's values plus that row's key columns.
         */
        public AdvancedBatchCommand(ConnectionContext connection, SourceDataTimeFormats timeFormats, Locale locale)
        {
            super(timeFormats, locale);
            this.connection = connection;
        }

        @Override
        protected void setupColumns(SqlStatement statement) throws Exception
        {
            columns = new SqlCollection<SqlColumn>();
            values = new ArrayList<Object>();
            columnNames = new ArrayList<String>();

            where = statement.getCriteria();
            // The criteria are kept for the select, the statement's value columns come first, and
            // the key columns follow, with only their names recorded in columnNames.
            collectColumns(statement.getColumns(), columns, values);
            collectKeyColumns(statement, columns, columnNames);
        }

        @Override
        public List<Vector> buildRows(ColumnRegistry table, QueryParameterCollection paramCol, boolean withValues) throws Exception
        {
            List<Vector> resultList = new ArrayList<Vector>();
            int tableColsSize = columns.size();
            int[] indices = new int[tableColsSize];
            int vlen;
            int valuesSize;
            // Example: the memory table has 3 columns and the command's columns are A, B and Id,
            // where only A already exists at position 0. The indices become 0, 3 and 4, and each
            // row vector has 5 slots.
            if (withValues)
            {
                valuesSize = table.size();
                for (int i = 0; i < tableColsSize; i++)
                {
                    indices[i] = table.getColumnIndex(columns.get(i).getColumnName());
                    if (indices[i] < 0)
                    {
                        indices[i] = valuesSize++;
                    }
                }
                vlen = valuesSize;
            }
            else
            {
                vlen = tableColsSize;
                valuesSize = vlen;
                for (int i = 0; i < tableColsSize; i++)
                {
                    indices[i] = i;
                }
            }
            // Template row holding the bound values; key slots stay null until each matching row
            // fills its own copy.
            Vector catchedVector = new Vector(vlen);
            catchedVector.setSize(vlen);

            for (int i = 0, size2 = values.size(); i < size2; i++)
            {
                Object val = values.get(i);
                if (val instanceof SqlValueExpression)
                {
                    String paramName = ((SqlValueExpression) val).getParameterName();
                    QueryParameter param = null;
                    for (int j = 0; j < paramCol.size(); j++)
                    {
                        QueryParameter p = paramCol.get(j);
                        // The first character of the statement's parameter name is always skipped,
                        // and a leading '@' on the collection name is ignored.
                        if (p != null && StringUtils.matchesFrom(paramName, 1 /* '@' */, p.getName(), p.getName().startsWith("@") ? 1 : 0))
                        {
                            param = p;
                            break;
                        }
                    }
                    // A placeholder with no parameter of the same name in the call's collection
                    // fails the whole addBatch.
                    if (param == null)
                    {
                        throw new Exception(ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression) val).getParameterName()}));
                    }

                    final int dataType = param.getDataType();
                    // Non-binary values are turned into strings with the connection's date formats
                    // and locale; binary values are kept as the original object.
                    if (dataType != Types.BINARY && dataType != Types.VARBINARY && dataType != Types.LONGVARBINARY)
                    {
                        val = SqlValue.getValueAsString(param.getOriginalValue(), null, timeFormats, locale);
                    }
                    else
                    {
                        val = param.getOriginalValue();
                    }
                }

                val = ValueHelper.applyNullHandling(val, paramIndex);
                catchedVector.set(indices[i], val);
            }
            IResultSet rows = null;
            try
            {
                // The select runs with the same parameter collection, so placeholders in the
                // criteria bind to this call's values.
                rows = queryExisting(paramCol);
                DataTypeConverter converter = connection.getValueConverter();
                while (rows.next())
                {
                    // Key columns sit right after the value columns, so the k-th selected column
                    // goes to index values.size() + k; this relies on the select returning columns
                    // in columnNames order.
                    int colIndex = values.size();
                    // Each matching row gets its own copy of the template; no matches give an
                    // empty list, so the call queues no rows and later gets state 0.
                    Vector tmpVec = (Vector) catchedVector.clone();
                    for (int k = 0; k < rows.getMetadata().length; k++)
                    {
                        Object value = rows.getValue(k);
                        String strVal = converter.convertToString(value);
                        tmpVec.set(indices[colIndex], strVal);
                        colIndex++;
                    }
                    resultList.add(tmpVec);
                }
            }
            finally
            {
                if (rows != null)
                    rows.close();
            }
            return resultList;
        }

        private void collectKeyColumns(SqlStatement statement, SqlCollection<SqlColumn> out, ArrayList<String> names) throws Exception
        {
            // For updates and deletes, the key columns come from the ColumnLister service through
            // a caching metadata connection; for other statements they are the table's columns
            // marked as keys.
            if (statement instanceof SqlUpdateStatement)
            {
                ColumnLister resolver = (ColumnLister) connection.getService(ColumnLister.class);
                for (SqlColumn col : resolver.listColumns(new CachingMetadataConnection(connection), statement))
                {
                    names.add(col.getColumnName());
                    out.add(col);
                }
            }
            else if (statement instanceof SqlDeleteStatement)
            {
                ColumnLister lister = (ColumnLister) connection.getService(ColumnLister.class);
                for (SqlColumn col : lister.listColumns(new CachingMetadataConnection(connection), statement))
                {
                    names.add(col.getColumnName());
                    out.add(col);
                }
            }
            else
            {
                CachedColumns cols = connection.getTableColumns(table.getCatalog(), table.getSchema(), table.getName());
                for (int i = 0; i < cols.size(); i++)
                {
                    ColumnInfo col = cols.getColumn(i);
                    if (col.getIsKey())
                    {
                        names.add(col.getColumnName());
                        out.add(new SqlGeneralColumn(col.getColumnName()));
                    }
                }
            }
        }

        private IResultSet queryExisting(QueryParameterCollection paramCol) throws Exception
        {
            // The caller owns the returned result set and must close it, as buildRows does in its
            // finally block.
            String sql = buildSelectSql();
            SqlParser parser = SqlParser.Parse(sql);
            SqlSelectHandler handler = new SqlSelectHandler();
            handler.setConnection(connection);
            handler.setParser(parser);
            // The query is parsed, prepared and run through a select handler on this manager's
            // connection, not sent as raw text.
            handler.setExecutionMode(1);
            handler.prepare();
            return handler.execute(paramCol);
        }

        private String buildSelectSql() throws Exception
        {
            // Builds SELECT of the key columns FROM the statement's table WHERE the statement's
            // own criteria.
            SqlSelectStatement stmt = new SqlSelectStatement(null);
            stmt.setColumns(selectColumns());
            stmt.setTable(table);
            stmt.setCriteria(where);
            return SqlBuilder.createBuilder().build(stmt);
        }

        private SqlCollection<SqlColumn> selectColumns()
        {
            // Plain columns in columnNames order, which fixes the order of the selected values
            // that buildRows relies on.
            SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
            for (int i = 0; i < columnNames.size(); i++)
            {
                columns.add(new SqlGeneralColumn(columnNames.get(i)));
            }
            return columns;
        }

    }

    class SimpleBatchCommand extends BatchCommandBase
    {
        /**
         * Used when the statement passes the batch check. Each criterion is turned into a column
         * plus value, so every addBatch call yields exactly one row.
         */
        public SimpleBatchCommand(SourceDataTimeFormats timeFormats, Locale locale)
        {
            super(timeFormats, locale);
        }

        @Override
        protected void setupColumns(SqlStatement statement) throws Exception
        {
            columns = new SqlCollection<SqlColumn>();
            values = new ArrayList<Object>();
            columnNames = new ArrayList<String>();

            // Value columns come first and criteria columns follow, in the order they appear in
            // the condition tree.
            collectColumns(statement.getColumns(), columns, values);
            collectCriteria(statement.getCriteria(), columns, values, columnNames);
        }

        private void collectCriteria(SqlConditionNode where, SqlCollection<SqlColumn> out, ArrayList<Object> values, ArrayList<String> names) throws Exception
        {
            String colName = null;
            SqlValue value = null;
            SqlValueExpression paramExpr = null;
            // Each side is read separately: a general column gives the name, and a parameter or a
            // constant gives the value. When both sides are columns, the right one wins.
            if (where instanceof SqlCriteria)
            {
                SqlCriteria criteria = (SqlCriteria) where;
                if (criteria.isLeftParameter())
                {
                    paramExpr = (SqlValueExpression) (criteria.getLeft());
                }
                else if (criteria.getLeft() instanceof SqlGeneralColumn)
                {
                    colName = ((SqlGeneralColumn) criteria.getLeft()).getColumnName();
                }
                else if (criteria.getLeft() instanceof SqlValueExpression)
                {
                    value = ((SqlValueExpression) criteria.getLeft()).evaluate();
                }
                else if (criteria.getLeft() instanceof SqlFormulaColumn)
                {
                    value = ((SqlFormulaColumn) criteria.getLeft()).evaluate();
                }

                if (criteria.isRightParameter())
                {
                    paramExpr = (SqlValueExpression) (criteria.getRight());
                }
                else if (criteria.getRight() instanceof SqlGeneralColumn)
                {
                    colName = ((SqlGeneralColumn) criteria.getRight()).getColumnName();
                }
                else if (criteria.getRight() instanceof SqlValueExpression)
                {
                    value = ((SqlValueExpression) criteria.getRight()).evaluate();
                }
                else if (criteria.getRight() instanceof SqlFormulaColumn)
                {
                    value = ((SqlFormulaColumn) criteria.getRight()).evaluate();
                }

                // A comparison without a column name adds nothing. Otherwise a parameter wins over
                // a constant, and a constant NULL becomes Java null.
                if (!StringUtils.isEmpty(colName))
                {
                    out.add(new SqlGeneralColumn(colName));
                    names.add(colName);
                    if (paramExpr != null)
                    {
                        values.add(paramExpr);
                    }
                    else
                    {
                        if (value.getValueType() == SqlValueType.NULL)
                        {
                            values.add(null);
                        }
                        else
                        {
                            values.add(value.getValueAsString(null));
                        }
                    }
                }
            }
            else if (where instanceof SqlCondition)
            {
                // Both branches are walked whatever the logical operator, so every comparison in
                // the tree adds a column.
                SqlCondition condition = (SqlCondition) where;
                if (condition.getLeft() instanceof SqlConditionNode)
                {
                    collectCriteria((SqlConditionNode) condition.getLeft(), out, values, names);
                }
                if (condition.getRight() instanceof SqlConditionNode)
                {
                    collectCriteria((SqlConditionNode) condition.getRight(), out, values, names);
                }
            }
        }

        @Override
        public List<Vector> buildRows(ColumnRegistry table, QueryParameterCollection paramCol, boolean withValues) throws Exception
        {
            int tableColsSize = columns.size();
            int[] indices = new int[tableColsSize];
            int vlen;
            int valuesSize;
            if (withValues)
            {
                // Same layout as the advanced command: existing columns keep their index in the
                // memory table, and unknown ones are numbered from the table's column count
                // upward.
                valuesSize = table.size();
                for (int i = 0; i < tableColsSize; i++)
                {
                    indices[i] = table.getColumnIndex(columns.get(i).getColumnName());
                    if (indices[i] < 0)
                    {
                        indices[i] = valuesSize++;
                    }
                }
                vlen = valuesSize;
            }
            else
            {
                vlen = tableColsSize;
                valuesSize = vlen;
                for (int i = 0; i < tableColsSize; i++)
                {
                    indices[i] = i;
                }
            }
            Vector vec = new Vector(vlen);
            vec.setSize(vlen);
            int count = columns.size();
            for (int i = 0; i < count; i++)
            {
                Object val = values.get(i);
                if (val instanceof SqlValueExpression)
                {
                    String paramName = ((SqlValueExpression) val).getParameterName();
                    QueryParameter param = null;
                    for (int j = 0; j < paramCol.size(); j++)
                    {
                        QueryParameter p = paramCol.get(j);
                        String pName = p.getName();
                        // A leading '@' is dropped from both names before they are compared, so
                        // "@id" and "id" match.
                        int nameStart = (paramName.startsWith("@") ? 1 : 0);
                        int pNameStart = (pName.startsWith("@") ? 1 : 0);
                        if (p != null && StringUtils.matchesFrom(paramName, nameStart, pName, pNameStart))
                        {
                            param = p;
                            break;
                        }
                    }
                    if (param == null)
                    {
                        throw new Exception(ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression) val).getParameterName()}));
                    }

                    final int dataType = param.getDataType();
                    if (dataType != Types.BINARY && dataType != Types.VARBINARY && dataType != Types.LONGVARBINARY)
                    {
                        val = SqlValue.getValueAsString(param.getOriginalValue(), null, timeFormats, locale);
                    }
                    else
                    {
                        val = param.getOriginalValue();
                    }
                }
                val = ValueHelper.applyNullHandling(val, paramIndex);
                vec.set(indices[i], val);
            }
            List<Vector> resultList = new ArrayList<Vector>();
            // Always a single row, one per addBatch call.
            resultList.add(vec);
            return resultList;
        }

    }

    /**
     * This class holds all the data required by the updating process.
     */
    class BatchGroup
    {
        /**
         * Operation codes stored in each group and used by executeOperations to pick the groups
         * for each pass.
         */
        public static final int INSERT = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;
        public static final int UPSERT = 4;
        /**
         * The real target table the statements write to.
         */
        public final SqlTable table;
        /**
         * The suffixed memory table that holds the queued rows for this group and names the
         * "#Temp" source in buildSql.
         */
        public final SqlTable tempKeyTable;
        public final int operation;
        /**
         * Entries of the calls that fed this group, in order, matched against results-table rows
         * after execution.
         */
        private List<ParseResult> results = new ArrayList<ParseResult>();
        private ColumnRegistry dataSet;

        public BatchGroup(SqlTable original, SqlTable tempKeyTable, int operation)
        {
            this.table = original;
            this.tempKeyTable = tempKeyTable;
            this.operation = operation;
        }

        public ColumnRegistry getDataSet(CacheDataAccess dataAccess) throws Exception
        {
            // Looked up once with creation allowed and then reused until releaseDataSet.
            if (dataSet == null)
            {
                dataSet = dataAccess.findTable(tempKeyTable, true);
            }
            return dataSet;
        }

        public void releaseDataSet()
        {
            // Empties the rows and drops the reference, so the next getDataSet looks the table up
            // again.
            if (dataSet != null)
            {
                dataSet.clearRows();
            }
            dataSet = null;
        }

        public void addResult(ParseResult result)
        {
            results.add(result);
        }

        public String buildSql() throws Exception
        {
            StringBuilder cols = new StringBuilder();
            // Columns are listed in the memory table's order, bracketed and escaped; the same list
            // is used on both sides so the values line up.
            ColumnInfo[] colInfos = dataSet.getColumnInfos();
            for (int i = 0; i < colInfos.length; i++)
            {
                if (cols.length() > 0)
                {
                    cols.append(", ");
                }
                cols.append("[").append(ColumnNameMapper.escape(colInfos[i].getColumnName())).append("]");
            }

            String tableName = quoteTable(table, '[', ']');
            // The source table is the key table's name with "#Temp" appended, in the same catalog
            // and schema.
            String tempTable = tempKeyTable.getName() + "#Temp";
            String tableSql = quoteTable(SqlTable.createBuilder(tempKeyTable.getCatalog(), tempKeyTable.getSchema(), tempTable).build(), '[', ']');

            if (operation == INSERT)
            {
                StringBuilder sql = new StringBuilder();
                // Example for Orders with columns Id and Name: INSERT INTO [Orders] ([Id], [Name])
                // SELECT [Id], [Name] FROM [Orders@INSERT#Temp].
                sql.append("INSERT INTO ").append(tableName).append(" (").append(cols.toString()).append(") ");
                sql.append("SELECT ").append(cols.toString()).append(" FROM ").append(tableSql);
                return sql.toString();
            }
            else if (operation == UPDATE)
            {
                StringBuilder sql = new StringBuilder();
                // Same column-list-and-select form as the insert, with UPDATE as the keyword, so
                // key and value columns travel together in each row.
                sql.append("UPDATE ").append(tableName).append(" (").append(cols.toString()).append(") ");
                sql.append("SELECT ").append(cols.toString()).append(" FROM ").append(tableSql);
                return sql.toString();
            }
            else if (operation == DELETE)
            {
                StringBuilder sql = new StringBuilder();
                sql.append("DELETE FROM ").append(tableName).append(" ");
                // The delete names the queued columns in an EXISTS select over the temporary
                // table, and has no column list after the table name.
                sql.append("WHERE EXISTS SELECT ").append(cols.toString()).append(" FROM ").append(tableSql);
                return sql.toString();
            }
            else if (operation == UPSERT)
            {
                StringBuilder sql = new StringBuilder();
                sql.append("UPSERT INTO ").append(tableName).append(" (").append(cols.toString()).append(") ");
                sql.append("SELECT ").append(cols.toString()).append(" FROM ").append(tableSql);
                return sql.toString();
            }

            // Reached only when the operation is none of the four codes.
            throw new Exception(ErrorFactory4.format("Invalid query [{0}].", new Object[]{tableName}));
        }

        public List<ParseResult> getResults()
        {
            return results;
        }

        private String quoteTable(SqlTable table, char lquote, char rquote)
        {
            StringBuilder builder = new StringBuilder();
            String catalog = table.getCatalog();
            // Empty parts are left out and a dot goes only between present parts, so an empty
            // catalog, schema "dbo" and name "T" give [dbo].[T].
            if (!StringUtils.isEmpty(catalog))
            {
                builder.append(lquote).append(ColumnNameMapper.escape(catalog)).append(rquote);
            }

            String schema = table.getSchema();
            if (!StringUtils.isEmpty(schema))
            {
                if (builder.length() != 0)
                    builder.append('.');
                builder.append(lquote).append(ColumnNameMapper.escape(schema)).append(rquote);
            }

            String name = table.getName();
            if (!StringUtils.isEmpty(name))
            {
                if (builder.length() != 0)
                    builder.append('.');
                builder.append(lquote).append(ColumnNameMapper.escape(name)).append(rquote);
            }

            return builder.toString();
        }
    }
}
