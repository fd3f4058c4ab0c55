/*
 * Declares how to check whether a statement (canExecute) or an SQLQuery (canExecuteCUD) can run
 * against an assigned connection.
 */
package cdata.sql;

public interface IQueryEvaluation
{
	IQueryEvaluationResult canExecute(IDataStatement stmt) throws Exception;
	IQueryEvaluationResult canExecuteCUD(SQLQuery qry) throws Exception;
	void setConnection(IDataConnection conn);
	IDataConnection getConnection();
}
