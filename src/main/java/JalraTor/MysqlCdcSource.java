/*
 * Supplies binlog-based change capture to the connector: positions, offset checks and a row reader
 * over the binary log. loadBinlogInfo runs the server queries and fills the per-table cache that
 * getStartPosition, getEndPosition and comparePosition read from, so start and end stay consistent
 * between calls. executeQuery maps the query's table and columns to metadata and opens a
 * MySqlCdcResultSet at the file and position encoded in the first parameter. release drops the
 * cached snapshot, so the next position request queries the server again.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Reads MySQL binlog state for change capture, with one cached snapshot of files and current
 * position per table key, kept until release removes it.
 */
class MysqlCdcSource implements BinlogSource {

    private static final String LOG_PREFIX = "[MySQL CDC]";
    /**
     * Same text that getCheckColumnName returns as the column holding positions.
     */
    public static final String LOG_POS_KEY = "log_pos";
    private JdbcDataAccess connector;
    private IDataConnection dataConnection;
    private StatusQueryBuilder statusQueryBuilder = null;
    private boolean variablesChecked = false;
    /**
     * Maps the lowercased dotted table key to its BinlogInfo snapshot.
     */
    private Hashtable binlogCache = new Hashtable();

    public MysqlCdcSource(JdbcDataAccess connector, IDataConnection dataConnection) {
        this.connector = connector;
        this.dataConnection = dataConnection;
    }

