package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;
import cdata.sql.UnionType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Combines two query results as one rowset: top rows first, then bottom rows, each converted to
 * the merged column types. A plain UNION drops repeated rows through distinctFilter, and a
 * recursive CTE feeds each pass's rows back in as the bottom query's input.
 */
public class UnionResultSet extends PushdownResultSet implements VariableHolder {

	// The result sets for the top and bottom of the SELECT
	private IResultSet topResult;
	private IResultSet bottomResult;

	// The statements for the top and bottom of the SELECT
	private SqlQueryStatement topStatement;
	private SqlQueryStatement bottomStatement;
	
	// Filters duplicate rows of a UNION (without ALL).
	private ResultCache distinctFilter;

	// The columns of each part of the SELECT (maybe filtered / transformed)
	private ColumnInfo[] topColumns, bottomColumns, resultColumns;
	
	private Hashtable<String, List<ColumnInfo>> columnsByName = new Hashtable<String, List<ColumnInfo>>();

	// if the bottom result set has been positioned.
	private boolean bottomPositioned;

	private DataTypeConverter converter;

	// if the bottom query has to be restarted
	private boolean restartBottom;

	private ValueList rowBuffer;
	private ResultHandler context;

	private String cacheKey;
	private int pagingMode;
	private boolean isRecursive;
	private boolean recursionExhausted;
	
	private Variable recursionHandler;
	
	private static final String AVOID_UNION_CACHING_OPTION = "AvoidUnionCaching";
	private static final int DEFAULT_MAX_RECURSION = 100;

	/**
	 * Create a union result set.
	 * 
	 * @param dataAccess           IDataAccess implementation.
	 * @param dataAccessExtension  The data access extension.
	 * @param sqlSelectUnionStmt   The SELECT...UNION statement.
	 * @param type                 The join type.
	 * @param cancelled            The cancellation flag.
	 * @param serverCursor         The server cursor flag.
	 * @param context              The context
	 * 
	 * @throws Exception
	 */
	UnionResultSet(IDataAccess dataAccess, QueryContext dataAccessExtension,
			SqlSelectUnionStatement sqlSelectUnionStmt, JoinType type, CancellationFlag cancelled, boolean serverCursor, ExecutionContext context) throws Exception {
		// The base rowset is built on the left table, so the top result is the cursor the base
		// class drives and the bottom one is kept here.
		super(dataAccess, dataAccessExtension, sqlSelectUnionStmt.getLeft().getTable(), type, cancelled, serverCursor, context);

		UnionType unionType = sqlSelectUnionStmt.getUnionType();

		// Only UNION and UNION ALL can be produced by appending bottom rows after top rows, so the
		// other set operators are refused before any query runs.
		if (unionType == UnionType.EXCEPT || unionType == UnionType.INTERSECT)
			throw new Exception(unionType + " is not supported.");
		
		// Only UNION (without ALL) needs a duplicate filter. A null distinctFilter means every row
		// is returned.
		if (unionType == UnionType.UNION)
			distinctFilter = new ResultCache(context);

		// check for a CTE statement.
		if (sqlSelectUnionStmt instanceof CteUnionStatement) {
			cacheKey = ((CteUnionStatement)sqlSelectUnionStmt).getCacheKey();

			isRecursive = ((CteUnionStatement)sqlSelectUnionStmt).isRecursive(); 
		}

		// the left half of the union
		topStatement = sqlSelectUnionStmt.getLeft();
		// the right half of the union
		bottomStatement = sqlSelectUnionStmt.getRight();

		converter = context.getTypeConverter(false);
	}

	/**
	 * Close both sides of the union.
	 */
	@Override
	protected void closeResult(IResultSet rowSet) throws Exception {
		super.closeResult(rowSet);

		if (bottomResult != null)
			bottomResult.close();
	}

	/**
	 * The recursion handler is set only for a recursive CTE, so this reports whether the union is
	 * recursive.
	 */
	private boolean isBufferFull() {
		return (recursionHandler != null);
	}
	
