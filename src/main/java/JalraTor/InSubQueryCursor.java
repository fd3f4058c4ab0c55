package JalraTor;

import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs an IN subquery and gathers its single column into distinct values, holding the result set
 * open across calls when rows remain beyond the limit.
 */
public class InSubQueryCursor extends ScalarSubQuery implements SubQueryResult {

	private IResultSet cachedResult2;

	private int rowLimit;

	private boolean fetchAll;

	private boolean fetched;

	private boolean pendingClose;

	InSubQueryCursor(SqlSubQueryExpression sqlExpr, String aliasName, ExprNode cursorRef,
			boolean handleSqlNull, QueryContext provider, ExecutionContext queryCtx) {
		super(sqlExpr, aliasName, cursorRef, handleSqlNull, true, provider, queryCtx);

		String cursorAlias = this.commonAlias(cursorRef);
		if (cursorAlias != null) {
			// Registering under one common alias lets the query context find this cursor from that
			// table.
			queryCtx.registerSubQuery(cursorAlias, sqlExpr, this);
		}

		this.rowLimit = provider.getSessionContext().getSubQueryRowLimit();
		// Starts by fetching everything; disableFetchAll turns the row limit on.
		this.fetchAll = true;
	}

	// Returns the table alias shared by all referenced columns, or null if they differ.
	private String commonAlias(ExprNode cursorRef) {
		if (cursorRef == null) {
			return null;
		}

		List sqlColumns = DefaultResultHandler.collectColumns(cursorRef);
		if (sqlColumns.size() == 0) {
			return null;
		}

		String alias = null;
		Iterator it = sqlColumns.iterator();

		while (it.hasNext()) {
			ColumnRef sqlFullColRef = (ColumnRef) it.next();
			// Outer references belong to the enclosing query, so they do not affect the shared
			// alias.
			if (sqlFullColRef.isOuterReference()) {
				continue;
			}

			if (alias == null) {
				alias = sqlFullColRef.getTable().getAlias();
			} else if (!StringUtil2.equalsIgnoreCase(alias, sqlFullColRef.getTable().getAlias())) {
				return null;
			}
		}

		return alias;
	}

	private boolean captureRowLimit(IResultSet result) throws Exception {
		// A limit of -2 means "take the page size of the first result"; a page size of 0 or less
		// turns into -1, which means unlimited.
		if (this.rowLimit == -2 && result instanceof IPageResult) {
			this.rowLimit = readResult(result);
			if (this.rowLimit <= 0) {
				this.rowLimit = -1;
			}
		}

		return true;
	}

	@Override
	public void resolveParameter(ExecutionContext queryCtx) throws Exception {
		super.resolveParameter(queryCtx);
	}

	@Override
	protected SqlColumnNode createRowSource(SqlSubQueryExpression sqlExpr, String aliasName, ExprNode cursorRef,
			boolean handleSqlNull, QueryContext provider, ExecutionContext queryCtx) {

		return new InSubQueryCursor(sqlExpr, aliasName, cursorRef, handleSqlNull, provider, queryCtx);
	}

	@Override
	protected boolean isValidResult(IResultSet dataSetObj) throws Exception {
		return dataSetObj.getColumnCount() == 1;
	}

	@Override
	protected boolean isRefreshable(boolean isDependent) {
		// Re-runs only dependent subqueries, and only when nothing is fetched yet and no close is
		// pending.
		return (isDependent && (!this.fetched && !this.pendingClose));
	}

	@Override
	protected IResultSet executeSubQuery(boolean closeDs, int flags) throws Exception {
		// A result still open from an earlier call is resumed rather than executed again.
		if (this.cachedResult2 != null) {
			return this.cachedResult2;
		}

		return super.executeSubQuery(closeDs, flags);
	}

	protected boolean checkResult(IResultSet dataSetObj) throws Exception {
		if (this.cachedResult2 != null) {
			return true;
		} else {
			// Moves to the first row; an empty result gives false, so no values are read.
			return dataSetObj.next() && this.captureRowLimit(dataSetObj);
		}
	}

	protected boolean withinLimit(int rowCount) {
		// A limit of 0 or less means no cap; with a limit of 100, reading stops after 100 rows.
		return this.fetchAll || this.rowLimit <= 0 || rowCount < this.rowLimit;
	}

	protected void setCache(boolean dependent, IResultSet dataSetObj) {
		// The close is pending only when this call read to the end and had no earlier open result.
		this.pendingClose = (this.cachedResult2 == null && !dependent);
		this.cachedResult2 = (dependent ? dataSetObj : null);
		this.fetched = true;
	}

