/*
 * Base class for providers that pull result pages through a subclass's fetchPage and serve them as
 * one cached list. getSettings fetches on its first call and passes over empty pages while isReady
 * reports more. It separates rows flagged with @isschema from data rows, builds column metadata
 * when the query needs it, and trims the result for schema-only or single-row modes. Later calls
 * return the cached rows until open clears them. The constructor registers the instance in the
 * operation context and creates a paging cursor when a paging mode is configured.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;
import cdata.sql.SpInfo;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * The state information and helper methods used in processing requests for pages of data.
 *
 */
public abstract class AbstractPageProvider implements ManagedConnection, ExtendedMarker {

	//Context variables
	public static final String ROWS_NEXT_KEY = "rows@next";
	public static final String PAGE_TOKEN_KEY = "pagetoken";
	public static final String ITERATOR_ID_KEY = "iteratorid";
	public static final String STATE_STORE_KEY = "statestore";
	public static final String TOKEN_LIST_KEY = "tokenlist";
	
	protected ConnectionFactory connection;
	protected ConnectionContext settings;
	@SuppressWarnings("unchecked")
	protected Hashtable properties;
	protected OperationContext context;
	protected Object source;
	protected IDataStatement statement;
	protected SQLQuery query;
	protected int pageMode;
	protected int position;
	protected long startTime;
	protected long createdAt;
	protected Exception lastError;
	/**
	 * Starts false; when it is already true on entry to getSettings, the schema split and
	 * column-metadata steps are skipped and empty pages are only passed over.
	 */
	protected boolean done;
	/**
	 * Result cached by getSettings; null means nothing has been served yet, and open sets it back
	 * to null.
	 */
	protected List<ResultRow> rows;
	/**
	 * Leading schema-flagged rows from the last split page, returned by getDefaultSettings; stays
	 * null until such a page is seen without column info being needed.
	 */
	protected List<ResultRow> schemaRows;
	/**
	 * Column metadata built in getSettings, returned by getResultSet; set to null when the page
	 * already carries schema rows.
	 */
	protected CachedColumns colInfo;
	protected LinkedList<String> pendingTokens;
	protected boolean isAlive = true; 
	protected Pagination pagingStrategy;

	/**
	 * Create a PageProvider instance
	 */
	@SuppressWarnings("unchecked")
	protected AbstractPageProvider(ConnectionFactory connection, ConnectionContext settings,
			OperationContext context, Hashtable properties, IDataStatement statement,
			SQLQuery query, Object source, int pageMode) throws ConnectorException {
		this.connection = connection;
		this.settings = settings;
		this.properties = properties;
		this.statement = statement;
		this.query = query;
		this.pageMode = pageMode;
		this.context = context;
		this.source = source;
		done = false;

		createdAt = System.currentTimeMillis();
		pendingTokens = new LinkedList<String>();
		
		// Stores this provider under "pageprovider" so that code sharing the same operation
		// context can reach it.
		this.context.storeValue("pageprovider", this);
		
		// Pagination is optional; pagingStrategy stays null when no PagingMode option is configured.
		ExecutionMode paging = (ExecutionMode) this.settings.getDbOption(DbOptions.PagingMode);
		if (paging != null)
			pagingStrategy = paging.createCursor();
	}

	@Override
	public List<ResultRow> getDefaultSettings() throws Exception {
		return schemaRows;
	}
	
	@Override
	public CachedColumns getResultSet() throws Exception {
		return colInfo;
	}
	