	/**
	 * Executes one side of the union and traces the execution.
	 * 
	 * @param recursionHandler	the recursion handler object
	 * @param queryStatement    the statement to execute 
	 * @param context           the query context
	 * @param rowBuffer         the rows buffer
	 * @param pagingMode        the paging mode flag
	 * @param queryPart         the query part description ("top", "bottom")
	 * @return the result of the query
	 * @throws Exception
	 */
	private IResultSet executeUnionQuery(Variable recursionHandler, SqlQueryStatement queryStatement, ResultHandler context, ValueList rowBuffer,
			int pagingMode, String queryPart) throws Exception {

		// A recursive bottom query reads the CTE name, so that name is bound to the handler before
		// execution. The top query is passed a null handler and is never rebound.
		if ((recursionHandler != null) && (cacheKey != null)) {
			// bind the recursion handler to the CTE name
			QueryRequest dataSource = context.getFilter().getQueryRequest();
			
			if (dataSource instanceof QueryRequest)
				dataSource.putColumn(cacheKey, recursionHandler);
		}

		Exception exception = null;

		IResultSet result = null;

		TraceListener trace = Logging.tracerFor(context.getFilter().getQueryRequest());

		try {
			// paging mode 2 is schema only
			trace.traceSqlStatement(queryStatement, "*** Executing " + queryPart + " union query " + (pagingMode == 2 ? "(Schema only) " : "") + "*** ");

			result = openStatementResult(queryStatement, rowBuffer, pagingMode, context);
		} catch (Exception e) {
			exception = e;
			// The exception is rethrown after it is recorded, so that the finally block can close
			// the trace with the failure.
			throw e;
		} finally {
			trace.endOperation(exception, result);
		}

		return result;
	}

	/**
	 * Execute both sides of the union. The bottom side of a recursive
	 * union is executed later, when the top rows are exhausted.
	 */
	@Override
	protected IResultSet openResult(ResultHandler context, SqlTable table, ColumnInfo[] columns, ValueList rowBuffer,
			int pagingMode) throws Exception {

		this.rowBuffer = rowBuffer;
		this.context = context;
		this.pagingMode = pagingMode;

		// Execute the top statement
		topResult = executeUnionQuery(null, topStatement, context, rowBuffer, pagingMode, "top");

		if (PagingModes.needsSchema(pagingMode)) {
			// If the top and bottom queries are the same then one execution
			// can produce all paging schema info. 
			SqlTable topTable = topStatement.getTable();
			SqlTable bottomTable = bottomStatement.getTable();

			// Matching table names mean the top run already gave the schema, so the bottom run
			// only needs schema (mode 2).
			if (StringUtils2.equalsIgnoreCase(topTable.getName(), bottomTable.getName()))
				pagingMode = 2;
		} else if (!QueryKind.isSchemaOnly(pagingMode) && context.getFilter().getOptions().requiresRestart()) {
			// The bottom query is restarted after the top one.
			restartBottom = true;
			// The bottom runs here as schema only. Its real run happens in fetchUnionRow once the
			// top rows are used up.
			pagingMode = 2;
		}

		// A recursive bottom query cannot run until the top rows exist, so it is deferred and the
		// handler is installed in its place.
		if (this.isRecursive) {
			restartBottom = true;
			int maxRecursion = this.context.getFilter().getConnection().getIntProperty("MaximumRecursion", DEFAULT_MAX_RECURSION);

			setVariable(new RecursiveCursor(maxRecursion));
		}
		else {		
			// Execute the bottom statement
			bottomResult = executeUnionQuery(null, bottomStatement, context, rowBuffer, pagingMode, "bottom");
		}

		return topResult;
	}

	/**
	 * Get the combined columns of both sides of the statement.
	 */
	@Override
	protected ColumnInfo[] fetchMetadata(IResultSet rowSet, ResultHandler context) throws Exception {
		topColumns = topResult.getMetadata();

		// A recursive bottom has no result yet, so its shape is taken as the top's. That makes
		// both sides identical, and the count check in nextRow then always passes.
		bottomColumns = isBufferFull() ? topColumns : bottomResult.getMetadata();
		// This must run after both metadata arrays are set, because it fills resultColumns and
		// columnsByName from them.
		resultColumns = nextRow();

		// provide the recursion handler with the columns in the schema
		if (isBufferFull())
			recursionHandler.setColumns(topColumns);
		
		return resultColumns;
	}

