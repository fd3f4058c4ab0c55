/*
 * Discards every trace call: each method here has an empty body except describe, which returns an
 * empty string. The class holds no state, so one shared instance is handed out through
 * getInstance.
 */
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
	 * Created when the class loads; getInstance always returns this same object.
	 */
	private static NoOpListener INSTANCE = new NoOpListener();

	public static NoOpListener getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void traceStatementWithFlags(IDataStatement stmt, String comment, boolean force, int maxvalues) throws Exception {
	}

	@Override
	public void traceStatement(IDataStatement stmt, String value) throws Exception {
	}

	@Override
	public void traceStatementNumbered(IDataStatement stmt, String value, int startIndex) throws Exception {
	}

	@Override
	public void traceSqlStatement(SqlStatement statement, String planString) throws Exception {
	}

	@Override
	public void traceMessage(String category) throws Exception {
	}

	@Override
	public void endOperation(Exception ex, IResultSet rows) throws Exception {
	}

	@Override
	public void traceMessageLevel(String category, TraceLevel level) throws Exception {
	}

	@Override
	public void traceSlice(int resultSetId, String message) throws Exception {
	}

	@Override
	public void traceEvaluationResult(IQueryEvaluationResult results, OperationRank rank) throws Exception {
	}

	@Override
	public void traceParameters(IDataStatement stmt) throws Exception {
	}

	@Override
	public void closeOutput() {
	}

	@Override
	public String describe() {
		// The description is an empty string rather than null.
		return "";
	}

	@Override
	public void flush() throws Exception {
	}

}
