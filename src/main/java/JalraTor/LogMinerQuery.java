/*
 * Builds and runs the change query for one table over Oracle LogMiner's V$LOGMNR_CONTENTS view,
 * reading key values of inserted, updated and deleted rows after a given SCN. buildQuery writes an
 * inner SELECT that maps each log row to its SCN, an active flag, a GMT commit time, an optional
 * operation letter and the mined key values. An outer SELECT then lists those columns in a fixed
 * order. executeQuery runs the base query and wraps its cached result in a SyncMetadataResultSet,
 * which is told which operation columns to expose.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;

import java.sql.Types;
import java.util.ArrayList;

class LogMinerQuery extends LogMinerCdcBase {
  /**
   * Either flag adds the _cdatasync_operation column at both SELECT levels, and both flags are
   * passed on to the result wrapper.
   */
  private boolean withOperation;
  private boolean withOperationCode;

  public LogMinerQuery(OracleOciConnector connector, boolean withOperation, boolean withOperationCode) {
    super(connector);
    this.withOperation = withOperation;
    this.withOperationCode = withOperationCode;
  }

  public IResultSet executeQuery(IDataStatement table, QueryParameterCollection parameters) throws Exception {
    // The cast expects the base class to return a CachedResultSet.
    CachedResultSet cdc = (CachedResultSet) super.executeQuery(table, parameters);
    return new SyncMetadataResultSet(cdc, withOperation, withOperationCode);
  }

  /**
   * all selects whether key names are quoted with quoteName in the select lists and in the
   * mined-value paths. owner and tableName are quoted in those paths but inserted raw into the
   * WHERE literals. The single ? is the exclusive lower SCN bound, which the caller binds.
   */
  public String buildQuery(String owner, String tableName, ArrayList<String> primaryKeys, PrimaryKeyInfo[] primaryKeyInfo, ColumnInfo[] columnInfo, boolean all) throws Exception {
    String quotedOwner = connection.quoteName(owner);
    String quotedTable = connection.quoteName(tableName);
    String ending = " FROM V$LOGMNR_CONTENTS WHERE SEG_OWNER = '{0}' AND TABLE_NAME = '{1}' AND OPERATION IN ('DELETE','INSERT','UPDATE') AND " + SCN_COLUMN + " > ?";
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(SCN_COLUMN).append(", ");
    for (int i = 0; i < primaryKeys.size(); i++) {
      sb.append(all ? connection.quoteName(primaryKeys.get(i)) : primaryKeys.get(i));
      if (i != primaryKeys.size() - 1) {
        sb.append(", ");
      }
    }
    sb.append(" ,").append("_cdatasync_active").append(", ");
    sb.append("_cdatasync_start");
    if (withOperation || withOperationCode) {
      sb.append(" ,").append("_cdatasync_operation");
    }
    sb.append(" FROM (");
    sb.append("SELECT " + SCN_COLUMN);
    // Deleted rows get 0 and all others get 1, so a consumer can tell removals from upserts.
    sb.append(", CASE WHEN OPERATION = 'DELETE' THEN 0 ELSE 1 END AS ");
    sb.append("_cdatasync_active").append(", ");
    if (withOperation || withOperationCode) {
      sb.append("CASE OPERATION WHEN 'DELETE' THEN 'D' WHEN 'INSERT' THEN 'I' WHEN 'UPDATE' THEN 'U' END AS ")
          .append("_cdatasync_operation").append(", ");
    }
    sb.append("SEQUENCE#, ");
    // Formats the commit time to whole seconds, parses it back, then labels it with the GMT zone.
    sb.append("FROM_TZ(TO_TIMESTAMP(TO_CHAR(COMMIT_TIMESTAMP, 'yyyy-mm-dd\"T\"HH24:MI:SS'), 'yyyy-mm-dd\"T\"HH24:MI:SS'), 'GMT') AS _cdatasync_start").append(", ");
    for (int i = 0; i < primaryKeys.size(); i++) {
      String columnName = all ? connection.quoteName(primaryKeys.get(i)) : primaryKeys.get(i);
      ColumnInfo column = findColumn(columnInfo, primaryKeys.get(i));
      String dataType = column.getExtraInfo("SystemDataType");
      // Mined key values are text, so DATE and TIMESTAMP keys are parsed back with the session
      // format for their kind. Kind 3 uses the timestamp-with-zone format through TO_TIMESTAMP_TZ,
      // kinds 1 and 2 use the timestamp format, and kind 4 uses the date format.
      if (column != null && (column.getDataType() == Types.TIMESTAMP || column.getDataType() == Types.DATE)) {
        int type = getDatetimeType(dataType);

        if (type == 3) {
          sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");
          sb.append("ELSE TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");
        } else if (type == 1 || type == 2) {
          sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");
          sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");
        } else if (type == 4) {
          sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
          sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
          sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ")
              .append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
        }
        sb.append("END AS ").append(columnName);
      } else {
        // Deletes read the key from UNDO_VALUE, the row image before the change, and other
        // operations read it from REDO_VALUE, the image after. Keys that are not time values are
        // returned as mined.
        sb.append("CASE WHEN OPERATION = 'DELETE' THEN DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
        sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ");
        sb.append("ELSE DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
        sb.append("'").append(quotedOwner).append(".").append(quotedTable).append(".").append(columnName).append("') ");
        sb.append("END AS ").append(columnName);
      }
      if (i != primaryKeys.size() - 1) {
        sb.append(", ");
      }
    }
    // Fills {0} with owner and {1} with tableName, limits rows to DML operations after the bound
    // SCN, and closes the inner SELECT.
    sb.append(StringUtils3.format(ending, new String[] { owner, tableName }));
    sb.append(")");
    return sb.toString();
  }

  public boolean isRestartable() {
    return true;
  }
}