	/**
	 * Take all the columns zipper them up.
	 * 
	 * @return The columns for the union.
	 * @throws Exception
	 */
	private ColumnInfo[] nextRow() throws Exception {
		if (topColumns.length != bottomColumns.length) {
			throw new Exception(String.format(
					"Queries combined using a UNION must have an equal number of items in their target lists. Top query items: %s. Bottom query items: %s",
					topColumns.length, bottomColumns.length));
		}

		Hashtable<String, List<ColumnInfo>> addedColumns = new Hashtable<String, List<ColumnInfo>>();
		List unionColumns = new ArrayList();

		for (int index = 0; index < topColumns.length; index++) {
			ColumnInfo highColumn;
			ColumnInfo lowColumn;

			// A tie (compare returns 0) keeps the top column as the high one.
			if (ColumnTypes.precedence.compare(topColumns[index].getDataType(),
					bottomColumns[index].getDataType()) <= 0) {
				highColumn = topColumns[index];
				lowColumn = bottomColumns[index];
			} else {
				highColumn = bottomColumns[index];
				lowColumn = topColumns[index];
			}

			if (!ColumnTypes.precedence.isCompatible(highColumn.getDataType(), lowColumn.getDataType()))
				throw new Exception("Incompatible data types in UNION query: "
						+ TypeNames.getTypeName(topColumns[index].getDataType())
						+ " and " + TypeNames.getTypeName(bottomColumns[index].getDataType()));

			int columnSize = highColumn.getColumnSize();
			int precision = highColumn.getPrecision();
			int scale = highColumn.getScale();

			// Sizes are widened only when both types are equal. With different types, the high
			// column's sizes are kept unchanged.
			if (highColumn.getDataType() == lowColumn.getDataType()) {
				columnSize = pickWiderSize(columnSize, lowColumn.getColumnSize());
				precision = pickWiderSize(precision, lowColumn.getPrecision());
				scale = pickWiderSize(scale, lowColumn.getScale());
			}

			ColumnInfo unionColumn = new MetaInfo(
					topColumns[index].getOrdinal(),
					topColumns[index].getCatalogName(), // Catalog name
					topColumns[index].getSchemaName(), // Schema name
					topColumns[index].getTableName(), // Table name
					topColumns[index].getTableAlias(), // Table alias
					topColumns[index].getColumnName(), // Name
					topColumns[index].getColumnAlias(), // Alias
					highColumn.getDataType(),
					highColumn.getBinaryDataType(), columnSize, precision,
					scale, topColumns[index].getIsDbGenerated(),
					topColumns[index].getIsOwnedByDB(),
					topColumns[index].getIsHidden(),
					topColumns[index].getIsNullable(),
					topColumns[index].getIsReadonly(),
					topColumns[index].getIsKey(),
					topColumns[index].getIsAutoIncrement(),
					topColumns[index].getDescription(),
					topColumns[index].getReference(),
					InfoUtilities.cloneExtraInfo(topColumns[index]));

			String titleKey = unionColumn.getColumnName();
			String aliasKey = unionColumn.getColumnAlias();

			if (StringUtils2.isNullOrEmpty(aliasKey))
				aliasKey = titleKey;

			String titleKeyLc = titleKey.toLowerCase();
			String aliasKeyLc = aliasKey.toLowerCase();

			addColumnToIndex(columnsByName, aliasKeyLc, unionColumn, true);

			// The name key is held back until the loop ends, so that an alias of a later column
			// wins over a name of an earlier one.
			if (!StringUtils2.equalsIgnoreCase(titleKeyLc, aliasKeyLc))
				addColumnToIndex(addedColumns, titleKeyLc, unionColumn, false);

			unionColumns.add(unionColumn);
		}

		for (String key : addedColumns.keySet()) {
			if (!columnsByName.containsKey(key))
				columnsByName.put(key, addedColumns.get(key));
		}

		return (ColumnInfo[]) unionColumns.toArray(new ColumnInfo[unionColumns
		                                                          .size()]);
	}

