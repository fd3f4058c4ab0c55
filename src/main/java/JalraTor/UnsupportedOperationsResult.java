/*
 * Inspects the SELECT of a query once, in the constructor, and records the parts it finds
 * unsupported, grouped by OperationRank. The result info starts as Partial and drops to None as
 * soon as any part is recorded. Only the rank map and this info carry results, since the
 * executable query, element list and tips are returned as null.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides the results about unsupported operations.
 * 
 * 
 */
class UnsupportedOperationsResult implements IQueryEvaluationResult {
	private ResultInfo resultInfo = ResultInfo.Partial;
	/**
	 * Each rank maps to the elements found for it; a rank may map to an empty list when it was
	 * flagged with no element, as for Where and Having.
	 */
	Hashtable<OperationRank, List<Object>> unsupportedOperations = new Hashtable<OperationRank, List<Object>>();

	/**
	 * Creates a new instance and evaluates the unsupported operations based on
	 * the passed query.
	 * 
	 * @param originalQuery
	 *            The original query to be evaluated.
	 */
	public UnsupportedOperationsResult(SQLQuery originalQuery) {
		collectUnsupported(originalQuery);
	}

	@Override
	public ResultInfo getResultInfo() {
		return this.resultInfo;
	}

	@Override
	public SQLQuery getExecutableQuery() {
		return null;
	}

	@Override
	public List<Object> getUnsupportedElements() {
		return null;
	}

	@Override
	public Hashtable<Object, Object> getExecutionTips() {
		return null;
	}

	@Override
	public Hashtable<OperationRank, List<Object>> getUnsupportedOperations() {
		return this.unsupportedOperations;
	}

	private void collectUnsupported(SQLQuery query) {
		SqlParser queryToEvaluate = query.getQuery();
		if ((query == null) || (queryToEvaluate.getSelect() == null))
			return;

		SqlQueryStatement selectNode = queryToEvaluate.getSelect();
		// Plain SELECTs check every table in the FROM list, while other statements check their
		// single table; nested query and function tables count as unsupported.
		if (selectNode instanceof SqlSelectStatement) {
			for (SqlTable table : ((SqlSelectStatement) selectNode)
					.getTables()) {
				if (!isSupportedTable(table)) {
					updateResultInfo(ResultInfo.None);
					addUnsupported(table, OperationRank.SubSelect);
				}
			}
		} else if (!isSupportedTable(selectNode.getTable())) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(selectNode.getTable(), OperationRank.SubSelect);
		}
		

		// Every join is recorded as unsupported, whatever its type or condition.
		for (SqlJoin join : selectNode.getJoins()) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(join, OperationRank.Join);
		}

		// The whole WHERE clause is flagged under Where with no element; isSupportedCondition
		// separately adds an IN criteria whose right side is neither a value nor a list.
		if ((selectNode.getCriteria() != null)
				&& (!isSupportedCondition(selectNode.getCriteria()))) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(null, OperationRank.Where);
		}

		// Each GROUP BY expression and ORDER BY spec is recorded on its own, and any HAVING, LIMIT
		// or OFFSET also sets the info to None.
		if (selectNode.getGroupBy() != null) {
			for (SqlExpression expr : selectNode.getGroupBy()) {
				updateResultInfo(ResultInfo.None);
				addUnsupported(expr, OperationRank.Grouping);
			}
		}
		if ((selectNode instanceof SqlSelectStatement)
				&& (((SqlSelectStatement) selectNode).getHavingClause() != null)) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(null, OperationRank.Having);
		}
		if (selectNode.getOrderBy() != null) {
			for (SqlOrderSpec spec : selectNode.getOrderBy()) {
				updateResultInfo(ResultInfo.None);
				addUnsupported(spec, OperationRank.OrderBy);
			}
		}
		if (selectNode.getLimitExpr() != null) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(selectNode.getLimitExpr(), OperationRank.Limit);
		}
		if (selectNode.getOffsetExpr() != null) {
			updateResultInfo(ResultInfo.None);
			addUnsupported(selectNode.getOffsetExpr(), OperationRank.Offset);
		}
	}

	private boolean isSupportedTable(SqlTable table) {
		if (table.isNestedQueryTable()) {
			return false;
		}
		if (table.isFunctionValueTable()) {
			return false;
		}
		return true;
	}

	/**
	 * SqlCondition nodes recurse into condition operands and fail if either fails. A criteria
	 * passes for EQUAL, LIKE, the custom operator PREDICT TRUE, or IN with a literal or list right
	 * side, so x IN (1,2) passes while x IN (SELECT ...) is recorded and fails; any other node
	 * type is accepted.
	 */
	private boolean isSupportedCondition(SqlConditionNode node) {
		if ((node instanceof SqlCondition)) {
			SqlCondition nodeCondition = (SqlCondition) node;

			SqlExpression leftArg = nodeCondition.getLeft();
			if ((leftArg instanceof SqlConditionNode)
					&& (!isSupportedCondition((SqlConditionNode) leftArg))) {
				return false;
			}

			SqlExpression rightArg = nodeCondition.getRight();
			if ((rightArg instanceof SqlConditionNode)
					&& (!isSupportedCondition((SqlConditionNode) rightArg))) {
				return false;
			}

		} else if ((node instanceof SqlCriteria)) {
			SqlCriteria criteria = (SqlCriteria) node;

			if (ComparisonType.IN == criteria.getOperator()) {
				SqlExpression arg = criteria.getRight();
				if ((!(arg instanceof SqlValueExpression))
						&& ((!(arg instanceof SqlExpressionList)))) {
					addUnsupported(criteria, OperationRank.Where);
					return false;
				}
				return true;
			} else if ((ComparisonType.EQUAL == criteria.getOperator())
					|| (ComparisonType.LIKE == criteria.getOperator())
					|| ("PREDICT TRUE".equals(criteria.getCustomOp()))) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Ranks None below Partial below Complete: None always overwrites, Partial cannot replace
	 * None, and Complete cannot replace None or Partial, so once None is set it stays.
	 */
	private void updateResultInfo(ResultInfo newInfo) {
		if (newInfo == ResultInfo.Partial) {
			if (this.resultInfo == ResultInfo.None) {
				return;
			}
		} else if ((newInfo == ResultInfo.Complete)
				&& ((this.resultInfo == ResultInfo.None) || (this.resultInfo == ResultInfo.Partial))) {
			return;
		}

		this.resultInfo = newInfo;
	}

	private void addUnsupported(Object operation, OperationRank rank) {
		List list;
		// The list is created on first use, so the rank appears in the map even when the element
		// is null and nothing is added.
		if (!this.unsupportedOperations.containsKey(rank)) {
			list = new ArrayList();
			this.unsupportedOperations.put(rank, list);
		} else {
			list = this.unsupportedOperations
					.get(rank);
		}

		if (operation != null)
			list.add(operation);
	}
}