	@Override
	public List<ResultRow> getSettings() throws Exception {
		if (rows != null)
			return rows;
		
		List<ResultRow> page = null;
		try {
			page = fetchPage();
		} catch (ConnectorException err) {
			// Only a ConnectorException caused by InternalException is softened, and only while
			// ThrowsKeyNotFound is off: the call continues with an empty page and keeps the error
			// for getLastError. Every other exception propagates.
			if (StringUtils3.hasCause(err, InternalException.class) &&
				!settings.getBooleanOption("ThrowsKeyNotFound", false)) {
				page = new ArrayList<ResultRow>();
				lastError = err;
			} else {
				throw err;
			}
		}
		if (done) {
			// Skip empty pages while more are available
			while ((page == null || page.size() == 0) && isReady())
				page = fetchPage();
			this.rows = page;
		} else {
			// Each pass sets rows from the current page. It then stops on a non-empty page or when
			// isReady is false, and otherwise fetches the next page and decides again, so rows
			// comes from the first non-empty page or the last empty one.
			while (!done) {				
				if (ConnectionStringParser.needsColumnInfo(query, settings)) {
					SqlTable table = null;
					// With no parsed statement the table comes from the SpName setting; a
					// placeholder DUMMY table keeps buildColumnInfo supplied with a name when
					// neither is present.
					if (query.getQuery().getStatement() == null)
						table = (SqlTable) query.getSettings().get("SpName");
					else
						table = query.getQuery().getStatement().getTable();
					
					if (table == null)
						table = SqlTable.createBuilder("DUMMY").build();
					
					if (hasSchemaRows(page))
						colInfo = null;
					else
						colInfo = buildColumnInfo(table.getCatalog(), table.getSchema(), table.getName(), page);
					
					if (QueryKind.isSchemaOnly(pageMode)) 
						this.rows = new ArrayList<ResultRow>();
					else if (PagingModes.isSingleRow(pageMode)) {
						// In single-row mode an empty page leaves rows at its previous value.
						if (page != null && page.size() > 0) {
							List<ResultRow> onlyFirstRow = new ArrayList<ResultRow>();
							onlyFirstRow.add(page.get(0));
							this.rows = onlyFirstRow;
						}	
					} else
						this.rows = page;
				} else if (hasSchemaRows(page)) {
					// Only the schema rows at the head are collected: [S, S, D, S] gives
					// schemaRows [S, S] and dataRows [D, S]. A data row that comes before any
					// schema row does not end collection, so [D, S, D] gives [S] and [D, D].
					boolean schemaRowFound = true;
					schemaRows = new ArrayList<ResultRow>();
					List<ResultRow> dataRows = new ArrayList<ResultRow>();
					for (int i = 0; i < page.size(); i++) {
						ResultRow row = page.get(i);
						if (schemaRowFound && row.getAttribute("@isschema") != null) {
							schemaRows.add(row);
						} else {
							if (schemaRows.size() > 0)
								schemaRowFound = false;
							dataRows.add(row);
						}
					}
					if (QueryKind.isSchemaOnly(pageMode)) {
						this.rows = new ArrayList<ResultRow>();	
					} else if (PagingModes.isSingleRow(pageMode)) {
						if (dataRows != null && dataRows.size() > 0) {
							List<ResultRow> onlyFirstRow = new ArrayList<ResultRow>();
							onlyFirstRow.add(dataRows.get(0));
							this.rows = onlyFirstRow;
						}	
					} else
						this.rows = dataRows;
				} else {
					if (QueryKind.isSchemaOnly(pageMode)) {
						this.rows = new ArrayList<ResultRow>();	
					} else if (PagingModes.isSingleRow(pageMode)) {
						if (page != null && page.size() > 0) {
							List<ResultRow> onlyFirstRow = new ArrayList<ResultRow>();
							onlyFirstRow.add(page.get(0));
							this.rows = onlyFirstRow;
						}	
					} else
						this.rows = page;
				}
				// An empty page is retried only while isReady is true, which ends the loop once
				// the source runs out.
				if (page != null && page.size() > 0) {
					done = true;
				} else if (isReady()) {
					page = fetchPage();
				} else {
					done = true;
				}
			}
		}
		return rows;
	}

	@Override
	public abstract boolean isReady() throws Exception;
	@Override
	public abstract String getServerVersion() throws Exception;
	protected abstract List<ResultRow> fetchPage() throws Exception;
	
