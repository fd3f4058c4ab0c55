/*
 * Base for statement handlers. It keeps the connection parameter list and column array given to
 * the constructor, plus a parser, table alias, schema name, row handler and query text that
 * callers store through plain setters. Executing, producing a result set and closing are left to
 * subclasses. The setters only record their argument, so nothing here checks that any of them was
 * called before execute. copyConnectionParams gives subclasses a fresh list they can change
 * without touching the shared one.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;

abstract class AbstractStatementHandler {
	protected static final DateTimeValue LOGGER = DateTimeValue.getInstance();
	protected final CatalogList connectionParams;
	protected final DataTypeConverter nullValue = DataTypeConverter.defaultInstance;
	protected SqlParser parser;
	protected ColumnInfo[] columns;
	protected String tableAlias;
	protected String schemaName;
	protected TraceLogger2 rowHandler;
	protected String queryText;

	protected AbstractStatementHandler(final CatalogList connectionParams, final ColumnInfo[] columns) {
		this.connectionParams = connectionParams;
		this.columns = columns;
	}

	public abstract void execute();

	public void setParser(final SqlParser parser) {
		this.parser = parser;
	}

	public void setTableAlias(final String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public void setSchemaName(final String schemaName) {
		this.schemaName = schemaName;
	}

	public void setRowHandler(final TraceLogger2 rowHandler) {
		this.rowHandler = rowHandler;
	}

	public void setQueryText(final String queryText){
		this.queryText = queryText;
	}
	
	/**
	 * Creates a copy of the connection parameter list;
	 * if a table alias is set, only the entry found for it is copied.
	 */
	protected CatalogList copyConnectionParams(){
		// A null parameter list yields an empty list, so callers never receive null.
		if(connectionParams == null)
			return new CatalogList();
		final CatalogList copiedList = new CatalogList();
		// An empty alias counts as no alias, and every entry is copied.
		if(tableAlias == null || tableAlias.length() <= 0){
			copiedList.entries.addAll(connectionParams.entries);
			return copiedList;
		}
		// With an alias, only the entry that get returns for it is copied; if nothing matches, the
		// result is empty rather than the full list.
		final CatalogEntry entry = connectionParams.get(tableAlias);
		if(entry != null){
			copiedList.add(entry.name, entry.value);
		}
		return copiedList;
	}

	public abstract IResultSet getResultSet() throws Exception;
	public abstract void close() throws Exception;
}
