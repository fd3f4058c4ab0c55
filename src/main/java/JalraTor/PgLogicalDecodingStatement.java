/*
 * Builds the PostgreSQL logical decoding queries that peek at, without consuming, a replication
 * slot's changes for one table. The base class's results are wrapped in a ChangeTrackingResultSet
 * that honours the keepTransactions and keepEvents flags. Only the test_decoding and wal2json
 * plugins are handled; any other name raises ConnectorException. When a previous log location is
 * given, rows are limited to LSNs after it.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlTable;

class PgLogicalDecodingStatement extends AbstractPgsqlCdcReplicator {

    private boolean keepTransactions;
    private boolean keepEvents;

    public PgLogicalDecodingStatement(CdcSourceConfig owner, String slotName, String plugin, IDataConnection connection, boolean keepTransactions, boolean keepEvents) {
        super(owner, slotName, plugin, connection);

        this.keepTransactions = keepTransactions;
        this.keepEvents = keepEvents;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameterCollection) throws Exception {
        // The base result must be a SyncResultSet3, or this cast throws ClassCastException.
        SyncResultSet3 syncResultSet = (SyncResultSet3) super.executeQuery(statement, parameterCollection);

        ChangeTrackingResultSet wrapper = new ChangeTrackingResultSet(syncResultSet, this.keepTransactions, this.keepEvents);

        return wrapper;
    }

    @Override
    protected String buildPluginQuery(String slotName, SqlTable table, String pluginName, String xLogLocation) throws Exception {
        if (StringUtils3.equalsIgnoreCase(pluginName, "test_decoding")) {
            // test_decoding prints each row change as text that begins with table, the qualified
            // name and a colon, so a LIKE prefix selects this table's rows. The second pattern
            // also keeps the COMMIT lines that mark transaction ends. quote_all_identifiers is set
            // first so that identifiers in that text are quoted.
            String like = "table " + this.getQualifiedName(table) + ": ";

            if (!StringUtils3.isNullOrEmpty(xLogLocation)) {
                String format = "SET quote_all_identifiers TO ON;"
                        + "select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'include-timestamp', 'on') where lsn > '{1}' and (data like '{2}%' or data like '{3}%')";
                return StringUtils3.format(format, new String[] { escapeLiteral(slotName), escapeLiteral(xLogLocation), escapeLiteral(like), "COMMIT " });
            } else {
                String format = "SET quote_all_identifiers TO ON;"
                        + "select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'include-timestamp', 'on') where data like '{1}%' or data like '{2}%'";
                return StringUtils3.format(format, new String[] { escapeLiteral(slotName), escapeLiteral(like), "COMMIT " });
            }

        } else if (StringUtils3.equalsIgnoreCase(pluginName, "wal2json")) {
            // wal2json filters by its add-tables option using schema.name, so no text match is
            // needed.
            if (!StringUtils3.isNullOrEmpty(xLogLocation)) {
                String format = "select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}', 'include-timestamp', 'on') where lsn > '{2}'";
                return StringUtils3.format(format, new String[] { escapeLiteral(slotName), escapeLiteral(table.getSchema() + "." + table.getName()), escapeLiteral(xLogLocation) });
            } else {
                String format = "select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}', 'include-timestamp', 'on')";
                return StringUtils3.format(format, new String[] { escapeLiteral(slotName), escapeLiteral(table.getSchema() + "." + table.getName()) });
            }
        } else {
            throw new ConnectorException("[PGSQL CDC]", "Unsupported decoding plugin: " + pluginName);
        }
    }

    // Doubles single quotes so the value can sit inside a SQL string literal
    private static String escapeLiteral(String value) {
        // A null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }
}