	@Override
	protected Value parseResult(IResultSet dataSetObj) throws Exception {
		if (dataSetObj == null) {
			return null;
		}

		int colType = dataSetObj.getMetadata()[0].getDataType();
		OrderedValueMap values = new OrderedValueMap(colType, this.getContext());

		int rowCount = 0;
		boolean dependent = this.checkResult(dataSetObj);
		Value valueObj;

		// Here dependent means another row is available.
		while (dependent && this.withinLimit(rowCount)) {
			rowCount++;

			Object obj = dataSetObj.getValue(0);
			// SQL nulls are dropped and duplicates are added once, so the map keeps the first-seen
			// order of distinct values.
			if (obj != null) {
				valueObj = new DoubleValue(obj, colType, this.getContext().useRsbTime());
				values.addIfAbsent(valueObj);
			}

			dependent = dataSetObj.next();
		}

		// rows left unread keep the result set open for the next call
		this.setCache(dependent, dataSetObj);
		return values;
	}

	@Override
	public boolean keepOpen() {
		return this.cachedResult2 != null;
	}

	/**
	 * Clears the fetched flag; without forcing, the open result is kept and the return says
	 * whether one exists.
	 */
	public boolean resetCache(boolean forceCacheReset) {
		this.fetched = false;

		if (forceCacheReset) {
			this.cachedResult2 = null;
		} else {
			return this.keepOpen();
		}

		return true;
	}

	public String toInClause(boolean isTopLevelColumn) throws Exception {
		return this.buildInClause(isTopLevelColumn);
	}

	public List<List<SqlExpression>> toInValues(boolean isTopLevelColumn) throws Exception {
		return this.buildValueList(isTopLevelColumn);
	}

	protected List<List<SqlExpression>> buildValueList(boolean isTopLevelColumn) throws Exception {
		OrderedValueMap values = (OrderedValueMap) this.getResult(isTopLevelColumn);
		// Null stands for both an empty subquery and one with only nulls; callers must handle that
		// rather than emit an empty list.
		if (values == null || values.size() == 0) {
			return null;
		}

		List<List<SqlExpression>> rt = new ArrayList();
		Iterator it = values.keySet().iterator();

		while (it.hasNext()) {
			Value val = (Value) it.next();
			if (val.isNull()) {
				continue;
			}

			String stringValue = this.getContext().getTypeConverter(false).convertToString(val.getValue());

			List<SqlExpression> sqlValueExprs = new ArrayList();
			sqlValueExprs.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, stringValue)));
			rt.add(sqlValueExprs);
		}

		return rt;
	}

	protected String buildInClause(boolean isTopLevelColumn) throws Exception {
		OrderedValueMap values = (OrderedValueMap) this.getResult(isTopLevelColumn);
		if (values == null || values.size() == 0) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("IN (");

		boolean isFirst = true;
		Iterator it = values.keySet().iterator();

		while (it.hasNext()) {
			Value val = (Value) it.next();
			if (val.isNull()) {
				continue;
			}

			if (!isFirst) {
				sb.append(", ");
			} else {
				isFirst = false;
			}

			String stringValue = this.getContext().getTypeConverter(false).convertToString(val.getValue());
			if (stringValue != null) {
				// Quotes are doubled so each value stays one SQL string literal, e.g. O'Hare
				// becomes 'O''Hare'.
				sb.append("'").append(stringValue.replace("'", "''")).append("'");
			}
		}

		// No non-null value was written, so no clause is produced instead of "IN (".
		if (isFirst) {
			return null;
		} else {
			sb.append(")");
			return sb.toString();
		}
	}

	@Override
	public boolean matches4(Object clsName) {
		return this.getExpression() == clsName
				|| this.getExpression() instanceof SqlSubQueryExpression && ((SqlSubQueryExpression) this.getExpression()).getQuery() == clsName;
	}

	public void executeSubQueryStatement() {
		this.fetchAll = true;
	}

	public void disableFetchAll() {
		this.fetchAll = false;
	}

	@Override
	public void reset() throws Exception {
		// While a result is open, reset is skipped so the remaining rows are not lost; closeCache
		// clears the result first, then resets.
		if (this.cachedResult2 != null) {
			return;
		}

		super.reset();
	}

	public void closeCache() throws Exception {
		if (this.cachedResult2 != null) {
			try {
				this.cachedResult2.close();
			} catch (Exception ex) {
				// Close failures are ignored so the cache reference is still cleared.
				;
			}

			this.cachedResult2 = null;
		}

		this.reset();
	}

	public static int readResult(IResultSet result) throws Exception {
		// Uses the paged set's own count, unwrapping a ResultSetBase that wraps one; any other
		// result gives 0.
		if (result instanceof PagedResultSet) {
			return ((PagedResultSet) result).getPageRowCount();
		} else if (result instanceof IPageResult) {
			if (result instanceof ResultSetBase) {
				IResultSet wrappedResultSet = ((ResultSetBase) result).getInnerRS();
				if (wrappedResultSet instanceof PagedResultSet) {
					return readResult(wrappedResultSet);
				}
			}

			return ((IPageResult) result).getRowsInPage();
		} else {
			return 0;
		}
	}
}
