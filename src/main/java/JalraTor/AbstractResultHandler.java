/*
 * Runs a parsed SQL query taken from an operation context and hands its result set to a subclass.
 * execute calls open to read the connection, parser and parameters, then the init hook, then
 * loadTables, which creates each referenced table that does not exist yet from catalog column
 * metadata. The query then runs and processResults, which subclasses implement and which may call
 * fillRows or setAffectedRows to publish rows or counts into the context. The result set and the
 * statement are closed in a finally block, the result set first.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.util.HashMap;
import java.util.Vector;

public abstract class AbstractResultHandler implements Transformer {
    protected OperationContext context;
    protected ConnectionContext connection;
    protected SqlParser parser;
    protected QueryParameterCollection parameters;

    protected IDataAccess dataAccess;

    protected ScriptDataAccess catalogs;

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void execute(OperationContext context) throws ConnectorException {
        // Initialize the handler
        open(context);
        // open must run before init and loadTables, because both rely on the fields it fills.
        init();

        loadTables();

        IDataStatement stmt = null;
        IResultSet proc = null;
        try {
            SQLQuery query = new SQLQuery(parser, 1);
            stmt = dataAccess.createStatement(query);
            proc = dataAccess.executeQuery(stmt, parameters, 0);

            processResults(proc);
        } catch (Exception ex) {
            // Any failure while running or processing the query is rethrown as a
            // ConnectorException tagged "Core", with the original exception as its cause.
            throw new ConnectorException("Core", StringUtils3.getMessage(ex), ex);
        } finally {
            if (proc != null) {
                try {
                    proc.close();
                } catch (Exception e2) {
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                }
            }
        }
    }


    protected abstract void processResults(IResultSet res) throws Exception;

    protected void init() throws ConnectorException {

    }

    /**
     * Expects the context to hold values under "connection", "query" and "parameters"; a failure
     * to obtain data access is wrapped in a ConnectorException.
     */
    protected void open(OperationContext context) throws ConnectorException {
        this.context = context;
        this.connection = (ConnectionContext) context.readValue("connection");
        this.parser = (SqlParser) context.readValue("query");
        this.parameters = (QueryParameterCollection) context.readValue("parameters");
        this.catalogs = new ScriptDataAccess(connection, null);

        try {
            this.dataAccess = connection.getDataAccess(false);
        } catch (Exception ex) {
            throw new ConnectorException("Core", StringUtils3.getMessage(ex), ex);
        }
    }

    protected void loadTables() throws ConnectorException {
        SqlStatement statement = parser.getStatement();
        // A select may reference several tables, and each one is loaded; any other statement
        // contributes only its single target table.
        if (statement instanceof SqlSelectStatement) {
            for (SqlTable table : ((SqlSelectStatement) statement).getTables()) {
                loadTable(table);
            }
        } else {
            loadTable(statement.getTable());
        }
    }

    protected void fillRows(IResultSet proc) throws Exception {
        if (proc == null) {
            return;
        }
        ColumnInfo[] cols = proc.getMetadata();
        if (cols == null) {
            return;
        }

        // Column aliases are lower-cased so lookups by name ignore case; when two aliases differ
        // only in case, the later index wins.
        HashMap<String, Integer> fields = new HashMap<String, Integer>();
        for (int i = 0; i < cols.length; i++) {
            fields.put(cols[i].getColumnAlias().toLowerCase(), i);
        }

        // The same schema row is reused for every record: its attribute map and list are replaced,
        // and context.commit() publishes each row before the next one is read.
        ResultRow row = context.getSchema();
        row.setStructured(true);
        while (proc.next()) {
            Vector data = new Vector(fields.size());
            // setSize fills the vector with nulls so that set(i) works for every column index.
            data.setSize(fields.size());

            row.setAttributeMap(fields);

            for (int i = 0; i < cols.length; i++) {
                data.set(i, (String) proc.getValue(i, 12));
            }
            row.setAttributeList(data);
            context.commit();
        }
    }

    protected void setAffectedRows(IResultSet proc) throws Exception {
        if (proc == null) {
            return;
        }

        int rows = proc.getRowsAffected();
        context.putString("@affectedrows", rows + "");
        context.commit();
    }

    private void loadTable(SqlTable sqlTable) throws ConnectorException {
        // Check if the table exists
        if (TableSqlHelper.tableExists(dataAccess, sqlTable)) {
            return;
        }

        IDataStatement stmt = null;
        IResultSet proc = null;
        try {
            // The column layout comes from the catalog access for the connection's catalog and
            // schema; it is turned into CREATE TABLE SQL and executed against the data access.
            ColumnInfo[] info = catalogs.getColumns(connection.getCatalogName(), connection.getSchemaName(), sqlTable.getName(), null);

            SqlParser parser = SqlParser.Parse(buildCreateSql(sqlTable, info));
            // Create table
            stmt = dataAccess.createStatement(new SQLQuery(parser, 1));
            proc = dataAccess.executeQuery(stmt, null, 0);
        } catch (Exception ex) {
            throw new ConnectorException("Core", StringUtils3.getMessage(ex), ex);
        } finally {
            if (proc != null) {
                try {
                    proc.close();
                } catch (Exception e2) {
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Each catalog column becomes one column definition with its name, its size and scale as
     * strings, its SQL type name, its key flag and its nullability; for example, size 10 and scale
     * 2 give "10" and "2".
     */
    private static String buildCreateSql(SqlTable table, ColumnInfo[] columns) throws Exception {
        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setCreateStatement(new SqlCreateTableStatement(null));
        builder.setTable(table);

        SqlCollection cols = new SqlCollection();
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo col = columns[i];
            SqlColumnDefinition def = new SqlColumnDefinition();
            def.ColumnName = col.getColumnName();
            def.ColumnSize = col.getColumnSize() + "";
            def.Scale = col.getScale() + "";
            def.DataType = SqlUtilities.getSqlType(col.getDataType());
            def.IsKey = col.getIsKey();
            def.IsNullable = col.getIsNullable();

            cols.add(def);
        }

        builder.setCreateColumns(cols);
        return builder.build();
    }
}
