package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

/**
 * Receives each column that the statement analyzer resolves against a table, and each column it
 * cannot find; setting handled[0] on a missing column keeps the analyzer from throwing err.
 */
interface ColumnHandler {
  void handleColumn(ColumnMetaInfoReader reader, SqlTable table, SqlColumn column, ColumnInfo info) throws Exception;

  void handleMissingColumn(ColumnMetaInfoReader reader, SqlTable table, SqlColumn column, ConnectorException err, boolean[] handled) throws Exception;
}
