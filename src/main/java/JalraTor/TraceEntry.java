package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlStatement;

/**
 * The tracer registered for a thread: everything goes to the query trace, and also to the file
 * trace when there is one. The text of the trace is the query trace's.
 */
class TraceEntry implements TraceListener {
	private final TraceListener queryTrace;
	private final TraceListener fileTrace;

	public TraceEntry(TraceListener queryTrace, TraceListener fileTrace) {
		this.queryTrace = queryTrace;
		this.fileTrace = fileTrace;
	}

	@Override
	public void traceStatement(IDataStatement statement, String message) throws Exception {
		queryTrace.traceStatement(statement, message);
		if (fileTrace != null) fileTrace.traceStatement(statement, message);
	}

	@Override
	public void traceStatementWithFlags(IDataStatement statement, String message, boolean newQuery, int instanceId) throws Exception {
		queryTrace.traceStatementWithFlags(statement, message, newQuery, instanceId);
		if (fileTrace != null) fileTrace.traceStatementWithFlags(statement, message, newQuery, instanceId);
	}

	@Override
	public void traceStatementNumbered(IDataStatement statement, String message, int statementNumber) throws Exception {
		queryTrace.traceStatementNumbered(statement, message, statementNumber);
		if (fileTrace != null) fileTrace.traceStatementNumbered(statement, message, statementNumber);
	}

	@Override
	public void traceSqlStatement(SqlStatement statement, String message) throws Exception {
		queryTrace.traceSqlStatement(statement, message);
		if (fileTrace != null) fileTrace.traceSqlStatement(statement, message);
	}

	@Override
	public void traceMessage(String message) throws Exception {
		queryTrace.traceMessage(message);
		if (fileTrace != null) fileTrace.traceMessage(message);
	}

	@Override
	public void traceEvaluationResult(IQueryEvaluationResult result, OperationRank rank) throws Exception {
		queryTrace.traceEvaluationResult(result, rank);
		if (fileTrace != null) fileTrace.traceEvaluationResult(result, rank);
	}

	@Override
	public void traceParameters(IDataStatement statement) throws Exception {
		queryTrace.traceParameters(statement);
		if (fileTrace != null) fileTrace.traceParameters(statement);
	}

	@Override
	public void flush() throws Exception {
		queryTrace.flush();
		if (fileTrace != null) fileTrace.flush();
	}

	@Override
	public String describe() {
		return queryTrace.describe();
	}

	@Override
	public void closeOutput() throws Exception {
		try {
			queryTrace.closeOutput();
		} finally {
			if (fileTrace != null) fileTrace.closeOutput();
		}
	}

	@Override
	public void endOperation(Exception error, IResultSet result) throws Exception {
		queryTrace.endOperation(error, result);
		if (fileTrace != null) fileTrace.endOperation(error, result);
	}

	@Override
	public void traceMessageLevel(String message, TraceLevel level) throws Exception {
		queryTrace.traceMessageLevel(message, level);
		if (fileTrace != null) fileTrace.traceMessageLevel(message, level);
	}

	@Override
	public void traceSlice(int sliceNumber, String message) throws Exception {
		queryTrace.traceSlice(sliceNumber, message);
		if (fileTrace != null) fileTrace.traceSlice(sliceNumber, message);
	}
}
