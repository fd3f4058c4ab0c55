package JalraTor;

import cdata.sql.IValueConverter;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

/**
 * The state that one query's execution shares with every node that evaluates it: connection,
 * converters, parameters, row limit and the sub-query results that advance with the rows.
 */
public interface ExecutionContext {

	ExtendedDataConnection getConnection();

	/**
	 * The type map of the local side (true) or of the data source (false).
	 */
	DataTypeConverter getTypeConverter(boolean local);

	IValueConverter getValueConverter(boolean local);

	boolean useRsbTime();

	boolean isIgnoreErrors();

	void setIgnoreErrors(boolean value);

	/**
	 * Registers the result of a correlated sub-query under the table whose rows drive it.
	 */
	void registerSubQuery(String lookup, SqlSubQueryExpression parsed, SubQueryResult result);

	/**
	 * Steps the sub-queries of the table to their next combination; false once all are done.
	 */
	boolean advanceSubQueries(String table) throws Exception;

	boolean hasPendingSubQueries(String key);

	void closeSubQueries(String key) throws Exception;

	DescriptorComparator getSubQueryResolver();

	ContextComparator getEventSink();

	boolean isCaseInsensitive();

	ExpressionContext getExpressionContext();

	QueryParameterCollection getParameters();

	int getRowLimit();

	StatementPlan getStatementPlan();

	SqlTable getTable();

	ColumnInfoResolver2 getPlanContext();

	LimitSettings getLimitSettings();

	QueryOptions getOptions();

	QueryRequest getQueryRequest();

	/**
	 * The scope that the planner's variable keys are bound in: keys of one query compare by
	 * column, keys of different queries never match.
	 */
	Object getBindingScope();

	/**
	 * The parameter of the name, with a leading '@' or '?' ignored; throws when there is none.
	 */
	QueryParameter findParameter(String name) throws Exception;
}