    /**
     * Close failures are swallowed, so cleanup in a finally block never replaces the exception
     * that caused it.
     */
    private void closeResources(ResultSetReader reader, IDataStatement statement) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }

        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Empty catalog or schema parts are skipped and all parts are lowercased, so catalog Sales, no
     * schema and table Orders give sales.orders; table must be non-null.
     */
    private String makeCacheKey(String catalog, String schema, String table) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(catalog)) {
            builder.append(catalog.toLowerCase()).append(".");
        }

        if (!StringUtils.isEmpty(schema)) {
            builder.append(schema.toLowerCase()).append(".");
        }

        builder.append(table.toLowerCase());
        return builder.toString();
    }

    /**
     * Only the first call for a key queries the server; later calls return the cached snapshot, so
     * the position stays fixed until release is called.
     */
    public BinlogInfo loadBinlogInfo(String catalog, String schema, String table) throws Exception {
        // Built on first use from the connector's name and default catalog, then reused for every
        // status query.
        if (this.statusQueryBuilder == null) {
            this.statusQueryBuilder = new StatusQueryBuilder(this.connector.getDataAccessName(), this.connector.getDefaultCatalog());
        }

        String key = this.makeCacheKey(catalog, schema, table);
        if (!this.binlogCache.containsKey(key)) {
            BinlogInfo info = new BinlogInfo();
            info.schema = schema;
            info.table = table;
            ResultSetReader reader = null;
            // The server variable checks run once per instance, not once per key. The flag is set
            // only after both checks pass, so a failed check is repeated on the next call.
            if (!this.variablesChecked) {
                try {
                    reader = this.connector.executeSimpleQuery("show variables like '%log_bin%'", null);

                    while(reader.next()) {
                        // A log_bin row with any value other than ON aborts, and the catch below
                        // wraps the thrown exception with its message.
                        if (StringUtils3.equalsIgnoreCase(reader.getString(1), "log_bin") && !StringUtils3.equalsIgnoreCase(reader.getString(2), "ON")) {
                            throw new Exception("The variable 'log_bin' is not enabled.");
                        }
                    }
                } catch (Exception ex) {
                    // Every failure in this block, including the throw above, surfaces as a
                    // ConnectorException that keeps the original as its cause.
                    throw new ConnectorException("[MySQL CDC]", "Binlog variables check failed, error: " + StringUtils3.exceptionMessage(ex), ex);
                } finally {
                    this.closeResources(reader, null);
                }

                try {
                    reader = this.connector.executeSimpleQuery("show variables like '%binlog%'", null);

                    while(reader.next()) {
                        String variableName = reader.getString(1);
                        if (StringUtils3.equalsIgnoreCase(variableName, "binlog_format")) {
                            // Only row-based logging is accepted; any other binlog_format value
                            // aborts with the current value in the message.
                            if (!StringUtils3.equalsIgnoreCase(reader.getString(2), "ROW")) {
                                throw new Exception("Only support 'binlog_format=ROW', current value is: " + reader.getString(2));
                            }
                        } else if (StringUtils3.equalsIgnoreCase(variableName, "binlog_row_event_max_size")) {
                            ;
                        }
                    }
                } catch (Exception ex) {
                    throw new ConnectorException("[MySQL CDC]", "Binlog variables check failed, error: " + StringUtils3.exceptionMessage(ex), ex);
                } finally {
                    this.closeResources(reader, null);
                }

                this.variablesChecked = true;
            }

            try {
                reader = this.connector.executeSimpleQuery("show binary logs", null);

                // File names and sizes are kept as text in two lists filled in step, so index i of
                // each describes the same file.
                while(reader.next()) {
                    info.binlogFiles.add(reader.getString(1));
                    info.fileSizes.add(reader.getString(2));
                }

                // An empty file list is an error because getStartPosition reads element 0.
                if (info.binlogFiles.size() == 0) {
                    throw new Exception("Binlog file list is empty.");
                }
            } catch (Exception ex) {
                throw new ConnectorException("[MySQL CDC]", "Failed to get binlog file list, error: " + StringUtils3.exceptionMessage(ex), ex);
            } finally {
                this.closeResources(reader, null);
            }

            try {
                String statusQuery = this.statusQueryBuilder.build();
                reader = this.connector.executeSimpleQuery(statusQuery, null);

                // If the status query yields several rows, the last one wins.
                while(reader.next()) {
                    info.currentFile = reader.getString(1);
                    info.currentPosition = reader.getString(2);
                }
            } catch (Exception ex) {
                throw new ConnectorException("[MySQL CDC]", "Failed to get Master Status, error: " + StringUtils3.exceptionMessage(ex), ex);
            } finally {
                this.closeResources(reader, null);
            }

            // The snapshot is cached only after every query has succeeded; any failure throws
            // before this line, so nothing partial is stored and the next call starts over.
            this.binlogCache.put(key, info);
        }

        return (BinlogInfo)this.binlogCache.get(key);
    }

    @Override
    public void initialize(ArrayList<Object> list, Object options) throws Exception {
    }

    @Override
    public String getStartPosition(String catalog, String schema, String table) throws Exception {
        // The start is the first listed file at position 0, taken from the same cached snapshot as
        // the end.
        BinlogInfo info = this.loadBinlogInfo(catalog, schema, table);
        return MySqlCdcResultSet.buildKey(info.binlogFiles.get(0), "0");
    }

    @Override
    public String getEndPosition(String catalog, String schema, String table) throws Exception {
        // Built from the current file and position that the status query reported when the
        // snapshot was cached.
        BinlogInfo info = this.loadBinlogInfo(catalog, schema, table);
        return MySqlCdcResultSet.buildKey(info.currentFile, info.currentPosition);
    }

    @Override
    public String getCheckColumnName(String catalog, String schema, String table) throws Exception {
        return "log_pos";
    }

    /**
     * Returns OFFSET_INVALID for a null offset, OFFSET_CURRENT when it equals the end key exactly,
     * OFFSET_VALID when its file still appears in the cached file list whatever its position, and
     * OFFSET_INVALID otherwise.
     */
    @Override
    public int comparePosition(String catalog, String schema, String table, Object offset) throws Exception {
        if (offset == null) {
            return JdbcDataAccess.OFFSET_INVALID;
        } else {
            String currentPosition = this.getEndPosition(catalog, schema, table);
            // Uses equals, so only an offset equal to the exact end key string counts as current.
            if (currentPosition.equals(offset)) {
                return JdbcDataAccess.OFFSET_CURRENT;
            } else {
                boolean found = false;
                // Index 1 of the split key holds the file name, matching how executeQuery reads
                // it.
                String offsetFile = MySqlCdcResultSet.splitKey((String)offset)[1];
                BinlogInfo info = this.loadBinlogInfo(catalog, schema, table);
                Iterator iterator = info.binlogFiles.iterator();

                while(iterator.hasNext()) {
                    String file = (String)iterator.next();
                    if (offsetFile.equals(file)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    return JdbcDataAccess.OFFSET_VALID;
                } else {
                    return JdbcDataAccess.OFFSET_INVALID;
                }
            }
        }
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters) throws Exception {
        // The query's own table is looked up as a TABLE through metadata, and anything but exactly
        // one non-null match is rejected below.
        SqlTable sourceTable = statement.getQuery().getQuery().getSelect().getTable();
        TableInfo[] tables = this.connector.getTables(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName(), new String[]{"TABLE"});
        if (tables != null && tables.length == 1 && tables[0] != null) {
            // The names come from the metadata result, so the reader uses the catalog, schema and
            // table name as metadata returns them.
            SqlTable targetTable = SqlTable.createBuilder(tables[0].getCatalogName(), tables[0].getSchemaName(), tables[0].getTableName()).build();
            ColumnInfo[] selectedColumns = null;
            ColumnInfo[] allColumns = this.connector.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
            SqlCollection queryColumns = statement.getQuery().getQuery().getSelect().getColumns();
            // With no query columns, selectedColumns stays null when passed to MySqlCdcResultSet.
            if (queryColumns != null && queryColumns.size() > 0) {
                // A lone wildcard selects every column in metadata order.
                if (queryColumns.size() == 1 && queryColumns.get(0) instanceof SqlWildcardColumn) {
                    selectedColumns = allColumns;
                } else {
                    // Each named column is matched case-insensitively against metadata, and a name
                    // with no match leaves its slot null.
                    selectedColumns = new ColumnInfo[queryColumns.size()];

                    for(int i = 0; i < selectedColumns.length; ++i) {
                        SqlColumn column = (SqlColumn)queryColumns.get(i);
                        // A wildcard mixed with named columns is rejected rather than expanded.
                        if (column instanceof SqlWildcardColumn) {
                            throw new ConnectorException("[MySQL CDC]", "Cannot support replicating both wildcard column and general columns, table: " + targetTable.getFullName());
                        }

                        String columnName = column.getColumnName();
                        ColumnInfo[] candidates = allColumns;
                        int count = allColumns.length;

                        for(int j = 0; j < count; ++j) {
                            ColumnInfo info = candidates[j];
                            if (StringUtils3.equalsIgnoreCase(info.getColumnName(), columnName)) {
                                selectedColumns[i] = info;
                                break;
                            }
                        }
                    }
                }
            }

            Object value = null;
            // The first parameter must be a non-empty offset key built by MySqlCdcResultSet.buildKey;
            // parts 1 and 2 are file and position.
            if (parameters != null && parameters.size() != 0 && parameters.get(0) != null && !StringUtils.isEmpty((String)parameters.get(0).getOriginalValue())) {
                String[] offsetParts = MySqlCdcResultSet.splitKey((String)parameters.get(0).getOriginalValue());
                String binlogFile = offsetParts[1];
                String binlogPosition = offsetParts[2];
                // The reader gets both the selected and the full column lists.
                MySqlCdcResultSet rowSource = new MySqlCdcResultSet(this.connector, targetTable, selectedColumns, allColumns);
                rowSource.setBinlogPosition(0, binlogFile, StringUtils3.parseInt(binlogPosition, 4));
                return rowSource;
            } else {
                // A missing, null or empty first parameter ends here with an error.
                throw new ConnectorException("[MySQL CDC]", "The starting binlog name and position cannot be empty.");
            }
        } else {
            throw new ConnectorException("[MySQL CDC]", "Cannot find the target table in CDC Source, table: " + sourceTable.getFullName());
        }
    }

    @Override
    public void release(String catalog, String schema, String table, Object offset) throws Exception {
        // The offset is ignored; only the cached snapshot for this table key is dropped.
        String key = this.makeCacheKey(catalog, schema, table);
        if (this.binlogCache.containsKey(key)) {
            this.binlogCache.remove(key);
        }

    }

    /**
     * All three capability flags are constant true.
     */
    @Override
    public boolean supportsIncremental() {
        return true;
    }

    @Override
    public boolean isRestartable() {
        return true;
    }

    @Override
    public boolean isOrdered() {
        return true;
    }
}
