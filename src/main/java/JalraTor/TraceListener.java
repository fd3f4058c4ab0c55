package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlStatement;

/**
 * Receives the trace of a query's execution: each operation is started with a statement or a
 * message and ended with its error or result; messages, evaluation results and pushed parameters
 * are written into the operation that is current.
 */
public interface TraceListener {

	void traceStatement(IDataStatement statement, String message) throws Exception;

	void traceStatementWithFlags(IDataStatement statement, String message, boolean newQuery, int instanceId) throws Exception;

	void traceStatementNumbered(IDataStatement statement, String message, int statementNumber) throws Exception;

	void traceSqlStatement(SqlStatement statement, String message) throws Exception;

	void traceMessage(String message) throws Exception;

	void traceEvaluationResult(IQueryEvaluationResult result, OperationRank rank) throws Exception;

	void traceParameters(IDataStatement statement) throws Exception;

	/**
	 * Marks what follows as part of the execution of a new query.
	 */
	void flush() throws Exception;

	/**
	 * The trace written so far.
	 */
	String describe();

	void closeOutput() throws Exception;

	/**
	 * Ends the current operation with its error, if any, and its result.
	 */
	void endOperation(Exception error, IResultSet result) throws Exception;

	void traceMessageLevel(String message, TraceLevel level) throws Exception;

	void traceSlice(int sliceNumber, String message) throws Exception;
}
