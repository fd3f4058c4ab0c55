package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.PageInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A result set over one page of rows at a time, whose text values are converted to the types of
 * the statement's columns. A subclass holds the rows: it counts them, reads one text value of the
 * row at cursorPosition, takes a new page through setSource and saves and restores its page, so
 * that a paged reader can load the next page or replay a cached one.
 */
abstract class PageableResultSet implements IResultSet {
    protected ExtendedDataConnection connection;
    protected SqlStatement statement;
    protected SqlTable table;
    protected SqlCollection<SqlColumn> columns;
    protected int cursorPosition = -1;
    /**
     * Set while pages are retained: a new page then leaves the earlier one open for replay.
     */
    protected boolean keepOpen;

    private ColumnInfoProvider columnProvider;
    private Hashtable<String, CachedColumns> tableSchemas;
    private DataTypeConverter converter;
    private boolean ignoreTypeErrors;
    private int affectedRows = -1;
    private ResultRow pageRequest;
    private List<INextPageWatcher> pageWatchers = new ArrayList<INextPageWatcher>();

    protected PageableResultSet(ExtendedDataConnection connection, SqlStatement statement) {
        this.connection = connection;
        this.statement = statement;
        if (statement != null) {
            this.table = statement.getTable();
            this.columns = statement.getColumns();
        }
    }

    public abstract int rowCount();

    /**
     * The text value of a column in the row at cursorPosition.
     */
    protected abstract String getRowValue(int columnIndex) throws Exception;

    /**
     * Takes the rows of a new page; the cursor goes back before its first row.
     */
    abstract void setSource(Object source) throws Exception;

    public abstract Object saveState();

    /**
     * The subclass restores its rows first; the cursor then goes back before the first row.
     */
    public void restoreState(Object savedState) {
        this.cursorPosition = -1;
    }

    /**
     * Describes each column of the statement through the column provider, from the given table
     * schemas.
     */
    public void setSchemaColumns(Hashtable<String, CachedColumns> schemas) throws Exception {
        this.tableSchemas = schemas;
        if (this.columnProvider == null && schemas != null && this.statement != null)
            this.columnProvider = new ColumnInfoResolver3(this.connection, this.statement, schemas, false);
        if (this.columns == null || this.columnProvider == null) {
            return;
        }
        for (SqlColumn column : this.columns) {
            ColumnInfo info = this.columnProvider.getColumnInfo(this.table, column);
            if (info != null) {
                column.setMetadata(new SqlColumnMeta(info));
            }
        }
    }

    public void setTableSchemas(Hashtable<String, CachedColumns> schemas) throws Exception {
        setSchemaColumns(schemas);
    }

    public void setColumnProvider(ColumnInfoProvider provider) {
        this.columnProvider = provider;
    }

    public void setColumns(SqlCollection<SqlColumn> columns) throws Exception {
        this.columns = columns;
        setSchemaColumns(this.tableSchemas);
    }

    public void setAffectedRows(int affectedRows) {
        this.affectedRows = affectedRows;
    }

    /**
     * With "true", a value that does not convert to its column's type reads as null instead of
     * failing the read.
     */
    public void setIgnoreTypeErrors(String value) throws DataFormatException {
        this.ignoreTypeErrors = StringUtils3.toBoolean(value, false);
    }

    public void setRetainPages(boolean retain) {
        this.keepOpen = retain;
    }

    /**
     * The request that the next page is read with, such as its NextPageToken.
     */
    public void setPageRequest(ResultRow request) {
        this.pageRequest = request;
    }

    public Object getPageData() {
        return saveState();
    }

    public void restorePage(Object pageData) {
        restoreState(pageData);
    }

    public void loadPage(Object pageData) throws Exception {
        setSource(pageData);
    }

    /**
     * The cursor's position in the page: -1 before the first row.
     */
    public int getRow() {
        return this.cursorPosition;
    }

    @Override
    public boolean previous() throws Exception {
        if (this.cursorPosition > 0) {
            this.cursorPosition--;
            return true;
        }
        this.cursorPosition = -1;
        return false;
    }

    /**
     * Past the last row the watchers hear that the page has ended, with the token of the page
     * request, if one was set.
     */
    @Override
    public boolean next() throws Exception {
        if (this.cursorPosition + 1 < rowCount()) {
            this.cursorPosition++;
            return true;
        }
        if (this.cursorPosition < rowCount()) {
            this.cursorPosition = rowCount();
            PageInfo info = new PageInfo(this.pageRequest == null ? null : this.pageRequest.getAttribute("NextPageToken"));
            for (INextPageWatcher watcher : new ArrayList<INextPageWatcher>(this.pageWatchers)) {
                watcher.onPageEnd(info);
            }
        }
        return false;
    }

    /**
     * -1 places the cursor before the first row; any other row outside the page fails.
     */
    @Override
    public boolean absolute(int row) throws Exception {
        if (row < -1 || row >= rowCount()) {
            return false;
        }
        this.cursorPosition = row;
        return row >= 0;
    }

    @Override
    public void close() throws Exception {
        this.cursorPosition = -1;
        this.pageWatchers.clear();
    }

    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        ColumnInfo[] infos = new ColumnInfo[getColumnCount()];
        for (int i = 0; i < infos.length; i++) {
            SqlColumn column = this.columns.get(i);
            SqlColumnMeta meta = column.getMetadata();
            SqlTable owner = column.getTable() != null ? column.getTable() : this.table;
            infos[i] = meta == null || meta.getInfo() == null ? null : MetaInfo.createFrom(i, meta.getInfo().getTableName(),
                    owner == null ? null : owner.getAlias(), meta.getInfo().getColumnName(), column.getAlias(), meta.getInfo());
        }
        return infos;
    }

    @Override
    public int getColumnCount() {
        return this.columns == null ? 0 : this.columns.size();
    }

    /**
     * The column's value in the current row, converted to the column's type.
     */
    @Override
    public Object getValue(int column) throws Exception {
        SqlColumnMeta meta = this.columns.get(column).getMetadata();
        return getValue(column, meta == null || meta.getInfo() == null ? Types.VARCHAR : meta.getInfo().getDataType());
    }

    /**
     * The column's value in the current row, converted to the given type.
     */
    @Override
    public Object getValue(int column, int type) throws Exception {
        if (this.cursorPosition < 0 || this.cursorPosition >= rowCount()) {
            throw new ConnectorException("QueryResultSet", "The cursor is not on a row.");
        }
        String text = getRowValue(column);
        SqlColumnMeta meta = this.columns.get(column).getMetadata();
        if (type == Types.VARCHAR) {
            return text;
        }
        if (this.converter == null) {
            this.converter = DataTypeConverter.fromServerSettings(this.connection);
        }
        try {
            return this.converter.convertToObject(text, type, meta == null || meta.getInfo() == null ? 0 : meta.getInfo().getScale());
        } catch (Exception e) {
            if (this.ignoreTypeErrors) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public int getRowsAffected() throws Exception {
        return this.affectedRows;
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher watcher) {
        if (watcher != null && !this.pageWatchers.contains(watcher)) {
            this.pageWatchers.add(watcher);
        }
    }
}
