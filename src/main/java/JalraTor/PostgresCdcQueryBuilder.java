/*
 * Builds the SQL that peeks one table's pending logical-decoding changes from a PostgreSQL
 * replication slot. The constructor only forwards its arguments to the parent. buildPluginQuery
 * picks the query shape from the plugin name, adds an lsn filter when one is given, and escapes
 * each inserted value.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.SqlTable;

class PostgresCdcQueryBuilder extends AbstractPgsqlCdcReplicator {

    public PostgresCdcQueryBuilder(CdcSourceConfig dataAccess, String rowConstructor, String outputPlugin, IDataConnection globalDataAccess) {
        super(dataAccess, rowConstructor, outputPlugin, globalDataAccess);
    }

    @Override
    protected String buildPluginQuery(String rowConstructor, SqlTable table, String outPlugin, String lsnClause) throws Exception {
        // Plugin names match case-insensitively, and any name other than test_decoding or wal2json
        // throws a ConnectorException.
        if(StringUtils3.equalsIgnoreCase(outPlugin, "test_decoding")){
            // Each test_decoding output line begins with this table label, so the LIKE prefix
            // keeps only this table's changes.
            String tableFilter = "table " + this.getQualifiedName(table) + ": ";

            if(!StringUtils3.isNullOrEmpty(lsnClause)){
                // With an LSN, test_decoding uses > just as wal2json does.
                return StringUtils3.format("SET quote_all_identifiers TO ON; select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where lsn > '{1}' and data like '{2}%'", new String[] { escapeLiteral(rowConstructor), escapeLiteral(lsnClause), escapeLiteral(tableFilter) });
            } else {
                return StringUtils3.format("SET quote_all_identifiers TO ON; select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL) where data like '{1}%'", new String[] { escapeLiteral(rowConstructor), escapeLiteral(tableFilter) });
            }
        }

        if(StringUtils3.equalsIgnoreCase(outPlugin, "wal2json")){
            if(!StringUtils3.isNullOrEmpty(lsnClause)) {
                // wal2json filters by table itself through its add-tables option, given as
                // schema.name.
                return StringUtils3.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}') where lsn > '{2}'",  new String[] { escapeLiteral(rowConstructor), escapeLiteral(table.getSchema() + "." + table.getName()), escapeLiteral(lsnClause) });
            } else {
                return StringUtils3.format("select xid, data from pg_logical_slot_peek_changes('{0}', NULL, NULL, 'add-tables', '{1}')",  new String[] { escapeLiteral(rowConstructor), escapeLiteral(table.getSchema() + "." + table.getName()) });
            }
        }

        throw new ConnectorException("[PGSQL CDC]", "Unsupported decoding plugin: " + outPlugin);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        // For example, it's becomes it''s, while null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
