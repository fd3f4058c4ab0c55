/*
 * Writes staged rows into a destination table by merging them in from a temporary table, and
 * shouldMerge answers true for every option set. Unsorted input takes one of two whole-table
 * paths: a single combined merge, or an upsert followed by deleting target rows that are absent
 * from the staging table. Sorted input first finds the key column named by the separator option,
 * then runs key-based merges that either keep only the newest rows or insert, update and delete
 * rows by that key.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.SqlTable;

class CdcDestinationWriter extends TempTableTransfer {

    public CdcDestinationWriter(JdbcDataAccess dataStore, ILogger logger, int sqltype) {
        super(dataStore, logger, sqltype);
    }

    @Override
    protected void mergeInto(SqlTable tableToBeMerged, SqlTable insertedTable, WriteOptions sets) throws Exception {
        boolean isSorted = sets.sorted;
        if (!isSorted) {
            if (sets.quoted) {
                this.connection.mergeTables(tableToBeMerged, insertedTable, sets);
            } else {
                this.connection.mergeAllRows(tableToBeMerged, insertedTable, sets);
                this.connection.deleteMissingRows(tableToBeMerged, insertedTable, sets);
            }
            return;
        }

        ColumnInfo[] columns = this.connection.getColumns(tableToBeMerged.getCatalog(), tableToBeMerged.getSchema(), tableToBeMerged.getName(), null);
        String keyColumn = null;
        for (ColumnInfo column : columns) {
            // With lineNumber equal to 1, any column whose name matches separator (ignoring case)
            // qualifies even if it is not a key. Otherwise only key columns qualify, and the first
            // match wins.
            if ((column.getIsKey() || sets.lineNumber == 1) && StringUtils3.equalsIgnoreCase(column.getColumnName(), sets.separator)) {
                keyColumn = column.getColumnName();
                break;
            }
        }
        if (keyColumn == null)
            throw new ConnectorException("[CDC Destination]", "Cannot find the column: " + sets.separator);

        if (sets.quoted) {
            this.connection.mergeNewestRows(tableToBeMerged, columns, keyColumn, insertedTable, sets);
            return;
        }

        this.connection.mergeInsertOrUpdate(tableToBeMerged, columns, keyColumn, insertedTable, sets);

        this.connection.mergeDeletedRows(tableToBeMerged, columns, keyColumn, insertedTable, sets);
    }

    @Override
    protected boolean shouldMerge(WriteOptions sets) throws Exception {
        return true;
    }
}
