package JalraTor;

import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;

import java.util.Hashtable;
import java.util.List;

/**
 * How much of a query a data source can run itself, with the elements and operations it leaves
 * to the engine; what is not known stays null.
 */
public class QueryEvaluationResult implements IQueryEvaluationResult {
	private final ResultInfo resultInfo;
	private SQLQuery executableQuery;
	private List<Object> unsupportedElements;
	private Hashtable<OperationRank, List<Object>> unsupportedOperations;
	private Hashtable<Object, Object> executionTips;

	public QueryEvaluationResult(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}

	@Override
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	@Override
	public SQLQuery getExecutableQuery() {
		return executableQuery;
	}

	@Override
	public List<Object> getUnsupportedElements() {
		return unsupportedElements;
	}

	public void setUnsupportedElements(List<Object> unsupportedElements) {
		this.unsupportedElements = unsupportedElements;
	}

	@Override
	public Hashtable<OperationRank, List<Object>> getUnsupportedOperations() {
		return unsupportedOperations;
	}

	public void setUnsupportedOperations(Hashtable<OperationRank, List<Object>> unsupportedOperations) {
		this.unsupportedOperations = unsupportedOperations;
	}

	@Override
	public Hashtable<Object, Object> getExecutionTips() {
		return executionTips;
	}

	public void setExecutionTips(Hashtable<Object, Object> executionTips) {
		this.executionTips = executionTips;
	}
}
