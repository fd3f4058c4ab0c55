/*
 * Runs a query rebuilt from a stored QueryRequest, with subclasses supplying createStatement and
 * executeQuery. execute calls the steps in a fixed order: it creates the statement, asks the
 * QueryContext for a result query built from it, passes that query and the session's LimitSettings
 * to the onStatementCreated hook, then calls executeQuery with the flag set to true.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

public abstract class FunctionQueryRunner
{
	private IFunctionResolver functionResolver;
	private QueryRequest sourceContext;

	protected FunctionQueryRunner(QueryRequest sqlQuery, IFunctionResolver functionResolver)
	{
		this.functionResolver = functionResolver;
		this.sourceContext = sqlQuery;
	}

	protected abstract SqlQueryStatement createStatement(QueryRequest query) throws Exception;

	protected abstract MockQueryExecutor executeQuery(QueryContext extension, QueryRequest query, boolean flag) throws Exception;

	protected void onStatementCreated(QueryRequest query, LimitSettings context) {}

	protected IFunction getAggregateFunction(SqlExpression column)
			throws Exception
	{
		// Only formula columns are resolved; any other expression yields null.
		if (!(column instanceof cdata.sql.SqlFormulaColumn)) {
			return null;
		}
		IFunction function = this.functionResolver.resolveFunction((SqlFormulaColumn) column);
		if ((function != null) && (function.isAggregateFunction())) {
			return function;
		}
		return null;
	}

	protected boolean isPushDownable(IFunction function)
	{
		// Aggregates are excluded by their type, AggregateFunction, not by isAggregateFunction().
		return (function != null) && (function.isServerSideFunction())
				&& (!(function instanceof AggregateFunction));
	}

	public MockQueryExecutor execute(QueryContext extension)
			throws Exception
	{
		SqlQueryStatement statement = createStatement(this.sourceContext);
		// A null statement ends the run with null, before the hook or execution.
		if (statement == null) {
			return null;
		}
		QueryRequest query = extension.createResultQuery(this.sourceContext,
			new SqlParser(statement), null, null);

		onStatementCreated(query, extension.getSessionContext());

		return executeQuery(extension, query, true);
	}
}
