/*
 * Holds a table that a subclass sets, and puts it on each request before creating a
 * MockQueryExecutor; if setTable was never called, the request receives null.
 */
package JalraTor;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlTable;

abstract class SqlTableQueryBase extends FunctionQueryRunner
{
	private SqlTable sqlTable = null;

	protected SqlTableQueryBase(QueryRequest queryRequest, IFunctionResolver functionResolver)
	{
		super(queryRequest, functionResolver);
	}

	protected void setTable(SqlTable table)
	{
		sqlTable = table;
	}

	@Override
	protected MockQueryExecutor executeQuery(QueryContext dataAccessExtension, QueryRequest queryRequest, boolean enabled) throws Exception
	{
		// The stored table goes onto the request on every call.
		queryRequest.setTable(sqlTable);
		return new MockQueryExecutor(dataAccessExtension, queryRequest, enabled);
	}
}