	protected static void checkErrors(ConnectionContext settings,
									  ErrorHandler connection) throws Exception {
		// Runs the executor and rethrows its first recorded error; the cast requires every
		// recorded error to be a ConnectionException.
		RetryingExecutor retries = new RetryingExecutor(settings, connection);
		retries.execute();
		List errors = retries.getErrors();
		if (errors.size() > 0) {
			throw (ConnectionException) errors.get(0);
		}
	}

	protected List<ResultRow> collectRows(RetryingExecutor retries) throws Exception { 
		// Same error rule as checkErrors, applied after the executor has returned its rows.
		List<ResultRow> results = retries.fetchList(); 
		List errors = retries.getErrors(); 
		if (errors.size() > 0) { 
			throw (ConnectionException) errors.get(0); 
		} 
		return results; 
	}
	
	/**
	 * Simple copy of the properties table.
	 */
	@SuppressWarnings("unchecked")
	protected static Hashtable copyProperties(Hashtable props) {
		// A null table yields an empty one. Otherwise keys and values are put by reference, so the
		// copy shares their objects with the source.
		if (props == null)
			return new Hashtable();
		Hashtable copy = new Hashtable();
		for (Enumeration i = props.keys(); i.hasMoreElements(); ) {
			Object key = i.nextElement();
			copy.put(key, props.get(key));
		}
		return copy;
	}

	@Override
	public void open() throws Exception { 
		// Dropping the cache makes the next getSettings call fetch pages again.
		if (rows != null) {
			rows = null;
		}
		// Any ObjectStore kept in the context under STATE_STORE_KEY is emptied as well.
		ObjectStore state = (ObjectStore) context.readValue(STATE_STORE_KEY);
		if (state != null) {
			state.clear();
		}
	}
	

	public void deactivate() {
		isAlive = false;
	}
	
	@Override
	public abstract void accept(String marker);

	@Override
	public Exception getLastError() { 
		return lastError; 
	}

