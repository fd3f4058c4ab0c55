package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlStatement;

/** A TraceListener that does no trace output.
 *
 */
public class NoOpListener implements TraceListener {
	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	private static NoOpListener INSTANCE = new NoOpListener();

	public static NoOpListener getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void traceStatement(IDataStatement stmt, String comment, boolean force, int maxvalues) throws Exception {
	}

	@Override
	public void traceValue(IDataStatement stmt, String value) throws Exception {
	}

	@Override
	public void traceValue(IDataStatement stmt, String value, int startIndex) throws Exception {
	}

	@Override
	public void tracePlan(SqlStatement statement, String planString) throws Exception {
	}

	@Override
	public void trace(String category) throws Exception {
	}

	@Override
	public void traceError(Exception ex, IResultSet rows) throws Exception {
	}

	@Override
	public void trace(String category, TraceLevel level) throws Exception {
	}

	@Override
	public void traceResultSet(int resultSetId, String message) throws Exception {
	}

	@Override
	public void traceEvaluation(IQueryEvaluationResult results, OperationRank rank) throws Exception {
	}

	@Override
	public void traceStatement(IDataStatement stmt) throws Exception {
	}

	@Override
	public void reset() {
	}

	/**
	 * Nothing is recorded, so the log is always empty rather than null.
	 */
	@Override
	public String getLog() {
		return "";
	}

	@Override
	public void flush() throws Exception {
	}

}