	/**
	 * Pick the wider size for top and bottom values in a column.
	 * A negative size is treated as the widest.
	 */
	private int pickWiderSize(int sizeTop, int sizeBottom) {
		// Example: (10, 20) gives 20, (10, -1) gives -1 and (-1, 20) gives -1. A negative value
		// means unbounded, so it always wins.
		return ((sizeTop >= 0) && ((sizeTop < sizeBottom) || (sizeBottom < 0)))
				? sizeBottom : sizeTop;
	}

	/**
	 * Adds a (possibly unique) column mapping to an index hashtable.
	 * 
	 * @param columnsIndex
	 * @param columnKey
	 * @param addingColumn
	 * @param unique
	 */
	private void addColumnToIndex(Hashtable<String, List<ColumnInfo>> columnsIndex, String columnKey, ColumnInfo addingColumn, boolean unique) {

		List<ColumnInfo> bucket;

		// For a non-unique add, the first entry for a key is kept and later ones are ignored. For
		// a unique add, the bucket may hold several columns, but never two with the same name and
		// alias.
		if (columnsIndex.containsKey(columnKey)) {
			if (!unique)
				return;

			bucket = columnsIndex.get(columnKey);

			// allow only unique mappings in the bucket.
			for (ColumnInfo column : bucket) {

				if (StringUtils2.equalsIgnoreCase(column.getColumnName(), addingColumn.getColumnName())
						&& StringUtils2.equalsIgnoreCase(column.getColumnAlias(), addingColumn.getColumnAlias())) {
					return;
				}
			}
		} else {
			bucket = new ArrayList<ColumnInfo>();
			columnsIndex.put(columnKey, bucket);
		}

		bucket.add(addingColumn);
	}

	/**
	 * Load the columns of the table using the union column index.
	 */
	@Override
	protected void bindTableColumns(SqlTable table, ResultHandler context, ColumnInfo[] columns) throws Exception {

		List<SqlTable> dest = new ArrayList<SqlTable>();
		dest.add(table);

		// Load the columns
		context.loadColumns(false, false, dest, columnsByName, columns, 0);
	}
	
	/**
	 * Reposition the bottom result set and mark it as positioned.
	 * 
	 * @throws Exception
	 */
	private void isPagingSupported() throws Exception
	{
		// The bottom cursor is moved back to the start and marked ready, so fetchUnionRow reads
		// bottom rows without running the query again.
		bottomResult.absolute(CursorPosition.BEFORE_FIRST);
		bottomPositioned = true;
	}

	/**
	 * reposition the bottom recordset unless restartBottom has been set and zap the distinct
	 * filter.
	 */
	@Override
	protected void seekFirst(IResultSet rowSet) throws Exception {
		super.seekFirst(rowSet);

		// Reposition the bottom query.
		if (!restartBottom)
			isPagingSupported();

		// The filter is cleared so that a re-read returns rows that an earlier pass already
		// returned.
		if (distinctFilter != null)
			distinctFilter.clear();
	}

