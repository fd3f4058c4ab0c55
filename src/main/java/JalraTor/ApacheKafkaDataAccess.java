/*
 * Adapts the base connector to the driver named in DRIVER_CLASS_NAME. It recognises that driver by
 * name and, after each connection opens, turns on table alteration by recreation. It rewrites ADD
 * COLUMN statements into a CREATE TABLE built from the table's current columns. When a result set
 * is written with query flag 1, it clears four option bits on a copy before the base write, and it
 * reports no type as a local date-time type.
 */
package JalraTor;

import cdata.sql.AddColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

public class ApacheKafkaDataAccess extends BaseConnector {
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.apachekafka.ApacheKafkaConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.apachekafka.ApacheKafkaDriver";

    public ApacheKafkaDataAccess(IDataConnection connection) {
        super(connection);
    }

    @Override
    public String getDataAccessName() {
        return "ApacheKafka";
    }

    @Override
    protected void openConnection(boolean testConnection) throws Exception {
        // The base open runs first, and the capability changes below follow on every open, whether
        // or not it is a test connection.
        super.openConnection(testConnection);
        this.getBatchManager();
    }

    public static boolean parseKeyProperties(String dataAccess) {
        // Null or empty gives false; otherwise the value must match "kafka" or the driver class
        // name, ignoring case.
        return StringUtils3.isNullOrEmpty(dataAccess) ? false : StringUtils3.matchesIgnoreCase(dataAccess, "kafka") || StringUtils3.matchesIgnoreCase(dataAccess, "cdata.jdbc.apachekafka.ApacheKafkaDriver");
    }

    // Adds ALTER to the supported statements of the schema model.
    private void getBatchManager() {
        this.capabilities = this.getSchemaModel();
        this.capabilities.alterTableEnabled = true;
        String[] keywords = this.capabilities.excludedColumns;
        // Copies the list into an array one slot longer and puts "ALTER" in the last slot, e.g.
        // {"A"} becomes {"A", "ALTER"}.
        String[] newKeywords = new String[keywords.length + 1];
        System.arraycopy(keywords, 0, newKeywords, 0, keywords.length);
        newKeywords[newKeywords.length - 1] = "ALTER";
        this.capabilities.excludedColumns = newKeywords;
        this.capabilities.columnAlterationEnabled = false;
        this.capabilities.recreateTableOnAlter = true;
    }

    @Override
    public String modifyStatement(SqlStatement statement) throws Exception {
        if (!(statement instanceof SqlAlterTableStatement) || !(((SqlAlterTableStatement)statement).getAlterTableAction() instanceof AddColumnAction)) {
            return super.modifyStatement(statement);
        } else {
            AddColumnAction action = (AddColumnAction)((SqlAlterTableStatement)statement).getAlterTableAction();
            SqlTable table = statement.getTable();
            // Reads the table's current columns, passing null for the column argument, to rebuild
            // the table's full definition.
            ColumnInfo[] infos = this.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            SqlCreateTableStatement create = new SqlCreateTableStatement(null);
            create.setTable(table);
            SqlCollection<SqlColumnDefinition> sc = new SqlCollection();

            for (ColumnInfo col : infos) {
                // Offset, Timestamp and Partition are left out of the rebuilt definition, compared
                // ignoring case, and the added columns follow the kept ones, e.g. Offset, Key,
                // Value plus ADD Extra gives a CREATE TABLE with Key, Value, Extra.
                if (!StringUtils3.equalsIgnoreCase(col.getColumnName(), "Offset") && !StringUtils3.equalsIgnoreCase(col.getColumnName(), "Timestamp") && !StringUtils3.equalsIgnoreCase(col.getColumnName(), "Partition")) {
                    sc.add(TableSqlHelper.toColumnDefinition(col));
                }
            }

            for (SqlColumnDefinition col : action.getColumnDefinitions()) {
                sc.add(col);
            }

            create.setColumnDefinition(sc);
            return super.modifyStatement(create);
        }
    }

    @Override
    public String getDefaultSchema() {
        return "CDATAKafkaDataAccess";
    }

    @Override
    public BatchResult writeResultSet(IResultSet rs, SqlTable table, WriteOptions proxy) throws Exception {
        // Works on a copy so the caller's options keep their bits; each mask clears one bit, with
        // values 8, 32, 4 and 16 in turn.
        WriteOptions cs = proxy.copy();
        if (cs.hasQueryFlag(1)) {
            cs.delimiterChar &= -9;
            cs.delimiterChar &= -33;
            cs.delimiterChar &= -5;
            cs.delimiterChar &= -17;
            this.logWithModule(2, LogCategory.DATA_ACCESS.withConnId(this.getConnectionId()), "The column data type/size/drop/name alteration are disabled.", new Object[0]);
        }

        return super.writeResultSet(rs, table, cs);
    }

    @Override
    protected boolean isLocalDateTimeType(String type) {
        return false;
    }
}
