package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlQueryStatement;

/**
 * Local views of a connection, kept by the subclass in a store of its own: their names, their SQL
 * and, once described, their columns. Views are loaded when first needed and forgotten on close.
 */
abstract class LocalViewBase {

    protected final ConnectionContext context;
    protected String[] viewNames;
    protected String[] viewQueries;
    /** The columns of each view, by its place in viewNames; null until the view is described. */
    protected ColumnInfo[][] viewColumns;

    protected LocalViewBase(ConnectionContext context) {
        this.context = context;
    }

    public abstract boolean hasViews();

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