	/**
	 * Fills dest with the next top row and, once the top rows run out, with the next bottom row.
	 * Returns null when both are done. Top values are converted only when their column differs
	 * from the merged one.
	 */
	private ValueList fetchUnionRow(IResultSet rowSet, ValueList dest) throws Exception {
		// the initial rowset returns rows until no more OR there's recursion.
		if (!recursionExhausted) {
			ValueList nextRow = super.readRow(rowSet, dest);

			if (nextRow != null) {
				// Do any transformations necessary for the union.
				for (int i = 0; i < rowSet.getColumnCount(); i++) {
					Object value = rowSet.getValue(i);
					Object newValue = convertValue(topColumns[i], resultColumns[i], value);
					
					// The check is by identity, so only values the converter replaced are
					// rewritten in the row.
					if (value != newValue)
						dest.set(i, new DoubleValue(newValue, resultColumns[i].getDataType(), isUseRsbTime()));
				}

				return nextRow;
			}

			// once rows from a recursive statement are exhausted, restart bottom
			if (isBufferFull()) {
				// recursionExhausted stops the top cursor from being read again on later calls.
				// restart() makes the cursor's next advance start a pass counted from the rows
				// gathered so far.
				recursionExhausted = true;
				recursionHandler.restart();				
			}
		}
				
		// If the bottom cursor has not been positioned,
		// it can only continue when the bottom query is to be restarted.
		if (!bottomPositioned) {
			// Without a restart, an unpositioned bottom cursor means it has already been read to
			// the end.
			if (!restartBottom)
				return null;
				
			// Re-run the query that queries the bottom.
			int pagingMode = this.pagingMode;
			bottomResult = executeUnionQuery(recursionHandler, bottomStatement, context, rowBuffer, pagingMode, isBufferFull() ? "recursive" : "bottom");

			isPagingSupported();
			
			// The flag is cleared so that later calls reuse this result instead of running the
			// query again.
			restartBottom = false;
		}

		// No more bottom rows: the bottom cursor is no longer positioned.
		if (!bottomResult.next()) {
			bottomPositioned = false;
			return null;
		}

		int numberOfValues = bottomResult.getColumnCount();

		// Add the values from the bottom recordset to the row.
		for (int i = 0; i < numberOfValues; i++) {
			Object value = bottomResult.getValue(i);
			Object newValue = convertValue(bottomColumns[i], resultColumns[i], value);
 
			dest.addItem(new DoubleValue(newValue, resultColumns[i].getDataType(), isUseRsbTime()));
		}

		return dest;
	}
	
	/**
	 * Get the next row from the current
	 * statements. First get a row from the top, then from the
	 * bottom. If the bottom has no more rows then position over
	 * the top and get another row from the bottom.
	 */
	@Override
	protected ValueList readRow(IResultSet rowSet, ValueList dest) throws Exception {
		ValueList nextUnionRow;
		
		do {			
			// Perform row transformations.
			dest.clear();			
			nextUnionRow = fetchUnionRow(rowSet, dest);
			
			if (nextUnionRow == null)
				break;
			
			if (distinctFilter == null)
				break;
			
			// skip rows already returned by a DISTINCT (UNION) rowset
			if (distinctFilter.addRecord(nextUnionRow))
				break;
			
		} while (true);
		
		return nextUnionRow;
	}

	private Object convertValue(ColumnInfo srcColumn, ColumnInfo dstColumn, Object value) throws Exception {
		Object newValue = value;
		
		// Columns are compared by identity. Any side whose column differs from the merged one is
		// converted through its string form to the target type and scale.
		if (srcColumn != dstColumn)
			newValue = converter.convertToObject(converter.convertToString(value), dstColumn.getDataType(), dstColumn.getScale());
		
		return newValue;
	}
	
	@Override
	public void setVariable(Variable handler) {
		this.recursionHandler = handler;
	}
	
	@Override
	protected void watchNextPage(IResultSet result, INextPageWatcher pageWatcher) {
		result.addNextPageWatcher(pageWatcher);
		
    	if (this.bottomResult != null)
    		bottomResult.addNextPageWatcher(pageWatcher);
	}
	
	@Override
	protected boolean keepFetching(List<ValueList> loadedRows) throws Exception {
		
		// a recursive union feeds the loaded rows back to the recursion handler.
		if (isBufferFull() && (loadedRows != null)) {
			recursionHandler.addRows(loadedRows);
			
			// Keep going while this batch added rows or more rows remain. Rows still queued in the
			// handler also keep the loop going.
			return ((loadedRows.size() > 0) || hasMoreData() || !recursionHandler.isEmpty());
		}
		else
			return true;
	}

	@Override
	protected boolean hasMoreData() {
		return !isBufferFull(); // recursive rowset gets rows from recursionHandler
	}
	
	/**
	 * Serves as the bottom result of a recursive union. It returns rows queued by keepFetching one
	 * at a time and counts recursion passes, so that a query that never ends stops with an error
	 * after maxRecursion passes.
	 */
	class RecursiveCursor implements Variable, IResultSet {

		/**
		 * Current row
		 */
		private	ValueList currentRow;
		
		class RowQueue {
			private Queue<ValueList> items;
			
