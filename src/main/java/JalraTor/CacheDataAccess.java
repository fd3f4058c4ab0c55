/*
 * Keeps tables and rows in memory and serves them through the IDataAccess contract. Metadata,
 * transaction and statement-preparation calls go to the next access when one is set, and otherwise
 * fall back to fixed defaults. executeQuery reads the parsed statement: a select looks up the
 * cached table, keeps the rows that pass its WHERE test (matchesCriteria) and wraps them in a
 * result set, while insert, create, drop and delete change the TableCache list. Tables are matched
 * on catalog, schema and name first, then on name alone. A static lock orders cache changes and
 * select lookups across every instance.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CacheDataAccess implements CachedTableSource, IDataAccess {
	public static final String LAST_RESULT_INFO_KEY = "LastResultInfo";
	public static final String SUCCESS_KEY = "Success";
	public static final String ERROR_STATUS_CODE_KEY = "ErrorStatusCode";
	public static final String ERROR_MESSAGE_KEY = "ErrorMessage";
	public static final String ERROR_DESCRIPTION_KEY = "ErrorDescription";
	/**
	 * Operation suffixes that stripOperationSuffix removes from the end of a name; the match is
	 * case-sensitive.
	 */
	public static final String INSERT_SUFFIX = "@INSERT";
	public static final String UPDATE_SUFFIX = "@UPDATE";
	public static final String DELETE_SUFFIX = "@DELETE";
	public static final String UPSERT_SUFFIX = "@UPSERT";
	public static final int DEFAULT_ERROR_CODE = -100;
	/**
	 * Used both as the isolation level reported when there is no next access and as the updateRows
	 * row handle that makes it register the insert's columns again.
	 */
	public static final int MODE_DEFAULT = 0;
	/**
	 * Any row handle other than MODE_DEFAULT makes updateRows skip adding columns to a registry
	 * that already has a name index.
	 */
	public static final int MODE_SINGLE = 1;
	/**
	 * Static, so one monitor serializes inserts, drops, deletes, cacheTable and select lookups
	 * across all instances, even though each instance has its own tableCache.
	 */
	private static Object LOCK = new Object();
	private ConnectionContext connection;
	/**
	 * May be null; each delegating method then returns its own default (true, 0, an empty array,
	 * or null for key metadata).
	 */
	private IDataAccess nextAccess;
	/**
	 * Per-instance table store; it lives until clearCache or drop removes entries.
	 */
	private TableCache tableCache;

	public CacheDataAccess(IDataConnection conn, IDataAccess next) {
		// The connection must be a ConnectionContext; any other IDataConnection fails here
		// with a ClassCastException.
		connection = (ConnectionContext)conn;
		nextAccess = next;
		tableCache = new TableCache();
	}

	/**
	 * Same cast rule as the constructor; statements and result sets built afterwards use the new
	 * connection.
	 */
	public void setConnection(IDataConnection conn) {
		connection = (ConnectionContext)conn;
	}

	@Override
	public boolean getAutoCommit() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getAutoCommit();
		}
		return true;
	}

	@Override
	public void setAutoCommit(boolean flag) throws Exception {
		if (nextAccess != null) {
			nextAccess.setAutoCommit(flag);
		}
	}

	@Override
	public void beginTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.beginTransaction();
		}
	}

	@Override
	public void commitTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.commitTransaction();
		}
	}

	@Override
	public void rollbackTransaction() throws Exception {
		if (nextAccess != null) {
			nextAccess.rollbackTransaction();
		}
	}

	@Override
	public int getIsolationLevel() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getIsolationLevel();
		}
		return MODE_DEFAULT;
	}

	@Override
	public void setIsolationLevel(int level) throws Exception {
		if (nextAccess != null) {
			nextAccess.setIsolationLevel(level);
		}
	}

	/**
	 * Nothing is cleared here; the cached tables survive a reset, and only clearCache empties
	 * them.
	 */
	@Override
	public void reset() throws Exception {
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		if (nextAccess != null) {
			return nextAccess.getCatalogs();
		}
		return new CatalogInfo[0];
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getSchemas(catalog);
		}
		return new SchemaInfo[0];
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String tableName, String[] types) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getTables(catalog, schema, tableName, types);
		}
		return new TableInfo[0];
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
		// Column metadata comes only from the cache, never from the next access; a table that is
		// not cached yields an empty array.
		SqlTable table = SqlTable.createBuilder(catalog, schema, tableName).build();
		ColumnRegistry columns = findTable2(table, false);
		if (columns == null) {
			return new ColumnInfo[0];
		}
		return columns.getColumnInfos();
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String tableName) throws Exception {
		// Without a next access this returns null, not an empty array, so callers must check for
		// null here and in getForeignKeys.
		if (nextAccess != null) {
			return nextAccess.getPrimaryKeys(catalog, schema, tableName);
		}
		return null;
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String tableName, int direction) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getForeignKeys(catalog, schema, tableName, direction);
		}
		return null;
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String tableName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getIndexes(catalog, schema, tableName);
		}
		return new IndexInfo[0];
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procedureName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getProcedures(catalog, schema, procedureName);
		}
		return new SpInfo[0];
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedureName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getProcedureParameters(catalog, schema, procedureName);
		}
		return new SpParameterInfo[0];
	}

	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String functionName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getFunctions(catalog, schema, functionName);
		}
		return new SpInfo[0];
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String procedureName) throws Exception {
		if (nextAccess != null) {
			return nextAccess.getFunctionParameters(catalog, schema, procedureName);
		}
		return new SpParameterInfo[0];
	}

	@Override
	public IDataStatement createStatement(SQLQuery query) throws Exception {
		// Falls back to a local DataStatement both when there is no next access and when the next
		// access returns null.
		IDataStatement statement = null;
		if (nextAccess != null) {
			statement = nextAccess.createStatement(query);
		}
		if (statement == null) {
			statement = new DataStatement(connection, query);
		}
		return statement;
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement stmt) throws Exception {
		if (nextAccess != null) {
			return nextAccess.prepareQuery(stmt);
		}
		return null;
	}

	@Override
	public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection parameters, int timeout) throws Exception {
		// Select is tested first and returns its own result set; insert reports 1 record affected;
		// create, drop, delete and any other statement report 0.
		SqlParser query = stmt.getQuery().getQuery();
		int recordsAffected = 0;
		if (query.getSelect() != null) {
			return executeSelect(query, parameters);
		} else if (query.getInsert() != null) {
			// The insert may add a new table and always appends a row, so it runs under the shared
			// lock.
			synchronized (LOCK) {
				recordsAffected = executeInsert(query.getInsert(), parameters);
			}
		} else if (query.getCreateTable() != null) {
			createTable(query.getCreateTable());
		} else if (query.getDrop() != null) {
			dropTable(query.getDrop());
		} else if (query.getDelete() != null) {
			deleteRows(query.getDelete(), parameters);
		}
		return createEmptyResult(recordsAffected);
	}

	@Override
	public void testConnection() throws Exception {
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public void disconnect() throws Exception {
	}

	@Override
	public IDataAccess getNext() throws Exception {
		return nextAccess;
	}

	@Override
	public void cancelQuery(IDataStatement stmt) throws Exception {
	}

	public void clearCache() {
		tableCache.clear();
	}

	/**
	 * The row references are copied into a new array, so rows added later do not show up in the
	 * returned array; an uncached table gives an empty array.
	 */
	public ResultRow[] getRows(SqlTable table) throws Exception {
		ColumnRegistry columns = findTable2(table, false);
		if (columns != null) {
			List rows = columns.getRows();
			return (ResultRow[])rows.toArray(new ResultRow[rows.size()]);
		}
		return new ResultRow[0];
	}

	public int updateRows(ColumnRegistry columns, SqlCollection<SqlColumn> cols, Vector values, int rowHandle) throws Exception {
		return updateRows(columns, cols, null, values, rowHandle);
	}

	/**
	 * Appends exactly one row and always returns 1. A registry that has no name index yet gets the
	 * columns and names through buildRowMap. One that already has an index gets the columns added
	 * again, but only in MODE_DEFAULT.
	 */
	public int updateRows(ColumnRegistry columns, SqlCollection<SqlColumn> cols, ArrayList<String> names, Vector values, int rowHandle) throws Exception {
		HashMap nameToIndex = columns.getNameIndex();
		if (nameToIndex == null) {
			nameToIndex = buildRowMap(columns, cols, names);
		} else {
			if (rowHandle == MODE_DEFAULT) {
				int colCount = cols.size();
				for (int i = 0; i < colCount; i++) {
					SqlColumn col = cols.get(i);
					columns.addSqlColumn(col);
				}
			}
		}
		// values is positional: each entry sits at the index that nameToIndex gives for its
		// column.
		AttributeMap rowData = new AttributeMap(false, nameToIndex, values, null);
		// Every cached row gets the same empty key string, so rows are not told apart by key.
		RowKey key = new RowKey("", rowData);
		ItemAdapter rowSetEntry = new ItemAdapter(key, true);
		columns.addRow(rowSetEntry);
		return 1;
	}

	@Override
	public ColumnRegistry getCachedTable(SqlTable table) throws Exception {
		return findTable2(table, false);
	}

	public ColumnRegistry findTable(SqlTable table, boolean canCreate) throws Exception {
		return findTable2(table, canCreate);
	}

	public boolean removeTable(ColumnRegistry table) {
		return tableCache.removeTable(table);
	}

	/**
	 * Dropping a table that is not cached does nothing. Otherwise one entry is removed, preferring
	 * a full catalog, schema and name match over a name-only match.
	 */
	public void dropTable(SqlDropStatement drop) throws Exception {
		SqlTable table = drop.getTable();
		synchronized (LOCK) {
			if (tableCache.containsTable(table)) {
				tableCache.removeTableByName(table);
			}
		}
	}

	/**
	 * Keeps the rows that fail the WHERE test and rebuilds the table from them. A DELETE with no
	 * WHERE has a null criteria, which matchesCriteria treats as a match, so every row is removed.
	 * An uncached table is left alone without error.
	 */
	public void deleteRows(SqlDeleteStatement del, QueryParameterCollection parameters) throws Exception {
		SqlTable table = del.getTable();
		synchronized (LOCK) {
			if (tableCache.containsTable(table)) {
				ColumnRegistry entry = tableCache.findTable(table);
				if (entry != null) {
					List<ResultRow> kept = new ArrayList();
					for (ResultRow row : entry.getRows()) {
						if (!matchesCriteria(row, del.getCriteria(), parameters)) {
							kept.add(row);
						}
					}
					// The survivors are collected first and re-added after clearRows, so the row
					// list is never changed while it is being iterated.
					entry.clearRows();
					for (ResultRow row : kept) {
						entry.addRow(row);
					}
				}
			}
		}
	}

	public void createTable(SqlCreateTableStatement create) throws Exception {
		SqlTable table = create.getTable();
		// An existing table raises an error unless the statement says IF NOT EXISTS.
		if (tableCache.containsTable(table) && !create.getCreateIfNotExists()) {
			throw ErrorFactory4.createException("ExecuteException", "The table [{0}] already exists.", new Object[]{table.getName()});
		}
		List<ColumnInfo> columns = new ArrayList();
		// Ordinals follow definition order: CREATE TABLE t (a, b, c) gives a=0, b=1, c=2.
		int ordinal = 0;
		for (SqlColumnDefinition colDef : create.getColumnDefinitions()) {
			// Nullability is passed as the text "true" or "false", and the key flag and scale come
			// straight from the definition.
			ColumnInfo ci = TypeNames.createColumnInfoSized(null, null, table.getName(),
					colDef.ColumnName, colDef.ColumnSize, ordinal++, colDef.getDataTypeAsRSBType(),
					colDef.IsKey, false, colDef.IsNullable ? "true" : "false", "", "",
					colDef.Scale, false, "false", false);
			columns.add(ci);
		}
		ColumnRegistry table2 = new ColumnRegistry(table, columns);
		cacheTable(table2);
	}

	/**
	 * Null or empty names come back unchanged; any other name goes through
	 * TypeNames.stripTableSuffix.
	 */
	private static String quoteIdentifier(String name) {
		if (!StringUtils3.isNullOrEmpty(name)) {
			name = TypeNames.stripTableSuffix(name);
		}
		return name;
	}

	private void cacheTable(ColumnRegistry columns) throws Exception {
		synchronized (LOCK) {
			tableCache.addTable(columns);
		}
	}

	/**
	 * Only the table lookup runs under the lock; filtering and result building then work on the
	 * row list that was returned. An uncached table gives no rows and no columns.
	 */
	private IResultSet executeSelect(SqlParser query, QueryParameterCollection parameters) throws Exception {
		SqlQueryStatement sqs = query.getSelect();
		String sqlTableName = sqs.getTableName();
		List<ResultRow> rows = new ArrayList();
		ColumnInfo[] colInfos = null;
		synchronized (LOCK) {
			ColumnRegistry columns = findTable2(sqs.getTable(), false);
			if (columns != null) {
				rows = columns.getRows();
				colInfos = columns.getColumnInfos();
			}
		}
		if (colInfos == null) {
			colInfos = new ColumnInfo[0];
		}
		List<ResultRow> rows2 = filterRows(rows, sqs.getCriteria(), parameters);
		// Keyed by the lower-cased table name so the wildcard resolver can expand column lists
		// from the cached column infos.
		Hashtable tableMap = new Hashtable();
		tableMap.put(sqlTableName.toLowerCase(), new CachedColumns(colInfos));
		// The resolved query replaces the parsed one, and its select drives the result set.
		query = SqlWildcardResolver.resolveNestedQueries(query, tableMap, null);
		CachedResultSet2 rs2 = new CachedResultSet2(connection, query.getSelect(), rows2);
		// Hands the result set the same marker that executeInsert stores in place of null values.
		rs2.setNullValue(Constants2.NULL_VALUE);
		rs2.setSchemaColumns(tableMap);
		return new ResultSetWrapper(rs2);
	}

	/**
	 * Creates the table on first insert, registers the insert's columns, and fills one row.
	 * Placeholders bind to parameters in column order, and literals are evaluated. Example: INSERT
	 * INTO t (a, b) VALUES (?, 5) with one parameter 'x' sets a to "x" (paramIndex goes 0 to 1)
	 * and b to "5".
	 */
	private int executeInsert(SqlInsertStatement insert, QueryParameterCollection parameters) throws Exception {
		String tableName = null;
		new ArrayList(insert.getColumns().size());
		SqlTable sqlTable = insert.getTable();
		ColumnRegistry columns = findTable2(sqlTable, true);
		SqlCollection<SqlColumn> cols = insert.getColumns();
		int colCount = cols.size();
		for (int i = 0; i < colCount; i++) {
			SqlColumn col = cols.get(i);
			columns.addSqlColumn(col);
		}
		int paramIndex = 0;
		Vector values = new Vector(columns.size());
		// setSize pre-fills every slot with null so values.set can write at any column index;
		// columns not named in the insert stay Java null.
		values.setSize(columns.size());
		for (int colNum = 0; colNum < colCount; colNum++) {
			SqlColumn col = cols.get(colNum);
			int dataIndex = columns.getColumnIndex(col.getColumnName());
			String val = null;
			int parameterCount = parameters == null ? 0 : parameters.size();
			// The cast fails with a ClassCastException for any value expression that is not an
			// SqlValueExpression.
			if (((SqlValueExpression)col.getValueExpr()).isParameter()) {
				// More placeholders than supplied parameters, or a null parameter, raises a
				// ConnectorException naming the parameter.
				if (paramIndex >= parameterCount) {
					throw new ConnectorException("CDataStatement", ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression)col.getValueExpr()).getParameterName()}));
				}
				QueryParameter sp = parameters.get(paramIndex++);
				if (sp == null) {
					throw new ConnectorException("CDataStatement", ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression)col.getValueExpr()).getParameterName()}));
				}
				val = SqlValue.getValueAsString(sp.getOriginalValue(), null, connection.getDateFormats(), Locale.getDefault());
			} else {
				SqlValue colValue = col.evaluateValue();
				if (SqlValueType.NULL == colValue.getValueType()) {
					val = null;
				} else {
					val = colValue.getValueAsString(null);
				}
			}
			// An explicit NULL is stored as the NULL_VALUE marker, unlike an omitted column, which
			// stays Java null.
			if (val == null) {
				val = Constants2.NULL_VALUE;
			}
			values.set(dataIndex, val);
		}
		updateRows(columns, insert.getColumns(), values, MODE_DEFAULT);
		return 1;
	}

	/**
	 * With canCreate, a missing table is added as a registry with no column list yet. Otherwise a
	 * missing table gives null. The lookup prefers a full catalog, schema and name match.
	 */
	private ColumnRegistry findTable2(SqlTable sqlTable, boolean canCreate) throws Exception {
		ColumnRegistry table;
		if (tableCache.containsTable(sqlTable)) {
			table = tableCache.findTable(sqlTable);
		} else if (!canCreate) {
			return null;
		} else {
			table = new ColumnRegistry(sqlTable, null);
			tableCache.addTable(table);
		}
		return table;
	}

	private IResultSet createEmptyResult(int recordsAffected) throws Exception {
		// A result with no columns whose row limit carries the affected-record count.
		return new ResultSetBuilder2(connection, null).limitRows(recordsAffected).getResultSet();
	}

	/**
	 * Keeps the rows that pass matchesCriteria, in their original order.
	 */
	private List<ResultRow> filterRows(List<ResultRow> rows, SqlConditionNode where, QueryParameterCollection parameters) throws Exception {
		List<ResultRow> rows2 = new ArrayList();
		for (ResultRow row : rows) {
			if (matchesCriteria(row, where, parameters)) {
				rows2.add(row);
			}
		}
		return rows2;
	}

	/**
	 * AND and OR recurse; any other condition node, and a null expression, count as a match.
	 * Equality ignores case; other operators compare through the engine's value comparer.
	 */
	private boolean matchesCriteria(ResultRow row, SqlExpression expression, QueryParameterCollection parameters) throws Exception {
		if (expression instanceof SqlCondition) {
			if (((SqlCondition)expression).getLogicOp() == SqlLogicalOperator.And) {
				return matchesCriteria(row, ((SqlCondition)expression).getLeft(), parameters) && matchesCriteria(row, ((SqlCondition)expression).getRight(), parameters);
			}
			if (((SqlCondition)expression).getLogicOp() == SqlLogicalOperator.Or) {
				return matchesCriteria(row, ((SqlCondition)expression).getLeft(), parameters) || matchesCriteria(row, ((SqlCondition)expression).getRight(), parameters);
			}
		} else if (expression instanceof SqlCriteria) {
			SqlCriteria criteria = (SqlCriteria)expression;
			// A formula column on either side aborts the whole select or delete with an exception.
			if ((criteria.getLeft() instanceof SqlFormulaColumn) || (criteria.getRight() instanceof SqlFormulaColumn)) {
				throw ErrorFactory4.createException("", "This query expression is not supported.", new Object[0]);
			} else {
				String rightVal = null;
				Object right = null;
				// Any failure while resolving the right side is swallowed and leaves right and
				// rightVal null.
				try {
					// A parameter named by the right side takes precedence over evaluating the
					// right expression.
					QueryParameter param = CriteriaUtil.findParameter(parameters, criteria.getResolvedRightName());
					if (param != null) {
						right = param.getOriginalValue();
						rightVal = SqlValue.getValueAsString(right, null, connection.getDateFormats(), Locale.getDefault());
					} else {
						rightVal = criteria.getRight() == null ? null : criteria.getRight().evaluate().getValueAsString(null);
						right = criteria.getRight() == null ? null : SqlUtilities.getObjectFromSqlValue(criteria.getRight().evaluate());
					}
				} catch (Exception ex) {
				}
				String leftName = criteria.getResolvedLeftName();
				// The column name is normalized before the row lookup; a ConnectorException from
				// the lookup leaves leftVal null.
				leftName = StringUtils3.normalizeName(leftName, true);
				String leftVal = null;
				try {
					leftVal = row.getAttribute(leftName);
				} catch (ConnectorException ex) {
				}
				// For other operators the comparer receives the original right object, not its
				// string form.
				if (criteria.getOperator() != ComparisonType.EQUAL) {
					// Numbers compare by value and text as text; the stored NULL marker is NULL.
					return Boolean.TRUE.equals(new DefaultValueComparer(connection.getServerConverter()).compare(
							Constants2.NULL_VALUE.equals(leftVal) ? null : leftVal, right, criteria.getOperator()));
				}
				// With no right value, equality holds only when the row's attribute came back
				// null. That happens for a column omitted at insert, but not for one stored as the
				// NULL_VALUE marker.
				if (rightVal == null) {
					return leftVal == null;
				}
				// Case-insensitive text match: a stored "ABC" matches WHERE name = 'abc'.
				return rightVal.equalsIgnoreCase(leftVal);
			}
		}
		// Also reached for a condition whose operator is neither And nor Or.
		return true;
	}

	/**
	 * Registers every insert column, records the given names, and returns the registry's resulting
	 * name index.
	 */
	private HashMap buildRowMap(ColumnRegistry table, SqlCollection<SqlColumn> cols, ArrayList<String> origCaps) {
		for (SqlColumn col : cols) {
			table.addSqlColumn(col);
		}
		table.setNames(origCaps);
		return table.getNameIndex();
	}

	/**
	 * Strips at most one suffix, tested in the order INSERT, UPDATE, DELETE, UPSERT.
	 * "Orders@INSERT" becomes "Orders", while "A@UPDATE@INSERT" becomes "A@UPDATE". A null name
	 * throws.
	 */
	public static String stripOperationSuffix(String name) {
		if (name.endsWith(INSERT_SUFFIX)) {
			name = name.substring(0, name.length() - INSERT_SUFFIX.length());
		} else if (name.endsWith(UPDATE_SUFFIX)) {
			name = name.substring(0, name.length() - UPDATE_SUFFIX.length());
		} else if (name.endsWith(DELETE_SUFFIX)) {
			name = name.substring(0, name.length() - DELETE_SUFFIX.length());
		} else if (name.endsWith(UPSERT_SUFFIX)) {
			name = name.substring(0, name.length() - UPSERT_SUFFIX.length());
		}
		return name;
	}

	/**
	 * A plain list searched linearly; addTable does not check for an existing entry, so two
	 * registries with the same name can coexist.
	 */
	class TableCache {
		private ArrayList<ColumnRegistry> tables = new ArrayList();

		/**
		 * Two passes: a full catalog, schema and name match first, then name alone. So a lookup of
		 * cat.dbo.Orders still finds a table cached as just Orders.
		 */
		public boolean containsTable(SqlTable table) {
			if (table == null) {
				return false;
			}
			for (ColumnRegistry table2 : tables) {
				if (isSameTable(table2.getTable(), table)) {
					return true;
				}
			}
			for (ColumnRegistry table2 : tables) {
				if (StringUtils3.areEqual(table2.getTable().getName(), table.getName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Same two-pass order as containsTable; the first registry hit in list order wins.
		 */
		public ColumnRegistry findTable(SqlTable table) {
			if (table == null) {
				return null;
			}
			for (ColumnRegistry table2 : tables) {
				if (isSameTable(table2.getTable(), table)) {
					return table2;
				}
			}
			for (ColumnRegistry table2 : tables) {
				if (StringUtils3.areEqual(table2.getTable().getName(), table.getName())) {
					return table2;
				}
			}
			return null;
		}

		public void addTable(ColumnRegistry table) {
			tables.add(table);
		}

		/**
		 * Removes by the registry object itself, not by name; returns false if it is not in the
		 * list.
		 */
		public boolean removeTable(ColumnRegistry table) {
			return tables.remove(table);
		}

		/**
		 * Removes only the first match, preferring a full match; any duplicate entries with the
		 * same name stay cached.
		 */
		public void removeTableByName(SqlTable table) {
			if (table == null) {
				return;
			}
			int i = -1;
			for (int idx = 0; idx < tables.size(); idx++) {
				ColumnRegistry entry = tables.get(idx);
				if (isSameTable(entry.getTable(), table)) {
					i = idx;
					break;
				}
			}
			if (i == -1) {
				for (int idx = 0; idx < tables.size(); idx++) {
					ColumnRegistry entry = tables.get(idx);
					if (StringUtils3.areEqual(entry.getTable().getName(), table.getName())) {
						i = idx;
						break;
					}
				}
			}
			if (i == -1) {
				return;
			}
			tables.remove(i);
		}

		public void clear() {
			tables.clear();
		}

		/**
		 * All three parts must pass StringUtils3.areEqual.
		 */
		private boolean isSameTable(SqlTable t1, SqlTable t2) {
			if (!StringUtils3.areEqual(t1.getCatalog(), t2.getCatalog())) {
				return false;
			}
			if (!StringUtils3.areEqual(t1.getSchema(), t2.getSchema())) {
				return false;
			}
			if (!StringUtils3.areEqual(t1.getName(), t2.getName())) {
				return false;
			}
			return true;
		}
	}
}
