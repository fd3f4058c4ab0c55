/*
 * Wraps an underlying result set and, for each of its rows, steps a set of nested row iterators
 * through every combination of their rows, giving one output row per combination. next drives
 * this: fetchNextPage moves the underlying set forward and resets the iterators, and advanceRow
 * uses two stacks to advance them like an odometer. Column values are read through column
 * providers, either natively or as strings converted to the requested or declared SQL type.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.sql.Types;
import java.util.Stack;

/**
 * Result set that walks nested row iterators for each row of an underlying
 * result set and converts the column values.
 */
class ConvertingResultSet extends PagedResultSetBase {

    private IResultSet resultSet;
    private ColumnProvider[] columnProviders;
    /**
     * Nested iterators; when there are none, each underlying row gives exactly one output row.
     */
    private DataAccess[] rowIterators;
    /**
     * True only before the first call to next, which forces the first underlying row to be
     * fetched.
     */
    private boolean needsFetch;
    /**
     * Holds iterators waiting to be placed on their first row; visitedStack holds those already
     * placed, with the fastest-changing one on top.
     */
    private Stack<DataAccess> pendingStack;
    private Stack<DataAccess> visitedStack;
    /**
     * Starts at -1, so the first successful next reports row 0.
     */
    private int rowIndex;
    private boolean convertToGmt;

    public ConvertingResultSet(IResultSet resultSet
            , ExtendedDataConnection connProps
            , ColumnProvider[] fieldHandlers
            , DataAccess[] subQueryFetchers) throws Exception {
        super(connProps, null);

        this.resultSet = resultSet;
        this.columnProviders = fieldHandlers;
        this.rowIterators = subQueryFetchers;
        this.needsFetch = true;
        this.pendingStack = new Stack<DataAccess>();
        this.visitedStack = new Stack<DataAccess>();
        this.rowIndex = -1;

        this.columns = loadColumnInfos();
        // Final Step to setup field readers.
        initColumnReaders();
        // Read from the connection property convertdatetimetogmt, default false, and passed to
        // every string conversion.
        this.convertToGmt = connProps.getBooleanProperty("convertdatetimetogmt", false);
    }
    @Override
    public boolean previous() throws Exception { return false; }
    @Override
    public boolean next() throws Exception {
        // First tries the next combination for the current underlying row. With no iterators both
        // stacks are empty, so this is false and each underlying row yields exactly one row.
        boolean result = !needsFetch && advanceRow();
        // An underlying row whose iterators give no combination is skipped, and the loop fetches
        // the next one.
        while (!result && fetchNextPage()) {
            result = rowIterators.length == 0 || advanceRow();
        }
        if (result) {
            rowIndex++;
        }
        return result;
    }

    @Override
    public boolean absolute(int index) throws Exception { return false; }
    @Override
    public void close() throws Exception {
        // The closed flag from the base class makes sure the underlying set is closed only once.
        if (!closed) {
            resultSet.close();
            super.close();
        }
    }
    @Override
    public int getRow() { return rowIndex; }
    @Override
    public int getRowsAffected() throws Exception {
        return resultSet.getRowsAffected();
    }
    @Override
    public void addNextPageWatcher(INextPageWatcher watcher) {
        resultSet.addNextPageWatcher(watcher);
    }
    @Override
    public Object getValue(int column) throws Exception {
        // -99 marks that no type was requested.
        return getValue(column, -99);
    }
    @Override
    public Object getValue(int column, int columnType) throws Exception {
        return convertValue(column, columnType);
    }

    /**
     * Reads a column value; -99 as type means the column's own data type.
     */
    private Object convertValue(int columnIndex, final int columnType) throws Exception {
        Object result = null;
        // An index out of range gives null instead of an exception.
        if (columnIndex >= 0 && columnIndex < columnProviders.length) {
            // Without a requested type the value is read as VARCHAR unless column info supplies
            // the column's own type.
            int actualType = columnType == -99 ? Types.VARCHAR : columnType;
            int decimals = 0;
            if (columnIndex > -1 && this.columns != null) {
                ColumnInfo colInfo = this.columns[columnIndex];
                actualType = columnType == -99 ? colInfo.getDataType() : actualType;

                // Only NUMERIC, DECIMAL, FLOAT and DOUBLE carry a scale into the conversion; all others use 0
                // decimals.
                switch (actualType) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    decimals = colInfo.getScale();
                    break;
                default:
                }
            }

            ColumnProvider reader = columnProviders[columnIndex];
            // Providers with native values read straight from the underlying set, skipping string
            // conversion and scale.
            if (reader.hasNativeValue()) {
                result = reader.readValue(resultSet, actualType);
            }
            else {
                String strValue = reader.readString(resultSet);
                int finalType = actualType == -99 ? this.columns[columnIndex].getDataType() : actualType;
                try {
                    result = columnReaders[columnIndex].lower.convertToObject(strValue, finalType, decimals, convertToGmt);
                }
                catch (Exception ex) {
                    // A conversion failure for a type that isSelectedColumn accepts gives null,
                    // and is logged when a logger is available; any other failure is rethrown.
                    if (isSelectedColumn(finalType)) {
                        if (connection != null) {
                            ILogger logger =  connection.getLogger();
                            if (logger != null) {
                                logger.log(0, LogCategory.CONVERSION, ExceptionText.format(ex));
                                result = null;
                            }
                        }
                    }
                    else {
                        throw ex;
                    }
                    result = null;
                }
            }
        }
        return result;
    }

    private ColumnInfo[] loadColumnInfos() throws Exception {
        // Builds one ColumnInfo per provider, in provider order, so column indices line up.
        ColumnInfo[] result = new ColumnInfo[columnProviders.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = columnProviders[i].getColumnInfo();
        }
        return result;
    }

    /**
     * Backtracking step: pops placed iterators from the top and returns true as soon as one can
     * advance. Each exhausted iterator is reset and moved back to pending, so it restarts from its
     * first row.
     */
    private boolean advancePending() throws Exception {
        while (!visitedStack.empty()) {
            DataAccess reader = visitedStack.pop();
            if (reader.next()) {
                visitedStack.push(reader);
                return true;
            }
            reader.reset(false);
            pendingStack.push(reader);
        }
        return false;
    }

    private boolean advanceRow() throws Exception {
        // An empty pending stack means every iterator is placed, so the combination is first moved
        // on through advancePending.
        if (pendingStack.empty() && !advancePending()) {
            return false;
        }
        while (pendingStack.size() > 0) {
            DataAccess reader = pendingStack.pop();
            // An iterator with no row from its start forces backtracking into an earlier one; if
            // none can advance, the current underlying row has no more combinations.
            if (!reader.next()) {
                reader.reset(false);
                pendingStack.push(reader);
                if (!advancePending()) {
                    return false;
                }
                continue;
            }
            visitedStack.push(reader);
        }
        // Every iterator now sits on a row, which makes one combination.
        return true;
    }

    private boolean fetchNextPage() throws Exception {
        needsFetch = false;
        // Moves the underlying set forward by one row.
        boolean more = this.resultSet.next();
        pendingStack.clear();
        visitedStack.clear();
        // Pushed in reverse, so rowIterators[0] is popped first and ends lowest on visitedStack,
        // and the last iterator changes fastest.
        for (int i = rowIterators.length - 1; i >= 0; i--) {
            rowIterators[i].reset(true);
            pendingStack.push(rowIterators[i]);
        }
        return more;
    }
}
