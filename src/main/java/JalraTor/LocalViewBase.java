package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * Local views of a connection, kept by the subclass in a store of its own: their names, their SQL
 * and, once described, their columns. Views are loaded when first needed and forgotten on close.
 */
abstract class LocalViewBase implements ViewHandler {

    protected final ConnectionContext context;
    protected String[] viewNames;
    protected String[] viewQueries;
    /** The columns of each view, by its place in viewNames; null until the view is described. */
    protected ColumnInfo[][] viewColumns;
    private String schemaName;

    protected LocalViewBase(ConnectionContext context) {
        this.context = context;
    }

    @Override
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public abstract boolean hasViews();

    @Override
    public String[] getObjectNames(String objectType) throws Exception {
        loadViews();
        return this.viewNames;
    }

    /**
     * Described once by a schema-only run of the view's query; the columns keep its result's names
     * under the given catalog, schema and view.
     */
    @Override
    public ColumnInfo[] getViewColumns(String catalog, String schema, String viewName) throws Exception {
        loadViews();
        int index = StringUtils3.indexOfIgnoreCase(this.viewNames, viewName);
        if (index == -1) {
            return null;
        }
        if (this.viewColumns[index] == null) {
            BaseStatement2 stmt = new SqlStatementFactory().createStatement(this.context, 1, this.viewQueries[index]);
            stmt.setExecutionMode(QueryKind.SCHEMA_ONLY);
            IResultSet rs = stmt.executeQuery3();
            try {
                ColumnInfo[] columns = rs.getMetadata();
                ColumnInfo[] described = new ColumnInfo[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    ColumnInfo c = columns[i];
                    String name = StringUtils3.isNullOrEmpty(c.getColumnAlias()) ? c.getColumnName() : c.getColumnAlias();
                    described[i] = ColumnInfo.createFrom(c, i, catalog, schema, viewName, null, name, null, c.getDataType(), c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(), c.getScale(), c.getIsDbGenerated(), c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(), c.getIsKey(), c.getIsAutoIncrement(), c.getDescription(), c.getReference());
                }
                this.viewColumns[index] = described;
            } finally {
                rs.close();
                stmt.close();
            }
        }
        return this.viewColumns[index];
    }

    /**
     * A plain table that names a view, with no schema or the user views schema, becomes the view's
     * query under the table's alias; names match exactly in strict mode.
     */
    @Override
    public SqlTable apply(SqlTable table, boolean strictMode) throws Exception {
        if (!table.isSourceTable() || (table.getSchema() != null && !StringUtils3.equalsIgnoreCase(table.getSchema(), this.schemaName))) {
            return table;
        }
        loadViews();
        int index = strictMode ? StringUtils3.indexOf(this.viewNames, table.getName()) : StringUtils3.indexOfIgnoreCase(this.viewNames, table.getName());
        if (index == -1) {
            return table;
        }
        return new SqlTable.Builder(table).setParts(new String[3]).setAlias(table.getAlias())
                .setQuery(SqlParser.Parse(this.viewQueries[index]).getSelect()).build();
    }

    @Override
    public void createView(String viewName, SqlQueryStatement query) throws Exception {
        applyViewChange(0, viewName, query);
    }

    @Override
    public void alterView(String viewName, SqlQueryStatement query) throws Exception {
        applyViewChange(1, viewName, query);
    }

    @Override
    public void dropView(String viewName) throws Exception {
        applyViewChange(2, viewName, null);
    }

    protected abstract void loadViews() throws Exception;

    /**
     * what: 0 create, 1 alter, 2 drop; query is null for a drop.
     */
    protected abstract boolean applyViewChange(int what, String view, SqlQueryStatement query) throws Exception;

    /**
     * Makes room for the columns of the views just loaded.
     */
    protected void onViewsLoaded() {
        this.viewColumns = new ColumnInfo[this.viewNames.length][];
    }

    public void close() throws Exception {
        this.viewNames = null;
        this.viewQueries = null;
        this.viewColumns = null;
    }
}
