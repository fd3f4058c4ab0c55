/*
 * Evaluates a sub-query as a single value inside an outer query. The constructor finds the first
 * QueryContext along the data-access chain. executeSubQuery builds a request for the sub-query's
 * statement within the outer query's request, fetches a result set limited to the context's row
 * limit, and rejects it unless isValidResult accepts it. getResult reads the value through
 * parseResult and caches it in result. Subclasses decide what counts as a valid result, how it
 * becomes a Value and how a new row source is built. evaluateRow reuses the cached value across
 * rows only when cacheResult is set.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

public abstract class ScalarSubQuery extends AliasedSqlExpression {
	private SqlSubQueryExpression subQuery;

	private QueryContext dataAccess;
	private ExecutionContext context;

	/**
	 * The last value read; null means the sub-query must run again on the next getResult.
	 */
	private Value result;
	private String alias;
	private boolean cacheResult;
	private boolean deterministic;

	private SqlStatement stmt;

	ScalarSubQuery(SqlSubQueryExpression subQuery, String alias, ExprNode parent, boolean deterministic, boolean cacheResult,
			QueryContext dataAccess, ExecutionContext context) {

		super(subQuery, parent, alias, alias);

		// Walk the chain to the first QueryContext, falling back to the given one
		IDataAccess access = dataAccess.getDataAccess();
		try {
			// Stops at the first link that is a QueryContext; an exception while walking
			// leaves whatever link was reached, and a null end falls back to the given instance.
			while (access != null && access instanceof QueryContext == false) {
				access = access.getNext();
			}
		} catch (Exception e) {
		}

		this.subQuery = subQuery;
		this.dataAccess = access == null ? dataAccess : (QueryContext) access;
		this.context = context;

		this.alias = alias;
		this.cacheResult = cacheResult;
		this.deterministic = deterministic;

	}

	protected abstract SqlColumnNode createRowSource(SqlSubQueryExpression subQuery, String alias, ExprNode parent,
			boolean deterministic, QueryContext dataAccess, ExecutionContext context);

	protected abstract boolean isValidResult(IResultSet resultSet) throws Exception;

	protected abstract Value parseResult(IResultSet resultSet) throws Exception;

	/**
	 * A derived table stands for the rows of its sub-query, where a plain sub-query stands for one
	 * value.
	 */
	public boolean isDerived() {

		return false;

	}

	/**
	 * Describes the result as one column, named by the alias, in this node's table.
	 */
	private ColumnInfo createColumnInfo(int index, int type) {

		return new MetaInfo(index, "", "", getTableName(), getTableName(), alias, alias, type, 0, 2000, 0, 0, false, false,
				false, true, true, false, false, null, null, null);

	}

	protected ColumnInfo copyColumnInfo(int index, ColumnInfo info) {

		return MetaInfo.createFrom(index, getTableName(), getTableName(), alias, alias, info);

	}

	protected ColumnInfo readColumnInfo(int index, int type) throws Exception {

		// The requested type is ignored; type 12 is always used.
		return this.createColumnInfo(index, 12);

	}

	protected QueryRequest executeQuery(SqlQueryStatement query, StatementPlan walker) throws Exception {

		return this.dataAccess.createResultQuery(this.context.getQueryRequest(), new SqlParser(query), null, walker);

	}

	protected boolean isRefreshable(boolean refresh) {

		return false;

	}

	protected IResultSet executeSubQuery(boolean refresh, int maxRows) throws Exception {

		QueryRequest query = this.executeSubQueryStatement();
		SqlStatement statement = query.getQuery().getQuery().getStatement();
		// The statement is kept in stmt and traced before the fetch, so it is logged even when the
		// fetch or the validity check fails.
		stmt = statement;

		Logging.tracerFor(context.getQueryRequest()).traceMessageLevel(
				"Preparing to execute correlated or scalar sub-query:\n\t" + stmt,
				TraceLevel.INFO);

		IResultSet resultSet = dataAccess.fetchResultSet(query, maxRows, false);

		if (!this.checkResult(resultSet)) {

			SqlBuilder builder = SqlBuilder.createBuilder();
			String sql = builder.build(statement);

			// The rejected statement is rebuilt as SQL text for the error message.
			throw new Exception("Sub-query result is wrong or not supported: " + sql);
		}

		return resultSet;

	}

	protected ExecutionContext getContext() {

		return context;

	}

	protected Value getResult(boolean refresh) throws Exception {

		// isRefreshable returns false here, so once a value is held it is returned until reset or
		// evaluateRow clears it.
		if (result != null && !this.isRefreshable(refresh)) {

			return result;

		} else {

			result = null;
			IResultSet resultSet = null;

			try {

				resultSet = this.executeSubQuery(refresh, context.getRowLimit());
				result = this.readResult(resultSet);

				return result;

			} finally {

				// The result set is closed on success and on failure alike, unless keepOpen
				// returns true, in which case it is left open.
				if (resultSet != null && !this.keepOpen()) {
					resultSet.close();
				}

			}

		}

	}

	public boolean keepOpen() {

		return false;

	}

	@Override
	public int getRowCount() {

		// Returns -99 while no value is held.
		return result != null ? result.getRowCount() : -99;

	}

	@Override
	public boolean isDeterministic() {

		// Deterministic when the node's own flag is set or its parent is deterministic.
		return getParent() != null && getParent().isDeterministic() || deterministic;

	}

	@Override
	public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
	}

	@Override
	public List<ChannelAccess> getChildren() {

		return null;

	}

	public boolean supportsCaching() {

		return true;

	}

	public int compareWith(Value other, QueryContext context) {

		try {

			// Only 0 or -1 is returned: 0 when the other is a ScalarSubQuery over the same
			// sub-query object by identity, and -1 for everything else, including errors.
			return other instanceof ScalarSubQuery && getId() == (((ScalarSubQuery) other).getId()) ? 0 : -1;

		} catch (Exception e) {
			return -1;
		}

	}

	/**
	 * The identity of the sub-query this node evaluates.
	 */
	private int getId() {

		return System.identityHashCode(subQuery);

	}

	@Override
	public void reset() throws Exception {

		result = null;

	}

	@Override
	public void prepare(QueryContext context) throws Exception {
	}

	@Override
	public Value evaluateRow(ValueList row) throws Exception {

		// Without caching, every row clears the value and runs the sub-query again; with caching,
		// the first row's value serves all later rows until reset.
		if (!cacheResult) {
			result = null;
		}

		return this.getResult(false);

	}

	public Value fetchNext(ValueList row) throws Exception {

		return this.evaluateRow(row);

	}

	@Override
	protected SqlColumnNode newInstance() throws Exception {

		// The copy gets the data access already resolved by this node's constructor, not the one
		// originally passed in.
		return this.createRowSource(subQuery, alias, getParent(), deterministic, dataAccess, context);

	}

	@Override
	public ColumnInfo getColumnInfo(int index, int type) {

		ColumnInfo info = null;

		try {

			info = this.readColumnInfo(index, type);

		} catch (Exception e) {
		}

		// Errors from readColumnInfo are dropped and a null answer is replaced by the default, so
		// this never returns null.
		return info == null ? this.createColumnInfo(index, 12) : info;

	}

	private QueryRequest executeSubQueryStatement() throws Exception {

		try {

			return this.executeQuery(subQuery.getQuery(), null);

		} catch (Exception e) {
			throw e;
		}
	}

	private boolean checkResult(IResultSet resultSet) throws Exception {

		try {

			return this.isValidResult(resultSet);

		} catch (Exception e) {
			throw e;
		}
	}

	private Value readResult(IResultSet resultSet) throws Exception {

		try {

			return this.parseResult(resultSet);

		} catch (Exception e) {
			throw e;
		}
	}

}
