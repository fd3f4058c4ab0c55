/*
 * Evaluates an SQL expression to a SqlValue, throwing ConnectorException on failure.
 */
package cdata.sql;

import JalraTor.ConnectorException;

public interface ISqlExprEvaluator
{
	public SqlValue evaluate(SqlExpression expr) throws ConnectorException;
}