			private RowQueue() {
				this.items = new LinkedList<ValueList>();
			}
			public int size() {
				return this.items.size();
			}
			public void add(ValueList row) {
				this.items.add(row);
			}
			public ValueList poll() {
				return this.items.poll();
			}
			public void clear() {
				this.items.clear();
			}			
		}
		
		// rows waiting to be returned
		private RowQueue rowQueue = new RowQueue();
		
		// columns in the schema
		private ColumnInfo[] columns;
		
		// The count of recursion passes
		private int recursionDepth = 0;
		
		// The count of rows in the recursion pass
		private int rowsInPass;
		
		// The count of rows remaining in the recursion pass
		private int rowsRemaining;

		// If a restart has been signaled.
		private boolean restartPending;
		
		// The maximum number of passes that can be tolerated before the query gets exhausted.
		private int maxRecursion;
		
		public RecursiveCursor(int maxRecursion) {
			this.maxRecursion = maxRecursion;
		}
		
		/**
		 * Update the recursion status under the following conditions:
		 * 1. A recursion pass has completed. In this case,
		 * 	  the pass counter must be incremented.
		 * 2. A restart has been signaled.
		 * 
		 * @throws Exception	Thrown if the number of passes exceeds the maximum
		 * 						that can be tolerated by the query.
		 */
		private void advanceRecursion() throws Exception {
			// The first advance after a restart only starts a pass. It does not count a row or a
			// pass.
			if (restartPending) {
				// Start a pass with the rows counted so far.
				this.rowsRemaining = this.rowsInPass; // need to persist the rows that will be in this pass
				this.rowsInPass = 0; // zap the running count of rows; they will be regenerated
				this.restartPending = false;
			} else {
				// Example: 3 rows in a pass give rowsRemaining 3, 2, 1, 0. At 0 the depth goes up
				// by one, and the rows collected meanwhile become the next pass.
				--this.rowsRemaining;
				
				if (this.rowsRemaining <= 0) {
					// a pass has completed.
					
					// increment the pass index
					++this.recursionDepth;
					
					// the pass index must be within the limit, otherwise will throw an exception
					if (this.recursionDepth >= maxRecursion)
						throw new Exception("The maximum recursion " + maxRecursion + " has been exhausted before statement completion.");
					
					this.rowsRemaining = this.rowsInPass; // need to persist the rows that will be in this pass
					this.rowsInPass = 0; // zap the running count of rows; they will be regenerated
				}
			}
		}
		
		@Override
		public boolean previous() throws Exception {
			return false;
		}

		@Override
		public boolean next() throws Exception {
			this.currentRow = null;
			
			if (this.rowQueue.size() > 0) {
				this.currentRow = this.rowQueue.poll();

				advanceRecursion();
			}
			
			return (currentRow != null);
		}
		
		@Override
		public boolean absolute(int rowNumber) throws Exception {
			// This moves to no row, and reports true only if there are queued rows left to read.
			this.currentRow = null;
			return (this.rowQueue.size() > 0);
		}
		
		@Override
		public void close() throws Exception {			
		}
		
		@Override
		public boolean isEmpty() {
			return (this.rowQueue.size() == 0);
		}
		
		@Override
		public ColumnInfo[] getMetadata() throws Exception {
			return this.columns;
		}
		
		@Override
		public Object getValue(int column) throws Exception {
			return (this.currentRow == null ? null : this.currentRow.getItem(column).getValue());
		}
		
		@Override
		public Object getValue(int column, int sqlType) throws Exception {
			return getValue(column);
		}

		@Override
		public void addRows(List<ValueList> rows) {			
			// Queue the rows and count them for the next recursion pass.
			for (ValueList row : rows)
				this.rowQueue.add(row);
			
			rowsInPass += rows.size();
		}

		@Override
		public void restart() {
			this.restartPending = true;
		}

		@Override
		public void setColumns(ColumnInfo[] columns) {
			this.columns = columns;
		}

		@Override
		public void addNextPageWatcher(INextPageWatcher nextPageWatcher) {
		}

		@Override
		public int getColumnCount() {
			// Valid only after setColumns, which getColumns calls. Before that, columns is null.
			return this.columns.length;
		}

		@Override
		public int getRowsAffected() throws Exception {
			return this.rowQueue.size();
		}
	}
}
