/*
 * Buffers column edits for the current row of a result set and writes them back to a single table.
 * updateValue collects edits in changes. updateRow turns them into a parameterized UPDATE keyed on
 * the table's key columns. After a successful update, loadRow re-reads that row by key and stores
 * the fresh values in rows under rowIndex, or drops the entry if the row is gone. getValue then
 * prefers that stored copy over the result set. rowIndex must point at the edited row before
 * updateRow, since storing and removing use it.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlTable;

public class RowUpdater {

    /**
     * Reloaded rows keyed by row index, created on first store; null until a row has been
     * reloaded.
     */
    private MessageRegistry rows;

    /**
     * Pending edits for the current row; null means nothing to write.
     */
    private ResultSetCacheRow changes;

    /**
     * -1 means no current row, as at start and on the insert row.
     */
    private int rowIndex;

    private IResultSet resultSet;

    private final ConnectionContext connection;

    private boolean onInsertRow;

    public RowUpdater(ConnectionContext connection, IResultSet resultSet) {
        this.connection = connection;
        this.resultSet = resultSet;
        rowIndex = -1;
        onInsertRow = false;
    }

    /**
     * Clears every field, the result set reference included, not just the position.
     */
    public void reset() {
        rowIndex = -1;
        rows = null;
        changes = null;
        onInsertRow = false;
        resultSet = null;
    }

    // move current row index

    public void moveToNextRow() {
        // The insert-row flag is only cleared here; moving backwards keeps it.
        rowIndex++;
        onInsertRow = false;
    }

    public void moveToPreviousRow() {
        rowIndex--;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    // insert row

    public void moveToInsertRow() {
        onInsertRow = true;
        rowIndex = -1;
    }

    public boolean isOnInsertRow() {
        return onInsertRow;
    }

    // check current row index

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean hasCurrentRow() {
        // True only when a reloaded copy of the current row has been stored.
        return (rows != null && rows.hasEntry(rowIndex));
    }
    
    public void clearChanges() {	
    	changes = null;
    }

    // values

    public void updateValue(int column, Object value) {
        // The edit row is sized lazily to the result set's column count; if metadata cannot be
        // read it gets no slots. Column indexes are zero-based in metadata order, which is how
        // buildUpdateSql reads them.
        if (changes == null) {
            ColumnInfo[] metadata = null;
            try {
                metadata = resultSet.getMetadata();
            } catch (Exception e) {
            }
            int size = (metadata == null) ? 0 : metadata.length;
            changes = new ResultSetCacheRow(null, new Object[size]);
        }
        changes.setValue(column, value);
    }

    // server-related

    public void updateRow(SqlTable table) throws Exception {
        // get list of updated columns
        ResultSetCacheRow changes = getChanges();
        // With no pending edits or no target table nothing happens, and any edits are kept.
        if (changes == null) {
            return;
        }
        if (table == null) {
            return;
        }

        // get columns
        ColumnInfo[] lookup = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
        // build update sql
        String sql = buildUpdateSql(table.getName(), lookup, resultSet.getMetadata(), getChanges());
        // execute update
        BaseStatement2 stmt = new SqlStatementFactory().createStatement(connection, 1, sql);
        IResultSet rsUp = null;
        try {
            // Parameters are numbered in the same order buildUpdateSql writes placeholders:
            // assigned columns in metadata order, then key columns. Edits are cleared only when
            // some row was affected; otherwise they stay pending.
            rsUp = stmt.execute(buildUpdateParameters(changes, lookup, resultSet.getMetadata()));
            // is table updated ?
            if (rsUp != null && rsUp.getRowsAffected() > 0) {
                // load changes
                loadRow(table, changes);
                // clear changes
                clearChanges();
            }
        } finally {
            // Close failures are swallowed so they cannot hide an exception from the update
            // itself.
            try {
                if (rsUp != null) {
                    rsUp.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-reads one row by its key and stores or drops the local copy under rowIndex; a null table
     * makes it do nothing.
     */
    public void loadRow(SqlTable table, ResultSetCacheRow changes) throws Exception {
        if (null == table)
            return;
        // get columns
        ColumnInfo[] lookup = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
        // get column list
        ColumnInfo[] columns = resultSet.getMetadata();
        // build select sql
        String sql = buildSelectSql(table.getName(), lookup, columns);
        // load changes
        BaseStatement2 stmt = new SqlStatementFactory().createStatement(connection, 1, sql);
        IResultSet rsUp = stmt.execute(buildKeyParameters(changes, lookup, columns));
        try {
            // Only the first matching row is used. Values are copied by position, which matches
            // the SELECT column order built from the same metadata.
            if (rsUp.next()) {
                int size = (columns == null) ? 0 : columns.length;
                Object[] row = new Object[size];
                for (int i = 0; i < size; i++) {
                    row[i] = rsUp.getValue(i);
                }
                // update result
                storeRow(row);
            } else {
                // row was deleted remove from registry
                removeRow();
            }
        } finally {
            try {
                if (rsUp != null) {
                    rsUp.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // current row

    public ResultSetCacheRow getCurrentChanges() {
        // Returns the reloaded row stored for rowIndex, not the pending edits.
        if (hasCurrentRow()) {
            return rows.getEntry(rowIndex);
        } else {
            return null;
        }
    }

    /**
     * Reads from the reloaded copy when one exists, otherwise from the result set; any read error
     * gives null.
     */
    private Object getValue(int index, int sqlType) {
        Object value = null;
        // check local rows
        if (hasCurrentRow()) {
            // get change
            ResultSetCacheRow change = getCurrentChanges();
            try {
                value = change.getValue(index, sqlType);
            } catch (Exception e) {
                // ignore exception
            }
        } else {
            try {
                value = resultSet.getValue(index, sqlType);
            } catch (Exception e) {
                // ignore exception
            }
        }
        return value;
    }

    // changes

    private void storeRow(Object[] row) {
        // check registry
        if (rows == null) {
            rows = new MessageRegistry();
        }
        // update changes
        rows.put(rowIndex, row);
    }

    /**
     * Dropping the entry makes getValue fall back to the result set for this index.
     */
    private void removeRow() {
        // check registry
        if (rows != null) {
            rows.remove(rowIndex);
        }
    }

    private ResultSetCacheRow getChanges() {
        return changes;
    }


    // sql

    private QueryParameterCollection buildUpdateParameters(ResultSetCacheRow row, ColumnInfo[] lookup,
            ColumnInfo[] metadata) throws Exception {
        // build parameter list: changes and primary keys
        QueryParameterCollection paramList = new QueryParameterCollection();
        // Parameters are named "1", "2" and onward, continuing across both loops. Example: with
        // columns id, name and age, name and age edited and id the key, the names are 1=name,
        // 2=age and 3=id, matching "SET name = ?, age = ? WHERE (id = ?)".
        int parIndex = 1;
        // add columns
        for (int col = 0; col < metadata.length; col++) {
            // check change
            if (row.isAssigned(col)) {
                Object pValue = row.getValue(col, -99);
                QueryParameter param = new QueryParameter("" + (parIndex++), metadata[col].getDataType(), pValue);
                paramList.add(param);
            }
        }
        // add keys
        for (int col = 0; col < lookup.length; col++) {
            ColumnInfo column = lookup[col];
            // add primary key
            if (column.getIsKey()) {
                // get column index
                int colIndex = findColumnIndex(metadata, column.getColumnName());
                // Every key column must appear in the result set, matched case-insensitively, or
                // the row cannot be addressed.
                if (colIndex == (-1)) {
                    throw ErrorFactory4.formatError("", ErrorFactory4.formatMessage(
                            "The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."),
                            new Object[0]);
                }
                // get value
                Object pValue = getValue(colIndex, -99);
                // Key values come from the current row, not the pending edits, so an edited key
                // still matches the row as it was before the update.
                QueryParameter param = new QueryParameter("" + (parIndex++), column.getDataType(), pValue);

                paramList.add(param);
            }
        }

        return paramList;
    }

    private QueryParameterCollection buildKeyParameters(ResultSetCacheRow row, ColumnInfo[] lookup,
            ColumnInfo[] metadata) throws Exception {
        // build parameter list: primary keys
        QueryParameterCollection paramList = new QueryParameterCollection();
        int parIndex = 1;
        // add keys
        for (int col = 0; col < lookup.length; col++) {
            ColumnInfo column = lookup[col];
            // add primary key
            if (column.getIsKey()) {
                // get column index
                int colIndex = findColumnIndex(metadata, column.getColumnName());
                if (colIndex == (-1)) {
                    throw ErrorFactory4.formatError("", ErrorFactory4.formatMessage(
                            "The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."),
                            new Object[0]);
                }
                // get value
                Object pValue = null;
                // Here a pending edit wins, so after a key change the reload finds the row under
                // its new key.
                if (row != null && row.isAssigned(colIndex)) {
                    pValue = row.getValue(colIndex, -99);
                } else {
                    pValue = getValue(colIndex, -99);
                }
                QueryParameter param = new QueryParameter("" + (parIndex++), column.getDataType(), pValue);

                paramList.add(param);
            }
        }

        return paramList;
    }

    private static String buildUpdateSql(String tableName, ColumnInfo[] lookup, ColumnInfo[] columns,
            ResultSetCacheRow changes) throws Exception {
        RebuildOptions opt = getRebuildOptions();
        // build set clause
        StringBuilder updateClause = new StringBuilder();
        // Only edited columns are set, in metadata order; this loop must stay in step with
        // buildUpdateParameters.
        for (int col = 0; col < columns.length; col++) {
            // check change
            if (changes.isAssigned(col)) {
                if (updateClause.length() > 0) {
                    updateClause.append(", ");
                }
                updateClause.append(opt.quoteIdentifier(columns[col].getColumnName()))
                        .append(" = ").append("?");
            }
        }

        // build where
        StringBuilder whereClause = new StringBuilder();
        boolean pFound = false;
        // add keys
        for (int col = 0; col < lookup.length; col++) {
            // check column
            ColumnInfo column = lookup[col];
            if (column.getIsKey()) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("(").append(opt.quoteIdentifier(column.getColumnName())).append(" = ")
                        .append("?").append(")");
                pFound = true;
            }
        }

        // Without a key column the WHERE clause would be empty, so the statement is refused
        // instead.
        if (!pFound) {
            throw ErrorFactory4.formatError("",
                    ErrorFactory4.formatMessage("No primary key found for table '{0}'.", new Object[]{tableName}),
                    new Object[0]);
        }

        // build command
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(opt.quoteIdentifier(tableName));
        sql.append(" SET ");
        sql.append(updateClause);
        sql.append(" WHERE ");
        sql.append(whereClause);

        return sql.toString();
    }

    private static String buildSelectSql(String tableName, ColumnInfo[] lookup, ColumnInfo[] metadata)
            throws Exception {
        RebuildOptions opt = getRebuildOptions();
        // build column clause
        StringBuilder columnClause = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        // All result set columns are selected in metadata order, so the reloaded row lines up with
        // result set positions.
        for (ColumnInfo column : metadata) {
            if (columnClause.length() > 0) {
                columnClause.append(", ");
            }
            columnClause.append(opt.quoteIdentifier(column.getColumnName()));
        }

        // build where
        boolean pFound = false;
        // add keys
        for (ColumnInfo column : lookup) {
            // add primary key
            if (column.getIsKey()) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("(").append(opt.quoteIdentifier(column.getColumnName())).append(" = ")
                        .append("?").append(")");
                pFound = true;
            }
        }
        if (!pFound) {
            throw ErrorFactory4.formatError("",
                    ErrorFactory4.formatMessage("No primary key found for table '{0}'.", new Object[]{tableName}),
                    new Object[0]);
        }

        // build command
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(columnClause);
        sql.append(" FROM ");
        sql.append(opt.quoteIdentifier(tableName));
        sql.append(" WHERE ");
        sql.append(whereClause);

        return sql.toString();
    }

    private static int findColumnIndex(ColumnInfo[] metadata, String colName) {
        // Returns the first case-insensitive name match, or -1 for no match or null input.
        int result = -1;
        if (metadata != null && colName != null) {
            for (int i = 0; i < metadata.length; i++) {
                String cName = metadata[i].getColumnName();
                if (cName != null) {
                    if (colName.equalsIgnoreCase(cName)) {
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static RebuildOptions getRebuildOptions() {
        // RebuildOptions.SQLite is the default. Explicit open and close quotes override it, but
        // only when both are set: "[" and "]" give the pattern "[%s]". Otherwise a configured
        // Dialect's options, or a builder created from a dialect name, are used. Any failure keeps
        // the default.
        RebuildOptions result = RebuildOptions.SQLite;
        // check for manual (user defined) parameters
        String openQuote = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.IdentifierOpenQuote, null);
        String closeQuote = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.IdentifierCloseQuote,
                null);
        if (openQuote != null && closeQuote != null) {
            result = new RebuildOptions(openQuote + "%s" + closeQuote, "@", true, false, true, false, false);
        } else {
            // check for dialect
            try {
                Object value = DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.Dialect);
                if (value instanceof Dialect) {
                    Dialect dialect = (Dialect) value;
                    if (dialect.getRebuildOptions() != null) {
                        result = dialect.getRebuildOptions();
                    }
                } else if (value != null) {
                    SqlBuilder builder = SqlBuilder.createBuilder((String) value);
                    result = builder.getBuildOptions();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

}
