/*
 * Reports the outcome of a query check: result info, an executable query, unsupported elements,
 * unsupported operations grouped by OperationRank, and execution tips.
 */
package cdata.sql;

import java.util.Hashtable;
import java.util.List;

public interface IQueryEvaluationResult
{
	ResultInfo getResultInfo();
	SQLQuery getExecutableQuery();
	List<Object> getUnsupportedElements();
	Hashtable<OperationRank,List<Object>> getUnsupportedOperations();
	Hashtable<Object,Object> getExecutionTips();
}
