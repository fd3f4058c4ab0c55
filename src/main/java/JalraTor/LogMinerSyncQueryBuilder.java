/*
 * Builds one Oracle SQL query that reads insert, update and delete changes for a single table from
 * V$LOGMNR_CONTENTS after a given SCN, keeping only the latest change for each primary key.
 * subQuery1 mines every requested column from the undo or redo record and flags deletes. subQuery2
 * ranks each change per mined key value by SCN and SEQUENCE# and keeps the top one. A right join
 * on SCN, SEQUENCE#, RS_ID and SSN pairs them. quoteName and the NLS formats come from the
 * connection inherited from LogMinerCdcBase.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.PrimaryKeyInfo;

import java.util.ArrayList;

class LogMinerSyncQueryBuilder extends LogMinerCdcBase {
    public LogMinerSyncQueryBuilder(OracleOciConnector connector) {
        super(connector);
    }

    @Override
    public String buildQuery(String schema, String table, ArrayList<String> cols, PrimaryKeyInfo[] keyInfos, ColumnInfo[] columnInfos, boolean qualify)
        throws Exception
    {
        // The unquoted names are kept because SEG_OWNER and TABLE_NAME are compared as string
        // literals, while the quoted forms go into the MINE_VALUE column paths.
        String schema0 = schema;
        String table0 = table;
        schema = connection.quoteName(schema);
        table = connection.quoteName(table);

        // {0} and {1} are filled with the raw schema and table. This filter is appended once per
        // subquery, so the finished SQL has two ? parameters, each an exclusive lower SCN bound.
        String eqstr = " FROM V$LOGMNR_CONTENTS WHERE SEG_OWNER = '{0}' AND TABLE_NAME = '{1}' AND OPERATION IN ('DELETE','INSERT','UPDATE') AND "
            + SCN_COLUMN + " > ?";

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        // The outer select list is the SCN, then the delete flag, then the requested columns in
        // the order of cols, so result positions follow that order.
        sb.append(SCN_COLUMN).append(", ");
        sb.append("_cdatasync_deleted").append(", ");
        for (int i = 0; i < cols.size(); i++) {
            // With qualify on, names are quoted here so they match the quoted aliases produced by
            // the inner CASE expressions.
            sb.append(qualify ? connection.quoteName(cols.get(i)) : cols.get(i));

            if (i != (cols.size() - 1)) {
                sb.append(", ");
            }
        }
        sb.append(" FROM (");

        // Every mined change: deleted rows take their values from UNDO_VALUE, the rest from REDO_VALUE
        sb.append("SELECT ");
        sb.append(SCN_COLUMN);
        sb.append(", ").append("CASE WHEN OPERATION = 'DELETE' THEN 1 ELSE 0 END AS ").append("_cdatasync_deleted").append(", ");
        // SEQUENCE#, RS_ID and SSN are selected so the join below can tell apart several changes
        // that share one SCN.
        sb.append("SEQUENCE#, RS_ID, SSN, ");
        // Each requested column becomes one CASE expression. A DELETE reads the before-image in
        // UNDO_VALUE and other operations read the after-image in REDO_VALUE, so a deleted row
        // still reports its last values.
        for (int i = 0; i < cols.size(); i++) {
            String col = cols.get(i);
            String col1 = qualify ? connection.quoteName(col) : col;
            ColumnInfo cci = findColumn(columnInfos, col);
            String SystemDataType_val = cci.getExtraInfo("SystemDataType");

            if (cci != null && (cci.getDataType() == java.sql.Types.TIMESTAMP || cci.getDataType() == java.sql.Types.DATE)) {
                // getDatetimeType maps the SystemDataType extra info to the codes tested below,
                // and only columns whose JDBC type is TIMESTAMP or DATE reach this branch.
                int type = getDatetimeType(SystemDataType_val);

                // 3: with time zone, 1 or 2: plain timestamp, 4: with local time zone
                if (type == 3) {
                    // MINE_VALUE yields text, so datetime columns are parsed back with the same
                    // NLS format of the session for that type.
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    // The MINE_VALUE path is schema.table.column built from the quoted names. For
                    // example, schema S, table T and column C give S.T.C, with S and T passed
                    // through quoteName and C quoted only when qualify is true.
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");

                } else if (type == 1 || type == 2) {
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");

                } else if (type == 4) {
                    // Type 4 values are parsed with the session's NLS date format rather than its
                    // timestamp format.
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
                }
                // END closes whichever CASE the type branch opened, and the alias keeps the column
                // name so the outer select can refer to it.
                sb.append("END AS ").append(col1);
            } else {
                sb.append("CASE WHEN OPERATION = 'DELETE' THEN DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                sb.append("ELSE DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                sb.append("'").append(schema).append(".").append(table).append(".").append(col1).append("') ");
                sb.append("END AS ").append(col1);
            }

            if (i != (cols.size() - 1)) {
                sb.append(", ");
            }
        }

        // format returns a new string, so eqstr keeps its placeholders and is reused unchanged for
        // the second subquery.
        String eqstr1 = StringUtils3.format(eqstr, schema0, table0);
        sb.append(eqstr1);

        // Keep only the latest change per primary key
        sb.append(") subQuery1 RIGHT JOIN (");

        // The LAST_ aliases keep these columns apart from subQuery1's columns in the join
        // condition.
        sb.append("SELECT ").append(SCN_COLUMN).append(" AS LAST_SCN");
        sb.append(", SEQUENCE# AS LAST_SEQUENCE, RS_ID AS LAST_RS_ID, SSN AS LAST_SSN");
        sb.append(" FROM (");

        sb.append("SELECT ").append(SCN_COLUMN).append(", SEQUENCE#, RS_ID, SSN, ");
        // Key values are mined below with the same CASE logic, so a deleted row is grouped under
        // its old key. In each partition the newest change gets _INDEX 1: for changes to key 7 at
        // SCN 100 and SCN 105, the SCN 105 change ranks 1, and SEQUENCE# breaks ties within one
        // SCN.
        sb.append("ROW_NUMBER() OVER(PARTITION BY ");
        // keyInfos has to hold at least one key, or PARTITION BY is left with no columns.
        for (int i = 0; i < keyInfos.length; i++) {
            sb.append(qualify ? connection.quoteName(keyInfos[i].getColumnName()) : keyInfos[i].getColumnName());
            if (i != keyInfos.length - 1) {
                sb.append(",");
            }
        }
        sb.append(" ORDER BY ").append(SCN_COLUMN).append(" desc, SEQUENCE# desc) AS _INDEX FROM (");
        sb.append("SELECT ").append(SCN_COLUMN).append(", SEQUENCE#, RS_ID, SSN, ");
        // Only the key columns are mined at this level, because the ranking needs nothing else
        // besides the change identifiers.
        for (int i = 0; i < keyInfos.length; i++) {
            String pk = keyInfos[i].getColumnName();
            String pk1 = qualify ? connection.quoteName(pk) : pk;
            ColumnInfo cci = findColumn(columnInfos, keyInfos[i].getColumnName());
            String SystemDataType_val = cci.getExtraInfo("SystemDataType");

            if (cci != null && (cci.getDataType() == java.sql.Types.TIMESTAMP || cci.getDataType() == java.sql.Types.DATE)) {
                int type = getDatetimeType(SystemDataType_val);

                if (type == 3) {
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP_TZ(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampTzFormat).append("')");

                } else if (type == 1 || type == 2) {
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsTimestampFormat).append("')");

                } else if (type == 4) {
                    sb.append("CASE WHEN OPERATION = 'DELETE' THEN TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
                    sb.append("ELSE TO_TIMESTAMP(DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                    sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                    sb.append(", '").append(connection.logModeInfo.nlsDateFormat).append("')");
                }
                sb.append("END AS ").append(pk1);
            } else {
                sb.append("CASE WHEN OPERATION = 'DELETE' THEN DBMS_LOGMNR.MINE_VALUE(UNDO_VALUE, ");
                sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                sb.append("ELSE DBMS_LOGMNR.MINE_VALUE(REDO_VALUE, ");
                sb.append("'").append(schema).append(".").append(table).append(".").append(pk1).append("') ");
                sb.append("END AS ").append(pk1);
            }
            if (i != keyInfos.length - 1) {
                sb.append(", ");
            }
        }
        String eqstr2 = StringUtils3.format(eqstr, schema0, table0);
        sb.append(eqstr2);

        // WHERE _INDEX = 1 keeps one row per key, and the RIGHT JOIN keeps each of those rows even
        // when no subQuery1 row matches it.
        sb.append(")) WHERE _INDEX = 1").append(") subQuery2 ");
        // Matching on SCN, SEQUENCE#, RS_ID and SSN together avoids joining to other rows written
        // in the same SCN.
        sb.append("ON subQuery1.").append(SCN_COLUMN).append("  = subQuery2.LAST_SCN");
        sb.append(" AND subQuery1.SEQUENCE# = subQuery2.LAST_SEQUENCE");
        sb.append(" AND subQuery1.RS_ID = subQuery2.LAST_RS_ID AND subQuery1.SSN = subQuery2.LAST_SSN");

        // The SQL is only returned as text, and nothing here runs it or binds its two parameters.
        return sb.toString();
    }
}