	protected boolean hasSchemaRows(List<ResultRow> rows) {
		if (rows != null && rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				ResultRow row = rows.get(i);
				// A ConnectorException from getAttribute is swallowed, and that row counts as a
				// data row.
				try {
					if (row.getAttribute("@isschema") != null)
						return true;
				} catch (ConnectorException e) {
					
				}
			}
		}
		return false;
	}
	
	private CachedColumns buildColumnInfo(String catalog, String schema, String table, List<ResultRow> rows) throws Exception {
		// Columns come first from the procedure's parameters and then, unless the schema is
		// enforced, from the attribute names in the fetched rows; known holds the names already
		// added so that none is added twice.
		ProcedureParameters pp = new ProcedureParameters(settings.getProcedureParameters(catalog, schema, table));
		List<ColumnInfo> cols = new ArrayList<ColumnInfo>();
		List<String> known = new ArrayList<String>();
		if (pp.size() > 0) {
			for (int i=0;i<pp.size();i++) {
				// Only parameters whose type code is 6 become columns, and they keep their own
				// size, scale, ordinal and mapped type name.
				if (pp.getParamType2(i) == 6) {
					String rcolCatalog = pp.getCatalogName2(i);
					String rcolSchema = pp.getSchemaName2(i);
					String rcolTable = pp.getProcedureName2(i);
					String rcolName = pp.getParameterName2(i);
					int rcolSize = pp.getColumnSize2(i);
					int rcolScale =pp.getScale2(i);
					int rcolOrdinal = pp.getOrdinal2(i);
					int rcolType = pp.getDataType2(i);
					String rcolTypeName = TypeNames.getTypeName(rcolType);
					cols.add(TypeNames.createColumnInfoSized(rcolCatalog, rcolSchema, rcolTable, 
										  rcolName, rcolSize+"", rcolOrdinal, 
										  rcolTypeName, false, true, 
										  null, "", "", rcolScale+"", false,
										  null, false));
					known.add(rcolName);
				}
			}
		}
		
		// Enforcement is asked for by option but is dropped when the table is not an OAuth method
		// and its first procedure entry marks WildcardOutput as true; while it holds, only the
		// parameter columns are returned.
		boolean enforceSchema = settings.getBooleanOption(DbOptions.EnforceStoredProcedureOutputSchema, false);
		if (enforceSchema && !TypeNames.isOAuthMethod(table)) {
			SpInfo[] procedures = settings.getProcedures(catalog, schema, table);
			if (procedures.length > 0) {
				enforceSchema = !StringUtils3.parseBoolean(
						procedures[0].getExtraInfo("WildcardOutput"), false);
			}
		}
		
		String nameSpace = catalog;
		if (nameSpace == null)
			nameSpace = settings.getCatalogName();
		
		String schemaName = schema;
		if (schemaName == null)
			schemaName = settings.getSchemaName();
		int colOrdinal = 0;
		HashMap colsSeen = null;
		// Row-derived columns are typed as strings of size 2000, with ordinals counted from 0
		// whatever ordinals the parameter columns have.
		if (!enforceSchema) {
			if (rows != null && rows.size() > 0) {
				// The first row decides the path: if it is structured, its attribute map sorted by
				// KeyOrderComparator supplies the names and no other row is read.
				ItemAdapter row = (ItemAdapter)rows.get(0);
				if(row.isStructured())
					colsSeen = row.getAttributeMap();
			}
			if (colsSeen != null) {
				KeyOrderComparator c = new KeyOrderComparator(colsSeen);
				c.sort();
				for (int q=0;q<c.size();q++) {
					String key = (String) c.get(q);
					if (containsName(known, key)) continue;
					cols.add(TypeNames.createColumnInfoSized(
									nameSpace, 
									schemaName,
									table, 
									(String) c.get(q), 
									"2000", 
									colOrdinal++, 
									"string", 
									false, 
									true, 
									null, 
									"", 
									"", 
									"", 
									false, 
									null, 
									false));
					known.add(key);
				}
			} else if (rows != null) {
				// Otherwise the names of every row are scanned in order, so a column first seen in
				// a later row is appended after those already found.
				for (ResultRow row : rows) {
					String[] keys = row.getAllNames();
					for (int i=0;i<keys.length;i++) {
						String origKey = keys[i];
						// The occurrence count drives the naming, and collapsesRepeatedKeys caps
						// it at 1.
						int c = (colsSeen == null) ? row.getAttributeCount(origKey) : 1;
						if (settings.collapsesRepeatedKeys())
							c = (c > 0 ) ? 1: 0;
						// A repeated key gets a "key#" column plus one numbered column per occurrence
						if (c > 1) {
							// A name seen 3 times, such as tag, adds tag#, then tag#1, tag#2 and
							// tag#3; a name seen once keeps its plain name.
							String key = origKey + "#";
							if (!containsName(known, key)) {
								cols.add(TypeNames.createColumnInfoSized(
												nameSpace, 
												schemaName,
												table, 
												key, 
												"2000", 
												colOrdinal++, 
												"string", 
												false, 
												true, 
												null, 
												"", 
												"", 
												"", 
												false, 
												null, 
												false));
								known.add(key);
							}
						}
						for (int j=0;j<c;j++) {
							String key = (c > 1) ? origKey + "#" + StringUtils3.intToString(j+1) : origKey;
							// The continuation marker rows@next, the value of ROWS_NEXT_KEY, never
							// becomes a column.
							if (!StringUtils3.isEqual(key, "rows@next")) {
								if (!containsName(known, key)) {
									cols.add(TypeNames.createColumnInfoSized(
												nameSpace, 
												schemaName, 
												table, 
												key, 
												"2000", 
												colOrdinal++,
												"string", 
												false, 
												true, 
												null, 
												"", 
												"", 
												"", 
												false, 
												null, 
												false));
									known.add(key);
								}
							}
						}
					}
				}
			}
		}
		return new CachedColumns(cols.toArray(new ColumnInfo[cols.size()]));
	}
	
	private boolean containsName(List<String> names, String search) {
		for (String name : names) {
			if (StringUtils3.isEqual(name, search))
				return true;
		}
		return false;
	}
}
