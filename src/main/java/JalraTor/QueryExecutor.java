/*
 * Runs one parsed SQL query. execute builds a statement of type 1 from the parser through the
 * given data access, runs it with the stored parameters and keeps both statement and result set.
 * close then releases the result set before the statement and ignores failures from either. close
 * does nothing before execute has run.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

public class QueryExecutor
{
	private final SqlParser parser;
	private final QueryParameterCollection parameters;

	private IDataStatement statement;
	private IResultSet resultSet;

	public QueryExecutor(SqlParser parser, QueryParameterCollection parameters)
	{
		this.parser = parser;
		this.parameters = parameters;
	}

	public IResultSet execute(IDataAccess connection) throws Exception
	{
		this.statement = connection.createStatement(new SQLQuery(parser, 1));

		resultSet = connection.executeQuery(this.statement, parameters, 0);

		return resultSet;
	}

	public void close()
	{
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (Exception e)
			{

			}
		}
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (Exception e)
			{

			}
		}
	}
}
